/*
 * Shows a market-depth table for one stock counter, filled either by a streaming subscription or
 * by HTTP snapshots, chosen from the quote access state that updateInfoWithCounter computes.
 * onResume calls checkAndProcessService, which starts streaming, starts an automatic snapshot or
 * empties the table, and listens for promotion-redemption broadcasts. Streaming sends a subscribe
 * request as a local broadcast and receives updates on a receiver whose action is a fresh caller
 * ID. Streamed payloads and snapshot responses both go through parseData, which fills BidAsk rows
 * in dataList and, when exchange access is ready, builds the bid and ask queue lists for the queue
 * view. Clicking a cell broadcasts an order-placement intent carrying the side and price.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.AbstractTableColumnProperty;
import com.gartador.stocktrader.ui.entity.BidAsk;
import com.gartador.stocktrader.ui.entity.BidAskQueue;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.PromoManager;
import app.network.HttpController;
import app.network.LgRequest;
import app.network.NameValue;
import app.network.ResponseCallback;
import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.TableCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class BidAskViewController extends AbstractScrollTableFragment {
    /**
     * Set from the counter passed to updateInfoWithCounter and null when that call gets null.
     * Every request, the queue view and the cell click read it.
     */
    private StockCounter currentCounter;
    private MarketInfo exchangeAccess;
    /**
     * Decides what checkAndProcessService does. It stays unset until updateInfoWithCounter runs,
     * and until then checkAndProcessService only empties the table.
     */
    private Trading.QuoteAccessState service;
    private ImageButton buttonRefresh;
    private LinearLayout footerView;
    private DIBidAskQueueViewController queueViewController;
    private Button bidAskQueueButton;
    /**
     * Built anew by each startStreaming call. It is the action the update receiver listens for and
     * the ID the unsubscribe request names.
     */
    private String lgCallerID;
    /**
     * Incremented before each subscription so every caller ID is new. A message sent for an
     * earlier subscription therefore does not match the current filter.
     */
    private int subscriptionID = 0;
    private boolean isStreaming = false;
    /**
     * True only while the service is SnapshotManual and no refresh has been asked for. It makes
     * reloadTable show the service message in place of an empty table.
     */
    private boolean isManualSnapshot = false;
    /**
     * Promotion product found for the current exchange. A non-null value means
     * receiveUserRedeemNotification is registered for its action.
     */
    private String promoID = null;

    /**
     * Sets the base table's shape: three visible columns, with the first one fixed while the
     * others scroll.
     */
    public BidAskViewController() {
        TAG = "Market Depth";
        numOfVisibleColumns = 3;
        numOfFixedColumn = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_marketdepth;
        View v = super.onCreateView(inflater, container, savedInstanceState);
        buttonRefresh = (ImageButton) v.findViewById(R.id.mdepth_refresh);
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualSnapshot();
            }
        });

        footerView = (LinearLayout) v.findViewById(R.id.mdepth_footer);
        bidAskQueueButton = (Button) v.findViewById(R.id.mdepth_bidask_queue);
        bidAskQueueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Places the queue view over the activity's main layout. The activity comes from
                // WatchListItem and not from this fragment.
                FragmentManager fm = ((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager();
                queueViewController.addToFragment(fm, R.id.layout_main);
            }
        });

        // A new queue controller is made each time the view is created, so queue data from an
        // earlier view is not carried over.
        queueViewController = new DIBidAskQueueViewController();
        // The queue view receives the counter held when the view is created. Later calls to
        // updateInfoWithCounter pass on the new counter.
        queueViewController.setCounter(currentCounter);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Stopping here cancels the server subscription and unregisters the update receiver before
        // the view goes away.
        if (isStreaming) {
            stopStreaming();
        }
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(receiveUserRedeemNotification);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The update receiver stays registered while paused. Its onReceive drops messages whenever
        // the fragment is not visible.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(resubscribeRecv);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(receiveUserRedeemNotification);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts streaming or a snapshot again and registers the receivers that
        // onPause removed.
        checkAndProcessService();
    }

    @Override
    protected void reloadTable() {
        super.reloadTable();

        if (buttonRefresh != null) {
            // The refresh button only makes sense where data is fetched on demand, so it is shown
            // only in the two snapshot modes.
            if (service == Trading.QuoteAccessState.SnapshotAuto || service == Trading.QuoteAccessState.SnapshotManual) {
                buttonRefresh.setVisibility(View.VISIBLE);
            } else {
                buttonRefresh.setVisibility(View.GONE);
            }
            // An empty table with a denying state, or with a pending manual snapshot, shows the
            // translated message for that state instead of the default no-data text.
            if (isNoData) {
                if (service == Trading.QuoteAccessState.NoService || service == Trading.QuoteAccessState.NoServiceCounter
                        || service == Trading.QuoteAccessState.NoAccess || isManualSnapshot) {
                    String errMsg = LanguageManager.getInstance().translate(SLEnvironment.getInstance().getUserSettings().getServiceMessageKey(service));
                    textViewNoData.setText(errMsg);
                }
            }
        }

        // The footer is shown only while the exchange access is ready.
        if (getExchangeAccess() != null && getExchangeAccess().getReady()) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * Only recomputes state and does not fetch. Data starts when checkAndProcessService runs, for
     * example from onResume.
     */
    public void updateInfoWithCounter(StockCounter counter) {
        isManualSnapshot = false;
        if (isStreaming) {
            stopStreaming();
        }
        // stopStreaming returns early without clearing the flag when there is no counter, so the
        // flag is forced off here.
        isStreaming = false;
        if (counter != null) {
            this.currentCounter = new StockCounter(counter);
            this.setExchangeAccess((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(currentCounter.getExchCode()));
            service = SLEnvironment.getInstance().getUserSettings().getServiceAccess(currentCounter.getExchCode(), "MD", WatchListItem.getInstance().isCounterBlocked(currentCounter.getStockCode(), currentCounter.getExchCode()));
            boolean isBidAskCounter = false;
            // The stock code "--" never counts as a depth counter, whatever the service. The same
            // applies when the service is NoService, NoServiceCounter, SnapshotManual or NoAccess.
            if (!currentCounter.getStockCode().equalsIgnoreCase("--")) {
                if (service == Trading.QuoteAccessState.NoService || service == Trading.QuoteAccessState.NoServiceCounter
                        || service == Trading.QuoteAccessState.SnapshotManual || service == Trading.QuoteAccessState.NoAccess) {
                    isBidAskCounter = false;
                } else {
                    isBidAskCounter = true;
                }
            }
            // Example: with SnapshotManual, isManualSnapshot and isNoData both become true, so the
            // table shows the service message until refresh is pressed. With Streaming or
            // SnapshotAuto, isNoData is false.
            if (!isBidAskCounter) {
                if (service == Trading.QuoteAccessState.SnapshotManual) {
                    isManualSnapshot = true;
                }
                isNoData = true;
            } else {
                isNoData = false;
            }
        } else {
            // A null counter clears the counter and leaves the state Undefinded.
            // checkAndProcessService then takes its else branch and empties the table.
            isNoData = false;
            currentCounter = null;
            service = Trading.QuoteAccessState.Undefinded;
        }
        if (queueViewController != null) {
            queueViewController.setCounter(currentCounter);
        }
    }

    @Override
    protected void updateCell(TableCell cell, int rowInt, int columnInt, boolean isContentCell) {
        super.updateCell(cell, rowInt, columnInt, isContentCell);
        // Every cell gets the same click listener, so any price cell can start an order.
        cell.setOnClickListener(cellListener);
        cell.setBackgroundResource(R.drawable.bg_cell);
    }

    private View.OnClickListener cellListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing happens unless trading from market depth is switched on.
            if (!SLEnvironment.getInstance().isTradeThruMD()) return;

            Intent intent = new Intent("com.gartador.stocktrader.mobile.islorder.place.select");
            ArrayList<Object> arr = new ArrayList<Object>();
            arr.add(new StockCounter(currentCounter));
            Map<String, Object> map = new HashMap<>();

            TableCell cell = (TableCell) view;
            // The cell's textColorCopy picks the column setting. That column's main field ID,
            // mapped through keyNValueMap, gives a key, and a key beginning with "ask" means the
            // click buys at the ask.
            AbstractTableColumnProperty columnProperty = getColumnSetting(cell.textColorCopy);
            boolean isAsk = keyNValueMap.get(columnProperty.getFidMain()).startsWith("ask");
            map.put("Action Type", isAsk ? Trading.TradeSide.Buy : Trading.TradeSide.Sell);

            // textColorSubCopy is treated as a 1-based row number, so the value 1 reads dataList
            // index 0.
            BidAsk data = (BidAsk) dataList.get(cell.textColorSubCopy - 1);
            map.put("Price", isAsk ? data.getAsk() : data.getBid());

            // The broadcast list holds the counter copy first and the side and price map second.
            arr.add(map);
            intent.putExtra("data", arr);
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        }
    };

    /**
     * Empty on purpose: selecting a row does nothing in this table.
     */
    @Override
    protected void selectRow(int position) {
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Updates are dropped while hidden or after streaming stopped, so a late message
            // cannot refill a table the user has left.
            if (!isVisible() || !isStreaming) return;

            // Check if message is to us
            if (intent.getAction().equals(lgCallerID)) {
                final String data = intent.getStringExtra("data");

                // Parsing runs on the main handler, the same thread that reloads and clears the
                // table. Any parse failure empties the table instead of showing partial
                // rows.
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            parseData(data);
                        } catch (Exception ex) {
                            dataList.clear();
                            WatchListItem.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    reloadTable();
                                }
                            });

                        }
                        // The spinner is hidden whether or not parsing succeeded.
                        hideLoadingSpinner();
                    }
                });
            }
        }
    };

    private BroadcastReceiver receiveUserRedeemNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (promoID == null) return;
            // The action carries the promo ID, so only a redemption for this exchange's promotion
            // is handled.
            if (intent.getAction().equals("com.gartador.stocktrader.mobile.islpromotion.done" + promoID)) {
                // Marks the first subscription entry that holds the current exchange by writing
                // "10" under "MD". An entry that throws JSONException is skipped and the search
                // goes on.
                for (int i = 0; i < SLEnvironment.getInstance().getUserSettings().getServiceSubscriptions().length(); i++) {
                    try {
                        JSONObject temp = SLEnvironment.getInstance().getUserSettings().getServiceSubscriptions().getJSONObject(i);
                        if (temp.has(currentCounter.getExchCode())) {
                            JSONObject exch = temp.getJSONObject(currentCounter.getExchCode());
                            exch.put("MD", "10");
                            break;
                        }
                    } catch (JSONException e) {

                    }
                }
                // Unregistered first because checkAndProcessService registers this receiver again
                // when the new state is Streaming.
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(resubscribeRecv);
                // Recomputes the service state from the changed subscriptions, then restarts data
                // for it.
                updateInfoWithCounter(currentCounter);
                checkAndProcessService();
            }
        }
    };

    private BroadcastReceiver resubscribeRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // startStreaming cancels the old subscription and subscribes again under a new caller
            // ID.
            if (isStreaming) {
                startStreaming();
            }
        }
    };

    public MarketInfo getExchangeAccess() {
        return exchangeAccess;
    }

    public void setExchangeAccess(MarketInfo exchangeAccess) {
        this.exchangeAccess = exchangeAccess;
    }

    @Override
    public void parseData(String data) {
        // A payload that ServerError recognises leaves the table and flags untouched.
        if (ServerError.parse(data) != null) return;

        boolean isBidAskOnly = false;
        // Only payloads containing "<D>" are split into rows. Any other payload only updates
        // isNoData from the current row count and reloads.
        if (data.contains("<D>")) {
            String bidQueue = "";
            String askQueue = "";
            ArrayList<BidAskQueue> bidQueueData = null;
            ArrayList<BidAskQueue> askQueueData = null;
            String[] rows = data.split("><");
            for (String row : rows) {
                NameValue nameValue = NameValue.parseWithLookup(row, SLEnvironment.getInstance().isLGCompressed());


                try {
                    // A non-numeric name throws NumberFormatException, and that piece is skipped.
                    // A name of 0 is skipped as well.
                    int name = Integer.parseInt(nameValue.name);
                    if (name != 0) {
                        Boolean hasKey = false;
                        // The name is used only when it contains at least one known field key.
                        for (String key : keyNValueMap.keySet()) {
                            if (nameValue.name.contains(key)) {
                                hasKey = true;
                            }
                        }
                        if (hasKey) {
                            // These two names carry the bid and ask queue strings, which are read
                            // only while exchange access is ready.
                            if (getExchangeAccess().getReady() && nameValue.name.equalsIgnoreCase("12528")) {
                                bidQueue = nameValue.value;
                            } else if (getExchangeAccess().getReady() && nameValue.name.equalsIgnoreCase("12529")) {
                                askQueue = nameValue.value;
                            } else {
                                // Other names are a three-character field key followed by a
                                // 1-based level. For "1234", the key is "123" and the level is 4.
                                // If dataList has 2 rows, two BidAsk rows are added with record
                                // IDs "0" and "1", and index 3 is updated.
                                int fieldID = Integer.parseInt(nameValue.name.substring(3));
                                if (dataList.size() < fieldID) {
                                    int size = dataList.size();
                                    for (int i = 0; i < fieldID - size; i++) {
                                        Entity data1 = new BidAsk();
                                        data1.setRecordID(Integer.toString(i));
                                        dataList.add(data1);
                                    }
                                }
                                Entity entity = (BidAsk) dataList.get(fieldID - 1);
                                String key = nameValue.name.substring(0, 3);
                                if (keyNValueMap.get(key) != null) {
                                    entity.setValue(keyNValueMap.get(key), nameValue.value);
                                }
                            }
                        }
                    }
                } catch (NumberFormatException ex) {

                }
            }

            // The bid queue is split on "|", and "-0" is put first so the list opens with a level
            // marker.
            if (bidQueue != null && bidQueue.length() > 0 && !bidQueue.equalsIgnoreCase("--")) {
                ArrayList<String> bids = new ArrayList<String>(Arrays.asList(bidQueue.split(Pattern.quote("|"))));
                bids.add(0, "-0");
                bidQueueData = processBidAskQueueList(bids);
            }
            if (askQueue != null && askQueue.length() > 0 && !askQueue.equalsIgnoreCase("--")) {
                ArrayList<String> asks = new ArrayList<String>(Arrays.asList(askQueue.split(Pattern.quote("|"))));
                asks.add(0, "+0");
                askQueueData = processBidAskQueueList(asks);
            }
            // Called even when both lists are null, which happens when access was not ready or the
            // queues were empty or "--".
            queueViewController.updateData(bidQueueData, askQueueData);
        }
        // No rows after parsing means the table shows its no-data state.
        if (dataList.size() == 0) {
            isBidAskOnly = true;
        }
        isNoData = isBidAskOnly;
        // The reload runs on the main handler and is skipped when the view is no longer visible.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) return;
                reloadTable();
            }
        });
    }

    /**
     * Walks at most 40 entries. A marker such as "-2" or "+3" sets the current level and takes the
     * price from the bid or ask of dataList index 2 or 3. Other entries are quantities that take
     * the current price and level. Example ["-0","5","","-1"]: first-row bid at level -0, then a
     * "5" entry at that price, then that same entry added again, then the second row's bid.
     */
    private ArrayList<BidAskQueue> processBidAskQueueList(ArrayList<String> data) {
        ArrayList<BidAskQueue> result = new ArrayList<BidAskQueue>();
        String price = "0";
        String level = "0";
        for (int i = 0; data.size() > i && i < 40; i++) {
            BidAskQueue bidAskQueue = new BidAskQueue();
            String queue = data.get(i);
            // An empty entry adds the previous entry again. The new object is then never added to
            // the list.
            if (queue.length() == 0 && result.size() != 0) {
                result.add(result.get(result.size() - 1));
            } else {
                result.add(bidAskQueue);
            }
            if ((queue.startsWith("-") && Integer.parseInt(queue) <= 0)
                    || (queue.startsWith("+") && Integer.parseInt(queue) >= 0)) {
                int currentBidAskLevel = Math.abs(Integer.parseInt(queue));

                // The marker number indexes dataList from 0, so "-0" reads the first row, which
                // parseData filled as level 1.
                BidAsk bidAsk = (BidAsk) dataList.get(currentBidAskLevel);

                if (queue.startsWith("-")) {
                    price = bidAsk.getBid();
                } else {
                    price = bidAsk.getAsk();
                }
                level = queue;
            } else if (queue.length() != 0) {
                bidAskQueue.setQuantity(decodeQuantity(queue));
            }
            bidAskQueue.setPrice(price);
            bidAskQueue.setLevel(level);
        }
        return result;
    }

    /**
     * A single character becomes "1" followed by its map value, or "" when the map lacks it. In
     * longer strings, each letter is replaced by its map value and every other character is kept.
     */
    private String decodeQuantity(String quantity) {
        int length = quantity.length();
        String result = "";
        if (length == 1) {
            if (WatchListItem.getInstance().getDecodeQueueMap().get(quantity) != null) {
                result = "1" + WatchListItem.getInstance().getDecodeQueueMap().get(quantity);
            }
        } else {
            char[] chars = quantity.toCharArray();
            for (Character c : chars) {
                if (Character.isLetter(c)) {
                    result = result + WatchListItem.getInstance().getDecodeQueueMap().get(String.valueOf(c));
                } else {
                    result = result + c;
                }
            }
        }
        return result;
    }

    private void checkAndProcessService() {
        // Streaming also listens for resubscribe broadcasts. SnapshotManual, the denying states,
        // Undefinded and an unset state all empty the table.
        if (service == Trading.QuoteAccessState.Streaming) {
            startStreaming();
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(resubscribeRecv, new IntentFilter("com.gartador.stocktrader.mobile.islsubscribe.re"));
        } else if (service == Trading.QuoteAccessState.SnapshotAuto) {
            startSnapshot();
        } else {
            dataList.clear();
            reloadTable();
        }
        // Drops the old promotion listener before looking up the promotion for the current
        // exchange, so only one promotion action is registered at a time.
        if (promoID != null) {
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(receiveUserRedeemNotification);
        }
        if (currentCounter != null) {
            promoID = PromoManager.getInstance().getProdForSubsGroup(currentCounter.getExchCode() + "_MD");
            if (promoID != null) {
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(receiveUserRedeemNotification, new IntentFilter("com.gartador.stocktrader.mobile.islpromotion.done" + promoID));
            }
        }
    }

    private void startSnapshot() {
        // With no counter, no request is sent and the table is left as it is.
        if (currentCounter == null) return;

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Clearing the data and reloading first removes the previous counter's rows while
                // the request is in flight.
                isNoData = false;
                dataList.clear();
                reloadTable();

                // Same request fields as streaming, minus the caller IDs, since the reply comes
                // back through the HTTP callback.
                Map<String, String> map = new HashMap<>();
                map.put("nNS", "1");
                map.put("nDT1", "2");
                map.put("nAS1", "EQUITY");
                map.put("nIT1", "MD");
                map.put("nE1", currentCounter.getExchCode());
                map.put("nS1", currentCounter.getStockCode());
                map.put("oNCI", "1");

                showLoadingSpinner();

                HttpController.getInstance().sendRequest(Trading.snapShotUrl, new ResponseCallback() {
                    @Override
                    protected void run(String data) {
                        // A reply arriving after the view is hidden is ignored.
                        if (!isVisible()) return;

                        try {
                            parseData(data);
                        } catch (Exception ex) {
                            dataList.clear();
                            WatchListItem.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    reloadTable();
                                }
                            });
                        }

                        hideLoadingSpinner();
                    }
                },
                        new ResponseCallback() {
                            @Override
                            protected void run(String data) {
                                if (!isVisible()) return;

                                // On failure, the table empties with isNoData set, so reloadTable
                                // shows the no-data text.
                                dataList.clear();
                                isNoData = true;
                                reloadTable();

                                hideLoadingSpinner();
                            }
                        }, map, null, WatchListItem.getMainHandler());
            }
        });
    }

    private void startStreaming() {
        if (currentCounter == null) return;
        // The old subscription is cancelled first, so the server stops sending on the previous
        // caller ID.
        if (isStreaming) {
            stopStreaming();
        }

        isNoData = false;
        dataList.clear();
        reloadTable();
        // Example: after two earlier subscriptions, the ID is the view's counter ID followed by
        // "_3".
        lgCallerID = WatchListItem.getInstance().getCounterId(viewID) + "_" + (++subscriptionID);
        Map<String, String> map = new HashMap<String, String>();
        map.put("nNS", "1");
        map.put("nDT1", "2");
        map.put("nAS1", "EQUITY");
        map.put("nIT1", "MD");
        map.put("nE1", currentCounter.getExchCode());
        map.put("nS1", currentCounter.getStockCode());
        map.put("nCI1", lgCallerID);
        map.put("oCI1", lgCallerID);
        map.put("oNCI", "1");

        // The receiver is moved off its old filter before being registered on the new ID. It is
        // registered before the subscribe broadcast so the first update is not missed.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);

        showLoadingSpinner();

        // The caller ID is logged only while Trading.isFeatureOff is set.
        if (Trading.isFeatureOff) {
            Log.d(TAG, "Caller ID is: " + lgCallerID);
        }

        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter(lgCallerID));
        LgRequest lgRequest = new LgRequest(lgCallerID, map);
        ArrayList<LgRequest> requests = new ArrayList<LgRequest>();
        requests.add(lgRequest);

        Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent.putExtra("request", requests);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        // Set only after the subscribe broadcast is sent. stopStreaming and the update receiver
        // both depend on it.
        isStreaming = true;
    }

    private void stopStreaming() {
        // Without a counter, nothing is sent and the flag stays set.
        if (currentCounter == null) return;

        Map<String, String> map = new HashMap<String, String>();
        map.put("oNCI", "1");
        map.put("oCI1", lgCallerID);
        // The unsubscribe request names the last caller ID and sets "nNS" to "0".
        map.put("nNS", "0");
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);
        LgRequest lgRequest = new LgRequest(lgCallerID, map);
        ArrayList<LgRequest> requests = new ArrayList<LgRequest>();
        requests.add(lgRequest);

        Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent.putExtra("request", requests);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);

        hideLoadingSpinner();

        isStreaming = false;
    }

    private void manualSnapshot() {
        // Clearing the flag stops reloadTable from showing the manual-snapshot message once data
        // is asked for. The refresh button that calls this is visible only in snapshot modes.
        isManualSnapshot = false;
        startSnapshot();
    }
}
