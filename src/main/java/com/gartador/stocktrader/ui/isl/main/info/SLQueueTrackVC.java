/*
 * Shows a paged queue-track table for one stock counter, fed by a subscription over local
 * broadcasts. updateInfoWithCounter stores the counter and its access state. startStreaming,
 * called from onResume, the footer buttons or a resubscribe broadcast, clears the table, makes a
 * new caller ID and broadcasts a subscribe request. broadcastReceiver passes messages tagged with
 * that caller ID to parseData on the main handler, which builds rows, adopts the server's page
 * number, trims to pageSize and reloads table and footer. Paging state lives in currentPage and
 * firstEndPageFlag, which the buttons and parseData change and startStreaming reads.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.QueueTrack;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.user.SLEnvironment;

import app.network.LgRequest;
import app.network.NameValue;
import app.ui.table.AbstractTableFragment;
import app.ui.table.HeaderItemView;
import app.core.WatchListItem;
import app.core.Trading;
import app.core.LanguageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLQueueTrackVC extends AbstractTableFragment {

    /**
     * Action the data receiver listens on and the ID the current subscription is sent under;
     * replaced on each startStreaming and null until the first one.
     */
    private String lgCallerID;
    private StockCounter currentCounter;
    private boolean isStreaming = false;
    /**
     * Number appended to caller IDs so each subscription gets a new one; it only grows.
     */
    private int subscriptionID = 0;
    /**
     * Quote access for the "QTRK" feed, set in updateInfoWithCounter; decides whether onResume
     * streams, what the empty-table text says and whether the footer shows.
     */
    private Trading.QuoteAccessState service;

    // 1 = first page, -1 = last page, 0 = request currentPage
    private int firstEndPageFlag = 1;
    /**
     * Rows per page; sent in the request and used as the cap when trimming parsed rows.
     */
    private int pageSize = 20;
    /**
     * One-based page shown in the footer; sent only when firstEndPageFlag is 0, and overwritten by
     * the page number the server returns.
     */
    private int currentPage = 1;
    private LinearLayout footer;
    private Button buttonFirst;
    private TextView textViewPage;
    private Button buttonPrev;
    private Button buttonNext;
    private Button buttonLast;

    public SLQueueTrackVC() {
        super();
        TAG = "Queue Track";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        layoutID = R.layout.fragment_qtrack;
        View v = super.onCreateView(inflater, container, savedInstanceState);

        buttonFirst = (Button) v.findViewById(R.id.qtrack_first);
        buttonPrev = (Button) v.findViewById(R.id.qtrack_prev);
        buttonNext = (Button) v.findViewById(R.id.qtrack_next);
        buttonLast = (Button) v.findViewById(R.id.qtrack_last);
        textViewPage = (TextView) v.findViewById(R.id.qtrack_page);
        footer = (LinearLayout) v.findViewById(R.id.qtrack_footer);

        buttonFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting both values makes the request ask for page 1 by flag, e.g. "?1_20".
                firstEndPageFlag = 1;
                currentPage = 1;
                updateFooter();
                startStreaming();
            }
        });

        buttonLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentPage is left as is; the reply carries the real last page number, which
                // parseData adopts.
                firstEndPageFlag = -1;
                updateFooter();
                startStreaming();
            }
        });
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back to page 1 switches to the first-page flag; if the decrement reaches 0
                // the flag keeps its earlier value.
                currentPage--;
                if (currentPage == 1) {
                    firstEndPageFlag = 1;
                } else if (currentPage != 0) {
                    firstEndPageFlag = 0;
                }
                updateFooter();
                startStreaming();
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any move forward requests an explicit page, so the flag becomes 0 whether it was
                // first or last.
                if (firstEndPageFlag != 0) {
                    firstEndPageFlag = 0;
                }
                currentPage++;
                updateFooter();
                startStreaming();
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        // The subscription is withdrawn only here; onPause leaves it running.
        if (isStreaming) {
            stopStreaming();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Only the resubscribe receiver is dropped on pause; onResume registers it again.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(resubscribeRecv);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any other access state shows an empty table, whose message reloadTable fills in for the
        // no-service states.
        if (service == Trading.QuoteAccessState.HasAccess|| service == Trading.QuoteAccessState.Streaming) {
            startStreaming();
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(resubscribeRecv, new IntentFilter("com.gartador.stocktrader.mobile.islsubscribe.re"));
        } else {
            dataList.clear();
            reloadTable();
        }
    }

    @Override
    protected void selectRow(int index) {
        //Overriding base class implementation so that row will not be selected
    }

    @Override
    protected void reloadTable() {
        super.reloadTable();
        // Replaces the base empty-table text with the translated service message when the user has
        // no service or access for this counter.
        if (isNoData) {
            if (service == Trading.QuoteAccessState.NoService || service == Trading.QuoteAccessState.NoServiceCounter || service == Trading.QuoteAccessState.NoAccess) {
                String svcDesc = SLEnvironment.getInstance().getUserSettings().getServiceMessageKey(service);
                String svcLabel = LanguageManager.getInstance().translate(svcDesc);
                textViewNoData.setText(svcLabel);
            }
        }
        reloadFooter();
    }

    private void reloadFooter() {
        // GONE when there are no rows; with rows, the footer shows only for a streaming feed and
        // otherwise stays INVISIBLE, keeping its space.
        if (isNoData || dataList.size() == 0) {
            footer.setVisibility(View.GONE);
        } else {
            if(service == Trading.QuoteAccessState.Streaming) {
                footer.setVisibility(View.VISIBLE);
                updateFooter();
            }
            else{
                footer.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    public void parseData(String rawData) {

        // A reply that parses as a server error leaves the rows and page state untouched.
        ServerError err = ServerError.parse(rawData);

        if (err != null) {
            return;
        }

        // With "<E>" present, "R" tokens are not turned into positioned rows by the branch below.
        Boolean isEntity = (rawData).contains("<E>");
        Boolean isNeedUpdatePage = Boolean.valueOf(false);

        // Without a "<P>" marker nothing is parsed; only isNoData is recomputed from the existing
        // rows.
        if ((rawData).contains("<P>")) {

            // Splitting on "><" yields one name/value token per element; each is decoded with the
            // lookup when the feed is compressed.
            String[] tseArray = rawData.split("><");
            Entity currentEntity = null;
            NameValue nvData;
            Integer rowNum;

            for (int i = 0; i < tseArray.length; i++) {

                nvData = NameValue.parseWithLookup(tseArray[i], SLEnvironment.getInstance().isLGCompressed());

                // An "N" token starts a new row appended at the end; later field tokens fill it
                // until the next "N" or "R".
                if (nvData.name.equals("N")) {

                    currentEntity = new QueueTrack();
                    currentEntity.setRecordID(nvData.value);
                    dataList.add(currentEntity);
                    continue;
                }
                if (nvData.name.equals("R") && !isEntity) {

                    currentEntity = new QueueTrack();
                    currentEntity.setRecordID(nvData.value);

                    // The row number follows the first character of the record ID: "R3" gives 3,
                    // so the row goes to index 2 if the list already has more than 2 rows and is
                    // appended otherwise.
                    rowNum = Integer.valueOf(Integer.parseInt(currentEntity.getRecordID().substring(1)));

                    if (dataList.size() > rowNum - 1) {
                        dataList.add(rowNum - 1, currentEntity);
                        continue;
                    }
                    dataList.add(currentEntity);
                    continue;
                }
                // Only fields with a column mapping are stored, and only once a row has been
                // started; tokens before the first "N" or "R" are dropped.
                if ((keyNValueMap.get(nvData.name) != null) && (currentEntity != null)) {

                    if (nvData.name.equals("12507")) {
                        // Field 12507 arrives as HHmmss and is shown as HH:mm:ss, e.g. "093015"
                        // becomes "09:30:15".
                        SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("HHmmss");
                        SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat("HH:mm:ss");
                        String dateToFormat = nvData.value;
                        try {
                            Date dateObj = simpleDateFormatFrom.parse(dateToFormat);
                            dateToFormat = simpleDateFormatTo.format(dateObj);
                        } catch (Exception e) {
                            // keep the raw value if it is not in HHmmss form
                        }
                        nvData.value = dateToFormat;
                    }
                    currentEntity.setValue(keyNValueMap.get(nvData.name), nvData.value);
                    continue;
                }

                // Unmapped tokens are skipped except 12512, which carries the page number of the
                // reply.
                if (!nvData.name.equals("12512")) {
                    continue;
                }

                try {
                    // A changed page number is adopted and flags a footer refresh; landing on page
                    // 1 also restores the first-page flag so First and Prev hide.
                    if (currentPage != Integer.parseInt(nvData.value)) {
                        currentPage = Integer.parseInt(nvData.value);
                        if (currentPage == 1) {
                            firstEndPageFlag = 1;
                        }
                        isNeedUpdatePage = Boolean.valueOf(true);
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric page value is ignored and only logged under that flag.
                    if (Trading.isFeatureDisabled) {
                        Log.e(TAG, "Exception when getting current page");
                    }
                }
            }
        }
        if (dataList.size() == 0) {
            isNoData = true;
        }else
        {
            isNoData = false;
        }

        // Rows beyond pageSize are dropped from the end, e.g. 23 rows become 20; inserts by row
        // number can push rows past the cap.
        if (dataList.size() > pageSize) {
            while (dataList.size() > pageSize) {
                dataList.remove(dataList.size() - 1);
            }
        }

        final Boolean finalIsNeedUpdatePage = isNeedUpdatePage;
        // Table and footer updates are posted to the main thread and skipped once the fragment
        // is not visible.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The table is left alone once the fragment is hidden, although dataList has
                // already changed.
                if (!isVisible()) {
                    return;
                } else {
                    if (finalIsNeedUpdatePage) {
                        updateFooter();
                    }
                    reloadTable();
                    return;
                }
            }
        });
    }


    @Override
    protected void reloadHeaderView() {
        super.reloadHeaderView();
        ((HeaderItemView) headerView.findViewWithTag(Integer.valueOf(10))).titleText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, final Intent intent) {
            // Data is taken only for the current caller ID while visible and streaming. Parsing
            // is posted to the main handler, which also owns the row list.
            if (SLQueueTrackVC.this.isVisible() && SLQueueTrackVC.this.isStreaming && intent.getAction().equals(SLQueueTrackVC.this.lgCallerID)) {
                final String data = intent.getStringExtra("data");
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        SLQueueTrackVC.this.parseData(data);
                        SLQueueTrackVC.this.hideLoadingSpinner();
                    }
                });
                return;
            }
        }
    };


    public void updateInfoWithCounter(StockCounter counter) {
        // Any running subscription is withdrawn under the old counter before the new one is
        // stored; streaming is not restarted here.
        if (this.isStreaming) {
            stopStreaming();
        }
        this.isStreaming = false;
        if (counter != null) {
            // A copy is stored, and access for the "QTRK" feed is worked out taking into account
            // whether the counter is blocked.
            this.currentCounter = new StockCounter(counter);
            this.service = SLEnvironment.getInstance().getUserSettings().getServiceAccess(this.currentCounter.getExchCode(), "QTRK", WatchListItem.getInstance().isCounterBlocked(this.currentCounter.getStockCode(), this.currentCounter.getExchCode()));
            // A placeholder code of "--" or any no-service state marks the view as empty and keeps
            // the old paging values.
            if (this.currentCounter.getStockCode().equalsIgnoreCase("--") || this.service == Trading.QuoteAccessState.NoService || this.service == Trading.QuoteAccessState.NoServiceCounter || this.service == Trading.QuoteAccessState.NoAccess) {
                this.isNoData = true;
                return;
            }
            this.isNoData = false;
            this.firstEndPageFlag = 1;
            this.currentPage = 1;
            return;
        }
        // A null counter makes startStreaming and stopStreaming return at once, and leaves the
        // access state undefined.
        this.isNoData = false;
        this.currentCounter = null;
        this.service = Trading.QuoteAccessState.Undefinded;
    }


    private void startStreaming() {
        if (currentCounter == null) {
            return;
        }
        // This work and the receiver's parsing are both posted to the main handler, so clearing
        // rows, switching caller ID and parsing run one after another.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                SLQueueTrackVC.this.isNoData = false;
                SLQueueTrackVC.this.dataList.clear();
                SLQueueTrackVC.this.reloadTable();
                // The new caller ID is the view's counter ID, an underscore and the next
                // subscription number, e.g. subscriptionID 4 gives the suffix "_5".
                StringBuilder append = new StringBuilder().append(WatchListItem.getInstance().getCounterId(SLQueueTrackVC.this.viewID)).append("_");
                SLQueueTrackVC sLQueueTrackVC = SLQueueTrackVC.this;
                String oldCallerID = sLQueueTrackVC.lgCallerID;
                int i = sLQueueTrackVC.subscriptionID + 1;
                sLQueueTrackVC.subscriptionID = i;
                sLQueueTrackVC.lgCallerID = append.append(i).toString();
                Map<String, String> reqParam = new HashMap<>();
                reqParam.put("nNS", "1");
                reqParam.put("nDT1", "2");
                reqParam.put("nAS1", "EQUITY");
                reqParam.put("nIT1", "QTRK");
                reqParam.put("nE1", SLQueueTrackVC.this.currentCounter.getExchCode());
                // The page part is the explicit page when the flag is 0 and the flag itself
                // otherwise: stock code "ABC" on page 3 gives "ABC?3_20", on the last page
                // "ABC?-1_20".
                reqParam.put("nS1", SLQueueTrackVC.this.currentCounter.getStockCode() + "?" + (SLQueueTrackVC.this.firstEndPageFlag == 0 ? SLQueueTrackVC.this.currentPage : SLQueueTrackVC.this.firstEndPageFlag) + "_" + SLQueueTrackVC.this.pageSize);
                reqParam.put("nCI1", SLQueueTrackVC.this.lgCallerID);
                // The previous caller ID is sent as the one to replace; on the first subscription
                // the new ID stands in for it.
                reqParam.put("oCI1", oldCallerID != null ? oldCallerID : SLQueueTrackVC.this.lgCallerID);
                reqParam.put("oNCI", "1");
                // The receiver is unregistered before being registered for the new caller ID, so
                // it listens only for the newest subscription.
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);
                SLQueueTrackVC.this.showLoadingSpinner();

                if (Trading.isFeatureOff) {
                    Log.d(SLQueueTrackVC.this.TAG, "Caller ID is: " + SLQueueTrackVC.this.lgCallerID);
                }
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).
                        registerReceiver(SLQueueTrackVC.this.broadcastReceiver, new IntentFilter(SLQueueTrackVC.this.lgCallerID));
                LgRequest req = new LgRequest(SLQueueTrackVC.this.lgCallerID, reqParam);
                ArrayList<LgRequest> reqList = new ArrayList();
                reqList.add(req);
                Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
                intent.putExtra("request", reqList);
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
            }
        });
        this.isStreaming = true;
    }

    private void stopStreaming() {
        if (currentCounter == null) {
            return;
        }
        // The request names the current caller ID with nNS "0", against nNS "1" used to subscribe.
        Map<String, String> reqParam = new HashMap();
        reqParam.put("oNCI", "1");
        reqParam.put("oCI1", this.lgCallerID);
        reqParam.put("nNS", "0");
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this.broadcastReceiver);
        LgRequest req = new LgRequest(this.lgCallerID, reqParam);
        ArrayList<LgRequest> reqList = new ArrayList();
        reqList.add(req);
        Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent.putExtra("request", reqList);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        hideLoadingSpinner();
        this.isStreaming = false;
    }

    private BroadcastReceiver resubscribeRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A resubscribe builds a fresh request with a new caller ID and the current paging
            // state.
            if (SLQueueTrackVC.this.isStreaming) {
                SLQueueTrackVC.this.startStreaming();
            }
        }
    };

    private void updateFooter() {
        // Next and Last hide on the last page; First and Prev hide when on page 1 by flag or by
        // number.
        textViewPage.setText(Integer.toString(currentPage));
        if (firstEndPageFlag == -1) {
            buttonNext.setVisibility(View.INVISIBLE);
            buttonLast.setVisibility(View.INVISIBLE);
        } else {
            buttonNext.setVisibility(View.VISIBLE);
            buttonLast.setVisibility(View.VISIBLE);
        }
        if (firstEndPageFlag == 1 || currentPage == 1) {
            buttonFirst.setVisibility(View.INVISIBLE);
            buttonPrev.setVisibility(View.INVISIBLE);
            return;
        }
        buttonFirst.setVisibility(View.VISIBLE);
        buttonPrev.setVisibility(View.VISIBLE);
    }

}
