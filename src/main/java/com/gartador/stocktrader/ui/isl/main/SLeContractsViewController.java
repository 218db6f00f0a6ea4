/*
 * Shows e-contract statements in a table. queryForEContractsWithFilter stores the search
 * parameters and resets paging, queryForEContracts sends them from the main thread, and parseData
 * turns the JSON reply into EContract rows before reload redraws the table. goPagination moves
 * startIndex by whole pages before querying again, and tapping a row opens that statement as a
 * PDF.
 */
package com.gartador.stocktrader.ui.isl.main;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.EContract;
import com.gartador.stocktrader.ui.utils.WebPopupView;

import app.core.Trading;
import app.core.WatchListItem;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.AbstractTableFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLeContractsViewController extends AbstractTableFragment {

	/**
	 * 1-based index of the first record on the page; paging moves it by recordPerPage.
	 */
	protected int startIndex = 1;
	protected int recordPerPage = 0;
	protected int totalRecord = 0;
	protected Map<String, String> currentParam;

	public SLeContractsViewController() {
		super();
		this.TAG = "Contract Table";
	}

	private void resetIndex() {
		this.startIndex = 1;
		this.totalRecord = 0;
		this.recordPerPage = 0;
	}

	public synchronized void goPagination(Integer button) {

		switch (button) {
		case -2: // first
			// Going to the first page also zeroes the total and the page size.
			resetIndex();
			break;
		case 2: // last
			// Start of the last page: 45 records at 20 per page gives ceil(2.25) - 1 = 2, so
			// startIndex 41.
			int tempStart = (int) (Math.ceil(this.totalRecord * 1.0f / this.recordPerPage) - 1);
			this.startIndex = this.recordPerPage * tempStart + 1;
			break;
		case 1: // next
			this.startIndex += this.recordPerPage;
			break;
		case -1: // back
			this.startIndex -= this.recordPerPage;
			break;
		}
		queryForEContracts();
	}

	@Override
	public void parseData(String data) {
		// A server error leaves the old rows untouched and skips the redraw.
		if(ServerError.parse(data)!=null)
			return;
		this.dataList.clear();
		try {
			JSONArray array = new JSONObject(data).getJSONArray("data");

			for (int i = 0; i < array.length(); i++) {

				JSONObject json = array.getJSONObject(i);
				EContract contract = new EContract();
				this.dataList.add(contract);

				Iterator<String> fields = json.keys();
				while (fields.hasNext()) {
					String k = fields.next();
					// Only keys present in keyNValueMap are kept, under their mapped names; a null
					// value shows as "--".
					String item = this.keyNValueMap.get(k);
					if (item == null)
						continue;
					if (item.equalsIgnoreCase("sType")){
						if(json.isNull(k)){
							contract.setValue(item, "--");
							continue;
						}
						// Code 1 shows as Contra, 2 as Contract and any other code as Monthly; the
						// raw code is kept as well.
						contract.setSDescription(json.getString(k).equalsIgnoreCase("1")?"Contra":
												(json.getString(k).equalsIgnoreCase("2")?"Contract":"Monthly"));
						contract.setSType(json.getString(k));
					}else
						contract.setValue(item, json.isNull(k)?"--":json.getString(k));
				}
			}
		} catch (Exception e) {
			// Any parse failure drops every row, so a half-read reply is never shown.
			if (this.dataList.size() != 0)
				this.dataList.clear();
		}

		this.reload();
	}

	protected void queryForEContracts() {

		WatchListItem.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				SLeContractsViewController.this.dataList.clear();
				SLeContractsViewController.this.reloadTable();
				SLeContractsViewController.this.showLoadingSpinner();

				HttpController.getInstance().sendRequest(Trading.eStatementListUrl, new ResponseCallback() {

					@Override
					protected void run(final String data) {
						// Replies that arrive after the fragment is hidden are dropped.
						if(!isVisible())
							return;

						// Parsing runs on the main thread, like every other use of the list. The
						// spinner is hidden at once, before parsing finishes.
						WatchListItem.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								SLeContractsViewController.this.parseData(data);
							}
						});

						SLeContractsViewController.this.hideLoadingSpinner();
					}
				}, new ResponseCallback() {
					@Override
					protected void run(String data) {
						if(!isVisible())
							return;

						SLeContractsViewController.this.dataList.clear();
						SLeContractsViewController.this.reloadTable();
						SLeContractsViewController.this.hideLoadingSpinner();
					}
				}, SLeContractsViewController.this.currentParam, null, WatchListItem.getMainHandler());
			}
		});

	}

	public void queryForEContractsWithFilter(HashMap<String, String> param) {
		this.resetIndex();
		this.currentParam = param;
		// An empty filter shows the no-data state without a request.
		if (this.currentParam.size() > 0) {
			this.isNoData = false;
			this.queryForEContracts();
		} else {
			this.dataList.clear();
			this.reload();
		}

	}

	public void refreshEContracts() {
		this.queryForEContracts();
	}

	protected void reload() {
		// isNoData is set at once, but the redraw is posted and skipped while the fragment isn't
		// visible.
		this.isNoData = this.dataList.size() == 0;
		WatchListItem.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if(!isVisible())
					return;
				SLeContractsViewController.this.reloadTable();
			}
		});

	}

	@Override
	protected void selectRow(int row) {
		this.tapOnCell(row, "");
	}

	@Override
	protected void tapOnCell(int row, String param) {
		EContract contract = (EContract) this.dataList.get(row);
		// The link carries the description text (Contra, Contract or Monthly), not the numeric
		// type code.
		String link = Trading.eStatementDetailUrl+"?statement_type="+contract.getSDescription()+"&filename="
		+contract.getFileName()+"&"+"acct="+contract.getAcctNo();
		WebPopupView.openPdf(link);
	}
}
