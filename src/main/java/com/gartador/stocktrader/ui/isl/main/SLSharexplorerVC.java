/*
 * Shows details for one stock counter picked in a search bar, inside a child tab container
 * fragment. A pick arrives as a "code:exchange" string and is parsed into a counter. It then goes
 * through showCounterInfo, which hops to the worker handler and back to the main handler before
 * setupView runs. setupView records the counter as currentCounter, wraps it in a one-entry entity
 * list and calls prepareTabContainer, which swaps the old tab container for a new one.
 * currentCounter is also read by onResume, which puts its stock code back in the search bar.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.isl.main.info.SLTabContainer;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.Utility;
import app.ui.table.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLSharexplorerVC extends BaseFragment
{
    /**
     * Last counter passed to setupView; read when a tab container is built and when the search
     * text is restored.
     */
    public StockCounter currentCounter;
    /**
     * Child fragment in the sharexplorer container; a new instance replaces it on every setupView
     * call.
     */
    private SLTabContainer tabContainer;
    private SLSearchCounterController searchCounterController;
    private Boolean anyTabContainer = false;

    public SLSharexplorerVC()
    {
        TAG = "SLSharexplorer";
    }

    private void showCounterInfo(final StockCounter counter, final Map param)
    {
        // Nothing is shown when either code is null, empty or the string "--". The null checks
        // come first, so equals and length never run on null.
        if (counter == null || counter.getStockCode() == null || counter.getExchCode() == null ||
                counter.getStockCode().equals("--") || counter.getStockCode().length() == 0 ||
                counter.getExchCode().equals("--") || counter.getExchCode().length() == 0) return;

        WatchListItem.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {

                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {

                        // With no param map, the view uses the ShareXplorer request type, no
                        // entity and menu 0; otherwise the "Entity", "Info Type" and "Menu" keys
                        // are read and cast. This runs on the main handler, so setupView and the
                        // fragment transaction it leads to happen on the main thread.
                        setupView(counter, param == null ? null : param.get("Entity"), param == null ? Trading.RequestType.ShareXplorer : (Trading.RequestType)param.get("Info Type"), param == null ? 0 : (Integer) param.get("Menu"));

                    }

                });

            }

        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutID = R.layout.fragment_sharexplorer;
        View v = super.onCreateView(inflater, container, savedInstanceState);

        searchCounterController = (SLSearchCounterController) v.findViewById(R.id.sharexplorer_searchbar);
        searchCounterController.setup(SLSearchCounterController.CounterPopupDirection.Down, new SLSearchCounterController.CounterSelectListener() {
            @Override
            public void getValue(String counterString) {


                // split drops trailing empty parts, so "D05:" yields one part and the check below
                // ignores the pick.
                String[] values = counterString.split(":");

                if (values.length < 2) return;

                StockCounter newCounter;

                // With more than two parts, every part but the last is joined, without the colons,
                // into the stock code, and the last part is the exchange: "A:B:SI" gives stock
                // code "AB" and exchange "SI".
                if (values.length > 2) {

                    String stockCode = "";
                    String exchCode = "";
                    for (int i = 0; i < values.length; i++) {

                        if (i < values.length - 1) {

                            stockCode = stockCode.concat(values[i]);

                        } else {

                            exchCode = values[i];

                        }

                    }

                    newCounter = new StockCounter();
                    newCounter.setStockCode(stockCode);
                    newCounter.setExchCode(exchCode);

                } else {

                    newCounter = new StockCounter();
                    newCounter.setStockCode(values[0]);
                    newCounter.setExchCode(values[1]);

                }

                // The display name is looked up by code and exchange before the counter is shown.
                newCounter.setStockName(WatchListItem.getInstance().getCounterName(newCounter.getStockCode(), newCounter.getExchCode()));

                searchCounterController.dismissPopup();
                Utility.getInstance().hideKeyboard();

                searchCounterController.setText(newCounter.getStockCode());
                // A null param makes showCounterInfo use the ShareXplorer type and menu 0.
                showCounterInfo(newCounter, null);

            }
        });

        // When the view is recreated, any tab container built earlier and no longer added is attached
        // again to the new container view.
        if(tabContainer != null && !tabContainer.isAdded()) getChildFragmentManager().beginTransaction().add(R.id.sharexplorer_container, tabContainer).commit();

        return v;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the search bar to the shown counter's code, or to empty text when none has been
        // chosen yet.
        searchCounterController.setText(currentCounter != null ? currentCounter.getStockCode() : "");

    }

    public void prepareTabContainer(String viewID, List<Map<String, Object>> entities, Integer menuItem) {

        // Takes the old tab container out, and off the register, before a new one is put in the same
        // container view.
        if(tabContainer != null)
            tabContainer.removeFromFragment();

        // Each call builds a fresh container with the view ID, entity list and menu index, then
        // adds it to the sharexplorer container through the child fragment manager.
        tabContainer = new SLTabContainer();
        tabContainer.setViewID(viewID);
        tabContainer.setCurrentEntities(entities);
        tabContainer.setCurrentMenuIdx(menuItem);
        tabContainer.setCurrentCounter(currentCounter);
        tabContainer.addToFragment(getChildFragmentManager(), R.id.sharexplorer_container);

    }

    public void setupView(StockCounter stockCounter, Object object, Trading.RequestType type, Integer menuItem) {

        if (stockCounter == null) {

            return;

        }

        // Set before prepareTabContainer, which hands currentCounter to the new tab container.
        currentCounter = stockCounter;

        String viewID = null;
        Map<String, Object> infoMap = new HashMap<>();
        List<Map<String, Object>> entities = new ArrayList<>();

        Map<String, Object> infoEntity = new HashMap<>();
        // The single entity pairs the selector name "updateInfoWithCounter" with a new
        // StockCounter built from the chosen one.
        infoEntity.put("Selector", "updateInfoWithCounter");
        infoEntity.put("Entity", new StockCounter(stockCounter));
        entities.add(infoEntity);

        // Only the ShareXplorer type sets a view ID; any other type leaves it null when it is
        // passed to the tab container.
        switch (type) {
            case ShareXplorer:
                viewID = "5000";
                break;
        }

        if (infoMap.size() != 0) {

            entities.add(infoMap);

        }

        prepareTabContainer(viewID, entities, menuItem);


    }


}
