/*
 * Subclass of SLPortfolioContainer that overrides only setupParam, building the acct, ex and
 * paytype request filters; the exchange and pay-type filters are "ALL" when their popover is at
 * index 0.
 */
package com.gartador.stocktrader.ui.isl.main;

import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;

import java.util.HashMap;

public class SLOutstandingPositionContainer extends SLPortfolioContainer
{
    public SLOutstandingPositionContainer()
    {
        TAG = "OUT POS CONTAINER";
    }

    @Override
    protected HashMap<String, String> setupParam()
    {
        HashMap<String, String> param = new HashMap<>();
        String selectedAccount = "ALL";
        // DR accounts take the currently selected client's user id, or "ALL" with none selected;
        // other account types use the account popover.
        if (Trading.accountType == Trading.AccountType.DR)
        {
            if (SLEnvironment.getInstance().getCurrentSelectedClient() != null)
            {
                selectedAccount = SLEnvironment.getInstance().getCurrentSelectedClient().getAccount().getUserId();
            }
        } else
        {
            // Popover index 0 is "All", so index i maps to list entry i − 1: index 2 gives
            // accountList.get(1).
            selectedAccount = popoverAccount.getSelectedIndex() == 0 ? "ALL" : (accountList.get(popoverAccount.getSelectedIndex() - 1).getUserId());
        }

        String selectedExchange = popoverExchange.getSelectedIndex() == 0 ? "ALL" : (exchangeList.get(popoverExchange.getSelectedIndex() - 1));
        String selectedPayCode = popoverPayMode.getSelectedIndex() == 0 ? "ALL" : ((String) paymodeList.get(popoverPayMode.getSelectedIndex() - 1).getValue());

        param.put("acct", selectedAccount);
        param.put("ex", selectedExchange);
        param.put("paytype", selectedPayCode);
        return param;
    }
}
