/*
 * Shows a terms-and-conditions page in a WebView with accept and decline buttons, and reports the
 * outcome through three reflective callbacks on a caller-supplied object. The constructor
 * downloads the page HTML and loads it; on a failed download it cancels and removes itself. Accept
 * runs the page's `checkTC()` through a JavaScript alert, and the `WebChromeClient` passes that
 * alert's message to `handleResponse`. `handleResponse` then either posts the result with the
 * caller's extra data to the disclaimer URL (`submitRequest`) or calls the success callback
 * directly, and then removes the view. Two static checks read the user's accepted-terms map to
 * decide whether a market still needs agreement.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Utility;
import app.network.HttpController;
import app.network.NameValue;
import app.network.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class TermsConditionView extends RelativeLayout
{
    /**
     * Receiver for every reflective call; each `Method` is invoked on it with no arguments.
     */
    private Object callbackTarget;
    private WebView webView;
    private Button acceptButton;
    /**
     * Any of these may be null: a null fetch method skips the server submission, and a null cancel
     * or success method just skips that callback.
     */
    private Method fetchDataMethod, onCancelMethod, onSuccessMethod;

    /**
     * Uses the default accept/decline button texts and the default header text.
     */
    public TermsConditionView(final String termsUrl, Method fetchDataMethod, Method onCancelMethod, Method onSuccessMethod, Object context)
    {
        this(termsUrl, fetchDataMethod, onCancelMethod, onSuccessMethod, context, null);
    }

    /**
     * Fills in the accept and decline labels from string resources so both buttons are shown.
     */
    public TermsConditionView(final String termsUrl, Method fetchDataMethod, Method onCancelMethod, Method onSuccessMethod, Object context, String tac)
    {
        this(
                termsUrl,
                fetchDataMethod,
                onCancelMethod,
                onSuccessMethod,
                context,
                WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_accept),
                WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_decline),
                tac
        );
    }

    /**
     * Custom button labels with the default header; an empty or null label hides that button's
     * container.
     */
    public TermsConditionView(String termsUrl, Method fetchDataMethod, Method onCancelMethod, Method onSuccessMethod, Object context, String acceptText, String declineText)
    {
        this(termsUrl, fetchDataMethod, onCancelMethod, onSuccessMethod, context, acceptText, declineText, null);
    }

    public TermsConditionView(
            final String termsUrl,
            Method fetchDataMethod,
            Method onCancelMethod,
            Method onSuccessMethod,
            Object context,
            String acceptText,
            String declineText,
            String tac
    )
    {
        // Built on the application context held by `WatchListItem`, not on the `context` argument,
        // which is only the callback receiver.
        super(WatchListItem.getInstance().getAppContext());
        inflate(WatchListItem.getInstance().getAppContext(), R.layout.view_termcond, this);
        this.fetchDataMethod = fetchDataMethod;
        this.onCancelMethod = onCancelMethod;
        this.onSuccessMethod = onSuccessMethod;
        // The callbacks may be public methods of a class this package cannot reach (an anonymous listener)
        for (Method callback : new Method[]{fetchDataMethod, onCancelMethod, onSuccessMethod})
            if (callback != null)
                callback.setAccessible(true);
        callbackTarget = context;
        webView = findViewById(R.id.termcond_web);
        webView.setOverScrollMode(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // JavaScript must stay on: the accept button works by running the page's `checkTC()`
        // through a `javascript:` URL.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(getResources().getColor(R.color.colorLGrey));
        webView.setWebViewClient(new WebViewClient() {
            // Accept stays disabled from the moment HTML is loaded until rendering completes, so
            // `checkTC()` is never called on a half-loaded page.
            public void onPageFinished(WebView view, String url)
            {
                acceptButton.setEnabled(true);
                super.onPageFinished(view, url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel") || url.startsWith("mailto"))
                {
                    WatchListItem.getInstance().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // PDF links are downloaded and opened in a viewer by `WebPopupView.openPdf`.
                if (WebPopupView.isPdf(url))
                {
                    WebPopupView.openPdf(url);
                    return true;
                }
                // Any other link, for example https, goes to whichever activity handles
                // `ACTION_VIEW` for it.
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                WatchListItem.getInstance().getActivity().startActivity(in);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                handleResponse(message);
                result.confirm();
                return true;
            }
        });
        // Assigned before the download starts at the end of the constructor, so the anonymous
        // clients that touch `acceptButton` always find it set.
        acceptButton = findViewById(R.id.termcond_btn_accept);
        if (acceptText == null || acceptText.length() == 0)
            ((RelativeLayout)acceptButton.getParent()).setVisibility(GONE);
        else
        {
            ((RelativeLayout) acceptButton.getParent()).setVisibility(VISIBLE);
            acceptButton.setText(acceptText);
        }
        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wrapping the call in `alert` hands its result back to Java through `onJsAlert`.
                webView.loadUrl("javascript:alert(checkTC())");
            }
        });
        Button declineButton = findViewById(R.id.termcond_btn_decline);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.termcond_RL_decline)).getLayoutParams();
        // Long labels get room to fit. For example, "Decline" (7 chars) keeps the fixed button
        // width and weight 1, while "Do not accept" (13 chars) wraps its content with 30px side
        // padding and its container takes layout weight 4.
        if (declineText != null && declineText.length() > 10) {
            declineButton.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            declineButton.setPadding(30, 0, 30, 0);
            lp.weight = 4f;
            ((RelativeLayout)findViewById(R.id.termcond_RL_decline)).setLayoutParams(lp);
        }
        else
        {
            declineButton.setWidth((int) getResources().getDimension(R.dimen.width_button));
            declineButton.setPadding(0, 0, 0, 0);
            lp.weight = 1f;
            ((RelativeLayout)findViewById(R.id.termcond_RL_decline)).setLayoutParams(lp);
        }
        if (declineText == null || declineText.length() == 0)
            ((RelativeLayout)declineButton.getParent()).setVisibility(GONE);
        else
        {
            ((RelativeLayout) declineButton.getParent()).setVisibility(VISIBLE);
            declineButton.setText(declineText);
        }
        declineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                decline();
            }
        });

        // A null `tac` falls back to the generic terms title; an empty string is shown as an empty
        // header.
        TextView header= findViewById(R.id.termcond_header);
        if (tac != null)
            header.setText(tac);
        else
            header.setText(getResources().getString(R.string.term_condition));
        // Success loads the HTML as base64 data so that characters such as `#` or `%` in the
        // markup are not read as URL syntax.
        HttpController.getInstance().sendRequest(termsUrl, new ResponseCallback() {
            @Override
            protected void run(String finalStr) {
                acceptButton.setEnabled(false);
                webView.loadData(Utility.getInstance().base64Encode(finalStr), "text/html", "base64");
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String finalStr) {
                // Download failure reports a cancel to the caller and closes the view.
                abort();
            }
        }, null, null, WatchListItem.getMainHandler());
    }

    /**
     * Turns the `checkTC()` result into a submission. Empty text means plain acceptance. Otherwise
     * the text must be JSON whose "RESULT" is "0". A missing "RESULT" or invalid JSON shows a
     * generic error, and any other "RESULT" value is shown as the error message. In all three
     * cases the view stays open.
     */
    private void handleResponse(String responseStr)
    {
        JSONObject j = null;
        // Empty or null result: `j` stays null and the request map becomes {ACT=Y}.
        if (responseStr == null || responseStr.length() == 0)
        {
        }
        else
        {
            try {
                j = new JSONObject(responseStr);
                if (!j.has("RESULT"))
                {
                    AlertViewDialog.getInstance().showCenterButton(
                            LanguageManager.getInstance().translate("GENERIC_ERROR_MSG_2"),
                            getResources().getString(R.string.button_ok),
                            null, null
                    );
                    return;
                }
                else if (!j.getString("RESULT").equals("0"))
                {
                    AlertViewDialog.getInstance().showCenterButton(
                            j.getString("RESULT"),
                            getResources().getString(R.string.button_ok),
                            null, null
                    );
                    return;
                }
            } catch (JSONException e) {
                AlertViewDialog.getInstance().showCenterButton(
                        LanguageManager.getInstance().translate("GENERIC_ERROR_MSG_2"),
                        getResources().getString(R.string.button_ok),
                        null, null
                );
                return;
            }
        }
        // For `{"RESULT":"0","ACT":"Y"}` the map becomes {RESULT=0, ACT=Y}; each value is read
        // back as a string.
        HashMap<String, String> o = new HashMap<>();
        if (j == null)
            o.put("ACT", "Y");
        else
        {
            try {
                Iterator it = j.keys();
                while(it.hasNext()){
                    String key = (String) it.next();
                    o.put(key, j.getString(key));
                }
            } catch (JSONException e) {
            }
        }

        // With a fetch method, the accepted result goes to the server first and `onSuccessMethod`
        // runs only after the server confirms. Without one, success is reported straight away on
        // the main thread.
        if (fetchDataMethod != null)
            submitRequest(o);
        else if (onSuccessMethod != null)
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onSuccessMethod.invoke(callbackTarget);
                    } catch (Exception e) {

                    }
                }
            });
        // Runs on every path that gets past validation, so the view leaves the screen while
        // `submitRequest` may still be waiting; its reply is then handled by the detached view.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                removeSelf();
            }
        });
    }

    /**
     * Needs a `ViewGroup` parent at call time; `getParent()` returns null once the view has been
     * removed.
     */
    private void removeSelf()
    {
        ((ViewGroup)getParent()).removeView(this);
    }

    /**
     * True only when the market's `MarketInfo` exists and reports expired, and the accepted-terms
     * map holds false for the user's market-id prefix followed by the market. A missing key gives
     * false.
     */
    public static synchronized boolean isAgreementPending(String market)
    {
        String key = SLEnvironment.getInstance().getUserSettings().getMarketIdPrefix()+market;
        MarketInfo mi = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(market);
        return (
                mi != null && mi.getExpired() &&
                SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().containsKey(key) &&
                SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().get(key).equals(false)
        );
    }

    /**
     * Looks up the bare market name without the prefix that `isAgreementPending` uses. A market
     * missing from the map never requires terms.
     */
    public static synchronized boolean isTermsRequired(String market)
    {
        // Every "SGX…" market shares the single "SGX" entry, for example "SGX_ETF" becomes "SGX",
        // but "SGX_ADV" keeps its own.
        if (market.startsWith("SGX") && !market.equalsIgnoreCase("SGX_ADV"))
            market = "SGX";
        // "ESTM…" markets never need terms for user type "GU", compared ignoring case.
        if (market.startsWith("ESTM") && SLEnvironment.getInstance().getUserSettings().getUserType().equalsIgnoreCase("GU"))
            return false;
        return (SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().containsKey(market) && !SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().get(market));
    }

    /**
     * Same steps as `decline`; used when the terms page cannot be downloaded.
     */
    private void abort()
    {
        invokeCancelCallback();
        removeSelf();
    }

    /**
     * Closes any open alert first so it does not stay over the caller's next screen. Exceptions
     * thrown by the callback are swallowed.
     */
    private void invokeCancelCallback()
    {
        if (AlertViewDialog.getInstance().isShowing())
            AlertViewDialog.getInstance().dismissOnUiThread();
        if (onCancelMethod!= null)
            try {
                onCancelMethod.invoke(callbackTarget);
            } catch (Exception e) {
            }
    }

    /**
     * Asks the caller for base request data through `fetchDataMethod`, merges in the `checkTC()`
     * fields, and posts them to `Trading.disclaimerUrl`. Only a reply with an ACT field of "Y"
     * counts as success and calls `onSuccessMethod`. Server errors, other replies and network
     * failures show an alert whose Runnable calls the cancel callback.
     */
    private void submitRequest(HashMap<String, String> msg)
    {
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_DEFAULT"));
        Object o = null;
        try {
            // Any exception from the fetch callback leaves `o` null, which leads to the generic
            // error below.
            o = fetchDataMethod.invoke(callbackTarget);
        } catch (Exception e) {
        }
        if (o != null && o instanceof Map)
        {
            HashMap<String, String> dataMap;
            dataMap = (HashMap<String, String>) o;
            // Fields from the terms page replace caller fields with the same key, so an ACT from
            // `checkTC()` wins over one from the caller.
            dataMap.putAll(msg);
            HttpController.getInstance().sendRequest(Trading.disclaimerUrl, new ResponseCallback() {
                        @Override
                        protected void run(String finalStr) {
                            LoadSpinnerDialog.getInstance().dismiss();
                            // A parsed server error ends the flow with its own message instead of
                            // the generic one.
                            ServerError err = ServerError.parseAndShow(finalStr, false);
                            if (err != null)
                            {
                                AlertViewDialog.getInstance().showCenterButton(
                                    err.getErrorMessage(),
                                    getResources().getString(R.string.button_ok),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            invokeCancelCallback();
                                        }
                                    },
                                    WatchListItem.getMainHandler()
                                );
                                return;
                            }
                            // Guards the `contains` call below; an empty reply then counts as not
                            // accepted.
                            if (finalStr == null)
                                finalStr = "";
                            boolean result = false;
                            // The reply is split between adjacent tags and each piece is parsed as
                            // a name/value pair. If several ACT pairs appear, the last one
                            // decides.
                            if (finalStr.contains("<P>"))
                            {
                                String msgs[] = finalStr.split("><");
                                for (String s:msgs)
                                {
                                    NameValue nv = NameValue.parse(s);
                                    if (nv.name.equalsIgnoreCase("ACT"))
                                        result = nv.value.equalsIgnoreCase("Y");
                                }
                            }
                            if (!result) {
                                AlertViewDialog.getInstance().showCenterButton(
                                    LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
                                    getResources().getString(R.string.button_ok),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            invokeCancelCallback();
                                        }
                                    },
                                    WatchListItem.getMainHandler()
                                );
                                return;
                            }
                            try
                            {
                                // Calls the success method directly with no null check, so a
                                // caller that supplies a fetch method must also supply a success
                                // method.
                                onSuccessMethod.invoke(callbackTarget);
                            } catch (Exception e) {
                            }
                        }
                    },
                    new ResponseCallback() {
                        @Override
                        protected void run(String finalStr) {
                            // Network failure: the spinner is hidden and the generic error alert
                            // calls the cancel callback.
                            LoadSpinnerDialog.getInstance().dismiss();
                            AlertViewDialog.getInstance().showCenterButton(
                                    LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
                                    getResources().getString(R.string.button_ok),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            invokeCancelCallback();
                                        }
                                    },
                                    WatchListItem.getMainHandler()
                            );
                        }
                    },
                    dataMap, null, WatchListItem.getMainHandler()
            );
        }
        else
        {
            // Fetch returned null, failed or returned a non-Map: a generic error with no callback.
            LoadSpinnerDialog.getInstance().dismiss();
            AlertViewDialog.getInstance().showCenterButton(
                    LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
                    getResources().getString(R.string.button_ok),
                    null, null
            );
        }
    }

    /**
     * Public so a host screen can dismiss the terms the same way the decline button does: cancel
     * callback first, then removal.
     */
    public void decline()
    {
        invokeCancelCallback();
        removeSelf();
    }
}
