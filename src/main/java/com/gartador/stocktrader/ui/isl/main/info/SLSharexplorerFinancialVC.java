/*
 * Shows a financials table for one stock counter, filtered by a period type and a cash type picked
 * from two dropdowns whose options come from the server. Loading runs as a chain: creating the
 * view requests the period types, their arrival builds the period dropdown and requests the cash
 * types, and their arrival builds the cash dropdown and sends the first data request. Each later
 * selection in either dropdown sends a new data request, whose response is handed by reflection to
 * the child table's parseHeaderData. updateInfoWithCounter must have stored a StockCounter before
 * a data request runs, since queryForData casts entity to it.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.SharexplorerSnapInfo;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.utils.PopupSpinner;

import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.MenuContainerFragment;
import app.core.Trading;
import app.core.WatchListItem;
import app.core.Utility;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;

import sg.com.utrade.androidapp.R;

public class SLSharexplorerFinancialVC extends MenuContainerFragment {
    // data
    private Entity entity;
    /**
     * Created once and kept final, so the same table instance is reattached only when not already
     * added.
     */
    private final SLSharexplorerFinancialTableVC financialTableFragment;
    /**
     * Request values for the cash and period dropdowns, index-aligned with the labels shown; the
     * selected popup index picks the value sent.
     */
    String[] cashTypeParam;
    String[] periodTypeParam;

    // layout elements
    protected PopupSpinner popoverType;
    protected PopupSpinner popoverPeriodType;

    private ToggleButton cashTypeDropdown;
    private ToggleButton periodTypeDropdown;

    public SLSharexplorerFinancialVC() {
        this.TAG = "Sharexplorer Financials";
        this.financialTableFragment = new SLSharexplorerFinancialTableVC();
    }// initialisation

    // Container Fragment
    @Override
    protected void addToContainerFragment(Integer fID) {
        super.addToContainerFragment(fID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutID = R.layout.fragment_sharexplorer_financials;
        this.fragmentContainerID = R.id.financials_container;

        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.cashTypeDropdown = (ToggleButton) view.findViewById(R.id.type_dropdown);
        this.periodTypeDropdown = (ToggleButton) view.findViewById(R.id.period_type_dropdown);

        // Attach nested fragments.
        if (!this.financialTableFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.financials_container, this.financialTableFragment).commit();
        }

        // Starts the dropdown loading chain only after both dropdown buttons have been looked up,
        // since the receive methods attach popups to them.
        setupElements();
        return view;
    }// onCreateView

    /**
     * The request is posted to the main handler after delay milliseconds; every call here passes
     * 0, which still runs it on a later pass of the main loop rather than inside the caller. It
     * needs both popups and both param arrays, which exist only once the loading chain has reached
     * the cash types.
     */
    protected void queryForData(int delay) {
        WatchListItem.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showLoadingSpinner();

                HashMap<String, String> params = new HashMap<String, String>();

                // Each parameter is the request value at the same index as the label selected in
                // its popup.
                params.put("periodtype", periodTypeParam[SLSharexplorerFinancialVC.this.popoverPeriodType.getSelectedIndex()]);
                params.put("cashtype", cashTypeParam[SLSharexplorerFinancialVC.this.popoverType.getSelectedIndex()]);
                params.put("counter", ((StockCounter) SLSharexplorerFinancialVC.this.entity).getStockCode());
                params.put("exchange", ((StockCounter) SLSharexplorerFinancialVC.this.entity).getExchCode());
                HttpController.getInstance().sendRequest(Trading.sxFinancialsUrl,
                        new ResponseCallback() {
                            @Override
                            protected void run(String content) {
                                // A response arriving when the fragment is no longer visible is
                                // dropped and the spinner is left shown.
                                if (!isVisible()) {
                                    return;
                                }

                                // parseHeaderData builds the columns and then schedules parsing of
                                // rows from the same content, so one call updates the whole table.
                                // A failed reflective call is ignored and the spinner is still
                                // hidden.
                                try {
                                    Method method = financialTableFragment.getClass().getMethod("parseHeaderData",
                                            "String".getClass());
                                    method.invoke(financialTableFragment, content);
                                } catch (Exception e) {
                                } // try catch for parse data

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

            }
        }, delay);
    }// queryForData

    /**
     * Only stores the counter; no request is sent here, so data is fetched only by the dropdown
     * chain or a selection. A null counter stores an empty SharexplorerSnapInfo.
     */
    public void updateInfoWithCounter(StockCounter counter) {
        if (counter == null) {
            this.entity = new SharexplorerSnapInfo();
        } else {
            this.entity = new StockCounter(counter);
            ((StockCounter) this.entity).setFromLG(false);
        }
    }// updateInfoWithCounter

    private void setupElements() {
        queryForPeriodType();
    }

    // Query
    private void queryForCashType() {
        // Sent without parameters; a failed request is ignored, so the cash dropdown is not built
        // and no data request follows.
        HttpController.getInstance().sendRequest(Trading.sxCashTypeUrl,
                // Success
                new ResponseCallback() {
                    @Override
                    protected void run(final String content) {
                        receiveCashTypeData(content);
                    }
                },
                // Failure
                new ResponseCallback() {
                    @Override
                    protected void run(final String content) {
                    }
                },
                // params
                null, null, WatchListItem.getMainHandler());
    }//queryForCashType

    private void queryForPeriodType() {
        // Sent without parameters from setupElements; a failed request is ignored and ends the
        // loading chain before any data request.
        HttpController.getInstance().sendRequest(Trading.sxPeriodTypeUrl,
                // Success
                new ResponseCallback() {
                    @Override
                    protected void run(final String content) {
                        receivePeriodTypeData(content);
                    }
                },
                // Failure
                new ResponseCallback() {
                    @Override
                    protected void run(final String content) {
                    }
                },
                // params
                null, null, WatchListItem.getMainHandler());
    }//queryForPeriodType

    // Receive
    private void receiveCashTypeData(final String content) {
        // A server error ends the chain here without showing the dropdown or querying.
        if (ServerError.parse(content) != null) {
            return;
        }

        try {
            // Both arrays are built from the same JSON array, one as request values and one as
            // labels, so their indexes match.
            JSONArray dataJSON = new JSONArray(content);
            cashTypeParam = Utility.getInstance().jsonArrayToStrings(dataJSON, false);
            String[] display = Utility.getInstance().jsonArrayToStrings(dataJSON, true);
            this.popoverType = new PopupSpinner(this.cashTypeDropdown, display, PopupSpinner.PopupDirection.Down);
            // The first option is preselected so the first data request has a cash type.
            this.popoverType.setSelectedIndex(0);
            this.cashTypeDropdown.setVisibility(View.VISIBLE);

            if (this.popoverType != null) {
                this.popoverType.setOnSelectListener(new PopupSpinner.OnSelectAction() {
                    @Override
                    public void DoAction(int i) {
                        queryForData(0);
                    }
                });
            }

            // Sends the first data request, now that both dropdowns hold a selection.
            queryForData(0);

        } catch (Exception e) {
            // Errors are logged only when Trading.isFeatureDisabled is set.
            if (Trading.isFeatureDisabled) {
                Log.e(this.TAG, "Cash Type Dropdown : " + e.getMessage());
            }
        }
    }// receiveCashTypeData

    private void receivePeriodTypeData(final String content) {
        if (ServerError.parse(content) != null) {
            return;
        }

        try {
            JSONArray dataJSON = new JSONArray(content);
            this.periodTypeParam = Utility.getInstance().jsonArrayToStrings(dataJSON, false);
            String[] display = Utility.getInstance().jsonArrayToStrings(dataJSON, true);

            this.popoverPeriodType = new PopupSpinner(this.periodTypeDropdown, display, PopupSpinner.PopupDirection.Down);
            // The first period option is preselected so later requests always have a period type.
            this.popoverPeriodType.setSelectedIndex(0);
            this.periodTypeDropdown.setVisibility(View.VISIBLE);

            this.popoverPeriodType.setOnSelectListener(new PopupSpinner.OnSelectAction() {
                @Override
                public void DoAction(int i) {
                    queryForData(0);
                }
            });

            // Cash types are requested only after period types succeed, so the first data request
            // sees both selections.
            queryForCashType();

        } catch (Exception e) {
            // Logs only when Trading.isFeatureDisabled is set, as the cash type handler does.
            if (Trading.isFeatureDisabled) {
                Log.e(this.TAG, "Period Type Dropdown : " + e.getMessage());
            }
        }
    }// receivePeriodTypeData

}// SLSharexplorerFinancialVC
