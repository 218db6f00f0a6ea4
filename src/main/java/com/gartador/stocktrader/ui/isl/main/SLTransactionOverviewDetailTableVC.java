/*
 * Shows a paged table of account transactions taken from the "onlineTxn" part of the
 * account-balance response. updateParams stores the request parameters and rewinds to the first
 * page without sending anything. goPagination moves the start offset and calls
 * queryForTransactionDetail, which clears the table and sends the request from the main thread.
 * The success response is parsed on the main thread into TransactionDetail rows, and the paging
 * counters are updated. A local broadcast then tells the pagination control whether to show, which
 * page is current and whether it is the last. startIndex, recordPerPage and totalRecord carry the
 * paging state between these calls.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.TransactionDetail;

import app.core.Trading;
import app.core.WatchListItem;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.AbstractScrollTableFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SLTransactionOverviewDetailTableVC extends AbstractScrollTableFragment {
    /**
     * Parameter map kept by reference from updateParams; queryForTransactionDetail writes "start"
     * into it, so updateParams must run before any query.
     */
    protected Map<String, String> currentParam;

    /**
     * One-based offset of the first transaction on the page, sent as "start".
     */
    protected int startIndex = 1;
    /**
     * Page size learned from the first non-empty response; zero until then.
     */
    protected int recordPerPage = 0;
    /**
     * Count reported by the server in "onlineTxn.total".
     */
    protected int totalRecord = 0;

    public SLTransactionOverviewDetailTableVC() {
        TAG = "Transaction Detail Table";
        isNeedFlashingTimer = false;
        viewID = "TD";
        numOfVisibleColumns = 3;
        numOfFixedColumn = 1;
    }

    private void resetIndex() {
        startIndex = 1;
        totalRecord = 0;
        recordPerPage = 0;
    }

    /**
     * Page moves: 1 is next, -1 is previous, 2 is last and -2 is first; any other value
     * re-requests the current page. Next and previous change nothing while recordPerPage is zero.
     */
    public synchronized void goPagination(Integer page) {
        switch (page) {
            case 2:
                // Example: totalRecord 360 and recordPerPage 7 give ceil(51.43) = 52, so the last
                // page starts at 7 * 51 + 1 = 358. A zero page size makes this 1.
                startIndex = recordPerPage*(int) (Math.ceil((float) totalRecord / (float) recordPerPage) - 1) + 1;
                break;
            case 1:
                startIndex += recordPerPage;
                break;
            case -1:
                startIndex -= recordPerPage;
                break;
            case -2:
                // Also forgets the learned page size and total.
                resetIndex();
                break;
        }
        queryForTransactionDetail();
    }

    @Override
    public void parseData(String data) {
        // On a server error nothing changes: the rows, isNoData and the table keep their previous
        // state.
        ServerError serverError = ServerError.parse(data);
        if (serverError != null) return;

        try {
            // Rows are cleared before parsing, so a parse that fails partway leaves no rows from
            // the previous page.
            dataList.clear();

            JSONObject jsonObject = new JSONObject(data);
            // A missing "onlineTxn" object or "total" field throws and leaves the table empty.
            JSONObject itemList  = jsonObject.getJSONObject("onlineTxn");

            try {
                // A non-numeric total counts as zero.
                totalRecord = Integer.parseInt(itemList.getString("total"));
            } catch (NumberFormatException e) {
                totalRecord = 0;
            }

            // optJSONArray returns null when "data" is absent or not an array, which gives an
            // empty page rather than an error.
            JSONArray jsonArray = itemList.optJSONArray("data");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each row needs all six string fields; one missing field throws, and the
                    // catch below drops every row of the page.
                    TransactionDetail detail = new TransactionDetail();
                    detail.setDate(jsonArray.getJSONObject(i).getString("date"));
                    detail.setReference(jsonArray.getJSONObject(i).getString("reference"));
                    detail.setDescription(jsonArray.getJSONObject(i).getString("description"));
                    detail.setCurrency(jsonArray.getJSONObject(i).getString("currency"));
                    detail.setDebit(jsonArray.getJSONObject(i).getString("debit"));
                    detail.setCredit(jsonArray.getJSONObject(i).getString("credit"));
                    dataList.add(detail);
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught here; any other exception propagates out of parseData.
            if (dataList.size() != 0) {
                dataList.clear();
            }
        }

        // isNoData is true exactly when no rows were parsed.
        isNoData = dataList.size() == 0;

        // Page size is set by the first non-empty page and raised if a later one is bigger; empty
        // pages leave it unchanged.
        if (recordPerPage == 0 || (dataList.size() > recordPerPage)) {
            recordPerPage = dataList.size();
        }

        // The page is the last when the next start passes the total: start 358, 7 per page and
        // total 360 give 365 > 360. If that happens on the first page the whole result fits, and
        // the control is hidden with data false.
        if (startIndex + recordPerPage > totalRecord) {
            if (startIndex == 1) {
                Intent intent = new Intent("pagination.trans.detail.show.hide");
                intent.putExtra("data", false);
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
            } else {
                // Page number is ceil(startIndex / recordPerPage): start 358 with 7 per page gives
                // ceil(51.14) = 52.
                Integer totalPage = (int) Math.ceil((float)startIndex / (float)recordPerPage);
                Intent intent = new Intent("pagination.trans.detail.show.hide");
                intent.putExtra("data", true);
                intent.putExtra("page", totalPage);
                intent.putExtra("last", true);
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
            }
        } else {
            // Middle pages send their number with "last" false: start 8 with 7 per page gives page
            // 2.
            Integer totalPage = (int) Math.ceil((float)startIndex / (float)recordPerPage);
            Intent intent = new Intent("pagination.trans.detail.show.hide");
            intent.putExtra("data", true);
            intent.putExtra("page", totalPage);
            intent.putExtra("last", false);
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        }

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Rows were already replaced above; a hidden fragment only skips the redraw.
                if (!isVisible()) return;
                reloadTable();
            }
        });
    }

    protected void queryForTransactionDetail() {
        // On the main thread, writes the current offset into the parameters, empties the table
        // through reload and shows the spinner before sending.
        WatchListItem.getMainHandler().post(() -> {
            currentParam.put("start", Integer.toString(startIndex));
            reload();
            showLoadingSpinner();
            HttpController.getInstance().sendRequest(Trading.acctBalanceUrl, new ResponseCallback() {
                @Override
                protected void run(final String data) {
                    // A response that arrives while the fragment is hidden is dropped without
                    // parsing, and the spinner stays shown.
                    if (!isVisible()) return;

                    // Parsing is posted to the main thread, where the table reads the rows. The
                    // spinner is hidden before the parse ends.
                    WatchListItem.getMainHandler().post(() -> {
                        parseData(data);
                    });

                    hideLoadingSpinner();
                }
            }, new ResponseCallback() {
                @Override
                protected void run(String data) {
                    if (!isVisible()) return;

                    // Failure leaves an empty table; isNoData and the paging counters are not
                    // changed.
                    dataList.clear();
                    reloadTable();
                    hideLoadingSpinner();
                }
            }, currentParam, null, WatchListItem.getMainHandler());
        });
    }

    /**
     * Hides the spinner, but only while the fragment is visible.
     */
    protected void receiveError(String reason) {

        if (!isVisible()) return;

        hideLoadingSpinner();
    }

    /**
     * Empties the rows and clears isNoData before redrawing.
     */
    public void reload() {
        dataList.clear();
        isNoData = false;
        reloadTable();
    }

    /**
     * Rewinds to the first page and writes "start" = 1 into the given map, which is then kept by
     * reference; no request is sent here.
     */
    public void updateParams(HashMap<String, String> params) {
        resetIndex();
        params.put("start", Integer.toString(startIndex));
        currentParam = params;
        isNoData = false;
    }

    private String requireMockData() {
        return "{\n" +
        "    \"trust\": [\n" +
        "        {\n" +
        "            \"trustbal2\": \"2.35\",\n" +
        "            \"trust_es\": \"35.00\",\n" +
        "            \"trust_sgd\": \"--\",\n" +
        "            \"ccy\": \"AUD\",\n" +
        "            \"amt\": \"2.79\",\n" +
        "            \"acct\": \"0000052\"\n" +
        "        },\n" +
        "        {\n" +
        "            \"trustbal2\": \"2.35\",\n" +
        "            \"trust_es\": \"35.00\",\n" +
        "            \"trust_sgd\": \"--\",\n" +
        "            \"ccy\": \"EUR\",\n" +
        "            \"amt\": \"2.72229\",\n" +
        "            \"acct\": \"0000052\"\n" +
        "        },\n" +
        "        {\n" +
        "            \"trustbal2\": \"2.35\",\n" +
        "            \"trust_es\": \"35.00\",\n" +
        "            \"trust_sgd\": \"--\",\n" +
        "            \"ccy\": \"HKD\",\n" +
        "            \"amt\": \"2.7211119\",\n" +
        "            \"acct\": \"0000052\"\n" +
        "        },\n" +
        "        {\n" +
        "            \"trustbal2\": \"2.35\",\n" +
        "            \"trust_es\": \"35.00\",\n" +
        "            \"trust_sgd\": \"--\",\n" +
        "            \"ccy\": \"MYR\",\n" +
        "            \"amt\": \"2222.79\",\n" +
        "            \"acct\": \"0000052\"\n" +
        "        },\n" +
        "        {\n" +
        "            \"trustbal2\": \"2.35\",\n" +
        "            \"trust_es\": \"35.00\",\n" +
        "            \"trust_sgd\": \"--\",\n" +
        "            \"ccy\": \"SGD\",\n" +
        "            \"amt\": \"2.723232329\",\n" +
        "            \"acct\": \"0000052\"\n" +
        "        },\n" +
        "        {\n" +
        "            \"trustbal2\": \"2.35\",\n" +
        "            \"trust_es\": \"35.00\",\n" +
        "            \"trust_sgd\": \"--\",\n" +
        "            \"ccy\": \"USD\",\n" +
        "            \"amt\": \"2.4232329\",\n" +
        "            \"acct\": \"0000052\"\n" +
        "        }\n" +
        "    ],\n" +
        "    \"exposure\": [],\n" +
        "    \"others\": [],\n" +
        "    \"onlineTxn\": {\n" +
        "        \"total\": 360,\n" +
        "        \"data\": [\n" +
        "            {\n" +
        "                \"date\": \"27\\/05\\/2021\",\n" +
        "                \"reference\": \"123456789012345678901234567890\",\n" +
        "                \"description\": \"DairyFarm USD\",\n" +
        "                \"currency\": \"SGD\",\n" +
        "                \"debit\": \"12,345.78\",\n" +
        "                \"credit\": \"\"\n" +
        "            },\n" +
        "            {\n" +
        "                \"date\": \"27\\/05\\/2021\",\n" +
        "                \"reference\": \"123456789012345678901234567890\",\n" +
        "                \"description\": \"DairyFarm USD\",\n" +
        "                \"currency\": \"SGD\",\n" +
        "                \"debit\": \"12,345.78\",\n" +
        "                \"credit\": \"\"\n" +
        "            },\n" +
        "            {\n" +
        "                \"date\": \"27\\/05\\/2021\",\n" +
        "                \"reference\": \"123456789012345678901234567890\",\n" +
        "                \"description\": \"DairyFarm USD\",\n" +
        "                \"currency\": \"SGD\",\n" +
        "                \"debit\": \"12,345.78\",\n" +
        "                \"credit\": \"\"\n" +
        "            },\n" +
        "            {\n" +
        "                \"date\": \"27\\/05\\/2021\",\n" +
        "                \"reference\": \"123456789012345678901234567890\",\n" +
        "                \"description\": \"DairyFarm USD\",\n" +
        "                \"currency\": \"SGD\",\n" +
        "                \"debit\": \"12,345.78\",\n" +
        "                \"credit\": \"\"\n" +
        "            },\n" +
        "            {\n" +
        "                \"date\": \"27\\/05\\/2021\",\n" +
        "                \"reference\": \"123456789012345678901234567890\",\n" +
        "                \"description\": \"DairyFarm USD\",\n" +
        "                \"currency\": \"SGD\",\n" +
        "                \"debit\": \"12,345.78\",\n" +
        "                \"credit\": \"\"\n" +
        "            },\n" +
        "            {\n" +
        "                \"date\": \"27\\/05\\/2021\",\n" +
        "                \"reference\": \"123456789012345678901234567890\",\n" +
        "                \"description\": \"DairyFarm USD\",\n" +
        "                \"currency\": \"SGD\",\n" +
        "                \"debit\": \"12,345.78\",\n" +
        "                \"credit\": \"\"\n" +
        "            },\n" +
        "            {\n" +
        "                \"date\": \"27\\/05\\/2021\",\n" +
        "                \"reference\": \"123456789012345678901234567890\",\n" +
        "                \"description\": \"DairyFarm USD\",\n" +
        "                \"currency\": \"SGD\",\n" +
        "                \"debit\": \"12,345.78\",\n" +
        "                \"credit\": \"\"\n" +
        "            }\n" +
        "        ]\n" +
        "    }\n" +
        "}";
    }

    @Override
    protected void selectRow(int row) {

    }
}
