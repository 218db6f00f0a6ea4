/*
 * Shows custody balances in a paged table with a load-more footer, and opens a counter view when a
 * row is tapped. queryForPortfolioData stores the query parameters and starts from record 1. Each
 * fetch sends currentParam with a "start" value, and the response is parsed on the main thread and
 * appended to dataList. The returned "total" decides whether the footer keeps offering more. The
 * footer's click handler, both response callbacks and parseData share canLoadMore and
 * clickOnLoadMore.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.CustodyBalance;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.utils.LoadMoreView;
import com.gartador.stocktrader.user.SLEnvironment;

import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.ActionSheetView;
import app.core.Trading;
import app.core.WatchListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLPortfolioCBViewController extends AbstractScrollTableFragment {
    private LoadMoreView loadMore;
    /**
     * True when the last non-empty parse left fewer rows than the server's reported total;
     * reloadTable uses it to show or hide the footer.
     */
    private boolean canLoadMore = false;
    /**
     * Set while a footer-triggered page request is in flight, blocking further taps; the failure
     * callback and parseData clear it and stop the footer spinner.
     */
    private boolean clickOnLoadMore = false;
    /**
     * 1-based index of the first record to request, sent as the "start" parameter.
     */
    protected int startIndex = 1;
    protected Map<String, String> currentParam;


    public SLPortfolioCBViewController() {
        TAG = "Custody Balance Table";
        isNeedFlashingTimer = false;
        numOfVisibleColumns = 3;
        numOfFixedColumn = 1;
    }

    private void resetIndex() {
        startIndex = 1;
    }

    @Override
    protected void setupListView() {

        if (loadMore == null) {
            loadMore = new LoadMoreView(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (canLoadMore && !clickOnLoadMore) {
                        loadMore.showSpinner();
                        clickOnLoadMore = true;
                        // The next page starts after the rows already loaded: with 20 rows shown,
                        // start becomes 21.
                        startIndex = dataList.size() + 1;
                        getCustodyBalance();
                    }
                }
            });
            loadMore.setVisibility(View.INVISIBLE);

        }
        // Attached only once the fragment's view exists, and the parent check keeps repeated calls
        // from adding the footer twice.
        if (loadMore.getParent() == null && getView() != null) {
            // The footer sits at the bottom of the table's own layout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((ViewGroup) getView()).addView(loadMore, params);
        }

        super.setupListView();
    }

    protected void getCustodyBalance() {
        // Writes into the map handed to queryForPortfolioData, which must have run first so
        // currentParam is not null.
        currentParam.put("start", Integer.toString(startIndex));
        showLoadingSpinner();

        HttpController.getInstance().sendRequest(Trading.custodyBalanceUrl, new ResponseCallback() {
            @Override
            protected void run(String rawData) {

                // A response that arrives while the fragment is hidden is dropped without parsing.
                if (!isVisible()) {
                    return;
                }
                final String data = rawData;
                // Parsing runs on the main thread, like every other use of the list. The spinner
                // is hidden right away, without waiting for the parse.
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        parseData(data);
                    }
                });
                hideLoadingSpinner();

            }
        }, new ResponseCallback() {
            @Override
            protected void run(String rawData) {
                // The load-more flag and footer spinner are reset before the visibility check, so
                // a later tap on the footer still works.
                if (clickOnLoadMore) {
                    clickOnLoadMore = false;
                    loadMore.hideSpinner();
                }
                if (!isVisible()) {
                    return;
                }

                // A failed request discards all loaded pages, not just the one being requested.
                dataList.clear();
                reloadTable();

                hideLoadingSpinner();
            }
        }, currentParam, null, WatchListItem.getMainHandler());


    }

    public void queryForPortfolioData(HashMap<String, String> param) {
        // A new query restarts paging at record 1 and turns the footer off until the first page
        // reports its total.
        resetIndex();
        currentParam = param;
        isNoData = false;
        if (canLoadMore) {
            canLoadMore = false;
        }
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Clearing and redrawing before the fetch empties the table right away, with the
                // footer hidden because canLoadMore is now false.
                dataList.clear();
                reloadTable();
                getCustodyBalance();
            }
        });

    }

    @Override
    protected void reloadTable() {
        super.reloadTable();
        // Relies on setupListView having already created loadMore.
        if (canLoadMore) {
            loadMore.show();
        } else {
            loadMore.hide();

        }

    }

    @Override
    protected void selectRow(int row) {

        CustodyBalance temp = (CustodyBalance) dataList.get(row);
        final StockCounter stockCounter = new StockCounter();
        stockCounter.setStockCode(temp.getStockCode());
        stockCounter.setExchCode(temp.getExchangeCode());
        stockCounter.setStockName(temp.getStockName());

        // In "Popup Menu" style the action sheet is built on the worker thread and only shown on
        // the main thread. Otherwise a local broadcast carries the counter and a menu packet to
        // whatever receiver listens for that action string.
        if (SLEnvironment.getInstance().getTableSelectionStyle().equals("Popup Menu")) {

            WatchListItem.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    final ActionSheetView actionSheet = new ActionSheetView(Trading.RequestType.Counter, false, stockCounter, null);
                    WatchListItem.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ActionSheetView.show(actionSheet);
                        }
                    });
                }
            });
        } else {
            Map<String, Object> packet = new HashMap<>();
            packet.put("Menu", 0);
            packet.put("Info Type", Trading.RequestType.Counter);
            packet.put("Entity", null);

            // The receiver gets a two-element list: the counter first, then the packet map.
            ArrayList<Object> packetList = new ArrayList<>();
            packetList.add(stockCounter);
            packetList.add(packet);
            Intent intent = new Intent("com.gartador.stocktrader.mobile.islentity.select");
            intent.putExtra("data", packetList);
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        }

    }

    @Override
    public void parseData(String rawData) {


        // A server error returns without touching the list or canLoadMore; a pending load more is released.
        if (ServerError.parse(rawData) != null) {
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (clickOnLoadMore) {
                        clickOnLoadMore = false;
                        loadMore.hideSpinner();
                    }
                }
            });
            return;
        }


        int totalNumberofData = 0;
        try {
            JSONObject rawJSON = new JSONObject(rawData);
            JSONArray dataArray = rawJSON.getJSONArray("data");

            try {
                // A "total" that is not a number leaves 0, which makes any non-empty list count as
                // complete. A missing "total" or "data" throws JSONException instead, and the list
                // is cleared below.
                totalNumberofData = Integer.parseInt(rawJSON.getString("total"));
            } catch (NumberFormatException e) {
                //do Nothing
            }
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject jData = dataArray.getJSONObject(i);
                // Rows are appended, so each page adds to those already loaded;
                // queryForPortfolioData is what clears them for a new query.
                Entity data = new CustodyBalance();
                dataList.add(data);
                // Every row needs an "R" record id; a row without one ends up in the catch and
                // empties the whole list, earlier pages included.
                data.setRecordID(jData.getString("R"));
                Iterator<String> keys = jData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (keyNValueMap.get(key) != null) {
                        String value;
                        if (jData.isNull(key)) {
                            // JSON null is displayed as "--".
                            value = "--";
                        } else {
                            value = jData.getString(key);
                        }
                        data.setValue(keyNValueMap.get(key), value);
                    }
                }
            }
        } catch (Exception e) {

            // Delete data
            if (dataList.size() != 0) {
                dataList.clear();
            }
        }

        if (dataList.size() == 0) {
            isNoData = true;
        } else {
            isNoData = false;
        }

        // an empty list leaves the load more state unchanged
        if (dataList.size() != 0 && dataList.size() >= totalNumberofData) {
            // Example: a total of 45 with pages of 20 gives 20 and then 40 rows with more
            // available, then 45 rows, which stops paging.
            canLoadMore = false;
        } else if (dataList.size() != 0) {
            canLoadMore = true;
        }

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) {
                    return;
                }
                if (clickOnLoadMore) {
                    clickOnLoadMore = false;

                    loadMore.hideSpinner();
                }
                reloadTable();
            }
        });
    }


}
