/*
 * Shows a streamed table of stock counters, subscribing and unsubscribing through local
 * broadcasts. startStreaming makes a fresh caller ID and registers broadcastReceiver with that ID
 * as its action. It then broadcasts a request that carries the new ID and the ID it replaces.
 * stopStreaming broadcasts a request for the current ID with nNS "0". Incoming data is parsed on
 * one background thread shared by all instances, and the receiver drops anything that is not for
 * the current ID while streaming. Row taps open an action sheet or broadcast a selection.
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

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.WatchListItem;
import app.network.LgRequest;
import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.ActionSheetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLTop20ViewController extends AbstractScrollTableFragment
{
    /**
     * Shared by every instance; getHandler creates it, and starts its thread, on first use.
     */
    static Handler parsingHandler;
    static HandlerThread parsingThread = new HandlerThread("LG Parsing Thread");

    protected String lgCallerID;
    protected String ne1Key;
    protected String ns1Key;

    protected boolean isStreaming;
    private SLCircuitBreaker circuitBreaker;
    private Integer subscriptionID = 0;

    public SLTop20ViewController() {
        TAG = "TOP 20 Table";

        try {
            // Makes column key "2014" tappable for the remark values "CIRB" and "CIRH", with the
            // colorDown color. A JSONException is ignored and leaves touchableList as it was.
            touchableList = new JSONObject("{\"2014\":{\"color\":" + WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorDown) + ",\"value\":[\"CIRB\",\"CIRH\"]}}");
        } catch (JSONException e) {

        }

        numOfVisibleColumns = 3;
        numOfFixedColumn = 1;
    }

    /**
     * The null check is synchronized so the static thread is started only once; starting a Thread
     * twice throws IllegalThreadStateException. getLooper waits until the started thread has its
     * looper. Runnables given to post run as message callbacks and never reach handleMessage,
     * which only runs a Runnable sent as a message's obj.
     */
    private static synchronized Handler getHandler() {

        if (parsingHandler == null) {
            parsingThread.start();

            parsingHandler = new Handler(parsingThread.getLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    Runnable run = (Runnable) inputMessage.obj;
                    run.run();
                }

            };

        }

        return parsingHandler;

    }

    /**
     * Restarts streaming under a new caller ID, but only if a stream was already on. It is
     * registered only between onResume and onPause.
     */
    private BroadcastReceiver resubscribeRecv = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
                if (isStreaming)
                {
                  startStreaming();
                }
            }
    };



    @Override
    public void onDestroyView() {

        if(isStreaming) stopStreaming();
        super.onDestroyView();

    }

    @Override
    public void onPause() {

        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(resubscribeRecv);
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (isStreaming) {
            startStreaming();
        }

        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(resubscribeRecv, new IntentFilter("com.gartador.stocktrader.mobile.islsubscribe.re"));

    }

    @Override
    protected void selectRow(int idx) {

        final StockCounter counter = (StockCounter) dataList.get(idx);

        // In the "Popup Menu" style, the action sheet is built on the worker handler and shown on
        // the main handler. Otherwise the counter is broadcast in a one-element list under "data".
        if (SLEnvironment.getInstance().getTableSelectionStyle().equals("Popup Menu")) {

            WatchListItem.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {

                    final ActionSheetView actionSheetView = new ActionSheetView(Trading.RequestType.Counter, false, counter, null);

                    WatchListItem.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            ActionSheetView.show(actionSheetView);

                        }

                    });

                }

            });

        } else {

            ArrayList<StockCounter> data = new ArrayList<>();
            data.add(counter);

            Intent intent = new Intent("com.gartador.stocktrader.mobile.islentity.select");
            intent.putExtra("data", data);
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);

        }

    }

    public void setNs1Key(String ns1Key) {
        this.ns1Key = ns1Key;
    }

    /**
     * nCI1 and oCI1 both carry the current caller ID here; startStreaming overwrites oCI1 with the
     * previous ID when there is one. ne1Key comes from updateExchange and ns1Key from setNs1Key,
     * and both go into the map as they are, null included.
     */
    protected Map<String, String> setupParams() {

        Map<String, String> parameterMap = new HashMap<>();

        parameterMap.put("nNS", "1");
        parameterMap.put("nDT1", "2");
        parameterMap.put("nAS1", "EQUITY");
        parameterMap.put("nIT1", "TOPX");
        parameterMap.put("nE1", ne1Key);
        parameterMap.put("nS1", ns1Key);
        parameterMap.put("nCI1", lgCallerID);
        parameterMap.put("oCI1", lgCallerID);
        parameterMap.put("oNCI", "1");

        return parameterMap;

    }

    protected synchronized void startStreaming() {

        String previousCallerID = lgCallerID;
        // If getCounterId gives "T" and subscriptionID is 0, the IDs run "T_1", "T_2" and so on.
        // The receiver is unregistered before it is registered again, because its filter is the
        // caller ID itself.
        lgCallerID = WatchListItem.getInstance().getCounterId(viewID) + "_" + String.valueOf(++subscriptionID);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);

        // The spinner only shows for an empty table, so a restart over existing rows keeps them
        // visible.
        if (dataList.size() == 0) {

            showLoadingSpinner();

        }

        if (Trading.isFeatureOff) {

            Log.d(TAG, "Caller ID is: " + lgCallerID);

        }

        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter(lgCallerID));

        Map<String, String> parameterMap = setupParams();
        // On the first subscription there is no previous ID, so oCI1 stays equal to the new ID.
        if (previousCallerID != null) {
            parameterMap.put("oCI1", previousCallerID);
        }
        LgRequest request = new LgRequest(lgCallerID, parameterMap);

        ArrayList<LgRequest> requestList = new ArrayList<>();
        requestList.add(request);

        Intent intentRunRequest = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intentRunRequest.putExtra("request", requestList);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intentRunRequest);

        isStreaming = true;

    }

    protected void stopStreaming()
    {

        // lgCallerID is kept after cancelling, so a later startStreaming sends it as the ID to
        // replace.
        Map<String, String> map = new HashMap<>();

        map.put("oNCI", "1");
        map.put("oCI1", lgCallerID);
        map.put("nNS", "0");

        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);

        LgRequest request = new LgRequest(lgCallerID, map);

        ArrayList<LgRequest> requestList = new ArrayList<>();
        requestList.add(request);

        Intent intentRunRequest = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intentRunRequest.putExtra("request", requestList);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intentRunRequest);

        hideLoadingSpinner();

        isStreaming = false;

    }

    @Override
    protected void tapOnCell(int idx, String key) {
        final StockCounter counter = (StockCounter) dataList.get(idx);
        // Only "2014" cells with one of the two remark values open the circuit breaker. One
        // SLCircuitBreaker is kept and reused, and the tapped counter is set before it is added to
        // layout_main of the activity.
        if (key.equals("2014") && (counter.getRemark().equals("CIRB") || counter.getRemark().equals("CIRH"))) {
            if (circuitBreaker == null) {
                circuitBreaker = new SLCircuitBreaker();
            }
            circuitBreaker.selectedCounter = counter;
            circuitBreaker.addToFragment(((FragmentActivity)WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            // Drops data while the view is hidden or not streaming, and data for an older caller
            // ID that arrives after a restart.
            if(!isVisible() || !isStreaming || !intent.getAction().equals(lgCallerID)) return;

            final String data = intent.getStringExtra("data");



            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    parseData(data);
                    if (circuitBreaker != null && circuitBreaker.isAdded()) {
                        circuitBreaker.updateCircuitBreakerInfo();
                    }
                    hideLoadingSpinner();


                }

            });



        }

    };

    public void updateExchange(final String exchangeString) {

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                // Clearing isStreaming first makes broadcastReceiver drop old-exchange data while
                // the table is cleared. startStreaming then runs on the worker handler with the
                // new ne1Key and passes the old caller ID as the one to replace, so no separate
                // stopStreaming is sent.
                isStreaming = false;
                clearData();

                ne1Key = exchangeString;

                WatchListItem.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        startStreaming();
                    }

                });

            }

        });

    }
}
