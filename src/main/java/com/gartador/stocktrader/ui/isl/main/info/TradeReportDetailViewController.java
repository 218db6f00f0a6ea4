/*
 * Shows a trade report's detail as a buy table and a sell table, each a child fragment in its own
 * container. updateInfoWithTradeReportDetail builds the request parameters from a TradeReport and
 * calls queryForData, which empties both tables, sends one request and, on success, passes the
 * same response to each table's parseData. After each parse the matching container is resized to
 * fit that table's row count. The spinner shown when the query starts is hidden by either
 * callback, but only while this fragment is visible.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.TradeReport;

import app.core.Trading;
import app.core.WatchListItem;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class TradeReportDetailViewController extends BaseFragment {

    /**
     * Hold the two table fragments; their heights are set in code after each response.
     */
    private LinearLayout buyContainer;
    private LinearLayout sellContainer;

    /**
     * True after updateInfoWithTradeReportDetail gets null, false after it gets a report.
     */
    private boolean isInvalid = false;
    private Entity entity;

    /**
     * Request parameters, built only from a non-null TradeReport and null until the first such
     * call.
     */
    private Map<String, String> param;

    /**
     * Created once in the constructor, so the same two table instances serve every view and every
     * query.
     */
    private final TradeReportDetailBuyTVC tradeReportDetailBuyFragment;
    private final TradeReportDetailSellTVC tradeReportDetailSellFragment;

    public TradeReportDetailViewController() {
        TAG = "Trade Report Detail";

        tradeReportDetailBuyFragment = new TradeReportDetailBuyTVC();
        tradeReportDetailSellFragment = new TradeReportDetailSellTVC();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_trade_report_detail;
        View v = super.onCreateView(inflater, container, savedInstanceState);

        buyContainer = (LinearLayout) v.findViewById(R.id.buy_container);
        sellContainer = (LinearLayout) v.findViewById(R.id.sell_container);

        // A table is added to its container only once; when this view is made again the added
        // tables come back into it.
        if (!tradeReportDetailBuyFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.buy_container, tradeReportDetailBuyFragment).commit();
        }

        if (!tradeReportDetailSellFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.sell_container, tradeReportDetailSellFragment).commit();
        }

        return v;
    }

    protected void queryForData() {
        // Both tables are emptied before the request goes out, so old rows do not show while it is
        // pending.
        showLoadingSpinner();

        try {
            // reload is looked up by reflection with no parameters. Any failure is caught
            // here and logged only when Trading.isFeatureDisabled is set.
            Method method = tradeReportDetailBuyFragment.getClass().getMethod("reload");
            method.invoke(tradeReportDetailBuyFragment);
        } catch (Exception e) {
            if (Trading.isFeatureDisabled) Log.e(TAG, e.getMessage());
        }

        try {
            Method method = tradeReportDetailSellFragment.getClass().getMethod("reload");
            method.invoke(tradeReportDetailSellFragment);
        } catch (Exception e) {
            if (Trading.isFeatureDisabled) Log.e(TAG, e.getMessage());
        }

        HttpController.getInstance().sendRequest(Trading.tradeReportsDetailsUrl, new ResponseCallback() {
            @Override
            protected void run(String response) {
                // Once this fragment is not visible the response is dropped and this callback
                // leaves the spinner as it is.
                if (!TradeReportDetailViewController.this.isVisible())
                    return;

                try {
                    // "String".getClass() yields String.class, so this finds parseData(String),
                    // which fills dataList before returning.
                    Method method = tradeReportDetailBuyFragment.getClass().getMethod("parseData", "String".getClass());
                    method.invoke(tradeReportDetailBuyFragment, response);

                    ViewGroup.LayoutParams params = buyContainer.getLayoutParams();
                    // Two header heights plus one row height per entry, with one extra row when
                    // empty: with 40 px headers and 30 px rows, 3 entries give 80 + 90 = 170 px
                    // and 0 entries give 110 px. A server error leaves dataList empty from reload,
                    // so it gets the empty height.
                    params.height = getResources().getDimensionPixelSize(R.dimen.table_headerHeight) * 2 + (tradeReportDetailBuyFragment.dataList.size() * getResources().getDimensionPixelSize(R.dimen.table_rowHeight));
                    if (tradeReportDetailBuyFragment.dataList.size() == 0) {
                        params.height += getResources().getDimensionPixelSize(R.dimen.table_rowHeight);
                    }
                    buyContainer.setLayoutParams(params);
                    buyContainer.requestLayout();

                } catch (Exception e) {
                }

                // An exception in the buy step is swallowed, so the sell table is still parsed and
                // the spinner still hidden.
                try {
                    Method method = tradeReportDetailSellFragment.getClass().getMethod("parseData", "String".getClass());
                    method.invoke(tradeReportDetailSellFragment, response);

                    ViewGroup.LayoutParams params = sellContainer.getLayoutParams();
                    params.height = getResources().getDimensionPixelSize(R.dimen.table_headerHeight) * 2 + (tradeReportDetailSellFragment.dataList.size() * getResources().getDimensionPixelSize(R.dimen.table_rowHeight));
                    if (tradeReportDetailSellFragment.dataList.size() == 0) {
                        params.height += getResources().getDimensionPixelSize(R.dimen.table_rowHeight);
                    }
                    sellContainer.setLayoutParams(params);
                    sellContainer.requestLayout();

                } catch (Exception e) {
                }

                TradeReportDetailViewController.this.hideLoadingSpinner();
            }
        }, new ResponseCallback() {
            // On failure only the spinner is hidden; both tables stay empty from reload.
            @Override
            protected void run(String response) {
                if (!TradeReportDetailViewController.this.isVisible())
                    return;

                TradeReportDetailViewController.this.hideLoadingSpinner();
            }
        }, this.param, null, WatchListItem.getMainHandler());
    }

    public void updateInfoWithTradeReportDetail(final TradeReport tradeReport) {
        // entity is replaced with a new TradeReport on every call, not with the one passed in.
        this.entity = new TradeReport();

        // With a null report only isInvalid changes; param keeps its earlier value, possibly null,
        // and the query below still runs.
        if (tradeReport == null) {
            isInvalid = true;
        } else {
            isInvalid = false;

            this.param = new HashMap<>();
            // Sent with the request: report code, exchange code, payment code and trading account
            // id.
            this.param.put("ctr", tradeReport.getCode());
            this.param.put("ex", tradeReport.getExchangeCode());
            this.param.put("pay", tradeReport.getPaymentCode());
            this.param.put("acct", tradeReport.getTradingAcctID());
        }

        queryForData();
    }
}
