/*
 * Adds page-by-page browsing to the inherited top-20 table for a screener. A total query fetches
 * the record count and page size, and parseTotalData turns them into a page count. Each page move
 * then broadcasts the pagination bar state, clears the table and restarts streaming. The current
 * page and page size flow into the streaming request built by setupParams. goPagination and
 * parseTotalData change the paging state under this object's lock.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.HttpController;
import app.network.ResponseCallback;
import app.core.WatchListItem;
import app.core.Trading;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DIScreenerViewController extends SLTop20ViewController {
	/**
	 * Pages are 1-based; resetIndex and parseTotalData both set this back to 1.
	 */
	protected int currentpage = 1;
	protected int recordPerPage = 0;
	protected int totalRecord = 0;
	/**
	 * Derived only in parseTotalData; resetIndex leaves it unchanged.
	 */
	protected int totalPage = 0;

	private void resetIndex(){
		this.currentpage = 1;
		this.totalRecord = 0;
		this.recordPerPage = 0;
	}

	public DIScreenerViewController() {
		super();
		TAG = "Screener Table";
	}

	/**
	 * Action codes are -1 for previous, 1 for next, -2 for first and 2 for last page. Any other
	 * value keeps the page but still redraws and reloads. No bound is applied here, so callers
	 * keep the page within 1..totalPage.
	 */
	public synchronized void goPagination(Integer action) {
		switch (action) {
			case -1:
				currentpage--;
				break;
			case 1:
				currentpage++;
				break;
			case -2:
				currentpage = 1;
				break;
			case 2:
				currentpage = totalPage;
				break;
			default:
				break;
		}

		//redraw pagination
		if (currentpage < totalPage) {
			// Before the last page the bar is shown with "last" false, and on the last page with
			// "last" true. A page beyond totalPage sends no broadcast.
			Intent intent = new Intent("com.gartador.stocktrader.mobile.islpagination.screener.hide.show");
			intent.putExtra("data", true);
			intent.putExtra("page", currentpage);
			intent.putExtra("last", false);
			LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
		} else if (currentpage == totalPage) {
			Intent intent = new Intent("com.gartador.stocktrader.mobile.islpagination.screener.hide.show");
			intent.putExtra("data", true);
			intent.putExtra("page", currentpage);
			intent.putExtra("last", true);
			LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
		}

		// reload table data
		this.dataList.clear();
		// The list is emptied before reloadTable so rows from the previous page are not shown
		// while the new page streams in.
		reloadTable();

		// restart streaming
		this.startStreaming();
	}

	/**
	 * Expects a JSON array whose first object holds "total" and "pagesize" as numeric strings.
	 * Example: total 45 and pagesize 20 give ceil(2.25) = 3 pages. Any exception resets the index
	 * and skips streaming.
	 */
	public void parseTotalData(String data) {
		try {
			JSONArray json = new JSONArray(data);
			JSONObject o = json.getJSONObject(0);

			synchronized (this) {
				totalRecord = Integer.parseInt(o.getString("total"));
				recordPerPage = Integer.parseInt(o.getString("pagesize"));
				totalPage = (int) Math.ceil(totalRecord * 1.0f / recordPerPage);
				currentpage = 1;
			}
			// No records or a single page hides the pagination bar with "data" false. More pages
			// show it on page 1, and streaming starts in all three cases.
			if (totalRecord > 0) {
				if (totalPage == 1) {
					Intent intent = new Intent("com.gartador.stocktrader.mobile.islpagination.screener.hide.show");
					intent.putExtra("data", false);
					LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
				} else {
					Intent intent = new Intent("com.gartador.stocktrader.mobile.islpagination.screener.hide.show");
					intent.putExtra("data", true);
					intent.putExtra("page", currentpage);
					intent.putExtra("last", false);
					LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
				}
			} else {
				Intent intent = new Intent("com.gartador.stocktrader.mobile.islpagination.screener.hide.show");
				intent.putExtra("data", false);
				LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
			}

			this.startStreaming();
		}catch (Exception ex) {
			resetIndex();
		}
	}

	/**
	 * Filters on the current exchange and screener keys. Unlike setupParams, nS1 here carries no
	 * page suffix.
	 */
	public void queryTotalForScreener(){
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("nNS", "1");
		param.put("nAS1", "EQUITY");
		param.put("nIT1", "QUOTE");
		param.put("nE1", this.ne1Key);
		param.put("nS1", this.ns1Key);

		queryTotalForSvreenerWithParam(param);
	}

	/**
	 * Posts to the main handler so the spinner shows on the UI thread. On success, a hidden view
	 * returns early and leaves the spinner showing. Otherwise parsing is handed to the worker
	 * thread before the spinner is hidden.
	 */
	public void queryTotalForSvreenerWithParam(HashMap<String, String> param){
		WatchListItem.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				showLoadingSpinner();
				HttpController.getInstance().sendRequest(Trading.totalSubsSymbolsUrl, new ResponseCallback() {
					@Override
					protected void run(final String data) {
						if(!isVisible())
							return;

						WatchListItem.getWorkerHandler().post(new Runnable() {
							@Override
							public void run() {
								parseTotalData(data);
							}
						});

						hideLoadingSpinner();
					}
				}, new ResponseCallback() {
					@Override
					protected void run(String data) {
						if(!isVisible())
							return;
						hideLoadingSpinner();
					}
				}, param, null, WatchListItem.getMainHandler());
			}
		});
	}

	@Override
	protected Map<String, String> setupParams() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("nNS", "1");
		param.put("nAS1", "EQUITY");
		param.put("nIT1", "QUOTE");
		param.put("nE1", this.ne1Key);
		// The screener key carries the page as "?page_size"; for example, page 2 with 20 per page
		// appends "?2_20".
		param.put("nS1", this.ns1Key + "?" + currentpage + "_" + recordPerPage);
		param.put("nCI1", lgCallerID);
		param.put("oCI1", lgCallerID);
		param.put("oNCI", "1");
		return param;
	}

	@Override
	public void updateExchange(final String selectedValue){
		WatchListItem.getMainHandler().post(new Runnable(){
			public void run() {
				isStreaming = false;

				if (dataList != null) {
					dataList.clear();
					reloadTable();
				}

				ne1Key = selectedValue;
				WatchListItem.getWorkerHandler().post(new Runnable(){
					public void run() {
						queryTotalForScreener();
					}
				});
			}
		});
	}
}
