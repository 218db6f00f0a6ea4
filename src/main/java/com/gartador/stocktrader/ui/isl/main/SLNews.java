/*
 * Shows a news page inside a WebView. onCreateView inflates the fragment's layout and keeps a
 * reference to the WebView. onStart then looks up a token for the current user and, only when one
 * exists, loads the news page with it.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.ui.table.BaseFragment;

import sg.com.utrade.androidapp.R;

public class SLNews extends BaseFragment {
    private WebView wvNews;
    private String token;

    public SLNews() {
        this.TAG = "News";
    }

    private void queryNews(String token) {
        String url;
        // The base URL comes from the system property "broker.baseUrl". When that property is
        // unset, the fallback depends on whether Trading.environment2 is PRODUCTION. The token is
        // URI-encoded and appended as the token query value.
        if(Trading.environment2 == Trading.Environment.PRODUCTION) {
            url = String.format("%s%s", System.getProperty("broker.baseUrl", "https://www12a.news-widget.example") + "/brokerwidget/newsalert?token=", Uri.encode(token));
        } else {
            url = String.format("%s%s", System.getProperty("broker.baseUrl", "https://t12a.news-widget.example") + "/brokerwidget/newsalert?token=", Uri.encode(token));
        }

        wvNews.getSettings().setJavaScriptEnabled(true);
        wvNews.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wvNews.loadUrl(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutID = R.layout.fragment_news;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        wvNews = view.findViewById(R.id.wv_news);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        token = SLEnvironment.getInstance().getLabCIToken(SLEnvironment.getInstance().getUserSettings().getUserId());
        // Without a token nothing is loaded. Because this runs on every start, the page reloads
        // each time the fragment starts.
        if (token != null) {
            queryNews(token);
        }
    }

}
