/*
 * Dashboard card that hosts SLDashboardPortfolioTableVC as a child fragment and drives its
 * loading. Resume, configuration changes and the refresh button post updateMenuContent to the
 * worker handler, which asks the table to query with every filter set to ALL. After parsing, the
 * table calls updatePortfolioController back to show or hide the more link. The arrow and more
 * controls send a local show-view broadcast for view 51.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.TooltipView;
import app.ui.table.AbstractTableFragment;
import app.ui.table.BaseFragment;

import java.util.HashMap;

import sg.com.utrade.androidapp.R;

public class SLDashboardPortfolioController extends BaseFragment {

    /**
     * Child table created in onCreateView; updateMenuContent queries it only when it is a
     * SLDashboardPortfolioTableVC.
     */
    protected AbstractTableFragment tableVC;

    private ImageButton buttonRefresh;
    private ImageButton buttonArrow;
    private LinearLayout buttonMore;
    private TooltipView tooltipManager;

    public SLDashboardPortfolioController() {
        TAG = "Dashboard Portfolio";
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Arrow and more send the same local broadcast, asking for view 51.
                case R.id.button_arrow:
                case R.id.button_more: {
                    Intent i = new Intent(
                            "sg.com.sollab.mobile.view.show"
                    );
                    i.putExtra("viewId", "51");

                    LocalBroadcastManager
                            .getInstance(WatchListItem.getInstance().getAppContext())
                            .sendBroadcast(i);
                    break;
                }
                case R.id.button_refresh: {
                    // Refresh only re-queries the child table; the card's own views are left as
                    // they are.
                    refreshTable();
                    break;
                }
            }
        }
    };

    private void refreshTable() {
        // The query is started from the worker handler; the table moves its own UI work back to
        // the main handler.
        WatchListItem.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                updateMenuContent();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Refresh table
        refreshTable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_dashboard_portfolio_controller;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        buttonRefresh = view.findViewById(R.id.button_refresh);
        buttonArrow = view.findViewById(R.id.button_arrow);
        buttonMore = view.findViewById(R.id.button_more);
        buttonRefresh.setOnClickListener(mListener);
        buttonArrow.setOnClickListener(mListener);
        buttonMore.setOnClickListener(mListener);

        // Setup tooltip view
        tooltipManager = new TooltipView("tooltiplist","");
        tooltipManager.setupView(view);

        // Replace child fragment of current fragment in running activity
        tableVC = new SLDashboardPortfolioTableVC();
        // This view id matches the classId that the table puts on its header-size broadcasts.
        tableVC.setViewID("91_0_2");
        // replace() swaps out any table already in the container, and executePendingTransactions
        // attaches the new one before the view is returned.
        getChildFragmentManager().beginTransaction().replace(R.id.view_pager_container, tableVC, "0").commit();

        // Execute pending transaction
        getChildFragmentManager().executePendingTransactions();

        return view;
    }

    @Override
    public void onResume() {
        // Each resume re-queries, so the table is fetched again whenever the card comes back.
        super.onResume();

        // Refresh table
        refreshTable();
    }

    /**
     * This method sends a request to the server and updates the content of the GUI.
     * It should be called in the worker thread.
     */
    protected void updateMenuContent() {
        HashMap<String, String> mReqDataMap = new HashMap<String, String>();

        // Setup parameters for querying table
        mReqDataMap.put("acct", "ALL");
        // With every filter set to ALL, the table covers all accounts, exchanges and pay types.
        mReqDataMap.put("ex", "ALL");
        mReqDataMap.put("paytype", "ALL");

        try {
            // Change the query parameter
            if(tableVC instanceof SLDashboardPortfolioTableVC){
                ((SLDashboardPortfolioTableVC)tableVC).queryForPortfolioData(mReqDataMap);
            }
        } catch (Exception e) {
            // Failures are logged only when Trading.isFeatureDisabled is set. Otherwise they are
            // swallowed.
            if(Trading.isFeatureDisabled){
                Log.e(TAG, "Menu class is not Portfolio table");
            }
        }
    }

    protected void updatePortfolioController(Boolean moreButtonFlag){
        // The table calls this after each successful parse; the link is shown only when the reply
        // held more than five positions.
        if(!moreButtonFlag){
            buttonMore.setVisibility(View.GONE);
        } else {
            buttonMore.setVisibility(View.VISIBLE);
        }
    }

}
