/*
 * Hosts the info screen for one counter: a toolbar showing "code:exchange", a back button, and an
 * SLTabContainer child fragment. setupView must run before onCreateView. It sets currentCounter,
 * which the toolbar reads, and builds the tab container from a list of selector/entity maps.
 * onCreateView adds that container as a child. Back presses and the default back button broadcast
 * the same hide action.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.utils.BackPressListener;

import app.core.Trading;
import app.core.WatchListItem;
import app.ui.table.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLCounterInfoContainer extends BaseFragment implements BackPressListener {
    /**
     * When set before onCreateView, replaces the default back-button action.
     */
    private View.OnClickListener listenerButtonClose;

    /**
     * Built by setupView; onCreateView adds it as a child fragment only if it exists.
     */
    private SLTabContainer tabContainer;
    public StockCounter currentCounter;


    public SLCounterInfoContainer()
    {
        super();
        TAG = "Counter Info";
    }

    /**
     * Always returns true, so the press is consumed here; it broadcasts the hide action even when
     * a custom close listener is set.
     */
    @Override
    public boolean onBackPressed() {
        Intent intentInfo = new Intent("com.gartador.stocktrader.mobile.islview.reserved.hide");
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
                .sendBroadcast(intentInfo);

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /** Replaces what the back button does (by default it hides the reserved drawer by broadcast). */
    public void setListenerButtonClose(View.OnClickListener listener) {
        listenerButtonClose = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        layoutID = R.layout.fragment_counterinfo;

        View vw = super.onCreateView(inflater, container, savedInstanceState);

        // Setup back button
        ImageButton backButton = (ImageButton) vw.findViewById(R.id.counterinfo_backbutton);
        TextView infoToolbarText = (TextView) vw.findViewById(R.id.counterinfo_textview);

        // The default listener is attached first and then overwritten if a custom one was
        // supplied.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentInfo = new Intent("com.gartador.stocktrader.mobile.islview.reserved.hide");
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
                     .sendBroadcast(intentInfo);
            }
        });

        if (listenerButtonClose != null) {
            backButton.setOnClickListener(listenerButtonClose);
        }

        // Needs currentCounter from setupView; without it this line throws.
        infoToolbarText.setText(currentCounter.getStockCode() + ":" + currentCounter.getExchCode());


        if(tabContainer != null)
            getChildFragmentManager().beginTransaction().add(R.id.counterinfo_container, tabContainer).commit();

        return vw;
    }


    /**
     * A null counter returns early and leaves earlier state as it was. The first list entry is
     * always the counter entry with selector "updateInfoWithCounter". A second entry is added only
     * for portfolio, order and trade-report types. For example, PortfolioRPL gives view ID "2000"
     * and two entries, while Counter gives "1000" and one entry.
     */
    public void setupView(StockCounter counter,Object detailView,
                                 Trading.RequestType reqType, Integer selectedIndex){

        if(counter == null)
            return;

        currentCounter = counter;

        // Carries the detail object under "counterInfo" together with a "type";
        // updateInfoWithPortfolio reads both keys.
        HashMap data = new HashMap();
        data.put("counterInfo", detailView);
        String detailViewID = null;
        List<Map<String,Object>> dataList = new ArrayList<>();

        Map detailVC = new HashMap();
        detailVC.put("Selector","updateInfoWithCounter");
        // The tab gets a new StockCounter built from counter, not the caller's instance.
        detailVC.put("Entity",new StockCounter(counter));
        dataList.add(detailVC);

        // Send Portfolio/Order detail
        Map<String,Object> detailDataMap = new HashMap<String,Object>();
        switch(reqType)

        {
            // Portfolio and PortfolioUNRPL both send type "PortfolioUNRPL".
            case Portfolio:
                data.put("type", "PortfolioUNRPL");
                detailDataMap.put("Selector","updateInfoWithPortfolio");
                detailDataMap.put("Entity",data);
                detailViewID = "2000";
                break;
            case PortfolioUNRPL:
                data.put("type", "PortfolioUNRPL");
                detailDataMap.put("Selector","updateInfoWithPortfolio");
                detailDataMap.put("Entity",data);
                detailViewID = "2000";
                break;
            case PortfolioRPL:
                data.put("type", "PortfolioRPL");
                detailDataMap.put("Selector","updateInfoWithPortfolio");
                detailDataMap.put("Entity",data);
                detailViewID = "2000";
                break;
            // Indices and Counter set only the view ID and add no second entry.
            case Indices:
                detailViewID = "4000";
                break;
            case Counter:
                detailViewID = "1000";
                break;
            case Order:
                detailViewID = (reqType == Trading.RequestType.Order) ? "3000" : "3001" ;
                detailDataMap.put("Selector","updateInfoWithOrder");
                detailDataMap.put("Entity",detailView);
                break;
            case TradeReport:
                detailDataMap.put("Selector","updateInfoWithTradeReportDetail");
                detailDataMap.put("Entity",detailView);
                detailViewID = "6000";
                break;
        }


        // The map is empty for Indices, Counter and any type not listed; for unlisted types
        // detailViewID also stays null.
        if(detailDataMap.size() != 0)
            dataList.add(detailDataMap);

        // update abstract
        tabContainer = new SLTabContainer();
        tabContainer.setViewID(detailViewID);
        tabContainer.setCurrentEntities(dataList);
        tabContainer.setCurrentMenuIdx(selectedIndex);
        tabContainer.setCurrentCounter(counter);
    }

}
