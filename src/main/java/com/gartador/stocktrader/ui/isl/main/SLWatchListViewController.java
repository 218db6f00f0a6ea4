/*
 * Shows one watch list as a scrollable table of stock counters and keeps it live through a
 * streaming subscription. getWatchListCounter reads the counters from the local settings store on
 * a worker thread and decides whether the table data must be replaced. It then reloads the table
 * on the main thread and calls startStreaming, which broadcasts a subscription request under a
 * fresh caller ID and registers broadcastReceiver for that ID. Incoming updates are parsed on one
 * static background thread shared by all instances. Dragging or swiping a row posts the whole row
 * order, plus any deleted counter, to the server, and the reply rewrites the stored watch lists
 * and broadcasts a refresh.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.db.DBController;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.LgRequest;
import app.network.ResponseCallback;
import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.ActionSheetView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLWatchListViewController extends AbstractScrollTableFragment {
    /**
     * Watch list key, copied from menuIdx the first time the view is created and used to look up
     * the base caller ID; it stays set when the view of the same fragment instance is recreated.
     */
    private String wl_id;
    /**
     * Incremented before each subscription so every caller ID is new: the first start yields the
     * base ID plus "_1", the next one "_2".
     */
    private Integer subscriptionID = 0;
    /**
     * Counters last copied from the store into the table; startStreaming builds one subscription
     * entry per element, so it must be set before streaming starts.
     */
    private List<StockCounter> countersList;
    /**
     * Current caller ID: it is the broadcast action that updates arrive on, and it is sent as the
     * old ID in oCI1 when subscribing again or stopping.
     */
    private String lgCallerID;
    private boolean isStreaming;
    private SLCircuitBreaker circuitBreaker;
    /**
     * Shared by every instance: one background thread, started lazily by getHandler, runs all
     * update parsing in arrival order.
     */
    static HandlerThread parsingThread = new HandlerThread("WL Parsing Thread");
    static Handler parsingHandler;
    public SLWatchListViewController() {
        super();
        this.TAG = "WL Table"; //override the TAG to distinct itself from the parent
        /*Column 2014 becomes tappable for counters with circuit breaker remarks*/
        try {
            // The colour is read from resources during construction, so WatchListItem must already
            // hold the application context; if the JSON fails to parse, touchableList and
            // isSwipeable are left unchanged.
            this.touchableList = new JSONObject("{\"2014\":{\"color\":" + WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorDown) + ",\"value\":[\"CIRB\",\"CIRH\"]}}");
            this.isSwipeable = true;
        } catch (JSONException e) {
        }

        // Table layout for the parent class: three visible columns, one of them fixed.
        this.numOfVisibleColumns = 3;
        this.numOfFixedColumn = 1;
    }
    /**
     * Re-reads the store and resubscribes when a resubscribe broadcast arrives; it is registered
     * only between onResume and onPause.
     */
    private BroadcastReceiver resubscribeRecv = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent){
            getWatchListCounter();
        }
    };
    /**
     * Starts the parsing thread and wraps its looper on first use; synchronized so that two
     * callers cannot both start the thread, which Thread rejects when done twice.
     */
    private static synchronized Handler getHandler() {
        if (parsingHandler == null) {
            parsingThread.start();
            parsingHandler = new Handler(parsingThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    ((Runnable)msg.obj).run();
                }
            };
        }
        return parsingHandler;
    }
    private void getWatchListCounter() {
        getWatchListCounter(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first creation, the watch list key comes from menuIdx and viewID is set to
        // "20_0_1"; a recreated view keeps both values.
        if (wl_id == null) {
            wl_id = menuIdx;
            viewID = "20" + "_0_1";
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribes before the view is torn down, so no updates stay requested for a table that
        // no longer exists.
        if (isStreaming){
            stopStreaming();
        }
        super.onDestroyView();
    }

    @Override
    protected void selectRow(int row) {
        final StockCounter entity = (StockCounter) dataList.get(row);

        // With the "Popup Menu" style, the action sheet is built on the worker thread and shown on
        // the main thread; any other style broadcasts the chosen counter, wrapped in a one-element
        // list, for another screen to handle.
        if (SLEnvironment.getInstance().getTableSelectionStyle().equals("Popup Menu")) {
            WatchListItem.getWorkerHandler().post(new Runnable() { @Override public void run() {
                final ActionSheetView actionSheet = new ActionSheetView(Trading.RequestType.Counter, false, entity, null);
                WatchListItem.getMainHandler().post(new Runnable() { @Override public void run() {
                    ActionSheetView.show(actionSheet);
                }});
            }});
        } else {
            ArrayList<StockCounter> list = new ArrayList<>(1);
            list.add(entity);
            Intent intent = new Intent("com.gartador.stocktrader.mobile.islentity.select");
            intent.putExtra("data", list);
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        }
    }

    @Override
    protected void tapOnCell(final int row, String col) {
        final StockCounter stk = (StockCounter) this.dataList.get(row);

        switch (col) {
            case "2014":  //circuit breaker
                // Only counters whose remark is CIRB or CIRH open the circuit breaker panel; one
                // panel is created lazily, reused, and given the tapped counter each time.
                if (stk.getRemark().equals("CIRB") || stk.getRemark().equals("CIRH")) {
                    if (this.circuitBreaker == null) {
                        this.circuitBreaker = new SLCircuitBreaker();
                    }
                    this.circuitBreaker.selectedCounter = stk;
                    this.circuitBreaker.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
                }
                break;
        }

    }

    private void startStreaming() {
        // The new caller ID is built from the watch list's base ID and the incremented counter,
        // and the request asks for the old ID to be replaced by one subscription covering every
        // counter.
        final String baseCallerID = WatchListItem.getInstance().getCounterId(wl_id);
        final String oldCallerID = lgCallerID;
        lgCallerID = baseCallerID + "_" + (this.subscriptionID = this.subscriptionID + 1);
        // Drops the receiver before registering it again under the new ID, so it never listens on
        // two IDs at once.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);
        // The spinner shows only when the table is empty; a resubscribe keeps the rows already
        // shown visible.
        if (dataList.size() == 0) {
            showLoadingSpinner();
        }
        // Logs the caller ID only when Trading.isFeatureOff is set.
        if (Trading.isFeatureOff) Log.d(TAG, "Caller ID is: " + lgCallerID);
        Map<String, String> map = new HashMap<>();
        map.put("nNS", Integer.toString(countersList.size()));
        map.put("oNCI", "1");
        // On the first start there is no old ID, so the new ID is sent in oCI1 instead.
        map.put("oCI1", oldCallerID != null ? oldCallerID : lgCallerID);
        // Keys are numbered from 1: with two counters the map holds nCI1 to nDT1 and nCI2 to nDT2,
        // and every nCI entry carries the same caller ID.
        for (int i = 0; i < countersList.size(); i++) {
            StockCounter stk = countersList.get(i);
            map.put("nCI" + (i + 1), lgCallerID);
            // Counters that isCounterBlocked reports are requested as EQUITY and QUOTE; all others
            // are requested as INDEX and INDEX.
            if (WatchListItem.getInstance().isCounterBlocked(stk.getStockCode(), stk.getExchCode())) {
                map.put("nAS" + (i + 1), "EQUITY");
                map.put("nIT" + (i + 1), "QUOTE");
            } else {
                map.put("nAS" + (i + 1), "INDEX");
                map.put("nIT" + (i + 1), "INDEX");
            }
            map.put("nS" + (i + 1), stk.getStockCode());
            map.put("nE" + (i + 1), stk.getExchCode());
            map.put("nDT" + (i + 1), "2");
        }
        // Registered before the request is broadcast, so replies for this ID have a receiver from
        // the start.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(this.broadcastReceiver, new IntentFilter(lgCallerID));
        LgRequest lgRequest = new LgRequest(lgCallerID, map);
        List<LgRequest> request = new ArrayList<>();
        request.add(lgRequest);
        Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent.putExtra("request", (Serializable) request);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        isStreaming = true;
    }
    private void stopStreaming() {
        // The unsubscribe request names the current ID as the old one and asks for zero new
        // subscriptions.
        Map<String, String> map = new HashMap<>();
        map.put("oNCI", "1");
        map.put("oCI1", lgCallerID);
        map.put("nNS", "0");
        // Unregistered before the request is sent, so no further updates reach the parser.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);
        LgRequest lgRequest = new LgRequest(lgCallerID, map);
        List<LgRequest> request = new ArrayList<>();
        request.add(lgRequest);
        Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent.putExtra("request", (Serializable) request);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        hideLoadingSpinner();
        isStreaming = false;
    }

    /**
     * Shows the spinner on the main thread, then reads the stored counters on the worker thread.
     * The table data is replaced only when forced, when the table is empty, or when the stored
     * counters differ from those shown.
     */
    private void getWatchListCounter(final boolean forceLoad) {
        final boolean forceReload = forceLoad;

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                showLoadingSpinner();
                WatchListItem.getWorkerHandler().post(new Runnable() { @Override public void run() {

                    final List<StockCounter> tc;
                    tc = LocalSettingsStore.getInstance().getWatchListCounters(menuIdx);
                    boolean updateData = false;
                    // An empty watch list clears the table, ends any subscription and returns
                    // here, so streaming is not restarted.
                    if (tc.size() == 0) {
                        isNoData = true;
                        dataList.clear();

                        if (isStreaming) {
                            stopStreaming();
                        }
                        WatchListItem.getMainHandler().post(new Runnable() { @Override public void run() {
                            hideLoadingSpinner();
                            reloadTable();
                        }});

                        return;
                    } else {
                        isNoData = false;
                    }

                    if (dataList.size() != 0) {
                        // A different count or a forced load replaces the data without comparing
                        // individual counters.
                        if (tc.size() != dataList.size() || forceReload) {
                            updateData = true;
                        } else {
                            // With equal counts, each counter is compared by a key made of its
                            // stock code, a dash, and its exchange code.
                            List<String> listOfOriginalCountersKeys = new ArrayList<>();
                            for (StockCounter counter: tc) {
                                listOfOriginalCountersKeys.add(counter.getStockCode() + "-" + counter.getExchCode());
                            }
                            // Sorts a copy by the number in each record ID, with a leading R
                            // dropped, so dataList itself keeps its order; an ID that is not a
                            // number sorts as 0, e.g. "R3" and "R12" compare as 3 and 12.
                            List<Entity> arrayListForOriginalCounter = new ArrayList<>(dataList);
                            Collections.sort(arrayListForOriginalCounter, new Comparator<Entity>() {
                                @Override
                                public int compare(Entity entity, Entity t1) {
                                    Integer comparator1 = 0;
                                    Integer comparator2 = 0;
                                    // the prefix length is taken from the first record ID for both
                                    int removeRLength = entity.getRecordID().startsWith("R") ? 1 : 0;
                                    try {
                                        comparator1 = Integer.parseInt(entity.getRecordID().substring(removeRLength));
                                    } catch (NumberFormatException e) {
                                        comparator1 = 0;
                                    }
                                    try {
                                        comparator2 = Integer.parseInt(t1.getRecordID().substring(removeRLength));

                                    }   catch (NumberFormatException e) {
                                        comparator2 = 0;
                                    }

                                    return comparator1.compareTo(comparator2);
                                }
                            });
                            List<String> listOfFilteredCountersKeys = new ArrayList<>();
                            for (Entity entity: arrayListForOriginalCounter) {
                                StockCounter counter = (StockCounter)entity;
                                listOfFilteredCountersKeys.add(counter.getStockCode() + "-" + counter.getExchCode());
                            }
                            // The two containsAll checks together test set equality of the keys. A
                            // pure reorder, such as ["A-X","B-X"] against ["B-X","A-X"], does not
                            // count as a change, and duplicate keys are not counted.
                            boolean hasContainedAllTheCounters = listOfFilteredCountersKeys.containsAll(listOfOriginalCountersKeys);
                            boolean countersAreTheSame = listOfOriginalCountersKeys.containsAll(listOfFilteredCountersKeys);
                            if (!hasContainedAllTheCounters || !countersAreTheSame) {
                                updateData = true;
                            }
                        }
                    } else {
                        updateData = true;
                    }

                    // countersList and dataList are replaced together, so the subscription covers
                    // the rows being shown.
                    if (updateData || dataList.size() == 0) {
                        countersList = tc;
                        dataList.clear();
                        dataList.addAll(tc);
                    }
                    // Reload and resubscribe run even when the data did not change, so each
                    // refresh renews the subscription under a new caller ID.
                    WatchListItem.getMainHandler().post(new Runnable() { @Override public void run() {
                        reloadTable();
                        startStreaming();
                    }});
                }});
            }
        });
    }

    private BroadcastReceiver broadcastReceiver  = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Updates are used only while the fragment is visible, streaming is on, and the action
            // matches the current caller ID; late updates for an older ID are dropped.
            if (SLWatchListViewController.this.isVisible() && isStreaming && intent.getAction().equals(lgCallerID)) {
                final String data = intent.getStringExtra("data");
                // Parsing, refreshing an open circuit breaker panel, and hiding the spinner all
                // run on the shared parsing thread, in arrival order.
                getHandler().post(new Runnable() { @Override public void run() {
                    parseData(data);
                    if (circuitBreaker != null && circuitBreaker.isAdded()) {
                        circuitBreaker.updateCircuitBreakerInfo();
                    }
                    hideLoadingSpinner();
                }});
            }
        }
    };

    /**
     * reloads the watch list counters from the local store and restarts streaming
     */
    public void doRefresh() {
        // A refresh discards any user-chosen sort order before reloading.
        if (this.isSortable && this.sortingType != -1) {
            this.sortingType = -1; //back to default order
        }
        getWatchListCounter();
    }

    /**
     * boolean value to change to edit the actual watchlist.
     */
    public void doQuickEdit(Boolean state) {
        // The flag is set at once, while the table applies it later on the main thread.
        this.isEditable = state;
        WatchListItem.getMainHandler().post(new Runnable() { @Override public void run() {
            checkEditable();
        }});
    }

    public void doSwitchToggleSort(String state) {
        // Any value other than "Sort", ignoring case, turns sorting off; the header is then
        // rebuilt on the main thread.
        if (state.equalsIgnoreCase("Sort")) {
            isSortable = true;
        } else {
            isSortable = false;
        }
        WatchListItem.getMainHandler().post(new Runnable() { @Override public void run() {
            reloadHeaderView();
        }});
    }

    @Override
    protected void onDragCell() {
        // After a drag, the current row order is posted with no deleted counter.
        postRearrangeStocksWithDeleteStock(null);
    }

    @Override
    protected void onSwipeCell(int row) {
        // A row of -1 posts nothing; otherwise the swiped counter is posted as deleted.
        if (row != -1) {
            postRearrangeStocksWithDeleteStock((StockCounter) this.dataList.get(row));
        }
    }

    /**
     * The request carries the watch list ID, every row in table order as comma-joined
     * "upd:exchange:stock" entries, and the deleted counter as "exchange:stock" or an empty
     * string. For example, two rows on exchange X with stocks A and B give "upd:X:A,upd:X:B".
     */
    private void postRearrangeStocksWithDeleteStock(final StockCounter deletedItem) {
        Map<String, String> map = new HashMap<>();
        map.put("wId", menuIdx);

        String updateString = "";
        String deleteString = "";
        if (deletedItem != null) {
            deleteString = deletedItem.getExchCode() + ":" + deletedItem.getStockCode();
        }
        for (int i = 0; i < this.dataList.size(); i++) {
            StockCounter temp = (StockCounter) this.dataList.get(i);
            updateString = updateString + (updateString.isEmpty() ? "" : ",") + "upd" + ":" + temp.getExchCode() + ":" + temp.getStockCode();
        }
        map.put("allCtr", updateString);
        map.put("delCtr", deleteString);
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_UPDATING"));
        HttpController.getInstance().sendRequest(Trading.watchListSyncListUrl, new ResponseCallback() { @Override protected void run(String response) {
            // On a server error, the stored list is reloaded with forceLoad so the table shows the
            // saved order again; otherwise the response is written to the store.
            if (ServerError.parse(response) != null) {
                getWatchListCounter(true);
                LoadSpinnerDialog.getInstance().dismiss();
            } else {
                receiveWatchListSync(response);
            }
        }}, null, map, null, WatchListItem.getWorkerHandler());
    }

    private void receiveWatchListSync(final String response) {
        // All store changes run in one transaction, starting by clearing the shown list. They are
        // kept only after setTransactionSuccessful, so a JSON error rolls every change back.
        DBController.getInstance().getUserDatabase().beginTransaction();
        try {
            LocalSettingsStore.getInstance().deleteWatchListCounters(menuIdx);
            final JSONObject json = new JSONObject(response);
            final JSONArray result = json.getJSONArray("WatchList_CTR");
            Map<String, String> idPool = new HashMap<>();
            // Each row is read as watch list ID, counter ID, exchange, stock and record ID. The
            // first row seen for a watch list ID clears that list, so the response fully replaces
            // every list it names.
            for (int i = 0; i < result.length(); i++) {
                final JSONArray row = result.getJSONArray(i);
                final String wsid = row.getString(0);
                if (!idPool.containsKey(wsid)) {
                    LocalSettingsStore.getInstance().deleteWatchListCounters(wsid);
                    idPool.put(wsid, null);
                }
                // Rows with "--" as exchange or stock are skipped and not stored.
                if (!row.getString(2).equals("--") && !row.getString(3).equals("--")) {
                    final StockCounter stk = new StockCounter();
                    stk.setCounterID(row.getString(1));
                    stk.setExchCode(row.getString(2));
                    stk.setStockCode(row.getString(3));
                    stk.setStockName(WatchListItem.getInstance().getCounterName(stk.getStockCode(), stk.getExchCode()));
                    stk.setRecordID(row.getString(4));
                    LocalSettingsStore.getInstance().insertWatchListCounter(stk, row.getString(0));
                }
            }
            DBController.getInstance().getUserDatabase().setTransactionSuccessful();
            // Broadcasts a refresh marked as coming from the editor, with the altered flag set.
            Intent intent = new Intent("com.gartador.stocktrader.mobile.islwatchlist.refresh");
            intent.putExtra("data", "Editor");
            intent.putExtra("Watch List Altered", true);
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        } catch (JSONException e) {
            // On bad JSON, the transaction is not marked successful, and the table is forced to
            // reload from the store.
            getWatchListCounter(true);
            if (Trading.showStackTrace) e.printStackTrace();
        } finally {
            // Ending the transaction and dismissing the spinner happen on every path, including a
            // JSON error.
            DBController.getInstance().getUserDatabase().endTransaction();
            LoadSpinnerDialog.getInstance().dismiss();
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads and resubscribes, then listens for resubscribe broadcasts until
        // onPause.
        doRefresh();
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(resubscribeRecv, new IntentFilter("com.gartador.stocktrader.mobile.islsubscribe.re"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(resubscribeRecv);
        super.onPause();
    }
}
