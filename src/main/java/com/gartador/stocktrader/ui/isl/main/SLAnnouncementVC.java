/*
 * Shows announcements as HTML fetched from the server in a WebView. The page is refreshed each
 * time the fragment resumes and when the refresh button is tapped. Links tapped inside the page
 * are never loaded in the WebView itself; they are handed to other apps or to WebPopupView.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.utils.WebPopupView;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.Utility;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;

import java.util.HashMap;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLAnnouncementVC extends BaseFragment {
    private WebView             webView;

    /**
     * Requests all announcement types. A reply that ServerError.parse reports as an error, or a
     * failed request, leaves the page already shown unchanged.
     */
    private void doRefresh() {
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("type", "ALL");

        HttpController.getInstance().sendRequest(Trading.announcementUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String str) {
                        ServerError error = ServerError.parse(str);
                        if (error != null)
                            return;

                        // The reply is passed base64-encoded so characters such as '#' and '%' in
                        // the HTML are not read as URL syntax by loadData.
                        webView.loadData(Utility.getInstance().base64Encode(str), "text/html", "base64");
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String str) {
                    }
                }, postParameters, null, WatchListItem.getMainHandler());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_announcement;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        webView = (WebView) view.findViewById(R.id.ann_web);
        webView.setBackgroundColor(getResources().getColor(R.color.colorLGrey));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel and mailto links open in the dialer or mail app, PDFs open through WebPopupView,
                // and every other link opens outside the app. Returning true stops the WebView
                // from navigating itself.
                if (url.startsWith("tel") || url.startsWith("mailto")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    WatchListItem.getInstance().getActivity().startActivity(i);
                } else if (WebPopupView.isPdf(url)) {
                    WebPopupView.openPdf(url);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    WatchListItem.getInstance().getActivity().startActivity(i);
                }
                return true;
            }
        });

        ImageButton refreshButton = (ImageButton) view.findViewById(R.id.ann_btn_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRefresh();
            }
        });

        return view;
    }

    /**
     * The page is also fetched on each resume, so returning to the screen shows current
     * announcements without a tap.
     */
    @Override
    public void onResume() {
        super.onResume();
        doRefresh();
    }
}
