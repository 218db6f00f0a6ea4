/*
 * Shows a paged time-and-sale table for one stock counter, filled either by a one-off HTTP
 * snapshot or by a streaming subscription requested through a local broadcast.
 * updateInfoWithCounter sets the counter, the access state and the page size, and onResume then
 * starts streaming, starts an auto snapshot or shows an empty table. Streaming registers
 * broadcastReceiver under a fresh caller ID and hands pushed data to parseData, which fills
 * dataList, trims it to pageSize and posts the table and footer reload. The paging buttons change
 * currentPage and firstEndPageFlag and resubscribe, and page fields in the received data can move
 * both values too.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.entity.TimeAndSale;
import com.gartador.stocktrader.user.SLEnvironment;

import app.network.HttpController;
import app.network.NameValue;
import app.network.ResponseCallback;
import app.network.LgRequest;
import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.HeaderItemView;
import app.ui.table.TableCell;
import app.core.WatchListItem;
import app.core.Trading;
import app.core.LanguageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLTimeAndSaleVCLG extends AbstractScrollTableFragment {

    // Views
    private ImageButton buttonRefresh;
    /**
     * Paging controls. reloadFooter shows them only when the access state is Streaming and there
     * is data.
     */
    private Button buttonFirst, buttonPrev, buttonNext, buttonLast;
    private TextView textViewPage;
    private TextView textViewDesc;
    private LinearLayout footer;

    // LG related
    private boolean isStreaming =false;
    /**
     * Incremented for each subscription so every caller ID differs, e.g. "<counterId>_1", then
     * "<counterId>_2" on the next subscription.
     */
    private int subscriptionID = 0;
    /**
     * Intent action that broadcastReceiver listens for. On each resubscribe it is sent as oCI1 so
     * the previous subscription is replaced.
     */
    private String lgCallerID;

    // Model
    private StockCounter currentCounter;
    /**
     * Access state for this counter. It decides streaming versus snapshot, the page size, whether
     * the refresh button shows and which no-data message appears.
     */
    private Trading.QuoteAccessState service;
    /**
     * 1 means the first page and -1 the last page; 0 means a middle page whose number is
     * currentPage. A non-zero value is sent in nS1 in place of the page number.
     */
    private int firstEndPageFlag = 1;
    /**
     * Set to 20 for streaming and 50 otherwise in updateInfoWithCounter.
     */
    private int pageSize = 20;
    private int currentPage = 1;

    // Notification/Network handler
    private BroadcastReceiver resubscribeRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only while resumed with streaming access. Resubscribing gets a new caller
            // ID, and nothing is sent when no subscription is active.
            if (isStreaming) {
                startStreaming();
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Drops pushes while the fragment is hidden, after stopStreaming, or when the action
            // is not the current caller ID.
            if (!isVisible()) return;
            if (isStreaming == false) return;
            if (!intent.getAction().equals(lgCallerID)) return;

            final String data = intent.getStringExtra("data");
            // Parsing runs on the main thread, like every other change to the table data. parseData
            // posts the table reload itself.
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    parseData(data);
                    hideLoadingSpinner();
                }
            });
        }
    };

    /**
     * One fixed column out of three visible columns. TAG is also the tag for debug and error logs.
     */
    public SLTimeAndSaleVCLG() {
        super();
        TAG = "Time n Sale";
        numOfVisibleColumns = 3;
        numOfFixedColumn = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutID = R.layout.fragment_timesale;
        View view =  super.onCreateView(inflater, container, savedInstanceState);
        this.buttonRefresh = (ImageButton) view.findViewById(R.id.tlog_refresh);
        this.buttonFirst = (Button) view.findViewById(R.id.tlog_first);
        this.buttonPrev = (Button) view.findViewById(R.id.tlog_prev);
        this.buttonNext = (Button) view.findViewById(R.id.tlog_next);
        this.buttonLast = (Button) view.findViewById(R.id.tlog_last);
        this.textViewPage = (TextView) view.findViewById(R.id.tlog_page);
        this.textViewDesc = (TextView) view.findViewById(R.id.tlog_desc);
        this.footer = (LinearLayout) view.findViewById(R.id.tlog_footer);

        // The refresh button is visible only in the snapshot states (see reloadTable). Tapping it
        // reruns the whole HTTP snapshot.
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh Data
                startSnapshot();
            }
        });
        buttonFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh Data
                firstEndPageFlag = 1;
                currentPage = 1;
                updateFooter();
                startStreaming();

            }
        });
        buttonLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh Data
                firstEndPageFlag = -1;
                updateFooter();
                startStreaming();
            }
        });
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh Data
                currentPage--;
                if (currentPage==1) firstEndPageFlag = 1;
                else if (currentPage==0) {}
                else firstEndPageFlag = 0;
                updateFooter();

                startStreaming();
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refresh Data
                if (firstEndPageFlag != 0) {
                    firstEndPageFlag = 0;
                }
                currentPage++;

                updateFooter();
                startStreaming();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribes before the views are torn down, so the server stops pushing to this caller
        // ID.
        if (isStreaming)
            stopStreaming();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Only the resubscribe receiver is removed here. broadcastReceiver stays registered until
        // stopStreaming or the next startStreaming, and it ignores intents while hidden.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(resubscribeRecv);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Streaming subscribes again on every resume, and SnapshotAuto reloads. For any other
        // state the table is emptied, and SnapshotManual waits for the refresh button.
        if (this.service == Trading.QuoteAccessState.Streaming) {
            startStreaming();
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(resubscribeRecv, new IntentFilter("com.gartador.stocktrader.mobile.islsubscribe.re"));
        }
        else if (this.service == Trading.QuoteAccessState.SnapshotAuto) {
            startSnapshot();
        } else {
            dataList.clear();
            reloadTable();
        }
    }

    @Override
    protected void selectRow(int row) {
    }

    /**
     * With no rows, both the footer and the description are removed. In snapshot states the
     * description shows and the footer is INVISIBLE, so its space is still kept.
     */
    private void reloadFooter() {
        if (this.isNoData || dataList.size() == 0) {
            footer.setVisibility(View.GONE);
            textViewDesc.setVisibility(View.GONE);
        }
        else if (this.service == Trading.QuoteAccessState.Streaming) {
            textViewDesc.setVisibility(View.GONE);
            footer.setVisibility(View.VISIBLE);
            updateFooter();
        }
        else {
            textViewDesc.setVisibility(View.VISIBLE);
            footer.setVisibility(View.INVISIBLE);
        }
    }

    private void updateFooter() {
        // Worked cases: flag 0 on page 3 shows all four buttons; flag -1 on page 5 hides next and
        // last but shows first and prev; flag 1 hides first and prev.
        textViewPage.setText(Integer.toString(currentPage));

        // Hide next/last on the last page
        if (firstEndPageFlag == -1) {
            buttonNext.setVisibility(View.INVISIBLE);
            buttonLast.setVisibility(View.INVISIBLE);
        } else {
            buttonNext.setVisibility(View.VISIBLE);
            buttonLast.setVisibility(View.VISIBLE);
        }

        // Hide first/prev on the first page
        if (firstEndPageFlag != 1 && currentPage != 1) {
            buttonFirst.setVisibility(View.VISIBLE);
            buttonPrev.setVisibility(View.VISIBLE);
        } else {
            buttonFirst.setVisibility(View.INVISIBLE);
            buttonPrev.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns at once with no counter. Otherwise it clears the table on the main handler, then
     * requests the transaction log with sym and ex. Both callbacks are delivered on the main
     * handler.
     */
    private void startSnapshot() {
        if (currentCounter == null)
            return;

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Init table
                isNoData = false;
                dataList.clear();
                reloadTable();

                Map<String, String> params = new HashMap<>();
                params.put("sym", currentCounter.getStockCode());
                params.put("ex", currentCounter.getExchCode());

                // Show loading
                showLoadingSpinner();

                HttpController.getInstance().sendRequest(Trading.transactionLogUrl, new ResponseCallback() {
                    @Override
                    protected void run(String data) {

                        if (!isVisible()) {
                            return;
                        }

                        // Renames the snapshot's tags to the numeric keys parseData maps. "<R V="
                        // becomes "<N V=", so each snapshot row is appended in order rather than
                        // inserted at a position.
                        final String tmpData = data != null
                                ? data.replace("<R V=", "<N V=").replace("<time", "<12505").replace("<price", "<12506").replace("<vol", "<12504").replace("<ba", "<12508")
                                : data;

                        WatchListItem.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                parseData(tmpData);
                            }
                        });
                        hideLoadingSpinner();
                    }
                }, new ResponseCallback() {
                    @Override
                    protected void run(String data) {

                        if (!isVisible()) {
                            return;
                        }

                        // Snapshot error, show no data
                        dataList.clear();
                        isNoData = true;
                        reloadTable();
                        hideLoadingSpinner();
                    }
                }, params, null, WatchListItem.getMainHandler());

            }
        });
    }

    /**
     * Each call clears the table and replaces the previous subscription with a new caller ID. It
     * reads firstEndPageFlag, currentPage and pageSize as they are when the posted runnable runs.
     */
    private void startStreaming() {
        if (currentCounter == null)
            return;

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                isNoData =false;
                dataList.clear();
                reloadTable();

                String oldCallerID = lgCallerID;
                // A new ID makes pushes sent for the old subscription fail the action check in
                // broadcastReceiver.
                lgCallerID = WatchListItem.getInstance().getCounterId(viewID) + "_" + (++subscriptionID);
                Map<String, String> params = new HashMap<>();
                params.put("nNS", "1");
                params.put("nDT1", "2");
                params.put("nAS1", "EQUITY");
                params.put("nIT1", "TL");
                params.put("nE1", currentCounter.getExchCode());
                // Format is code + "?" + page + "_" + pageSize. For example, flag 0, page 3 and
                // size 20 give "<code>?3_20", and last-page mode gives "<code>?-1_20".
                params.put("nS1", currentCounter.getStockCode() + "?" + (firstEndPageFlag == 0? currentPage : firstEndPageFlag) + "_" + (pageSize));

                params.put("nCI1", lgCallerID);

                // On the first subscription there is no old ID, so the new ID itself is sent as
                // the one to replace.
                params.put("oCI1", oldCallerID != null ? oldCallerID : lgCallerID);
                params.put("oNCI", "1");

                // Now only register with this ID
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);

                // Show loading
                showLoadingSpinner();

                if (Trading.debugLogEnabled) Log.d(TAG, "Caller ID is: " + lgCallerID);
                // Unregistering first and then registering with the new filter leaves the receiver
                // bound to the current caller ID alone.
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter(lgCallerID));
                LgRequest lgRequest = new LgRequest(lgCallerID, params);
                ArrayList<LgRequest> arrayList = new ArrayList<>();
                arrayList.add(lgRequest);

                // Send local broadcast to subscribe
                Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
                intent.putExtra("request", arrayList);
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
            }
        });
            // Set at once, before the posted runnable runs, so onDestroyView and
            // updateInfoWithCounter will send an unsubscribe for it.
            isStreaming = true;
    }

    /**
     * Sends nNS 0 with the current caller ID as the subscription to drop. The receiver is removed
     * first, so later pushes are not handled.
     */
    private void stopStreaming() {
        if (currentCounter == null)
            return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("oNCI", "1");
        params.put("oCI1", lgCallerID);
        params.put("nNS", "0");

        // Stop receiving updates
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);

        LgRequest lgRequest = new LgRequest(lgCallerID, params);
        ArrayList<LgRequest> arrayList = new ArrayList<LgRequest>();
        arrayList.add(lgRequest);

        // Send local broadcast to unsubscribe
        Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent.putExtra("request", arrayList);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);

        hideLoadingSpinner();

        // Update streaming status
        isStreaming = false;
    }

    @Override
    public void parseData(String data) {
        // A server error leaves dataList and the table as they were.
        if (ServerError.parse(data) != null) {
            return;
        }

        // When "<E>" is present, R records are skipped and only N records add rows.
        Boolean containEnd = data.contains("<E>");
        Boolean shouldUpdateFooter = false;

        if (data.contains("<P>")) {

            // Splitting on "><" yields one name/value token per tag. The lookup flag follows the
            // environment's compression setting.
            String[] splitedData = data.split("><");
            Entity entity = null;

            for (String rawPair : splitedData) {
                NameValue nv = NameValue.parseWithLookup(rawPair, SLEnvironment.getInstance().isLGCompressed());
                // An N record starts a new row at the end. Fields that follow go into that row
                // until the next record.
                if (nv.name.equals("N")) {
                    entity = new TimeAndSale();
                    entity.setRecordID(nv.value);
                    dataList.add(entity);
                }
                else if (nv.name.equals("R") && !containEnd) {
                    entity = new TimeAndSale();
                    entity.setRecordID(nv.value);
                    // The record value without its first character is a 1-based position. For
                    // example, position 3 inserts at index 2, or appends when the list is shorter.
                    Integer position = Integer.parseInt(entity.getRecordID().substring(1));

                    if (dataList.size() > position - 1) {
                        dataList.add(position - 1, entity);
                    } else {
                        dataList.add(entity);
                    }
                }
                else if (keyNValueMap.get(nv.name) != null && entity != null) {
                    // Reformats a compact time, e.g. "093015" becomes "09:30:15". A value that
                    // fails to parse is kept unchanged.
                    if (nv.name.equals("12505")) {
                        SimpleDateFormat inFormatter = new SimpleDateFormat("HHmmss");
                        SimpleDateFormat outFormatter = new SimpleDateFormat("HH:mm:ss");
                        String time = nv.value;
                        try {
                            Date date = inFormatter.parse(time);
                            time = outFormatter.format(date);
                        } catch (Exception e) {
                            time = nv.value;
                        }

                        nv.value = time;
                    }

                    entity.setValue(keyNValueMap.get(nv.name), nv.value);
                }
                else if (nv.name.equals("12512")) {  // "CurrentPage"
                    try {
                        if (currentPage != Integer.parseInt(nv.value)) {
                            currentPage = Integer.parseInt(nv.value);
                            shouldUpdateFooter = true;
                        }
                    } catch (NumberFormatException e) {
                        if (Trading.errorLogEnabled) Log.e(TAG, "Exception when getting current page");
                    }
                }
                else if (nv.name.equals("12513")) {  // "TotalPages"
                    try {
                        // When the server's total pages equals the current page, the view switches
                        // to last-page mode, which hides next and last.
                        if (currentPage == Integer.parseInt(nv.value)) {
                            if (firstEndPageFlag != -1) {
                                firstEndPageFlag = -1;
                                shouldUpdateFooter = true;
                            }
                        }
                    } catch (NumberFormatException e) {
                        if (Trading.errorLogEnabled) Log.e(TAG, "Exception when getting total page");
                    }
                }
            }
        }
        isNoData = dataList.size() == 0? true : false;

        // Inserted R rows can push the list past one page. Rows are dropped from the end until
        // exactly pageSize remain.
        if (dataList.size() > pageSize) {
            while (dataList.size() > pageSize) {
                dataList.remove(dataList.size() - 1);
            }
        }

        final Boolean finalIsNeedUpdatePage = shouldUpdateFooter;
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Reload table info
                if (!isVisible()) {
                    return;
                }

                if (finalIsNeedUpdatePage) {
                    updateFooter();

                    // The footer is updated before this reset, so for this pass the buttons
                    // reflect the flag as the data left it.
                    if (currentPage ==1) {
                        firstEndPageFlag = 1;
                    }
                }
                reloadTable();
            }
        });
    }

    @Override
    protected void reloadTable() {
        // Runs after the superclass redraw and refreshes the controls specific to this screen.
        super.reloadTable();

        if (this.buttonRefresh != null) { // Views may not be created yet
            if (this.service == Trading.QuoteAccessState.SnapshotAuto || this.service == Trading.QuoteAccessState.SnapshotManual)
                buttonRefresh.setVisibility(View.VISIBLE);
            else
                buttonRefresh.setVisibility(View.GONE);

            if (this.isNoData) {
                // For the no-service states, the no-data text is the translated service message
                // for that state.
                if (this.service == Trading.QuoteAccessState.NoService || this.service == Trading.QuoteAccessState.NoServiceCounter || this.service == Trading.QuoteAccessState.NoAccess) {
                    String noData = LanguageManager.getInstance().translate(SLEnvironment.getInstance().getUserSettings().getServiceMessageKey(this.service));
                    textViewNoData.setText(noData);
                }
            }

            reloadFooter();
        }
    }

    @Override
    protected void updateCell(TableCell cell, int row, int column, boolean isSelected) {
        super.updateCell(cell, row, column, isSelected);
        // Row 0 cells are right-aligned and shrink their text to fit the width.
        if (row == 0) {
            cell.getTextViewMain().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cell.getTextViewSub().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cell.getTextViewMain().setAdjustSizeToFitWidth(true);
            cell.getTextViewSub().setAdjustSizeToFitWidth(true);

        }
    }

    @Override
    protected void updateHeader(HeaderItemView view, int row) {
        super.updateHeader(view, row);

        // Only the header item tagged 1 gets a right-aligned title.
        if (view.findViewWithTag(1) != null) {
            view.titleText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * This updates the model and only cancels an active subscription. onResume or the buttons
     * start loading.
     */
    public void updateInfoWithCounter(StockCounter counter) {

        // Any running subscription is cancelled before the counter changes, so pushes for the old
        // counter stop.
        if (this.isStreaming)
            stopStreaming();
        this.isStreaming = false;

        if (counter != null) {
            // A copy is kept, so later changes to the caller's counter object do not affect this
            // view.
            currentCounter = new StockCounter(counter);
            this.service = SLEnvironment.getInstance().getUserSettings().getServiceAccess(currentCounter.getExchCode(), "TL", WatchListItem.getInstance().isCounterBlocked(currentCounter.getStockCode(), currentCounter.getExchCode()));

            if (this.service == Trading.QuoteAccessState.Streaming) {
                this.pageSize = 20;
            } else {
                this.pageSize = 50;
            }

            // A "--" stock code or a no-service state marks no data and leaves the paging state
            // unchanged. Otherwise paging resets to page 1 in first-page mode.
            if (currentCounter.getStockCode().equalsIgnoreCase("--") || this.service == Trading.QuoteAccessState.NoService ||this.service ==  Trading.QuoteAccessState.NoServiceCounter || this.service == Trading.QuoteAccessState.NoAccess) {
                isNoData = true;
            } else {
                isNoData = false;
                firstEndPageFlag = 1;
                currentPage = 1;
            }
        }
        else {
            // With no counter, the state becomes Undefinded. onResume then takes its fallback
            // branch and empties the table.
            isNoData = false;
            this.currentCounter = null;
            this.service = Trading.QuoteAccessState.Undefinded;
        }
    }
}
