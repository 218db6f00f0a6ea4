/*
 * Hosts a menu of index tables and, for the sectorial table, an exchange picker whose choice
 * passes through terms checks before the table is told to switch. onCreateView builds the exchange
 * codes from the user's favourites without SGXO, plus a parallel list of display names for a
 * PopupSpinner; picking an entry or pressing refresh runs reload. reload first checks the SPDJI
 * agreement and then a per-market disclaimer. Each is shown as a TermsConditionView that calls
 * back into this class by method name. Only when neither is pending does reload call
 * updateMenuExchange. Accept callbacks record consent in the shared user settings, and rejecting
 * falls back to the first exchange.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.TermsConditionView;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.ui.table.MenuContainerFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import sg.com.utrade.androidapp.R;

public class SLIndicesContainer extends MenuContainerFragment {

    /**
     * Exchange codes in picker order. The spinner's selected index is used directly as an index
     * into this list, so this list and the spinner's name array must keep the same length and
     * order.
     */
    private List<String> exchangeList;
    private List<String> exchangeNameList;

    private ToggleButton buttonExchange;
    private ImageButton buttonRefresh;

    private PopupSpinner popoverExchange;

    public SLIndicesContainer() {
        super();
        TAG = "INDICE CONTAINER";
    }

    /**
     * Decides what the selected exchange needs before its data can show. The SPDJI agreement is
     * checked before the market disclaimer, so an exchange needing both shows the agreement first,
     * and onAcceptSPDJITC then goes on to the disclaimer. Both checks use the upper-cased code.
     */
    private void reload() {
        String exchangeCode = exchangeList.get(popoverExchange.getSelectedIndex());

        if(TermsConditionView.isAgreementPending(exchangeCode.toUpperCase())){
            String spdjiURL = Trading.spdjiUrl;
            try {
                // The view gets the setup, reject and accept methods by name through
                // getDeclaredMethod. Renaming any of them makes the lookup throw and lands in the
                // catch below, which shows a generic error and then acts as a rejection.
                TermsConditionView newView = new TermsConditionView(spdjiURL,SLIndicesContainer.this.getClass().getDeclaredMethod("setupSPDJITC"), SLIndicesContainer.this.getClass().getDeclaredMethod("onRejectMKTDisclaimer"), SLIndicesContainer.this.getClass().getDeclaredMethod("onAcceptSPDJITC"), this);
                // The terms view is overlaid on the activity's main layout rather than placed
                // inside this fragment's own view.
                ViewGroup viewLayout = (ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main);
                viewLayout.addView(newView);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), new Runnable() {
                    @Override
                    public void run() {
                        SLIndicesContainer.this.onRejectMKTDisclaimer();
                    }
                }, WatchListItem.getMainHandler());
            }
        } else if (TermsConditionView.isTermsRequired(exchangeCode.toUpperCase())) {
            // Every xxx in the market URL is replaced by the upper-cased code; for example, code
            // hk turns each xxx into HK.
            String fullURL = Trading.xxxMarketUrl.replace("xxx", exchangeCode.toUpperCase());
            try{
                TermsConditionView newView = new TermsConditionView(fullURL,this.getClass().getDeclaredMethod("setupMKTDisclaimer"), this.getClass().getDeclaredMethod("onRejectMKTDisclaimer"), this.getClass().getDeclaredMethod("onAcceptMKTDisclaimer"),this);
                ViewGroup vl = (ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main);
                vl.addView(newView);
            }catch(Exception e){
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), new Runnable() {
                    @Override
                    public void run() {
                        SLIndicesContainer.this.onRejectMKTDisclaimer();
                    }
                }, WatchListItem.getMainHandler());
            }
        } else {
            // No terms are outstanding, so the table switches straight to the chosen exchange.
            updateMenuExchange(exchangeCode);
        }
    }

    /**
     * Calls updateExchange on the fragment being shown, through reflection: with a code it looks
     * up the one-String overload, and with null the no-argument one. A fragment lacking the
     * method, or one whose call throws, is silently skipped, but the refresh button is still
     * updated afterwards.
     */
    private void updateMenuExchange(final String exchange) {
        if (currentMenuFragment == null) return;
        try {
            Method m = currentMenuFragment.getClass().getMethod("updateExchange", exchange != null ? new Class[]{java.lang.String.class} : null);
            if (exchange != null) {
                m.invoke(currentMenuFragment, exchange);
            } else {
                m.invoke(currentMenuFragment, (Object[]) null);
            }
        } catch (Exception e) {
        }
        // Posted to the main handler, this shows the refresh button only when the exchange has a
        // MarketInfo entry marked active; a missing entry or an inactive one hides it.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                MarketInfo marketInfo =  SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchange);
                if(marketInfo != null && marketInfo.getActive()){
                    buttonRefresh.setVisibility(View.VISIBLE);
                }else{
                    buttonRefresh.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void addToContainerFragment(Integer height) {
        super.addToContainerFragment(height);
        // Only the sectorial indices table uses the exchange picker, and for it the terms checks
        // run through reload. Any other table gets the no-argument updateExchange, and the picker
        // is hidden.
        if (currentMenuFragment instanceof SLSectorialIndicesViewController) {
            buttonExchange.setVisibility(View.VISIBLE);
            reload();
        } else {
            buttonExchange.setVisibility(View.GONE);
            updateMenuExchange(null);
        }

    }

    public void onAcceptMKTDisclaimer(){
        // Update this to memory
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put(exchangeList.get(popoverExchange.getSelectedIndex()).toUpperCase(), true);
        // Consent is written to the settings before the table is switched to the selected
        // exchange.
        updateMenuExchange(exchangeList.get(popoverExchange.getSelectedIndex()));
        String marketCode = exchangeList.get(popoverExchange.getSelectedIndex()).toUpperCase();
        boolean isUsExchange = OrderLookup.getInstance().isUsExchange(marketCode);

        // Accepting any US exchange records consent for all four US codes at once, whichever of
        // them was selected.
        if(isUsExchange){
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("NYS", true);
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("NMS", true);
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("ASE", true);
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("ARCA", true);
        }
    }

    /**
     * Runs after the SPDJI agreement is accepted. Every market flagged expired is reset in memory,
     * and then the selected exchange still has to pass the market disclaimer check, as in the
     * second branch of reload, before the table switches.
     */
    public void onAcceptSPDJITC() {
        String exchangeCode = exchangeList.get(popoverExchange.getSelectedIndex());

        //update all expired to false in current memory
        Set<String> keys = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().keySet();

        for(String key : keys){
            MarketInfo info = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(key);
            if(info.getExpired()){
                info.setExpired(false);
            }
        }

        if (TermsConditionView.isTermsRequired(exchangeCode.toUpperCase())) {
            //Show the market's Terms And Condition page
            String fullURL = Trading.xxxMarketUrl.replace("xxx", exchangeCode.toUpperCase());
            try{
                TermsConditionView newView = new TermsConditionView(fullURL,this.getClass().getDeclaredMethod("setupMKTDisclaimer"), this.getClass().getDeclaredMethod("onRejectMKTDisclaimer"), this.getClass().getDeclaredMethod("onAcceptMKTDisclaimer"),this);
                ViewGroup vl = (ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main);
                vl.addView(newView);
            }catch(Exception e){
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), new Runnable() {
                        @Override
                        public void run() {
                            SLIndicesContainer.this.onRejectMKTDisclaimer();
                        }
                    }, WatchListItem.getMainHandler());
            }
        } else {
            //Redirect to that page
            updateMenuExchange(exchangeCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_indicescontainer;
        fragmentContainerID = R.id.indices_fragmentcontainer;
        View baseView = super.onCreateView(inflater, container, savedInstanceState);

        ImageButton settingsButton = baseView.findViewById(R.id.indices_button_settings);
        buttonExchange = baseView.findViewById(R.id.indices_button_exchange);
        buttonRefresh = baseView.findViewById(R.id.indices_button_refresh);

        String[] menuArray = new String[menuArrayList.size()];
        for (int index = 0; index < menuArrayList.size(); index++) {
            menuArray[index] = menuArrayList.get(index).getDescription();
        }

        // The favourites are copied, so removing SGXO leaves the user settings' collection
        // untouched. Every SGXO entry is dropped, which keeps this list's indexes aligned with
        // exchangeNameList.
        exchangeList = new ArrayList<>(SLEnvironment.getInstance().getUserSettings().getFavourites());
        exchangeList.removeAll(Collections.singleton("SGXO"));
        exchangeNameList = new ArrayList<>();
        for (int index = 0; index < exchangeList.size(); index++) {
            if(!exchangeList.get(index).equals("SGXO")) {
                exchangeNameList.add(SLEnvironment.getInstance().getSectorialExchangeName(exchangeList.get(index)));
            }
        }
        String[] exchangeArray = new String[exchangeNameList.size()];
        exchangeArray = exchangeNameList.toArray(exchangeArray);
        // The spinner shows names, while its selected index is read back against exchangeList.
        popoverExchange = new PopupSpinner(buttonExchange, exchangeArray, PopupSpinner.PopupDirection.Down);
        popoverExchange.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int position) {
                // reload is deferred to the main handler instead of running inside the spinner's
                // callback.
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                });
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeColumn();
            }
        });

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh reruns the full terms check, not only the table update.
                reload();
            }
        });

        return baseView;
    }

    /**
     * Rejecting falls back to the first picker entry and runs the terms check again for it.
     */
    public void onRejectMKTDisclaimer(){
        popoverExchange.setSelectedIndex(0);
        reload();
    }

    /**
     * Supplies the EXG parameter for the market disclaimer page: the selected exchange code in
     * upper case.
     */
    public HashMap<String, String> setupMKTDisclaimer(){
        HashMap<String, String> params = new HashMap<String, String> ();
        params.put("EXG", exchangeList.get(popoverExchange.getSelectedIndex()).toUpperCase());
        return params;
    }

    //Collect expired market packages into the DJI param
    public HashMap<String, String> setupSPDJITC(){
        HashMap<String, String> params = new HashMap<String, String> ();
        String expiredPackageList = "";
        Set<String> keys = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().keySet();

        for(String key : keys){
            MarketInfo marketInfo = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(key);
            if(marketInfo.getExpired()){
                // Each expired market adds the prefix, its market ID and a comma. With prefix P
                // and IDs 3 and 7 this gives P3,P7, with a trailing comma, and with no expired
                // markets the value is an empty string. Order follows the map's key iteration.
                expiredPackageList = expiredPackageList + SLEnvironment.getInstance().getUserSettings().getMarketIdPrefix() + marketInfo.getMarketId() + ",";
            }
        }

        params.put("DJI",expiredPackageList);
        return params;
    }
}
