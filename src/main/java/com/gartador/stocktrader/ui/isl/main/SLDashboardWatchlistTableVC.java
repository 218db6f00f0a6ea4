/*
 * Fills the dashboard watch-list card. refreshTable reads the counters on the worker thread, keeps
 * at most MAX_ROWS of them and, back on the main thread, swaps the rows and restarts streaming.
 * Streaming broadcasts a subscribe request under a caller ID that is new for each subscription;
 * quoteReceiver passes matching updates to parseData on the worker thread, and stopStreaming sends
 * an empty request under the same ID. onResume registers the receivers and refreshes, and onPause
 * unregisters them and stops streaming. watchHeader and headerTextSizeReceiver trade header sizes
 * with the portfolio table so both use the smaller one.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.utils.AutoResizeTextView;
import com.gartador.stocktrader.user.ClientAccount;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.WatchListItem;
import app.core.db.LocalSettingsStore;
import app.network.LgRequest;
import app.ui.table.AbstractTableFragment;
import app.ui.table.HeaderItemView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.com.utrade.androidapp.R;

/**
 * Watch-list table on the dashboard: the first counters of the user's first watch list with live
 * quotes. Its header text size is kept in step with the portfolio table through local broadcasts.
 */
public class SLDashboardWatchlistTableVC extends AbstractTableFragment {

    /**
     * Rows shown on the card. A longer list turns on the card's "more" button.
     */
    private static final int MAX_ROWS = 5;

    /**
     * Suffix of each caller ID; it grows by one with each startStreaming call.
     */
    private Integer subscriptionID = 0;
    private String lgCallerID;
    private boolean isStreaming;
    /**
     * Set on the worker thread in refreshTable and passed to the parent controller on the main
     * thread.
     */
    private Boolean showMoreButtonFlag = false;
    /**
     * Size this table last applied to its headers; it stays 0 until the first resize, and the
     * receiver ignores the portfolio table's size until then.
     */
    private float localHeaderTextSize = 0f;
    /**
     * Last size received from the portfolio table; 0 means none has arrived, so this table's own
     * resize is always applied.
     */
    private float propagatedHeaderTextSize = 0f;

    public SLDashboardWatchlistTableVC() {
        TAG = "Dashboard Watchlist Table";
    }

    /**
     * Reads the counters on the worker thread, then shows them and streams their quotes on the
     * main thread.
     */
    public void refreshTable() {
        WatchListItem.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only the first watch list is read; with none, the rows are empty and isNoData is
                // set.
                ArrayList<ClientAccount> watchLists = SLEnvironment.getInstance().getUserSettings().getAccounts();
                List<StockCounter> counters = watchLists.size() == 0 ? new ArrayList<StockCounter>()
                        : LocalSettingsStore.getInstance().getWatchListCounters(watchLists.get(0).getAccountKey());
                showMoreButtonFlag = counters.size() > MAX_ROWS;
                // A new list is made because subList is a view backed by counters, and it is
                // passed to the main thread.
                final List<StockCounter> shown = new ArrayList<>(counters.subList(0, Math.min(MAX_ROWS, counters.size())));

                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been hidden while the worker read; then nothing
                        // changes and no subscription starts.
                        if (!isVisible()) {
                            return;
                        }
                        // The old subscription ends before the rows change, so its caller ID stops
                        // feeding updates.
                        if (isStreaming) {
                            stopStreaming();
                        }
                        dataList.clear();
                        dataList.addAll(shown);
                        isNoData = shown.size() == 0;
                        reloadTable();
                        // The height is measured after reloadTable so the adapter already holds
                        // the new rows.
                        setListViewHeight();
                        if (shown.size() != 0) {
                            startStreaming(shown);
                        }
                        if (getParentFragment() instanceof SLDashboardWatchlistController) {
                            ((SLDashboardWatchlistController) getParentFragment()).updateWatchlistController(showMoreButtonFlag);
                        }
                    }
                });
            }
        });
    }

    /**
     * Subscribes the rows under a fresh caller ID, so updates of an older subscription are
     * dropped. Quote rows are streamed as QUOTE, the rest as INDEX.
     */
    private void startStreaming(List<StockCounter> counters) {
        // The suffix is incremented before use, so a subscriptionID of 3 becomes 4 and the ID ends
        // in "_4".
        lgCallerID = WatchListItem.getInstance().getCounterId(TAG) + "_" + (subscriptionID = subscriptionID + 1);
        Map<String, String> map = new HashMap<>();
        map.put("nNS", Integer.toString(counters.size()));
        map.put("oNCI", "1");
        map.put("oCI1", lgCallerID);
        for (int i = 0; i < counters.size(); i++) {
            StockCounter stk = counters.get(i);
            // Counters for which isCounterBlocked is true go as EQUITY and QUOTE, the rest as
            // INDEX; keys take 1-based suffixes, so two counters fill nS1 and nS2.
            boolean quote = WatchListItem.getInstance().isCounterBlocked(stk.getStockCode(), stk.getExchCode());
            map.put("nCI" + (i + 1), lgCallerID);
            map.put("nAS" + (i + 1), quote ? "EQUITY" : "INDEX");
            map.put("nIT" + (i + 1), quote ? "QUOTE" : "INDEX");
            map.put("nS" + (i + 1), stk.getStockCode());
            map.put("nE" + (i + 1), stk.getExchCode());
            map.put("nDT" + (i + 1), "2");
        }
        // The receiver uses the caller ID itself as its action, and it is registered before the
        // request is sent so replies after this point reach it.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(quoteReceiver, new IntentFilter(lgCallerID));
        sendLgRequest(map);
        isStreaming = true;
    }

    /**
     * Sends nNS 0 under the current caller ID to drop its symbols; lgCallerID must still hold the
     * ID that startStreaming used.
     */
    private void stopStreaming() {
        Map<String, String> map = new HashMap<>();
        map.put("oNCI", "1");
        map.put("oCI1", lgCallerID);
        map.put("nNS", "0");
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(quoteReceiver);
        sendLgRequest(map);
        isStreaming = false;
    }

    private void sendLgRequest(Map<String, String> map) {
        List<LgRequest> request = new ArrayList<>();
        request.add(new LgRequest(lgCallerID, map));
        // The subscription side reads a list of LgRequest from the "request" extra; ArrayList
        // makes the list Serializable.
        Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent.putExtra("request", (Serializable) request);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
    }

    private BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates that arrive while hidden or after stopStreaming are dropped, as is any
            // action that is not the current caller ID.
            if (isVisible() && isStreaming && intent.getAction().equals(lgCallerID)) {
                final String data = intent.getStringExtra("data");
                // LocalBroadcastManager delivers on the main thread, so parsing is moved to the
                // worker thread.
                WatchListItem.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        parseData(data);
                    }
                });
            }
        }
    };

    /**
     * The streaming connection asks every screen to subscribe again after it reconnects.
     */
    private BroadcastReceiver resubscribeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A full refresh also subscribes again under a new caller ID through stopStreaming and
            // startStreaming.
            refreshTable();
        }
    };

    /**
     * A smaller header size from the portfolio table (class id 91_0_2) is applied here.
     */
    private BroadcastReceiver headerTextSizeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("91_0_2".equals(intent.getStringExtra("classId"))) {
                propagatedHeaderTextSize = intent.getFloatExtra("headerSize", 0f);
                // For example, 30 received while the local size is 36 shrinks the headers to 30,
                // while 40 is ignored.
                if (propagatedHeaderTextSize < localHeaderTextSize && localHeaderTextSize != 0f) {
                    resetHeaderTextSizeTo(propagatedHeaderTextSize);
                }
            }
        }
    };

    /**
     * Watches the longest header title; a resize smaller than the portfolio table's is sent to it
     * and applied to every header, a larger one is replaced by the portfolio table's size.
     */
    private void watchHeader() {
        // Headers carry tags 10, 11 and so on, one per column; with no column count there is
        // nothing to watch.
        if (numberOfColumn == null || numberOfColumn == 0) {
            return;
        }
        HeaderItemView target = headerView.findViewWithTag(10);
        for (int i = 1; i < numberOfColumn; ++i) {
            HeaderItemView candidate = headerView.findViewWithTag(i + 10);
            // The header with the most characters gets the listener, so its fitted size sets the
            // size of all the headers.
            if (candidate.titleText.getText().length() > target.titleText.getText().length()) {
                target = candidate;
            }
        }
        target.titleText.setOnResizeListener(new AutoResizeTextView.OnTextResizeListener() {
            @Override
            public void onTextResize(TextView v, float sizeBefore, float sizeNew) {
                // With 30 received, a new size of 28 is sent and applied, while 34 is replaced by
                // 30; an equal size changes nothing.
                if (propagatedHeaderTextSize == 0f || propagatedHeaderTextSize > sizeNew) {
                    localHeaderTextSize = sizeNew;
                    Intent i = new Intent("sg.com.sollab.mobile.dashboard.table.header.textsize.change");
                    i.putExtra("classId", "91_0_3");
                    i.putExtra("headerSize", sizeNew);
                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(i);
                    resetHeaderTextSizeTo(sizeNew);
                } else if (propagatedHeaderTextSize < sizeNew) {
                    localHeaderTextSize = propagatedHeaderTextSize;
                    resetHeaderTextSizeTo(propagatedHeaderTextSize);
                }
            }
        });
    }

    private void resetHeaderTextSizeTo(float size) {
        for (int i = 0; numberOfColumn != null && i < numberOfColumn; ++i) {
            HeaderItemView header = headerView.findViewWithTag(i + 10);
            // Auto-fit is turned off so every header keeps the one size set here.
            header.titleText.setMaxLines(1);
            header.titleText.setAdjustSizeToFitWidth(false);
            header.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * The card scrolls with the dashboard, so the list is as tall as its rows.
     */
    private void setListViewHeight() {
        ListAdapter listAdapter = listView == null ? null : listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); ++i) {
            // Each row is built and measured with spec 0 (UNSPECIFIED), so its natural height is
            // added.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: five 60 px rows with 2 px dividers give 300 + 8 = 308.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each receiver registered here is unregistered in onPause, so the registrations stay
        // paired.
        watchHeader();
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(headerTextSizeReceiver,
                new IntentFilter("sg.com.sollab.mobile.dashboard.table.header.textsize.change"));
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(resubscribeReceiver,
                new IntentFilter("com.gartador.stocktrader.mobile.islsubscribe.re"));
        // The refresh starts the streaming that onPause ends.
        refreshTable();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(headerTextSizeReceiver);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(resubscribeReceiver);
        // The subscription is stopped only while one is live, so no empty request goes out under a
        // stale caller ID.
        if (isStreaming) {
            stopStreaming();
        }
        super.onPause();
    }

    @Override
    protected void selectRow(int position) {
        // The selected row is sent as a one-element list holding a new StockCounter built from it.
        ArrayList<StockCounter> data = new ArrayList<>(1);
        data.add(new StockCounter((StockCounter) dataList.get(position)));
        Intent intent = new Intent("com.gartador.stocktrader.mobile.islentity.select");
        intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
    }

    @Override
    protected void updateCellsForRow(View rowView, Integer position, Boolean forReloadingData) {
        super.updateCellsForRow(rowView, position, forReloadingData);
        if (rowView != null) {
            // Even rows use colorMGrey and odd rows colorLGrey, so rows 0, 2 and 4 share one
            // shade.
            rowView.setBackgroundColor(getResources().getColor((position % 2) == 0 ? R.color.colorMGrey : R.color.colorLGrey));
        }
    }
}
