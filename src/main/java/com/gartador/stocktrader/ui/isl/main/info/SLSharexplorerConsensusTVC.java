/*
 * Shows broker consensus data for one stock counter by hosting two child table fragments, a
 * target-price table and a calls-distribution table, each in its own LinearLayout container. A
 * caller passes a counter to updateInfoWithCounter, which stores a copy and starts queryForData.
 * That method first empties both children by invoking their reload method, then sends one request
 * whose single response is handed to each child's parseData in turn. After each child parses, its
 * container height is recomputed from that child's row count.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.SharexplorerSnapInfo;
import com.gartador.stocktrader.ui.entity.StockCounter;

import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.MenuContainerFragment;
import app.core.Trading;
import app.core.WatchListItem;

import java.lang.reflect.Method;
import java.util.HashMap;

import sg.com.utrade.androidapp.R;

public class SLSharexplorerConsensusTVC extends MenuContainerFragment {
    // data
    private Entity entity;
    private final SLSharexplorerConsensusTargetPriceVC targetPriceFragment;
    private final SLShareExplorerConsensusCallsDistribution callsDistributionFragment;

    // layout elements
    private LinearLayout targetPriceContainer;
    private LinearLayout callsDistributionContainer;

    /**
     * The children are created once here and kept in final fields, so the same instances outlive
     * any recreation of this fragment's view; onCreateView therefore checks isAdded before
     * attaching them.
     */
    public SLSharexplorerConsensusTVC() {
        this.TAG = "Sharexplorer Consensus";
        this.targetPriceFragment = new SLSharexplorerConsensusTargetPriceVC();
        this.callsDistributionFragment = new SLShareExplorerConsensusCallsDistribution();
    }// initialisation

    // Container Fragment
    @Override
    protected void addToContainerFragment(Integer fID) {
        super.addToContainerFragment(fID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both IDs are assigned before super.onCreateView runs; the target-price container also
        // serves as the inherited fragmentContainerID.
        this.layoutID = R.layout.fragment_sharexplorer_consensus;
        this.fragmentContainerID = R.id.consensus_tp_container;

        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.targetPriceContainer = (LinearLayout) view.findViewById(R.id.consensus_tp_container);
        this.callsDistributionContainer = (LinearLayout) view.findViewById(R.id.consensus_cd_container);

        // Attach nested fragments.
        if (!this.targetPriceFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.consensus_tp_container, this.targetPriceFragment).commit();
        }

        if (!this.callsDistributionFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.consensus_cd_container, this.callsDistributionFragment).commit();
        }

        return view;
    }// onCreateView

    /**
     * Called here only from updateInfoWithCounter after entity became a StockCounter, which the
     * casts below rely on. Each child is reset before the request so that parseData, which appends
     * rows, starts from an empty list.
     */
    protected void queryForData() {
        showLoadingSpinner();

        try {
            // Called through reflection on the public no-argument reload. A failure is swallowed
            // and logged only when Trading.isFeatureDisabled is set.
            Method method = this.targetPriceFragment.getClass().getMethod("reload");
            method.invoke(this.targetPriceFragment);
        } catch (Exception e) {
            if (Trading.isFeatureDisabled)
                Log.e(this.TAG, e.getMessage());
        }


        // A separate try block means a failed reset of the first child does not skip this one.
        try {
            Method method = this.callsDistributionFragment.getClass().getMethod("reload");
            method.invoke(this.callsDistributionFragment);
        } catch (Exception e) {
            if (Trading.isFeatureDisabled)
                Log.e(this.TAG, e.getMessage());
        }

        // The request carries the counter's stock code and exchange code under "counter" and
        // "exchange".
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("counter", ((StockCounter) this.entity).getStockCode());
        params.put("exchange", ((StockCounter) this.entity).getExchCode());
        HttpController.getInstance().sendRequest(Trading.sxConsensusUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String content) {
                        // Responses arriving after the fragment stops being visible are dropped,
                        // and the loading spinner is left as it is.
                        if (!isVisible()) {
                            return;
                        }

                        // Each child gets its own try block, so a parse or resize failure in the
                        // target-price table still lets the calls-distribution table update.
                        // "String".getClass() is String.class, so the lookup finds
                        // parseData(String).
                        try {
                            Method method = targetPriceFragment.getClass().getMethod("parseData", "String".getClass());
                            method.invoke(targetPriceFragment, content);

                            // parseData fills dataList before returning, so its size here is the
                            // parsed row count. Height is two header heights plus one row height
                            // per row; with a 40 px header and a 30 px row, 3 rows give 80 + 90 =
                            // 170 px.
                            ViewGroup.LayoutParams params = targetPriceContainer.getLayoutParams();
                            params.height = getResources().getDimensionPixelSize(R.dimen.table_headerHeight) * 2
                                    + targetPriceFragment.dataList.size() * getResources().getDimensionPixelSize(R.dimen.table_rowHeight);

                            // An empty table gets one row height added, so 0 rows give 80 + 30 =
                            // 110 px in the same example.
                            if (targetPriceFragment.dataList.size() == 0) {
                                params.height += getResources().getDimensionPixelSize(R.dimen.table_rowHeight);
                            }

                            targetPriceContainer.setLayoutParams(params);
                            targetPriceContainer.requestLayout();

                        } catch (Exception e) {
                        } // try catch for parse data

                        try {
                            Method method = callsDistributionFragment.getClass().getMethod("parseData", "String".getClass());
                            method.invoke(callsDistributionFragment, content);

                            // Same sizing rule as the target-price container, applied to the
                            // calls-distribution row count.
                            ViewGroup.LayoutParams params = callsDistributionContainer.getLayoutParams();
                            params.height = getResources().getDimensionPixelSize(R.dimen.table_headerHeight) * 2
                                    + callsDistributionFragment.dataList.size() * getResources().getDimensionPixelSize(R.dimen.table_rowHeight);

                            if (callsDistributionFragment.dataList.size() == 0) {
                                params.height += getResources().getDimensionPixelSize(R.dimen.table_rowHeight);
                            }

                            callsDistributionContainer.setLayoutParams(params);
                            callsDistributionContainer.requestLayout();

                        } catch (Exception e) {
                        } // try catch for parse data

                        // The spinner is hidden only after both children have been handled.
                        hideLoadingSpinner();
                    }
                },

                // Failure
                new ResponseCallback() {
                    @Override
                    protected void run(String content) {
                        if (!isVisible()) {
                            return;
                        }
                        hideLoadingSpinner();
                    }
                },

                // params
                params, null, WatchListItem.getMainHandler()
        );

    }// queryForData

    /**
     * A null counter stores an empty SharexplorerSnapInfo and sends no request; otherwise a copy
     * of the counter is stored with setFromLG(false) and data is queried immediately.
     */
    public void updateInfoWithCounter(StockCounter counter) {
        if (counter == null) {
            this.entity = new SharexplorerSnapInfo();
        } else {
            this.entity = new StockCounter(counter);
            ((StockCounter) this.entity).setFromLG(false);
            this.queryForData();
        }
    }// updateInfoWithCounter
}// SLSharexplorerConsensusTVC
