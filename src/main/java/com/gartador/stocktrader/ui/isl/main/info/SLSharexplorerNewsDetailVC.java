/*
 * Shows the content of one SharexplorerNews in a WebView, with a close button. selectedNews must
 * be set before the view is created, because onCreateView reads its content at once.
 * isShowingDetails is shared with SLSharexplorerNewsVC: that list sets it after adding this
 * fragment, and the close button clears it.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartador.stocktrader.ui.entity.SharexplorerNews;

import app.core.WatchListItem;
import app.ui.table.BaseFragment;

import org.apache.commons.lang3.StringEscapeUtils;

import sg.com.utrade.androidapp.R;

public class SLSharexplorerNewsDetailVC extends BaseFragment
{
	private Button buttonClose;
	private ProgressBar progressBar;
	private String currentStr;
	private TextView textView;
	private WebView webView;

	/**
	 * Must be non-null by onCreateView; its content is read there without a check.
	 */
	protected SharexplorerNews selectedNews;
	protected boolean isShowingDetails;

	public SLSharexplorerNewsDetailVC()
	{
		TAG = "SHAREXPLORER NEWS DETAILS";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		layoutID = R.layout.fragment_sharexplorer_newsdetail;
		View fragRoot = super.onCreateView(inflater, container, savedInstanceState);

		textView = (TextView) fragRoot.findViewById(R.id.sharexplorer_bar);
		progressBar = (ProgressBar) fragRoot.findViewById(R.id.web_progressBar);

		webView = (WebView)fragRoot.findViewById(R.id.sharexplorer_webView);
		webView.setBackgroundColor(getResources().getColor(R.color.colorLGrey));
		webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

		// Null content loads nothing, and the progress bar stays visible.
		currentStr = selectedNews.getContent();
		if(currentStr != null)
		{
			WatchListItem.getMainHandler().post(new Runnable()
			{
				@Override
				public void run() {
					// The content comes HTML-entity escaped, so "&lt;p&gt;" is turned back into
					// "<p>" before rendering.
					webView.loadDataWithBaseURL("", StringEscapeUtils.unescapeHtml4(currentStr), "text/html", "utf-8", "");
					// The progress bar is hidden right after the load call is issued, not when
					// rendering completes.
					progressBar.setVisibility(View.GONE);
				}
			});
		}
		else{
			if (webView.canGoBack())
				webView.goBack();
		}

		// Empty listeners make the root and the WebView clickable, so taps are consumed here and
		// do not reach views under this fragment.
		fragRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view){}
		});

		webView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view){}
		});

		buttonClose = (Button) fragRoot.findViewById(R.id.sharexplorer_news_detail_button_close);
		buttonClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing the flag lets the next tap in the news list open a detail view again.
				hideLoadingSpinner();
				removeFromFragment();
				isShowingDetails = false;
			}
		});

		return fragRoot;
	}
}
