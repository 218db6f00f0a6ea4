/*
 * Builds the dashboard's watchlist card: onCreateView inflates the layout, wires three controls to
 * one click listener and embeds a table as a child fragment. The arrow and "more" controls
 * broadcast a local request to show viewId "20". The refresh button hands work to the embedded
 * table's refreshTable rather than querying anything itself. Other code can call
 * updateWatchlistController after creation to show or hide the "more" control.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.WatchListItem;
import app.core.TooltipView;
import app.ui.table.AbstractTableFragment;
import app.ui.table.BaseFragment;

import sg.com.utrade.androidapp.R;

public class SLDashboardWatchlistController extends BaseFragment {

    private TooltipView tooltipManager;
    /**
     * Assigned only in onCreateView. The refresh click casts it to SLDashboardWatchlistTableVC, so
     * assigning any other table type would throw ClassCastException on refresh.
     */
    protected AbstractTableFragment tableVC;
    private ImageButton buttonRefresh;
    private ImageButton buttonArrow;
    private LinearLayout buttonMore;

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_arrow:
                case R.id.button_more:
                    // Arrow and "more" share one action: broadcast viewId "20".
                    Intent intent = new Intent("sg.com.sollab.mobile.view.show");
                    intent.putExtra("viewId", "20");
                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                    break;
                case R.id.button_refresh:
                    ((SLDashboardWatchlistTableVC) tableVC).refreshTable();
                    break;
            }
        }
    };


    public SLDashboardWatchlistController() {
        TAG = "Dashboard Watchlist";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be set before super.onCreateView, which returns the view searched below.
        layoutID = R.layout.fragment_dashboard_watchlist_controller;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        buttonRefresh = (ImageButton) view.findViewById(R.id.button_refresh);
        buttonArrow = (ImageButton) view.findViewById(R.id.button_arrow);
        buttonMore = (LinearLayout) view.findViewById(R.id.button_more);

        buttonRefresh.setOnClickListener(mListener);
        buttonArrow.setOnClickListener(mListener);
        buttonMore.setOnClickListener(mListener);


        tooltipManager = new TooltipView("tooltiplist", "");
        tooltipManager.setupView(view);
        // A new table instance is built on every onCreateView call, and replace() swaps out any
        // table already in the container.
        tableVC = new SLDashboardWatchlistTableVC();
        tableVC.setViewID("91_0_3");
        // The table is added under tag "0" into view_pager_container. Pending transactions are
        // executed at once so the child fragment is attached before the view is returned.
        this.getChildFragmentManager().beginTransaction().replace(R.id.view_pager_container, tableVC, "0").commit();
        getChildFragmentManager().executePendingTransactions();

        return view;
    }



    /**
     * Valid only after onCreateView has set buttonMore. A null Boolean throws on unboxing.
     */
    protected void updateWatchlistController(Boolean showMore){
        // GONE rather than INVISIBLE, so a hidden "more" control gives up its layout space; true
        // makes it visible again.
        if(!showMore){
            buttonMore.setVisibility(View.GONE);
        }else{
            buttonMore.setVisibility(View.VISIBLE);
        }
    }
}
