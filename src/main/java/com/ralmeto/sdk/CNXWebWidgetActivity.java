/*
 * Shows the configured web widget in a WebView: onCreate copies the username and delay map from
 * the static cnxConfig, then configures the WebView, attaches a JavaScript bridge under the name
 * Android and loads a URL built from the config and the widget language. Links on the host of the
 * loaded URL stay in the WebView; others are handed to another app. The page reports back through
 * appEvent with comma-separated strings whose third field picks the action, either pushing a
 * config script into the page or closing the activity.
 */
package com.ralmeto.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.ralmeto.sdk.trainer.JsBridge;
import com.ralmeto.sdk.trainer.JsCommands;
import com.ralmeto.sdk.trainer.LocalizedStrings;

import java.util.HashMap;
import java.util.Map;

/**
 * onCreate reads the static cnxConfig, so the config constructor must have set it before the
 * activity starts; without it the activity finishes.
 */
public class CNXWebWidgetActivity extends AppCompatActivity {
    private Handler handler = new Handler();
    /**
     * Static, filled by loadSettings before loadWebPage reads them.
     */
    private static String userId;
    private static HashMap<Integer, Integer> delayConfigs = new HashMap<>() ;
    public static WidgetConfig cnxConfig;
    private String currentUrl ;
    private WebView webView ;

    private final String TAG = CNXWebWidgetActivity.class.getSimpleName();

    public CNXWebWidgetActivity() {
        super();
    }

    public CNXWebWidgetActivity(RalmeToConfig config) {
        super();
        // The system builds activities through the no-arg constructor, so the lasting effect here
        // is the static cnxConfig that a later instance reads.
        cnxConfig = new WidgetConfig(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated in a new process, the static config is gone: back to the app's screen.
        if (cnxConfig == null) { finish(); return; }
        setContentView(R.layout.activity_cnx_web_widget);

        // loadSettings must come first, since loadWebPage, reached through initWebView, reads the
        // values it copies.
        loadSettings();
        initWebView();
    }

    private void initWebView() {

        webView = (WebView) findViewById(R.id.webView);
        configureWebView();
    }

    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps the widget's own site inside this WebView, with the bridge;
                // a link to another site opens outside the app.
                if (request.getUrl().getHost() != null && request.getUrl().getHost().equals(Uri.parse(currentUrl).getHost())) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (ActivityNotFoundException e) {
                    // No app opens this link, so the tap does nothing
                }
                return true;
            }
        });
        // Methods marked JavascriptInterface can be called from page script as Android.name(...);
        // the calls arrive on a WebView background thread, which is why the WebView is touched
        // only inside runOnUiThread.
        webView.addJavascriptInterface(new JsBridge() {
            @Override
            @JavascriptInterface
            public void appEvent(String titleRes, int titleResourceIdx, String channel_Cmd_Seq) {
                // Drops the title arguments and handles only the event string.
                appEvent(channel_Cmd_Seq);
            }

            @JavascriptInterface
            public void appEvent(String channel_Cmd_Seq) {
                Log.v(TAG, "appEvent response: " + channel_Cmd_Seq);

                final String eventIdNine = "9";
                final String eventIdFinish = "21";
                final String eventIdLoadScript = "26";
                // Splits into at most four fields and takes the third as the command, so
                // "a,b,26,rest" gives 26; a string with fewer than three fields throws
                // ArrayIndexOutOfBoundsException.
                String[] arr = channel_Cmd_Seq.split(",", 4);
                String cmdReceived = arr[2];

                if (cmdReceived.equals(eventIdNine)) {
                }

                if (cmdReceived.equals(eventIdLoadScript)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A javascript: URL runs the script in the current page instead of
                            // navigating away.
                            webView.loadUrl("javascript:" + JsCommands.debugPushScript(cnxConfig.getWidgetsConfig()));
                        }
                    });
                }

                if (cmdReceived.equals(eventIdFinish)) {
                    finish();
                }
            }

            @JavascriptInterface
            public void native__cnx_onGwtSdkReady() {
            }
        }, "Android");

        loadWebPage();
    }

    private void loadSettings() {
        userId = cnxConfig.getUsername(); //userID with web mobile interface
        delayConfigs = cnxConfig.getDelayedMap();
    }
    /**
     * Joins the delay map as key,value pairs with commas, so {1=15, 2=0} gives "1,15,2,0" once the
     * trailing comma is removed; pair order is the HashMap's iteration order.
     */
    private void loadWebPage() {
        StringBuilder configBuilder = new StringBuilder();
        if(delayConfigs != null && !delayConfigs.isEmpty()){
            for (Map.Entry<Integer,Integer> entry : delayConfigs.entrySet()) {
                //get key and value of an entry
                configBuilder.append(entry.getKey());
                configBuilder.append(",");
                configBuilder.append(entry.getValue());
                configBuilder.append(",");
            }
            configBuilder.deleteCharAt(configBuilder.length()-1);
        }


        StringBuilder builder = new StringBuilder();
        builder.append(cnxConfig.getWebviewUrl());
        // Every parameter is added with & and none with ?, and the values are appended without URL
        // encoding.
        builder.append("&userid=");
        builder.append(userId);

        if(cnxConfig.getDelayedMarket() != null) {
            builder.append("&delayed_markets=");
            builder.append(cnxConfig.getDelayedMarket());
        }
        if(cnxConfig.getSubscribedMarket() != null){
            builder.append("&subscribed_markets=");
            builder.append(cnxConfig.getSubscribedMarket());
        }

        if(configBuilder.length() != 0){
            builder.append("&delay_config=");
            builder.append(configBuilder);
        }



        // set language
        switch (LocalizedStrings.widgetLanguageIndex){
            case 2 :
                builder.append("&locale=zh_hk");
                break;
            case 1 :
                builder.append("&locale=zh");
                break;
            case 0 :
                builder.append("&locale=en");
                break;
        }


        currentUrl = builder.toString();
        webView.loadUrl(currentUrl);

        Log.v(TAG,"URL: "+ currentUrl);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CookieManager.getInstance().flush();
    }

}
