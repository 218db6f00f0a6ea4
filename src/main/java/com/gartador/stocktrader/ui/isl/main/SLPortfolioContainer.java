/*
 * Hosts a portfolio table fragment beneath account, exchange and payment-type dropdowns, and turns
 * the current selections into a query for that table. Dropdown picks, the refresh button, local
 * broadcasts and each resume all end in updateMenuContent. That method gets its parameters from
 * setupParam and passes them by reflection to the child fragment's queryForPortfolioData. When the
 * portfolio terms still need accepting, setupParam shows the disclaimer and returns null instead,
 * so no query is sent. Accepting the disclaimer records the acceptance and runs the query again.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.ui.entity.SLMap;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.TermsConditionView;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserInfo;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.Trading;
import app.core.Utility;
import app.ui.table.MenuContainerFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sg.com.utrade.androidapp.R;

public class SLPortfolioContainer extends MenuContainerFragment {

    /**
     * Each toggle button anchors its popup. In every popup, position 0 is an "all" entry, so a
     * selected index n refers to element n-1 of the matching list.
     */
    protected ToggleButton buttonAccount, buttonExchange, buttonPayMode;
    protected PopupSpinner popoverAccount, popoverExchange, popoverPayMode;
    private ImageButton buttonRefresh, buttonSettings;

    private List<String> listExchangeName;

    /**
     * exchangeList holds the codes sent to the server, and listExchangeName holds the labels shown
     * to the user. setupParam reads the code at the same position the user picked from the labels,
     * so the two lists are used as parallel lists.
     */
    protected List<String> exchangeList;
    protected List<SLMap> paymodeList;
    protected List<UserInfo> accountList;

    public SLPortfolioContainer() {
        TAG = "PORTFOLIO CONTAINER";
    }

    private void showPortfolioDisclaimer() {
        // If a view with the termcond id is already in the main layout, the method returns, so
        // repeated queries never stack a second disclaimer.
        if (((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).findViewById(R.id.termcond) != null)
            return;
        try {
            // The accept and reject callbacks are passed as Method objects. getDeclaredMethod
            // searches only the runtime class itself, and a missing method throws into the catch
            // below.
            TermsConditionView view = new TermsConditionView(Trading.portfolioPageUrl, null, this.getClass().getDeclaredMethod("onRejectPortfolioDisclaimer"),
                                                                this.getClass().getDeclaredMethod("onAcceptPortfolioDisclaimer"), this);
            ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(view);
        } catch (Exception e) {
            // If the disclaimer view cannot be built, a generic error alert is shown in its place.
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
                                                            this.getResources().getString(R.string.button_ok), null, WatchListItem.getMainHandler());
        }
    }

    public void onAcceptPortfolioDisclaimer() {
        // The acceptance is stored under the "PORTFOLIO" key before updateMenuContent runs.
        // setupParam checks that key through TermsConditionView.isTermsRequired before it builds
        // any parameters.
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("PORTFOLIO", true);
        updateMenuContent();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // The pay-mode button is shown when the screen is wider than 480dp, the device is in
        // landscape, or the account button is gone. This is the same rule applied in onCreateView,
        // checked again after rotation.
        if (Utility.getInstance().getScreenWidthDp() > 480 || isLandscape || buttonAccount.getVisibility() == View.GONE)
            buttonPayMode.setVisibility(View.VISIBLE);
        else
            buttonPayMode.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both ids are set before super.onCreateView runs, so that call sees the portfolio layout
        // and its child container.
        layoutID = R.layout.fragment_portfoliocontainer;
        fragmentContainerID = R.id.portfolio_fragmentcontainer;

        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        buttonRefresh = fragmentView.findViewById(R.id.portfolio_button_refresh);
        buttonSettings = fragmentView.findViewById(R.id.portfolio_button_settings);
        buttonPayMode = fragmentView.findViewById(R.id.portfolio_button_paymode);
        buttonAccount = fragmentView.findViewById(R.id.portfolio_button_account);

        buttonRefresh.setOnClickListener(onClickButton);
        buttonSettings.setOnClickListener(onClickButton);

        accountList = this.setupAccountList();
        // The array is one longer than the account list. With three accounts it holds four items:
        // "all accounts" at 0 and the user ids at 1 to 3.
        String[] accountListItem = new String[accountList.size() + 1];
        int defaultSelectIndex = 0;
        for (int nIndex = 1; nIndex < accountListItem.length; nIndex++) {
            accountListItem[nIndex] = accountList.get(nIndex - 1).getUserId();
            // The default selection becomes the position of the last account whose getSuspended()
            // is true. If no account is suspended, it stays 0, the "all accounts" entry.
            if (accountList.get(nIndex - 1).getSuspended())
                defaultSelectIndex = nIndex;
        }
        accountListItem[0] = getResources().getString(R.string.S_ALL_ACCOUNTS);
        popoverAccount = new PopupSpinner((ToggleButton) fragmentView.findViewById(R.id.portfolio_button_account), accountListItem, PopupSpinner.PopupDirection.Down, defaultSelectIndex);
        popoverAccount.setOnSelectListener(dropdownListener);

        exchangeList = OrderLookup.getInstance().getCurrencyList();
        listExchangeName = OrderLookup.getInstance().getLocalizedList();

        // The exchange labels follow the same offset-by-one layout, with the "all" label at 0.
        String[] exchangeListItems = new String[listExchangeName.size() + 1];
        for (int i = 1; i < exchangeListItems.length; i++)
            exchangeListItems[i] = listExchangeName.get(i - 1);
        exchangeListItems[0] = this.getResources().getString(R.string.S_ALL);

        buttonExchange = fragmentView.findViewById(R.id.portfolio_button_exchange);
        popoverExchange = new PopupSpinner(buttonExchange, exchangeListItems, PopupSpinner.PopupDirection.Down);
        popoverExchange.setOnSelectListener(dropdownListener);

        paymodeList = OrderLookup.getInstance().getPaymentMethods();
        String[] paymodeListItems = new String[paymodeList.size() + 1];
        for (int i = 1; i < paymodeListItems.length; i++)
            paymodeListItems[i] = (String)paymodeList.get(i - 1).getValue();
        // Slot 0 is the literal "All Types". The other slots show each payment method's value,
        // while setupParam sends its id.
        paymodeListItems[0] = "All Types";

        popoverPayMode = new PopupSpinner(buttonPayMode, paymodeListItems, PopupSpinner.PopupDirection.Down);
        popoverPayMode.setOnSelectListener(dropdownListener);

        if (Utility.getInstance().getScreenWidthDp() > 480 || isLandscape || buttonAccount.getVisibility() == View.GONE)
            buttonPayMode.setVisibility(View.VISIBLE);
        else
            buttonPayMode.setVisibility(View.GONE);

        return fragmentView;
    }

    public void onRejectPortfolioDisclaimer() {
        if (!AlertViewDialog.getInstance().isShowing())
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("T&C_PORTFOLIO_REJECT"), getResources().getString(R.string.button_ok), null, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered on each resume and removed in onStop. Any broadcast matching
        // this filter triggers a new query with the current selections.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).
                registerReceiver(selectClientReceiver, new IntentFilter(""));

        // The wait loop below spins on the worker handler's thread until the child fragment is
        // visible or this fragment is detached. That thread is occupied for the whole wait.
        WatchListItem.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // Wait until the menu fragment is shown before querying it; leaving the screen
                // first ends the wait
                while (true) {
                    if (currentMenuFragment != null && currentMenuFragment.isVisible())
                        break;
                    if (!isAdded())
                        return;
                }
                // On this path the query runs on the worker thread, while the other triggers post
                // it to the main handler.
                updateMenuContent();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(selectClientReceiver);
    }

    protected List<UserInfo> setupAccountList() {
        List<UserInfo> userInfoList = OrderLookup.getInstance().getAccounts();
        List<UserInfo> accountListOnly = new ArrayList<UserInfo>();

        for (UserInfo userInfo : userInfoList)
            accountListOnly.add(userInfo);

        return accountListOnly;
    }

    protected HashMap<String,String> setupParam() {
        // "ALL" is sent for any filter left at its "all" entry, and for the account when no client
        // is selected.
        String acct = "ALL";
        String exchange = "ALL";
        String paytype = "ALL";

        // The terms check comes before everything else. The disclaimer is posted to the main
        // handler because setupParam can run on the worker thread, and the null return tells
        // updateMenuContent to skip the query.
        if (TermsConditionView.isTermsRequired("PORTFOLIO")) {
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showPortfolioDisclaimer();
                }
            });
            return null;
        }

        HashMap<String, String> params = new HashMap<String, String>();

        // DR accounts take the account from the client selected in SLEnvironment and ignore the
        // account popup.
        if (Trading.accountType == Trading.AccountType.DR) {
            if (SLEnvironment.getInstance().getCurrentSelectedClient() != null)
                acct = SLEnvironment.getInstance().getCurrentSelectedClient().getAccount().getUserId();
        } else {
            // For example, a selected index of 2 sends the user id of accountList.get(1).
            if (popoverAccount.getSelectedIndex() != 0)
                acct = accountList.get(popoverAccount.getSelectedIndex() - 1).getUserId();
        }

        if (popoverExchange.getSelectedIndex() != 0)
            exchange = exchangeList.get(popoverExchange.getSelectedIndex() - 1);
        if (popoverPayMode.getSelectedIndex() != 0)
            paytype = (String)paymodeList.get(popoverPayMode.getSelectedIndex() - 1).getId();

        params.put("acct", acct);
        params.put("ex", exchange);
        params.put("paytype", paytype);

        return params;
    }

    protected void updateMenuContent() {
        HashMap<String,String> param = this.setupParam();
        if (param == null)
            return;
        try {
            // getMethod finds only public methods whose parameter type is exactly HashMap, since
            // it looks up param.getClass(). If the child fragment has no such method, the
            // exception is caught and logged only when debugging is enabled.
            Method method = currentMenuFragment.getClass().getMethod("queryForPortfolioData", param.getClass());
            method.invoke(currentMenuFragment, param);
        } catch (Exception e) {
            if (Trading.debugEnabled)
                Log.e(TAG, "Menu class is not Portfolio table");
        }
    }

    private View.OnClickListener onClickButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The two buttons share one listener and are told apart by view id.
            if (v.getId() == buttonSettings.getId())
                showChangeColumn();
            else if (v.getId() == buttonRefresh.getId()) {
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateMenuContent();
                    }
                });
            }
        }
    };

    private PopupSpinner.OnSelectAction dropdownListener = new PopupSpinner.OnSelectAction() {
        @Override
        public void DoAction(int Index) {
            // The selection goes through the worker handler and then back to the main handler, so
            // the query runs on the main thread after any work already queued on the worker.
            WatchListItem.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    WatchListItem.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            updateMenuContent();
                        }
                    });
                }
            });
        }
    };

    private BroadcastReceiver selectClientReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast re-runs the query. For DR accounts this picks up whichever client
            // SLEnvironment now holds as selected.
            updateMenuContent();
        }
    };

}
