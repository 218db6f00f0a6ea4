/*
 * Shows world indices in a table fed by a single streaming subscription. startStreaming ends any
 * current subscription and builds a new caller ID from viewID's base ID plus an incrementing
 * counter. It then registers broadcastReceiver for that ID and broadcasts a request with one INDEX
 * entry and empty exchange and stock codes. Updates are parsed on one static background thread
 * shared by all instances. Streaming first begins only through updateExchange; onResume and
 * resubscribe broadcasts restart it only if it is already on, and onDestroyView stops it.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.Trading;
import app.core.WatchListItem;
import app.network.LgRequest;
import app.ui.table.AbstractTableFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SLWorldIndicesViewController extends AbstractTableFragment {

    /**
     * Incremented for each subscription so every caller ID is new, e.g. the base ID plus "_1",
     * then "_2".
     */
    private Integer subscriptionID = 0;
    private String lgCallerID;
    private boolean isStreaming;
    /**
     * One parsing thread, shared by every instance and started lazily by getHandler.
     */
    static HandlerThread parsingThread = new HandlerThread("World Indices Parsing Thread");
    static Handler parsingHandler;

    public SLWorldIndicesViewController() {
        super();
        this.TAG = "World Indices Table"; //override the TAG to distinct itself from the parent
    }

    /**
     * Synchronized lazy start, so the thread is started at most once.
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
    @Override
    public void onDestroyView() {
        // Ends the subscription before the view is torn down.
        if (isStreaming){
            stopStreaming();
        }
        super.onDestroyView();
    }
    /**
     * Selecting a row has no effect in this table.
     */
    @Override
    protected void selectRow(int row) {

    }

    private void startStreaming() {
        final String baseCallerID = WatchListItem.getInstance().getCounterId(this.viewID);
        // An active subscription is stopped first, so the old ID gets its own unsubscribe request
        // before the new one is sent.
        if (this.isStreaming) {
            stopStreaming();
        }
        this.lgCallerID = baseCallerID + "_" + (this.subscriptionID = this.subscriptionID + 1);
        Map<String, String> map = new HashMap<>();
        map.put("nNS", "1");
        map.put("nDT1", "2");
        map.put("nAS1", "INDEX");
        map.put("nIT1", "INDEX");
        map.put("nE1", "");
        map.put("nS1", "");
        map.put("nCI1", lgCallerID);
        // oCI1 carries the new ID as well, because any old ID was already released by
        // stopStreaming above.
        map.put("oCI1", lgCallerID);
        map.put("oNCI", "1");
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);
        // The spinner shows only while there are no rows yet.
        if (this.dataList.size() == 0) {
            this.showLoadingSpinner();
        }
        if (Trading.isFeatureOff) Log.d(TAG, "Caller ID is: " + lgCallerID);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter(lgCallerID));
        LgRequest lgRequest = new LgRequest(lgCallerID, map);
        List<LgRequest> request = new ArrayList<>();
        request.add(lgRequest);
        Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent.putExtra("request", (Serializable) request);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        this.isStreaming = true;
    }
    private void stopStreaming() {
        Map<String, String> map = new HashMap<>();
        map.put("oNCI", "1");
        map.put("oCI1", this.lgCallerID);
        map.put("nNS", "0");
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this.broadcastReceiver);
        LgRequest lgRequest = new LgRequest(this.lgCallerID, map);
        List<LgRequest> request = new ArrayList<>();
        request.add(lgRequest);
        Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent.putExtra("request", (Serializable) request);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        this.hideLoadingSpinner();
        this.isStreaming = false;
    }

    private BroadcastReceiver broadcastReceiver  = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Updates are used only while visible and streaming, and only for the current caller
            // ID; updates for an older ID are ignored.
            if (SLWorldIndicesViewController.this.isVisible() && isStreaming && intent.getAction().equals(lgCallerID)) {
                final String data = intent.getStringExtra("data");
                getHandler().post(new Runnable() { @Override public void run() {
                    parseData(data);
                    hideLoadingSpinner();
                }});
            }
        }
    };

    private BroadcastReceiver resubscribeRecv = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent){
            // Resubscribes only if streaming is already on; this never starts streaming for the
            // first time.
            if (isStreaming) {
                startStreaming();
            }
        }
    };
    /**
     * Clears any shown rows on the main thread first, then subscribes again from the worker
     * thread.
     */
    public void updateExchange() {
        WatchListItem.getMainHandler().post(new Runnable() { @Override public void run() {
            if ( dataList != null && dataList.size() > 0) {
                dataList.clear();
                reloadTable();
            }
            WatchListItem.getWorkerHandler().post(new Runnable() { @Override public void run() {
                startStreaming();
            }});
        }});
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this.resubscribeRecv);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts an existing subscription under a new caller ID; it does not start one for the
        // first time.
        if (isStreaming){
            startStreaming();
        }
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(resubscribeRecv,new IntentFilter("com.gartador.stocktrader.mobile.islsubscribe.re"));
    }
}
