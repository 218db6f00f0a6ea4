/*
 * Fetches an account's trade reports each time the screen resumes and lists them in the inherited
 * scroll table. The request's callbacks run on the main handler. The success callback passes the
 * raw reply to the worker handler, where parseData builds the TradeReport list off the main
 * thread, then posts back to the main handler to replace dataList and reload the table. Each
 * main-thread hop first checks isVisible, so a reply that arrives after the screen has gone is
 * dropped. selectRow turns the tapped report into a StockCounter and either shows an action sheet
 * or sends a local broadcast.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.entity.TradeReport;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.WatchListItem;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.ActionSheetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trade reports: one row per counter an account traded, by payment type. With the table selection
 * style "Popup Menu" a row opens the trade report's action sheet, whose first entry shows its buys
 * and sells; with any other style it opens the counter's information.
 */
public class SLTradeReportViewController extends AbstractScrollTableFragment {

    public SLTradeReportViewController() {
        TAG = "Trade Reports";
        isNeedFlashingTimer = false;
    }

    /**
     * The list is asked for each time the screen shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        queryForTradeReports();
    }

    protected void queryForTradeReports() {
        showLoadingSpinner();
        HttpController.getInstance().sendRequest(Trading.tradeReportsUrl, new ResponseCallback() {
            @Override
            protected void run(final String data) {
                // A late reply returns here without hiding the spinner or parsing anything.
                if (!isVisible()) return;

                // Only the parsing is handed to the worker, so the spinner below is hidden as soon
                // as the job is posted, before the table has been refilled.
                WatchListItem.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        parseData(data);
                    }
                });

                hideLoadingSpinner();
            }
        }, new ResponseCallback() {
            // On failure the table is left as it is.
            @Override
            protected void run(String data) {
                if (!isVisible()) return;

                hideLoadingSpinner();
            }
        }, null, null, WatchListItem.getMainHandler());
    }

    /**
     * Each object of "data" becomes a TradeReport through the view's fid map. Any parse failure
     * empties the table.
     */
    @Override
    public void parseData(String data) {
        // A server error reply returns without touching the table. A malformed reply is different:
        // it empties the table.
        if (ServerError.parse(data) != null) return;

        final ArrayList<TradeReport> reports = new ArrayList<>();
        try {
            JSONArray rows = new JSONObject(data).getJSONArray("data");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                TradeReport report = new TradeReport();
                reports.add(report);

                Iterator<String> keys = row.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Reply keys that have no entry in keyNValueMap are skipped, so extra fields
                    // from the server are ignored.
                    if (keyNValueMap.get(key) != null) {
                        report.setValue(keyNValueMap.get(key), row.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            // One bad row throws away every row already built. For example, if the third of five
            // rows fails, the two parsed reports are dropped and the table shows no data rather
            // than a partial list.
            reports.clear();
        }

        // dataList is only replaced on the main thread. Visibility is checked again because time
        // has passed while the worker parsed.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) return;

                dataList.clear();
                dataList.addAll(reports);
                // This is set before reloadTable, so the reload sees whether the new list is
                // empty.
                isNoData = dataList.size() == 0;
                reloadTable();
            }
        });
    }

    @Override
    protected void selectRow(int row) {
        // The row must be a valid index into the list from the last completed reload.
        final TradeReport report = (TradeReport) dataList.get(row);
        final StockCounter stockCounter = new StockCounter();
        stockCounter.setStockCode(report.getCode());
        stockCounter.setExchCode(report.getExchangeCode());
        stockCounter.setStockName(report.getStock());

        if (SLEnvironment.getInstance().getTableSelectionStyle().equals("Popup Menu")) {
            WatchListItem.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The sheet is built on the worker thread, and only the show call is posted
                    // back to the main thread.
                    final ActionSheetView actionSheet = new ActionSheetView(Trading.RequestType.TradeReport, false, stockCounter, report);
                    WatchListItem.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ActionSheetView.show(actionSheet);
                        }
                    });
                }
            });
        } else {
            Map<String, Object> tempData = new HashMap<>();
            tempData.put("Menu", 0);
            tempData.put("Info Type", Trading.RequestType.TradeReport);
            tempData.put("Entity", report);

            // The counter comes first and the map second; whatever listens for this action gets
            // both together.
            ArrayList<Object> entitySet = new ArrayList<>();
            entitySet.add(stockCounter);
            entitySet.add(tempData);

            Intent intent = new Intent("com.gartador.stocktrader.mobile.islentity.select");
            intent.putExtra("data", entitySet);
            // LocalBroadcastManager delivers the intent only to receivers registered in this app's
            // process.
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        }
    }
}
