/*
 * Displays a paged table of order records fetched from the order-list endpoint and lets the user
 * act on a tapped row. queryForTradesWithFilter stores the request parameters and rewinds to the
 * first page. queryForTrades then clears the table on the main thread and sends the request with
 * the current start offset. The response is parsed on a worker thread into OrderDetail rows and
 * the paging counters are updated. A local broadcast tells the pagination control whether to show
 * and which page is current, and the rows go back to the main thread for display. goPagination
 * moves the start offset and queries again, so startIndex, recordPerPage and totalRecord carry
 * state across these calls.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.OrderDetail;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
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
  * Fragment that display trades.
  */
public class SLTradesViewController extends AbstractScrollTableFragment{
    /**
     * Request parameters, kept by reference from queryForTradesWithFilter; queryForTrades
     * overwrites its "start" entry before every request, so it must be set before any query runs
     * or that step throws on a null map.
     */
    protected Map<String, String> currentParam;

    /**
     * One-based offset of the first record on the current page, sent to the server as "start".
     */
    protected int startIndex = 1;
    /**
     * Page size learned from responses: set by the first non-empty result and raised if a later
     * page holds more rows; zero means not yet known.
     */
    protected int recordPerPage = 0;
    /**
     * Record count reported by the server in "total", used to detect the last page.
     */
    protected int totalRecord = 0;

    public SLTradesViewController() {
        TAG = "Trades Table";
        isNeedFlashingTimer = false;
        // Three columns are visible at once, one of which is fixed.
        numOfVisibleColumns = 3;
        numOfFixedColumn = 1;
    }

    /**
     * Hook to reset the startIndex, recordPerPage and totalRecord to default values.
     * Must call this method first before query for trades as they are used to perform
     * pagination service.
     */
    private void resetIndex() {
        startIndex = 1;
        totalRecord = 0;
        recordPerPage = 0;
    }

    /**
     * A mode equal to "Sort", ignoring case, turns sorting on and every other value turns it off;
     * a null mode throws. The header is redrawn on the main thread, where Android views must be
     * updated.
     */
    public void doSwitchToggleSort (String mode) {
        if (mode.equalsIgnoreCase("Sort")) {
            isSortable = true;
        } else {
            isSortable = false;
        }

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                reloadHeaderView();
            }
        });
    }

    /**
     * Moves startIndex for the requested page and queries again: 1 is next, -1 is previous, 2
     * jumps to the last page and -2 rewinds to the first; any other value re-requests the current
     * page. Next and previous leave startIndex unchanged while recordPerPage is still zero.
     */
    public synchronized void goPagination(Integer value) {
        switch (value) {
            case 2:
                // Start of the last page: with totalRecord 45 and recordPerPage 10, ceil(4.5) = 5,
                // so startIndex = 10 * 4 + 1 = 41. With recordPerPage still zero the float
                // division gives infinity or NaN and the result collapses to 1.
                startIndex = recordPerPage*(int) (Math.ceil((float) totalRecord / (float) recordPerPage) - 1) + 1;
                break;
            case 1:
                startIndex += recordPerPage;
                break;
            case -1:
                startIndex -= recordPerPage;
                break;
            case -2:
                // Also clears recordPerPage and totalRecord, so the next response relearns the
                // page size.
                resetIndex();
                break;
        }
        queryForTrades();
    }

    @Override
    public void parseData(String data) {
        synchronized ("Parse Data Lock") {
            // A response recognised as a server error is ignored entirely: the rows, isNoData and
            // the pagination broadcast stay as they were.
            ServerError error = ServerError.parse(data);
            if (error == null) {
                final ArrayList<OrderDetail> parsed = new ArrayList<>();
                try {

                    // retrieve data from JSONObject
                    JSONObject jsonObject = new JSONObject(data);
                    // A missing "data" array, "total" field or record "R" field throws into the
                    // catch below, which empties the whole page.
                    JSONArray records = jsonObject.getJSONArray("data");
                    try {
                        // A non-numeric "total" counts as zero instead of failing the page.
                        totalRecord = Integer.parseInt(jsonObject.getString("total"));
                    } catch (NumberFormatException e) {
                        totalRecord = 0;
                    }

                    for (int i = 0; i < records.length(); i++) {
                        JSONObject item = records.getJSONObject(i);
                        OrderDetail entry = new OrderDetail();
                        parsed.add(entry);

                        entry.setRecordID(item.getString("R"));

                        // Only keys that have an entry in keyNValueMap are read; the rest of each
                        // record is ignored.
                        Iterator<String> iterator = item.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            if (keyNValueMap.get(key) != null) {
                                // The payment mode code is shown through the user-setting lookup
                                // rather than raw.
                                if (key.equals("OOD_14")) {
                                    String paymentMode = OrderLookup.getInstance().getUserSettingValue(item.getString(key));
                                    entry.setPaymentMode(paymentMode);
                                } else if (key.equals("OOD_6")) {
                                    String actionType;
                                    // "B" becomes the translated buy label, "SS" the literal
                                    // "Short Sell", and any other code the translated sell label.
                                    if (item.getString(key).equals("B")) {
                                        actionType = LanguageManager.getInstance().translate("T_BUY");
                                    } else if (item.getString(key).equals("SS")) {
                                        actionType = "Short Sell";
                                    } else {
                                        actionType = LanguageManager.getInstance().translate("T_SELL");
                                    }
                                    entry.setActionType(actionType);
                                } else if (key.equals("SHORT-SELL") && item.getString(key).equals("Y")) {
                                    entry.setActionType("Short Sell");
                                } else if (key.equals("OOD_22")) {
                                    // The validity code is converted to its short display form.
                                    String validity = OrderLookup.getInstance().getValidityValue(item.getString(key), "short");
                                    entry.setValidity(validity);
                                } else {
                                    // JSON nulls are shown as "--"; other values go into the field
                                    // that keyNValueMap names for the key.
                                    entry.setValue(keyNValueMap.get(key), item.isNull(key)?"--":item.getString(key));
                                }
                            }
                        }
                        // Runs after all keys are read, so the order type and trigger type stored
                        // through setValue are both present before they are combined into the
                        // short order type label.
                        String orderType = OrderLookup.getInstance().getOrderTypeValue(entry.getOrderType(), entry.getTriggerType(), "short");
                        entry.setOrderType(orderType);
                    }
                } catch (Exception e) {
                    // Any failure partway through discards the rows already built, so a page is
                    // shown whole or not at all.
                    if (parsed.size() != 0) {
                        parsed.clear();
                    }
                }

                isNoData = parsed.size() == 0;

                // The first non-empty page fixes the page size; an empty page leaves it at zero,
                // and a bigger page raises it.
                if (recordPerPage == 0 || (parsed.size() > recordPerPage)) {
                    recordPerPage = parsed.size();
                }

                // The page is the last when the next start would pass the total: start 41, 10 per
                // page and total 45 give 51 > 45. On the first page this means everything fits, so
                // the pagination control is hidden.
                if (startIndex + recordPerPage > totalRecord) {
                    if (startIndex == 1) {
                        Intent intent = new Intent("com.gartador.stocktrader.mobile.islpagination.orderbook.hide.show");
                        intent.putExtra("data", false);
                        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                    } else {
                        // Page number from the start offset: start 41 with 10 per page gives
                        // ceil(4.1) = 5.
                        Integer totalPage = (int) Math.ceil((float)startIndex / (float)recordPerPage);
                        Intent intent = new Intent("com.gartador.stocktrader.mobile.islpagination.orderbook.hide.show");
                        intent.putExtra("data", true);
                        intent.putExtra("page", totalPage);
                        intent.putExtra("last", true);
                        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                    }
                } else {
                    // A middle page sends its number with "last" false: start 21 with 10 per page
                    // gives page 3.
                    Integer totalPage = (int) Math.ceil((float)startIndex / (float)recordPerPage);
                    Intent intent = new Intent("com.gartador.stocktrader.mobile.islpagination.orderbook.hide.show");
                    intent.putExtra("data", true);
                    intent.putExtra("page", totalPage);
                    intent.putExtra("last", false);
                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                }

                // back to main thread to update UI
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The rows are replaced even when the fragment is hidden, so they are in
                        // place when it is shown again; only the redraw is skipped.
                        if (dataList.size() != 0) dataList.clear();
                        dataList.addAll(parsed);

                        if (!isVisible()) return;

                        // An active sort is reapplied to the new rows, with sortingType stepped
                        // back one before performSortingAtColumn. If sortingColumn exceeds
                        // numberOfColumn, the sort is cleared and the table redrawn unsorted.
                        if (sortingType != -1) {
                            if (sortingColumn <= numberOfColumn) {
                                sortingType--;
                                performSortingAtColumn(sortingColumn, null);
                            } else {
                                resetSort();
                                reloadTable();
                            }
                        } else {
                            reloadTable();
                        }
                    }
                });
            }
        }
    }

    /**
     * Initialize the trades query and send to server to get the latest trades data.
     */
    protected void queryForTrades() {
        // The table is cleared and redrawn with the spinner on the main thread before the request
        // goes out.
        WatchListItem.getMainHandler().post(new Runnable() {
            public void run() {
                // Writes the current offset into the shared parameters, so the server returns the
                // page chosen by goPagination.
                currentParam.put("start", Integer.toString(startIndex));
                dataList.clear();
                isNoData = false;
                reloadTable();
                showLoadingSpinner();
                HttpController.getInstance().sendRequest(Trading.listOrdersUrl, new ResponseCallback() {
                    @Override
                    protected void run(final String data) {
                        // A response that arrives while the fragment is hidden is dropped, and the
                        // spinner is not hidden.
                        if (!isVisible()) return;

                        // Parsing moves to the worker thread; parseData posts its own UI update
                        // back, and the spinner is hidden here without waiting for it.
                        WatchListItem.getWorkerHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                parseData(data);
                            }
                        });

                        hideLoadingSpinner();
                    }
                }, new ResponseCallback() {
                    @Override
                    protected void run(String data) {
                        if (!isVisible()) return;

                        // On failure the table is left empty; isNoData and the paging counters are
                        // not changed.
                        dataList.clear();
                        reloadTable();
                        hideLoadingSpinner();
                    }
                }, currentParam, null, WatchListItem.getMainHandler());
            }
        });
    }

    /**
     * Starts a new filtered query from the first page. The map is stored as given, so later
     * requests write "start" into the caller's map.
     */
    public void queryForTradesWithFilter(HashMap<String, String> params) {
        resetIndex();
        currentParam = params;
        isNoData = false;
        queryForTrades();
    }

    /**
     * Force refresh the table to keep it displaying the latest trades data.
     */
    public void refreshTrades() {
        // Keeps startIndex, so the page currently shown is fetched again.
        queryForTrades();
    }

    /**
     * Hook to obtain the selected trades and allows user to act on it through a pop up
     * action sheet view or an entity selection broadcast.
     * @param row       the trades offset
     */
    @Override
    protected void selectRow(int row) {
        // Works on a copy of the selected row made with OrderDetail's copy constructor, and builds
        // the stock identity from it for either path below.
        final OrderDetail entity = new OrderDetail((OrderDetail) dataList.get(row));
        final StockCounter stockCounter = new StockCounter();
        stockCounter.setStockCode(entity.getStockCode());
        stockCounter.setExchCode(entity.getStockExchange());
        stockCounter.setStockName(entity.getStockName());

        // Any selection style other than "Popup Menu" takes the broadcast path.
        if (SLEnvironment.getInstance().getTableSelectionStyle().equals("Popup Menu")) {
            // running in background thread to build action sheet
            WatchListItem.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The amend and withdraw checks and the sheet are built on the worker thread;
                    // only showing it returns to the main thread.
                    final ActionSheetView as = new ActionSheetView(Trading.RequestType.Order,
                            OrderLookup.getInstance().canAmendOrder(entity),
                            stockCounter,
                            entity,
                            OrderLookup.getInstance().canWithdrawOrder(entity));

                    // back to main thread to update UI
                    WatchListItem.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ActionSheetView.show(as);
                        }
                    });
                }
            });
        } else {
            // The broadcast payload is a list holding the stock counter, then a map with menu
            // index 0, the Order request type and the copied entity.
            Map<String, Object> menuDetail = new HashMap<>();
            menuDetail.put("Menu", 0);
            menuDetail.put("Info Type", Trading.RequestType.Order);
            menuDetail.put("Entity", entity);
            ArrayList<Object> menuDetails = new ArrayList<>();
            menuDetails.add(stockCounter);
            menuDetails.add(menuDetail);

            Intent intent = new Intent("com.gartador.stocktrader.mobile.islentity.select");
            intent.putExtra("data", menuDetails);
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        }
    }
}
