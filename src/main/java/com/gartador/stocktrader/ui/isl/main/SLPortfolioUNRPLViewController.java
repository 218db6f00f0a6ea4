/*
 * Shows an unrealised profit-and-loss portfolio as a scrollable table with one fixed column.
 * queryForPortfolioData sends the HTTP request from a main-thread post, and its success callback
 * hands the response to parseData. parseData turns the JSON rows into dataList, puts a market and
 * payment-type sub header before each group, and records sub header and total row positions in two
 * index sets. updateCell reads those sets to style those rows, and selectRow ignores them. Every
 * query and its callbacks share subscriptionID, so that only the newest query's result reaches the
 * table.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.AbstractTableColumnProperty;
import com.gartador.stocktrader.ui.entity.Portfolio;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.ActionSheetView;
import app.ui.table.TableCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Rows in dataList are Portfolio objects whose fields are keyed through the inherited
 * keyNValueMap. Both index sets hold positions in dataList.
 */
public class SLPortfolioUNRPLViewController extends AbstractScrollTableFragment{

    /**
     * Positions of the inserted sub header rows. They are rebuilt on each parse and read by
     * selectRow and updateCell.
     */
    protected Set<Integer> subHeaderSet =new HashSet<>();
    /**
     * Positions of total rows. They are recorded after any sub header insertion, so they match the
     * final list order.
     */
    protected Set<Integer> totalRowSet=new HashSet<>();
    private Boolean oddDark = true;
    /**
     * Endpoint requested by queryForPortfolioData. The request type below goes into the action
     * sheet and the selection broadcast.
     */
    protected String URL = Trading.unrplPortfolioUrl;
    protected Trading.RequestType infoViewType = Trading.RequestType.PortfolioUNRPL;
    /**
     * Counts queries. Each query captures its own value, and any post or callback whose captured
     * value no longer matches does nothing.
     */
    private Integer subscriptionID;

    /**
     * Turns the flashing timer off and shows three columns, with the first one fixed.
     */
    public SLPortfolioUNRPLViewController() {
        TAG = "Unrealised Portfolio";
        isNeedFlashingTimer = false;
        subscriptionID =0;
        numOfVisibleColumns = 3;
        numOfFixedColumn = 1;
    }

    /**
     * Returns "ES" when the stored security type for a non-empty code and exchange is ES in any
     * letter case. Otherwise the incoming payment type is mapped through the user setting lookup.
     * With an empty code or exchange the security type stays "", so the lookup path is taken.
     */
    protected String getPaymentTypeDescription(String paymentType,String code,String exch){


        String securityType = "";

        if((code != null && (code).length() != 0 && exch != null && (exch).length() != 0))
        {
            securityType = LocalSettingsStore.getInstance().getSecurityType(code, exch);
        }


        if(securityType.toUpperCase().equals("ES"))
        {
            paymentType = "ES";
        }
        else
        {
            paymentType = OrderLookup.getInstance().getUserSettingValue(paymentType);
        }

        return paymentType;

    }



    @Override
    public void parseData(String data) {
        // A server error returns before anything is cleared or reloaded, so dataList and both sets
        // keep their contents and no reload is posted.
        if (ServerError.parse(data) != null) {
            return;
        }

        try {
            
            JSONObject jsonObject = new JSONObject(data);
            if (dataList.size() != 0)
                dataList.clear();
                // Each set is tested and cleared on its own, whatever the size of dataList.
                if (subHeaderSet.size()!=0)
                    subHeaderSet.clear();
                if (totalRowSet.size()!=0)
                    totalRowSet.clear();

            JSONArray jsonArray = jsonObject.getJSONArray("data");
            
            //get the main fid column
            AbstractTableColumnProperty keyCol = getColumnSetting(1);
            //int start for the sub header insert index
            int headerStartIndex=0;
            
            // Example: rows A, B, T1, C, T2, where T rows lack N. T1 lands at 2, and since
            // headerStartIndex is 0 a header goes in at 0, giving H,A,B,T1 with sub headers {0},
            // totals {3} and the next start at 4. C is at 4 and T2 at 5, so a header at 4 gives
            // sub headers {0,4} and totals {3,6}.
            for (int index = 0; index < jsonArray.length(); index++) {

                JSONObject portfolioObject = jsonArray.getJSONObject(index);
                Portfolio portfolio = new Portfolio();

                dataList.add(portfolio);

                //a row without "N" is a total row; a sub header is inserted before its group
                if (!portfolioObject.has("N")) {
                    // The key loop below runs after this label is set. If the total row's JSON
                    // carries the main field key, that value replaces the label. The labels come
                    // from the app's resources: this runs on the main handler, when the screen
                    // may have been left already.
                    if (portfolioObject.has("gtotal-amt")) {
                        portfolio.setValue(keyNValueMap.get(keyCol.getFidMain()), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_TBL_GRAND_TOTAL));
                    }else if (portfolioObject.has("ototal-amt")) {
                        portfolio.setValue(keyNValueMap.get(keyCol.getFidMain()), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_TBL_OVERALL_TOTAL));
                    }else{
                        portfolio.setValue(keyNValueMap.get(keyCol.getFidMain()), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.X_L_TOTAL));
                    }
                    // Equal indices mean there are no data rows since the last total, as with a
                    // grand total straight after a group total, so no sub header is added.
                    if (headerStartIndex!=dataList.indexOf(portfolio)) {
                        Portfolio tempPortfolio = new Portfolio();
                        // The label takes the market and the described payment type from the
                        // group's first row, which is still at headerStartIndex before the insert.
                        tempPortfolio.setValue(keyNValueMap.get(keyCol.getFidMain()),
                                String.format("%s (%s)", ((Portfolio) dataList.get(headerStartIndex)).getMkt(),
                                getPaymentTypeDescription(((Portfolio) dataList.get(headerStartIndex)).getPT(),
                                        ((Portfolio) dataList.get(headerStartIndex)).getCode(),
                                        ((Portfolio)dataList.get(headerStartIndex)).getMkt())));
                        dataList.add(headerStartIndex, tempPortfolio);
                        subHeaderSet.add(dataList.indexOf(tempPortfolio));
                    }
                    // This index is looked up after the insert, so it already counts the new sub
                    // header.
                    totalRowSet.add(dataList.indexOf(portfolio));
                    // The next group starts just after this total row.
                    headerStartIndex = dataList.size();
                }

                // Keys with no column mapping are skipped. A value of "?" is stored as "--", which
                // updateCell blanks on sub header and total rows.
                Iterator<String> iterator = portfolioObject.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if ((keyNValueMap.get(key) != null))
                        if (portfolioObject.getString(key).equals("?")){
                            portfolio.setValue(keyNValueMap.get(key), "--");
                        }else {
                            portfolio.setValue(keyNValueMap.get(key), portfolioObject.getString(key));
                        }
                }
            }

        } catch (JSONException e) {

            // A malformed response leaves no rows, so the posted reload shows the no-data state.
            if (dataList.size() != 0)
                dataList.clear();
        }

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // parseData runs on the main handler. The table is reloaded in a later post on the
                // main thread, and only while the fragment is visible.
                if (!isVisible()){
                    return;
                }

                if (dataList.size() == 0)
                    isNoData = true;

                reloadTable();
            }
        });
    }
    
    
    /**
     * Each call makes earlier pending queries stale. The request goes out from a main-thread post,
     * after the table is emptied and the spinner is shown.
     */
    public void queryForPortfolioData(final HashMap<String, String> params) {
        

        subscriptionID ++;
        final Integer t = subscriptionID;

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                // compareTo compares the Integer values. A newer call made before this post ran
                // makes this one return without sending anything.
                if (t.compareTo(subscriptionID) != 0)
                    return;

                dataList.clear();

                isNoData = false;
                
                reloadTable();

                showLoadingSpinner();
                
                HttpController.getInstance().sendRequest(
                        URL, new ResponseCallback() {
                            @Override
                            protected void run(final String data) {
                               
                                // While the fragment is hidden the response is dropped, and the
                                // spinner is not hidden here.
                                if(!isVisible())
                                    return;
                                
                                // A newer query has bumped subscriptionID, so this response is
                                // stale and dropped. The error callback below makes the same check.
                                if (t.compareTo(subscriptionID) != 0) {
                                    return;
                                }

                                // Parsing is posted to the main handler. The spinner is hidden
                                // from this callback without waiting for that post to run.
                                WatchListItem.getMainHandler().post(
                                        new Runnable() {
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

                                if(!isVisible())
                                    return;

                                // A failure of an older query is stale and dropped.
                                if (t.compareTo(subscriptionID) != 0) {
                                    return;
                                }

                                // Any rows are cleared here, and the table shows the no-data state.
                                if (dataList.size() != 0) {
                                    dataList.clear();
                                }
                                isNoData = true;
                                reloadTable();
                                hideLoadingSpinner();
                            }
                        }, params, null, WatchListItem.getMainHandler());


            }
        });

    }
    /**
     * The parameter is a row index into dataList despite its name. Sub header and total rows do
     * nothing when tapped.
     */
    @Override
    protected void selectRow(int column) {
        

        if(subHeaderSet.contains(column) || totalRowSet.contains(column)){
            return;
        }
        
        final Portfolio portfolio = new Portfolio((Portfolio) dataList.get(column));
        final StockCounter stockCounter = new StockCounter();
        
        // The stock identity handed on is built from the row's code, market and name.
        stockCounter.setStockCode(portfolio.getCode());
        stockCounter.setExchCode(portfolio.getMkt());
        stockCounter.setStockName(portfolio.getName());
        // The Popup Menu style builds the action sheet on the worker handler and shows it on the
        // main handler. Any other style broadcasts the selection locally instead.
        if (SLEnvironment.getInstance().getTableSelectionStyle().equals("Popup Menu")){
            WatchListItem.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    final ActionSheetView actionSheet = new ActionSheetView(infoViewType, false, stockCounter, portfolio);
                    WatchListItem.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ActionSheetView.show(actionSheet);
                        }
                    });
                }
            });
        }else{

            Map<String, Object> tempData = new HashMap<>();
            tempData.put("Menu", 0);
            tempData.put("Info Type", infoViewType);
            tempData.put("Entity", portfolio);

            ArrayList<Object> entitySet = new ArrayList<>();
            entitySet.add(stockCounter);
            entitySet.add(tempData);

            // The extra is a list holding the stock counter, then a map with menu 0, the request
            // type and the row.
            Intent intent = new Intent("com.gartador.stocktrader.mobile.islentity.select");
            intent.putExtra("data", entitySet);
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);

        }




    }


    /**
     * Base styling runs first. Then sub header and total rows are restyled, and the other rows are
     * striped.
     */
    @Override
    protected void updateCell(TableCell tableCell, int column, int row,
            boolean top) {
        super.updateCell(tableCell, column, row, top);
        
        

        if (subHeaderSet.contains(row) || totalRowSet.contains(row)) {
            
            // Sub headers are transparent, and total rows use the portfolio colour.
            tableCell.setBackgroundColor(
                    subHeaderSet.contains(row) ?
                            getResources().getColor(android.R.color.transparent):
                                    getResources().getColor(
                                            R.color.colorPortfolio));

            // Column settings are one-based, so cell column 0 reads setting 1. That is the
            // main-field column that parseData fills with the total and sub header labels.
            AbstractTableColumnProperty keyCol = getColumnSetting(column + 1);

                tableCell.getTextViewMain().setTextAppearance(
                        WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeDescription);

                // The sub text is blanked when its unescaped value is empty or the "--"
                // placeholder. A field with no setting or mapping keeps what the base class drew.
                if (keyCol.getFidSub().length() != 0&&
                        keyNValueMap.get(keyCol.getFidSub())!=null) {
                    String text = StringEscapeUtils.unescapeHtml4((String) dataList.get(row).getValue(keyNValueMap.get(keyCol.getFidSub())));
                    if ( text.length() == 0 || text.equals("--")){
                        tableCell.getTextViewSub().setText("");
                    }

                    tableCell.getTextViewSub().setTextAppearance(
                            WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeDescription);
                }
                if (keyCol.getFidMain().length() != 0&&
                        keyNValueMap.get(keyCol.getFidMain())!=null) {
                    String text = StringEscapeUtils.unescapeHtml4((String) dataList.get(row).getValue(keyNValueMap.get(keyCol.getFidMain())));
                    if (  text.length() == 0 || text.equals("--")){
                        tableCell.getTextViewMain().setText("");
                    }
                }
                
                
        }else{

            tableCell.setBackgroundResource(R.drawable.shape_row);

            // Stripes alternate by position in dataList, which counts sub header and total rows
            // too. With a header at 0, the group's first data row sits at 1 and gets colorF.
            tableCell.setBackgroundColor(ContextCompat.getColor(WatchListItem.getInstance().getAppContext(),
                    row % 2 == 0 ? R.color.colorLGrey : R.color.colorF));
        }
        
    }
}
