/*
 * Shows circuit-breaker details for one stock counter in a closable panel. The caller sets the
 * public selectedCounter field. onCreateView binds six text views and fills them once, and
 * updateCircuitBreakerInfo can be called again later to refresh them from the same field. Filling
 * is posted to the handler from WatchListItem.getMainHandler(), so the views are written on that
 * handler's thread after the call returns.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.core.WatchListItem;
import app.ui.table.BaseFragment;

import com.gartador.stocktrader.ui.entity.StockCounter;

import sg.com.utrade.androidapp.R;

public class SLCircuitBreaker extends BaseFragment {

    /**
     * Read only when the posted update runs. It must therefore be set before onCreateView, or
     * before a later updateCircuitBreakerInfo call. A null value leaves the views unchanged.
     */
    public StockCounter selectedCounter;
    private TextView textViewCounter, textViewRefPrice, textViewUpperPrice, textViewLowerPrice, textViewStartTime, textViewEndTime;

    public SLCircuitBreaker() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_circuitbreaker;
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ImageButton btnClose = (ImageButton) rootView.findViewById(R.id.cb_btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFromFragment();
            }
        });

        textViewCounter = (TextView) rootView.findViewById(R.id.cb_counter);
        textViewRefPrice = (TextView) rootView.findViewById(R.id.cb_refprice);
        textViewUpperPrice = (TextView) rootView.findViewById(R.id.cb_upperprice);
        textViewLowerPrice = (TextView) rootView.findViewById(R.id.cb_lowerprice);
        textViewStartTime = (TextView) rootView.findViewById(R.id.cb_starttime);
        textViewEndTime = (TextView) rootView.findViewById(R.id.cb_endtime);

        updateCircuitBreakerInfo();
        return rootView;
    }

    public void updateCircuitBreakerInfo() {
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                if (selectedCounter == null) {
                    return;
                }

                textViewCounter.setText(selectedCounter.getStockCode() + " (" + selectedCounter.getStockName() + ")");
                textViewRefPrice.setText(selectedCounter.getRefPrice());
                textViewUpperPrice.setText(selectedCounter.getUpperLimitPrice());
                textViewLowerPrice.setText(selectedCounter.getLowerLimitPrice());

                // Times use only their first four characters. "0930" becomes "09:30", "093015"
                // also gives "09:30", and anything shorter than four characters shows "--".
                if (selectedCounter.getCbStartTime().length() < 4)
                    textViewStartTime.setText("--");
                else {
                    String startTime = selectedCounter.getCbStartTime().substring(0, 2) + ":" + selectedCounter.getCbStartTime().substring(2, 4);
                    textViewStartTime.setText(startTime);
                }

                if (selectedCounter.getCbEndTime().length() < 4)
                    textViewEndTime.setText("--");
                else {
                    String endTime = selectedCounter.getCbEndTime().substring(0, 2) + ":" + selectedCounter.getCbEndTime().substring(2, 4);
                    textViewEndTime.setText(endTime);
                }

            }
        });
    }

}
