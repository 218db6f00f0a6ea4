/*
 * Portfolio table for the dashboard card: it fetches positions, keeps at most five rows, and sizes
 * the list to fit them. queryForPortfolioData stamps each request with an increasing
 * subscriptionID and drops stale ones. Replies are parsed on the main thread, the table is
 * reloaded, and the parent card is told whether to show its more link. Header titles auto-shrink,
 * and the size chosen is exchanged by local broadcast with the table tagged 91_0_3 so both settle
 * on the smaller one. The receiver is registered in onResume and removed in onPause, and localLock
 * guards the two shared sizes.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.Portfolio;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.utils.AutoResizeTextView;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.WatchListItem;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.AbstractTableFragment;
import app.ui.table.HeaderItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLDashboardPortfolioTableVC extends AbstractTableFragment {

    protected String URL = Trading.unrplPortfolioUrl;
    /**
     * Sent as the Info Type entry in row-selection broadcasts.
     */
    protected Trading.RequestType infoViewType = Trading.RequestType.Portfolio;

    /**
     * Incremented for each query; a pending step or reply whose captured id no longer matches is
     * ignored.
     */
    private Integer subscriptionID = 0;
    /**
     * Header size this table has settled on; 0 means none yet, which the receiver treats as
     * nothing to compare against.
     */
    private Float localHeaderTextSize = 0f;
    /**
     * Last size received from table 91_0_3; 0 means none has been received.
     */
    private Float propagatedHeaderTextSize = 0f;
    /**
     * Set by parseData when a sixth entry was cut off, then passed to the parent card.
     */
    private Boolean showMoreButtonFlag = false;
    /**
     * True until the header height has been shrunk once, so later resumes don't shrink it again.
     */
    private boolean resetHeaderFlag = true;
    /**
     * Guards the two header sizes shared by the resize listener and the broadcast receiver.
     */
    private ReentrantLock localLock = new ReentrantLock();

    public SLDashboardPortfolioTableVC() {
        TAG = "Dashboard Portfolio Table";

        isNeedFlashingTimer = false;
    }

    private void resetHeader(boolean readjustHeight) {
        if (numberOfColumn != null && numberOfColumn > 0) {
            // Header cells are tagged from 10 onwards; pick the one with the longest title
            HeaderItemView targetHeader = headerView.findViewWithTag(10);
            // With three columns the header tags are 10, 11 and 12; the loop keeps whichever title
            // has the most characters.
            for (int i = 1; i < numberOfColumn; ++i) {
                HeaderItemView candidate = headerView.findViewWithTag(i + 10);
                if (candidate.titleText.getText().length() > targetHeader.titleText.getText().length()) {
                    targetHeader = candidate;
                }
            }
            // Runs when the longest title auto-shrinks. A new size of 14px with nothing received
            // is adopted, broadcast and applied to every header. The same 14px after receiving
            // 12px applies 12px instead. After receiving 16px, 14px is adopted and broadcast. A
            // new size equal to the received one changes nothing.
            targetHeader.titleText.setOnResizeListener(new AutoResizeTextView.OnTextResizeListener() {
                @Override
                public void onTextResize(TextView v, float sizeBefore, float sizeNew) {
                    localLock.lock();
                    if (propagatedHeaderTextSize > sizeNew  || propagatedHeaderTextSize == 0f) {
                        localHeaderTextSize = sizeNew;
                        Intent i = new Intent(
                                "sg.com.sollab.mobile.dashboard.table.header.textsize.change"
                        );
                        // Tagged 91_0_2, so this table's own receiver, which accepts only 91_0_3,
                        // ignores it.
                        i.putExtra("classId", "91_0_2");
                        i.putExtra("headerSize", sizeNew);
                        LocalBroadcastManager
                                .getInstance(WatchListItem.getInstance().getAppContext())
                                .sendBroadcast(i);
                        resetHeaderTextSizeTo(sizeNew);
                    }
                    if (propagatedHeaderTextSize < sizeNew && propagatedHeaderTextSize != 0f) {
                        localHeaderTextSize = propagatedHeaderTextSize;
                        resetHeaderTextSizeTo(propagatedHeaderTextSize);
                    }
                    localLock.unlock();
                }
            });
        }

        if (readjustHeight) {
            ViewGroup.LayoutParams p = headerView.getLayoutParams();
            // Shrinks the header to 60% of its height once, so 100px becomes 60px.
            p.height = (int)(p.height * 0.6);
            headerView.setLayoutParams(p);

            resetHeaderFlag = false;
        }
    }

    private void resetHeaderTextSizeTo(float size) {
        if (numberOfColumn != null && numberOfColumn > 0) {
            // Every header gets the same fixed pixel size on one line, with fit-to-width turned
            // off.
            for (int i = 0; i < numberOfColumn; ++i) {
                final HeaderItemView targetHeader = headerView.findViewWithTag(i + 10);
                targetHeader.titleText.setMaxLines(1);
                targetHeader.titleText.setAdjustSizeToFitWidth(false);
                targetHeader.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    private void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // Each row is built from the adapter and measured with no size limits, so every row
        // counts, not just those on screen.
        for (int i = 0; i < listAdapter.getCount(); ++i) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers go only between rows: 3 rows of 40px with 2px dividers give 120 + 4 = 124px. An
        // empty adapter gives 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public BroadcastReceiver broadcastReceiverHeaderTextSizeChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only header-size changes from the table tagged 91_0_3 count; this table's own
            // broadcasts carry 91_0_2 and are skipped.
            if (intent.getAction().equals("sg.com.sollab.mobile.dashboard.table.header.textsize.change")) {
                Bundle extras = intent.getExtras();
                String classId = extras.getString("classId");
                float propagatedFloat = extras.getFloat("headerSize");
                if (classId != null && classId.equals("91_0_3")) {
                    localLock.lock();
                    // The received size is always stored, but the headers shrink only when it is
                    // below a size this table has already set. With a local size of 14px, a
                    // received 12px resizes them to 12px, while a received 16px is only
                    // remembered.
                    propagatedHeaderTextSize = propagatedFloat;
                    if (propagatedFloat < localHeaderTextSize && localHeaderTextSize != 0f) {
                        resetHeaderTextSizeTo(propagatedFloat);
                    }
                    localLock.unlock();
                }
            }
        }
    };

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so sizes arrive only while the fragment is
        // resumed.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
                .unregisterReceiver(broadcastReceiverHeaderTextSizeChange);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The header listener is attached before the receiver is registered; the height shrink
        // applies only on the first resume.
        resetHeader(resetHeaderFlag);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiverHeaderTextSizeChange,
                new IntentFilter("sg.com.sollab.mobile.dashboard.table.header.textsize.change"));
    }

    /**
     * Runs on the main thread. On a server error nothing is posted, so the table keeps the
     * cleared state set by the query.
     */
    @Override
    public void parseData(String response) {
        // Parse the response and store the data
        if(ServerError.parse(response) == null) {
            JSONObject data = null;
            try {
                data = new JSONObject(response);

                // Clear previous data
                if (dataList.size() != 0) {
                    dataList.clear();
                }
                // Reset so that a reply with five or fewer entries hides the more link again.
                showMoreButtonFlag = false;
                // Add new data to List
                final JSONArray jsonData = data.getJSONArray("data");
                for (int i = 0; i < jsonData.length(); i++) {
                    JSONObject entry = jsonData.getJSONObject(i);

                    // No => not an empty entry
                    if (entry.has("N")) {
                        // Entries without an N key add no row, but they still reach the row-count
                        // check below.
                        Entity entity = new Portfolio();
                        dataList.add(entity);

                        // Update entity
                        Iterator<String> j = entry.keys();
                        // Each key of the entry goes through keyNValueMap to a field name; a value
                        // of "?" is stored as "--".
                        while(j.hasNext()){
                            String key = j.next();
                            if(entry.getString(key).equals("?")){
                                entity.setValue(keyNValueMap.get(key), "--");
                            }
                            else{
                                entity.setValue(keyNValueMap.get(key), entry.getString(key));
                            }
                        }
                    }

                    // Trim the list and enable the more button once it grows past five entries
                    if (dataList.size() > 5) {
                        // The sixth row is dropped and the loop stops, so at most five rows show:
                        // 7 valid entries leave rows 0 to 4 and set the more flag.
                        dataList.remove(5);
                        showMoreButtonFlag = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                // A malformed reply leaves an empty list, which the posted step below shows as no
                // data.
                if (dataList.size() != 0) {
                    dataList.clear();
                }
            }

            // Post data to main thread to show
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Skipped while the table is hidden; the data list still holds the parsed
                    // rows.
                    if (!isVisible()) {
                        return;
                    }

                    // Mark the table as empty when there is no data
                    if (dataList.size() == 0) {
                        // isNoData is only set here, never cleared; queryForPortfolioData clears
                        // it before each request.
                        isNoData = true;
                    }

                    // Flush to table view
                    reloadTable();
                    // The height is fixed after the reload so it matches the new rows, five at
                    // most.
                    setListViewHeight(listView);

                    // Only a SLDashboardPortfolioController parent is told about the more flag.
                    if (getParentFragment() instanceof SLDashboardPortfolioController) {
                        ((SLDashboardPortfolioController)getParentFragment()).updatePortfolioController(showMoreButtonFlag);
                    }
                }
            });
        }
    }

    public void queryForPortfolioData(HashMap<String, String> param) {
        // The id is captured so later checks can tell whether a newer query has started: two quick
        // calls make ids 1 and 2, and the runnable for 1 returns without sending.
        subscriptionID++;
        final Integer requestId = subscriptionID;

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Ignore if this is not the latest request
                if (requestId.compareTo(subscriptionID) != 0) {
                    return;
                }

                // Clear table data
                dataList.clear();
                // Setting isNoData to false keeps the emptied table from showing the no-data state
                // while loading.
                isNoData = false;

                // Reset the table
                reloadTable();

                // Show loading spinner
                showLoadingSpinner();

                //send the request and update the data to table after receiving the callback
                HttpController.getInstance().sendRequest(
                        URL,
                        new ResponseCallback() {
                            @Override
                            protected void run(String data) {
                                if (!isVisible()) {
                                    return;
                                }

                                // Ignore if this is not the latest request
                                if (requestId.compareTo(subscriptionID) != 0) {
                                    return;
                                }

                                // Parsing is posted to the main thread, where the data list is
                                // also read. The spinner is hidden right away, without waiting
                                // for the parse.
                                final String responseData = data;
                                WatchListItem.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseData(responseData);
                                    }
                                });

                                // Hide loading spinner
                                hideLoadingSpinner();
                            }
                        },
                        new ResponseCallback() {
                            @Override
                            protected void run(String data) {
                                if (!isVisible()) {
                                    return;
                                }

                                // Clear data and show a message that no data is available
                                if (dataList.size() != 0) {
                                    dataList.clear();
                                }

                                isNoData = true;
                                reloadTable();

                                // Hide loading spinner
                                hideLoadingSpinner();
                            }
                        },
                        param,
                        null,
                        WatchListItem.getMainHandler()
                );
            }
        });
    }

    @Override
    protected void selectRow(int position) {
        // The row's Portfolio is copied; a StockCounter built from its code, market and name is
        // sent first, then a map holding the copy.
        Portfolio selectedEntity = new Portfolio((Portfolio)dataList.get(position));
        StockCounter selectedStock = new StockCounter();
        selectedStock.setStockCode(selectedEntity.getCode());
        selectedStock.setExchCode(selectedEntity.getMkt());
        selectedStock.setStockName(selectedEntity.getName());
        Map<String, Object> others = new HashMap<String, Object>();
        // Menu is 3 for HKG stocks when the broker queue is enabled, and 2 otherwise.
        others.put("Menu", selectedStock.getExchCode().equals("HKG") && SLEnvironment.getInstance().isBrokerQueueEnabled() ? 3 : 2);
        others.put("Info Type", infoViewType);
        others.put("Entity", selectedEntity);

        ArrayList<Object> data = new ArrayList<Object>();
        data.add(selectedStock);
        data.add(others);
        Intent orderPlacement = new Intent(
                "com.gartador.stocktrader.mobile.islentity.select"
        );
        orderPlacement.putExtra("data", data);
        LocalBroadcastManager
                .getInstance(WatchListItem.getInstance().getAppContext())
                .sendBroadcast(orderPlacement);
    }

    @Override
    protected void updateCellsForRow(View rowView, Integer position, Boolean forReloadingData) {
        // Update the cell's content using super method
        super.updateCellsForRow(rowView, position, forReloadingData);

        if (rowView != null) {
            // Update background
            if ((position % 2) == 0) {
                rowView.setBackgroundColor(getResources().getColor(R.color.colorMGrey));
            } else {
                rowView.setBackgroundColor(getResources().getColor(R.color.colorLGrey));
            }
        }
    }
}
