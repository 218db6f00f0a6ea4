/*
 * Fragment that shows selectedMail's link in a WebView with JavaScript enabled, and removes itself
 * on back press or on the close button. selectedMail must be set before onCreateView runs, since
 * its link is read there. With no link nothing is loaded, and the view only steps back if it has
 * history.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartador.stocktrader.ui.entity.AcctMail;
import com.gartador.stocktrader.ui.utils.BackPressListener;

import app.core.WatchListItem;
import app.ui.table.BaseFragment;

import sg.com.utrade.androidapp.R;

public class SLNewsDetail extends BaseFragment implements BackPressListener
{
    private TextView textView;
    private ProgressBar progressBar;
    private WebView webView;
    private Button buttonClose;
    //activity
    protected boolean isShowingDetails;
    //Data
    protected AcctMail selectedMail;

    public SLNewsDetail()
    {
        TAG = "News Detail";
    }

    @Override
    public boolean onBackPressed()
    {
        // Removes the fragment and returns true; unlike the close button, it leaves
        // isShowingDetails as it is.
        removeFromFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        layoutID = R.layout.fragment_newsdetail; // Setting the layout ID to parent class.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        textView = (TextView) view.findViewById(R.id.bar);
        progressBar = (ProgressBar) view.findViewById(R.id.web_progressBar);
        webView = (WebView) view.findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.colorLGrey));
        webView.setOverScrollMode(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // The URL is loaded in a runnable posted to the main handler, so it runs after
        // onCreateView has returned the view.
        if (selectedMail.getLink() != null)
        {
            WatchListItem.getMainHandler().post(new Runnable()
            {
                @Override public void run()
                {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    String url = selectedMail.getLink();

                    webView.loadUrl(url);
                    // The progress bar is hidden right after loadUrl is called, not when the page
                    // finishes loading.
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        else
        {
            if (webView.canGoBack())
            {
                webView.goBack();
            }
        }

        //Event handlers
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Do nothing... to prevent clicking on anything behind.
            }
        });

        webView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Do nothing... to prevent clicking on anything behind.
            }
        });

        // Event listeners
        buttonClose = (Button) view.findViewById(R.id.news_detail_button_close);
        buttonClose.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clears any loading spinner before removing the fragment, then marks the details
                // as no longer shown.
                hideLoadingSpinner();
                removeFromFragment();
                isShowingDetails = false;
            }
        });

        return view;
    }
}
