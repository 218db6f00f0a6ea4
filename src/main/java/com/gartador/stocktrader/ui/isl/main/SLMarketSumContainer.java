/*
 * Hosts market summary tables with an exchange picker, a sort switch, and refresh and settings
 * buttons. The picker lists the user's market codes, labelled by market name in zh_CN and by
 * market code otherwise. Each pick, each refresh and each newly added table passes the selected
 * code to the shown fragment's updateExchange. The sort switch forwards its state to the
 * fragment's doSwitchToggleSort on the worker handler. Both calls go through reflection and skip
 * fragments that lack those methods.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.SLSwitch;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.WatchListItem;
import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.MenuContainerFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import sg.com.utrade.androidapp.R;

public class SLMarketSumContainer extends MenuContainerFragment {
    /**
     * Market codes in picker order; their indexes line up with listExchangeName and the spinner
     * entries.
     */
    private List<String> listExchange;
    private List<String> listExchangeName;

    private ImageButton buttonSettings;
    private ImageButton buttonRefresh;
    private SLSwitch segmentSort;

    private PopupSpinner popoverExchange;

    /**
     * One listener serves both buttons and tells them apart by view ID. Settings opens the column
     * chooser, and refresh re-sends the selected exchange without changing it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == buttonSettings.getId()) {
                showChangeColumn();
            } else if (v.getId() == buttonRefresh.getId()) {
                updateMenuExchange(listExchange.get(popoverExchange.getSelectedIndex()));
            }
        }
    };

    public SLMarketSumContainer() {
        super();
        TAG = "MKT SUM Container";
    }

    /**
     * There is no terms check here, and the refresh button is set synchronously. It shows only
     * when updateExchange succeeds with a code whose MarketInfo is active. The null path and any
     * failure, including a fragment without the method, hide it.
     */
    private void updateMenuExchange(String exchange) {
        if (currentMenuFragment == null) return;

        try {
            Method m = currentMenuFragment.getClass().getMethod("updateExchange", exchange != null ? new Class[]{java.lang.String.class} : null);
            if (exchange != null) {
                m.invoke(currentMenuFragment, exchange);
                MarketInfo marketInfo =  SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchange);
                if(marketInfo != null && marketInfo.getActive()){
                    buttonRefresh.setVisibility(View.VISIBLE);
                }else{
                    buttonRefresh.setVisibility(View.GONE);
                }
            } else {
                m.invoke(currentMenuFragment, (Object[]) null);
                buttonRefresh.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            buttonRefresh.setVisibility(View.GONE);
        }
    }

    @Override
    protected void addToContainerFragment(Integer height) {
        // The table takes the switch's state before it shows, as in the watch-list container:
        // index 0 means sorting is on.
        if (menuFragmentArrayList.get(height) instanceof AbstractScrollTableFragment)
            ((AbstractScrollTableFragment) menuFragmentArrayList.get(height)).isSortable = (segmentSort.getSelectedIndex() == 0);
        super.addToContainerFragment(height);
        // Once super has added the table, the table is pointed at the selected exchange, so a
        // newly shown table keeps the picker's market.
        updateMenuExchange(listExchange.get(popoverExchange.getSelectedIndex()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_mktsumcontainer;
        fragmentContainerID = R.id.mktsum_layout_fragmentcontainer;
        View baseView = super.onCreateView(inflater, container, savedInstanceState);

        segmentSort = baseView.findViewById(R.id.mktsum_segmentsort);
        buttonRefresh = baseView.findViewById(R.id.mktsum_button_refresh);
        buttonSettings = baseView.findViewById(R.id.mktsum_button_settings);

        segmentSort.setListener(new SLSwitch.OnSwitchListener() {
            @Override
            public void onSwitch(final int idx) {
                // Index 0 sends Sort and any other index sends Toggle. The call runs on the worker
                // handler, and a fragment without doSwitchToggleSort is skipped silently.
                WatchListItem.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Method m = currentMenuFragment.getClass().getMethod("doSwitchToggleSort", String.class);
                            m.invoke(currentMenuFragment, (idx == 0) ? "Sort" : "Toggle");
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });

        buttonRefresh.setOnClickListener(onClickListener);
        buttonSettings.setOnClickListener(onClickListener);

        // The market codes are copied once here, and the picker is built from this snapshot.
        listExchange = new ArrayList<>(SLEnvironment.getInstance().getUserSettings().getMarketCodes());
        listExchangeName = new ArrayList<>();
        for (int index = 0; index < listExchange.size(); index++) {
            // Labels depend on the language: zh_CN shows market names, and any other language
            // shows market codes. Each code needs an entry in the market info map.
            if(SLEnvironment.getInstance().getCurrentLanguageID().equals("zh_CN")){
                listExchangeName.add(SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(listExchange.get(index)).getMarketName());
            }else{
                listExchangeName.add(SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(listExchange.get(index)).getMarketCode());
            }
        }
        String[] exchangeArray = new String[listExchangeName.size()];
        for (int index = 0; index < listExchangeName.size(); index++) {
            exchangeArray[index] = listExchangeName.get(index);
        }

        ToggleButton buttonExchange = baseView.findViewById(R.id.mktsum_button_exchange);
        popoverExchange = new PopupSpinner(buttonExchange, exchangeArray, PopupSpinner.PopupDirection.Down);
        popoverExchange.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int position) {
                // Picking calls updateMenuExchange directly, reading the selected index back from
                // the spinner.
                updateMenuExchange(listExchange.get(popoverExchange.getSelectedIndex()));
            }
        });

        return baseView;
    }
}
