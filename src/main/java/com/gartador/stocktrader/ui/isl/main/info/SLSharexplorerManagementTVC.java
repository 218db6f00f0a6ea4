/*
 * Fetches management records for the current stock counter and shows them in a scroll table whose
 * first of three visible columns is fixed. Each resume runs queryForManagement on the main
 * handler, which clears the table, puts the counter's exchange and stock codes into currentParam
 * and sends the request. A successful response is parsed on the worker handler, and the reload is
 * posted back to the main handler. dataList is only touched under the shared "Parse Data Lock".
 * updateInfoWithCounter must supply a counter before onResume, or no request is sent.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.Management;
import com.gartador.stocktrader.ui.entity.SharexplorerSnapInfo;
import com.gartador.stocktrader.ui.entity.StockCounter;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.AbstractScrollTableFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLSharexplorerManagementTVC extends AbstractScrollTableFragment
{
	private StockCounter currentCounter;
	/**
	 * Maps server JSON keys to entity field names; parseData drops any key missing from this map.
	 */
	private Map<String, String> keyNValueMap = LocalSettingsStore.getInstance().getFidMap("5000_5");
	private Entity entity;
	private LinearLayout footerView;
	/**
	 * Created in onCreateView and reused by every query, with the exchange and counter entries
	 * overwritten each time.
	 */
	private Map<String,String> currentParam;
	
	public SLSharexplorerManagementTVC()
	{
		TAG = "Sharexplorer Management";
		isNeedFlashingTimer = false;
		numOfVisibleColumns = 3;
		numOfFixedColumn = 1;
	}

	private void queryForManagement()
	{
		WatchListItem.getMainHandler().post(new Runnable()
		{
			@Override
			public void run() {
				// With no counter from updateInfoWithCounter, nothing is cleared or requested.
				if(currentCounter == null)
					return;
					
				// Clearing holds the same lock as parseData, so a parse on the worker thread
				// cannot fill the list while it is emptied here.
				synchronized ("Parse Data Lock")
				{
					dataList.clear();
					reloadTable();
				}
				
				currentParam.put("exchange",currentCounter.getExchCode());
				currentParam.put("counter",currentCounter.getStockCode());
				showLoadingSpinner();
				HttpController.getInstance().sendRequest(Trading.sxManagementUrl,
						
						new ResponseCallback()
						{
							@Override
							protected void run(final String result)
							{
								if(!isVisible()) return;
								
								// Parsing moves to the worker handler, so the spinner is hidden
								// here before parseData has finished.
								WatchListItem.getWorkerHandler().post(new Runnable()
								{
									@Override
									public void run()
									{
										parseData(result);
									}
								});
								hideLoadingSpinner();
							}
						},
						
						new ResponseCallback()
						{
							// The failure callback empties the table instead of keeping the
							// previous counter's rows.
							@Override protected void run(final String result)
							{
								if(!isVisible()) return;
								dataList.clear();
								reloadTable();
								hideLoadingSpinner();
							}
						}, currentParam, null, WatchListItem.getMainHandler());
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragRoot = super.onCreateView(inflater, container, savedInstanceState);
		currentParam = new HashMap<>();
		reloadColumnList();
		return fragRoot;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		queryForManagement();
	}

	@Override protected void selectRow(int row){} // do nothing
	
	@Override
	public void parseData(String returnString)
	{
		synchronized ("Parse Data Lock")
		{
			// When ServerError.parse finds an error, the method returns before clearing, so the
			// old rows stay and no reload is posted.
			if(ServerError.parse(returnString) != null) return;

			dataList.clear();
			try
			{
				// Each record is a JSON object; its keys are mapped to entity fields through keyNValueMap
				JSONArray reader = new JSONArray(returnString);
				for (int i = 0; i < reader.length(); i++)
				{
					JSONObject jo = reader.getJSONObject(i);
					Entity element = (Entity) new Management();
					this.dataList.add(element);
					Iterator<String> ii = jo.keys();
					while(ii.hasNext())
					{
						String key = ii.next();
						// A JSON null is stored as "--"; for example {"name":null} sets the mapped
						// field to "--", while an unmapped key is skipped.
						if (keyNValueMap.get(key) != null)
							element.setValue(keyNValueMap.get(key), jo.isNull(key) ? "--" : jo.getString(key));
					}
				}
			}
			catch (Exception e){ if(dataList.size() != 0) dataList.clear();}
			// Any parse exception leaves the list empty, so isNoData becomes true.
			isNoData = dataList.size() == 0;
		}

		// parseData runs on the worker handler, so the table reload is posted back to the main
		// handler.
		WatchListItem.getMainHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isVisible()) return;

				synchronized ("Parse Data Lock")
				{
					reloadTable();
				}
			}
		});
	}
	
	/**
	 * Empties the table with isNoData false, so the empty table is not treated as a no-data
	 * result.
	 */
	public void reload()
	{
		dataList.clear();
		isNoData = false;
		reloadTable();
	}

	/**
	 * A null counter only swaps entity for an empty SharexplorerSnapInfo and keeps currentCounter,
	 * so the next query reuses the previous codes.
	 */
	public void updateInfoWithCounter(StockCounter sc)
	{
		if (sc == null){
			entity = new SharexplorerSnapInfo();
			return;
		} else{
			entity = new StockCounter(sc);
		}

		entity = (StockCounter)sc;
		currentCounter = (StockCounter)sc;
	}

}
