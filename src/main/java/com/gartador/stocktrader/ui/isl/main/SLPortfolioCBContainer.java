/*
 * Custody-balance variant of the portfolio container: it keeps the payment-mode button hidden and
 * builds the account and exchange query parameters. Before that, it gates the query behind a
 * custody terms-and-conditions view. While terms are still required, setupParam posts the terms
 * view to the main thread and returns null instead of parameters. The view calls back
 * onAcceptCustodyDisclaimer or onRejectCustodyDisclaimer through reflection.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.TermsConditionView;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;

import java.util.HashMap;

import sg.com.utrade.androidapp.R;

public class SLPortfolioCBContainer extends SLPortfolioContainer {


    public SLPortfolioCBContainer() {
        TAG = "CUSTODY BALANCE CONTAINER";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        buttonPayMode.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hidden again here as well as in onCreateView, so the button stays gone after the
        // superclass handles the configuration change.
        buttonPayMode.setVisibility(View.GONE);


    }


    @Override
    protected HashMap<String, String> setupParam() {

        if (TermsConditionView.isTermsRequired("CUSTODY")) {
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showPortfolioDisclaimer();
                }
            });
            return null;
        }

        HashMap<String, String> param = new HashMap<>();
        String accountTag = "ALL";
        // For the DR account type the account comes from the currently selected client, or stays
        // "ALL" when none is selected; other account types read the account popover instead.
        if (Trading.accountType == Trading.AccountType.DR) {
            if (SLEnvironment.getInstance().getCurrentSelectedClient() != null) {
                accountTag = SLEnvironment.getInstance().getCurrentSelectedClient().getAccount().getUserId();
            }
        } else {
            // Popover index 0 stands for "ALL", so index n maps to list entry n - 1; for example,
            // index 2 selects accountList.get(1). The exchange popover below uses the same offset.
            if (popoverAccount.getSelectedIndex() != 0) {
                accountTag = accountList.get(popoverAccount.getSelectedIndex() - 1).getUserId();
            }
        }
        String exchangeTag = "ALL";
        if (popoverExchange.getSelectedIndex() != 0) {
            exchangeTag = exchangeList.get(popoverExchange.getSelectedIndex() - 1);
        }

        param.put("selAcct", accountTag);
        param.put("selExchg", exchangeTag);

        return param;
    }

    private void showPortfolioDisclaimer() {

        //if popup exists, tmp will not be null, no need to create again
        View tmp = WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main).findViewById(R.id.termcond);
        // A view with id termcond already under layout_main means the terms view is on screen, so
        // a second one is not stacked on top.
        if (tmp != null) {
            return;
        }

        try {
            // The callbacks are found with getDeclaredMethod on the runtime class, so the two
            // public handlers below must keep their names and no-argument signatures. A failed
            // lookup lands in the catch and shows the generic error alert instead.
            TermsConditionView termsConditionView = new TermsConditionView(Trading.custodyPageUrl, null,
                    getClass().getDeclaredMethod("onRejectCustodyDisclaimer"),
                    getClass().getDeclaredMethod("onAcceptCustodyDisclaimer"), this);
            ((ViewGroup) (WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main))).addView(termsConditionView);
        } catch (Exception e) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
                    getResources().getString(R.string.button_ok), null, WatchListItem.getMainHandler());

        }

    }

    public void onAcceptCustodyDisclaimer() {
        // Acceptance is stored under the same "CUSTODY" key string that setupParam passes to
        // isTermsRequired.
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("CUSTODY", true);
        updateMenuContent();
    }

    public void onRejectCustodyDisclaimer() {
        // Skipped while any alert is showing, so repeated rejections don't stack dialogs.
        if (!AlertViewDialog.getInstance().isShowing()) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("T&C_PORTFOLIO_REJECT"),
                    getResources().getString(R.string.button_ok), null, null);
        }

    }
}
