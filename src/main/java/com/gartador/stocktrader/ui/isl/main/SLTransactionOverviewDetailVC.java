/*
 * Builds a transaction-detail screen where the user picks an account, a currency and either a
 * month or a from/to date range, then loads matching rows into a child table fragment. On start it
 * sends one request with fixed defaults, and this class parses that reply only to build the
 * currency picker. Submit sends a second request whose parameters and reply are handed to the
 * child table by reflection, and the table area is then resized to fit the returned rows. The
 * child table reports paging state back through a local broadcast that shows or hides the
 * first/previous/next/last buttons, and those buttons forward a direction code to the table by
 * reflection.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.DatePickerLayout;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.user.UserInfo;

import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.MenuContainerFragment;
import app.core.Trading;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.Utility;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Fragment hosting the filter controls and a child table; the date, filter and pagination fields
 * below are shared between the click listeners, the request code and the broadcast receiver, so
 * they must be set up in onCreateView before any of those run.
 */
public class SLTransactionOverviewDetailVC extends MenuContainerFragment {

    /**
     * Account id sent as acctId; set by the account picker and overwritten from the picker at the
     * start of every query.
     */
    protected String selectedAccount;

    protected PopupSpinner popoverAccount;
    protected PopupSpinner popoverFilter;
    protected PopupSpinner popoverFilterMonth;

    protected ToggleButton currencyToggle;
    protected PopupSpinner popoverCurrency;
    /**
     * Currency labels for the currency picker, rebuilt from each initial-load reply; stays null
     * until such a reply carries a ccy array.
     */
    private String[] currencyList;

    private ImageButton buttonFirst;
    private ImageButton buttonPrev;
    private ImageButton buttonNext;
    private ImageButton buttonLast;
    private TextView labelPageNumber;

    protected AbstractScrollTableFragment tableVC;
    RelativeLayout abstractScrollLayout;

    private Button buttonFrom;
    private Button buttonTo;

    private Group containerDateRange;
    private Group containerMonth;

    /**
     * Start and end of the date-range filter, kept across view rebuilds because they are only
     * defaulted when dateFrom is still null.
     */
    private Date dateFrom;
    private Date dateTo;
    /**
     * Formats dates as day/month/four-digit year for the button captions, and those captions are
     * sent as the from and to parameters.
     */
    private DateFormat dateFormatDisplay = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Button whose date picker is open, or null when none is; onConfigurationChanged uses it to
     * reopen the picker.
     */
    public View currentSelectedView;
    private DatePickerLayout datePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutID = R.layout.fragment_transaction_detail;
        viewID = "Transaction Overview Detail";
        fragmentContainerID = R.id.main_container;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        containerDateRange = view.findViewById(R.id.container_date_range);
        containerMonth = view.findViewById(R.id.container_month);

        /*
        Setup Currency Spinner
         */
        currencyToggle = view.findViewById(R.id.acctbal_button_currency);

        /* Instantiate the scrolling table */
        abstractScrollLayout = view.findViewById(R.id.abstract_scroll_layout);
        // Kept hidden until a submitted search returns and the table is sized to its rows; the
        // initial load does not show it.
        abstractScrollLayout.setVisibility(View.GONE);

        tableVC = new SLTransactionOverviewDetailTableVC();
        tableVC.setViewID("TD");
        // executePendingTransactions runs the commit at once, so the child table is attached
        // before the rest of setup continues.
        getChildFragmentManager().beginTransaction().replace(R.id.abstract_scroll_layout, tableVC, "0").commit();
        getChildFragmentManager().executePendingTransactions();

        /*
        Setup Account Spinner
         */
        List<UserInfo> accounts = setupAccountList();

        // Account ids in the order setupAccountList returns them; an empty list gives an empty
        // picker and a null selectedAccount is then possible.
        String[] arr = new String[accounts.size()];
        for (int i = 0; i < accounts.size(); i++) {
            arr[i] = accounts.get(i).getUserId();
        }

        ToggleButton accountButton = view.findViewById(R.id.trans_detail_button_acct);
        popoverAccount = new PopupSpinner(accountButton, arr, PopupSpinner.PopupDirection.Down);
        popoverAccount.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int index) {
                selectedAccount = popoverAccount.getSelectedItem();
            }
        });

                /*
        Setup Filter Spinner
        */
        String[] filterOption = {
                getResources().getString(R.string.select_by_month),
                getResources().getString(R.string.select_by_date),
        };

        ToggleButton filterButton = view.findViewById(R.id.acctbal_button_filter);
        popoverFilter = new PopupSpinner(filterButton, filterOption, PopupSpinner.PopupDirection.Down);
        // Index 1 is the by-date option and shows the from/to group; any other index shows the
        // month group. The change is posted to the main handler so the visibility update runs on
        // the UI thread.
        popoverFilter.setOnSelectListener(selectedIndex -> {
            WatchListItem.getMainHandler().post(() -> {
                if (selectedIndex == 1) {
                    containerDateRange.setVisibility(View.VISIBLE);
                    containerMonth.setVisibility(View.GONE);
                } else {
                    containerDateRange.setVisibility(View.GONE);
                    containerMonth.setVisibility(View.VISIBLE);
                }
            });
        });

        /*
       Setup Month Filter Spinner
       */
        filterOption = new String[]{
                getResources().getString(R.string.select_by_current_month),
                getResources().getString(R.string.select_by_last_month),
        };

        filterButton = view.findViewById(R.id.acctbal_button_month);
        popoverFilterMonth = new PopupSpinner(filterButton, filterOption, PopupSpinner.PopupDirection.Down);
        // No action on select; the chosen month index is only read when the query is built.
        popoverFilterMonth.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int index) {
            }
        });

        /*
        Setup Button
         */
        buttonFrom = view.findViewById(R.id.acctbal_button_start);
        buttonTo = view.findViewById(R.id.acctbal_button_end);

        buttonFrom.setCompoundDrawablesWithIntrinsicBounds(null, null, WatchListItem.getInstance().getAppContext().getResources().getDrawable(R.drawable.expand_tab_selector), null);
        buttonTo.setCompoundDrawablesWithIntrinsicBounds(null, null, WatchListItem.getInstance().getAppContext().getResources().getDrawable(R.drawable.expand_tab_selector), null);

        // Only the first build sets defaults: both ends become today at midnight, with the time
        // fields zeroed so whole-day differences come out exact.
        if (dateFrom == null) {
            final Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            dateFrom = c.getTime();
            dateTo = c.getTime();
        }

        /*  Setup Date Spinner    */
        buttonFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentSelectedView = view;

                // Earliest selectable start is the first day of the previous month; in January
                // MONTH becomes -1, which a lenient Calendar rolls into December of the year
                // before, and the YEAR line sets the year to its own value.
                Calendar minimumDate = Calendar.getInstance();
                minimumDate.set(Calendar.DAY_OF_MONTH, 1);
                minimumDate.set(Calendar.MONTH, minimumDate.get(Calendar.MONTH) - 1);
                minimumDate.set(Calendar.YEAR, minimumDate.get(Calendar.YEAR));

                // Whole days from that earliest date to now, truncated; for example on the 15th of
                // March in a non-leap year the minimum is 1 February at the same time of day,
                // giving 28 + 14 = 42.
                int dateDiff = (int) ((Calendar.getInstance().getTimeInMillis() - minimumDate.getTimeInMillis()) / (1000 * 3600 * 24));

                datePicker = new DatePickerLayout(new DatePickerLayout.DateSelectListener() {

                    @Override
                    public void onSaveDate(Calendar newBirthdayDate) {
                        ((ViewGroup) datePicker.getParent()).removeView(datePicker);
                        currentSelectedView = null;

                        dateFrom = newBirthdayDate.getTime();
                        buttonFrom.setText(dateFormatDisplay.format(dateFrom));
                    }
                }, dateDiff, 5, minimumDate.getTime(), dateFrom);

                // The picker is added as an overlay to the activity's main layout rather than to
                // this fragment's own view.
                ViewGroup viewGroup = (ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main);
                viewGroup.addView(datePicker);
            }
        });
        buttonTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentSelectedView = view;

                // Latest selectable end is today at midnight; the span passed to the picker counts
                // days from the chosen start, so a start five days back gives dateDiff 5, and a
                // start in the future would give a negative value.
                Calendar maximumDate = Calendar.getInstance();
                maximumDate.set(Calendar.HOUR_OF_DAY, 0);
                maximumDate.set(Calendar.MINUTE, 0);
                maximumDate.set(Calendar.SECOND, 0);
                maximumDate.set(Calendar.MILLISECOND, 0);

                int dateDiff = (int) ((maximumDate.getTime().getTime() - dateFrom.getTime()) / (1000 * 3600 * 24));

                datePicker = new DatePickerLayout(new DatePickerLayout.DateSelectListener() {

                    @Override
                    public void onSaveDate(Calendar newBirthdayDate) {
                        ((ViewGroup) datePicker.getParent()).removeView(datePicker);
                        currentSelectedView = null;

                        dateTo = newBirthdayDate.getTime();
                        buttonTo.setText(dateFormatDisplay.format(dateTo));
                    }
                }, dateDiff, 5, dateFrom, dateTo);

                ViewGroup viewGroup = (ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main);
                viewGroup.addView(datePicker);
            }
        });

        /*  Submit Button */
        view.findViewById(R.id.transaction_detail_btn_submit)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Submit goes through refreshTable, which runs queryForData(false) on the
                        // worker handler.
                        refreshTable();
                    }
                });

        buttonFirst = view.findViewById(R.id.trans_detail_btn_first);
        buttonPrev = view.findViewById(R.id.trans_detail_btn_prev);
        buttonNext = view.findViewById(R.id.trans_detail_btn_next);
        buttonLast = view.findViewById(R.id.trans_detail_btn_last);
        labelPageNumber = view.findViewById(R.id.trans_detail_text_page);

        // The direction codes are -2 first, -1 previous, 1 next and 2 last; the child table's
        // goPagination decides what each does.
        buttonFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPagination(-2);
            }
        });
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPagination(-1);
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPagination(1);
            }
        });
        buttonLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPagination(2);
            }
        });

        // Paging controls stay hidden until the table broadcasts that it has data.
        hidePagination();

        return view;
    }

    @Override
    public void onStart() {

        super.onStart();

        // Runs the initial query each time the fragment starts, with the fixed last-month filter.
        queryForData(true);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Unregistering in onPause pairs with registering in onResume, so paging broadcasts are
        // only handled while the fragment is resumed.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(showHidePagination);
    }

    @Override
    public void onResume() {

        super.onResume();

        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(showHidePagination,
                new IntentFilter("pagination.trans.detail.show.hide"));
    }

    protected void queryForData(boolean onStarted) {

        // Reading the picker here means the account sent always matches what is on screen, even if
        // the select listener did not fire.
        selectedAccount = popoverAccount.getSelectedItem();

        HashMap<String, String> params = new HashMap<>();
        String currentCurrency;

        // Until the currency picker exists, or while its first entry is chosen, the request asks
        // for all currencies with "ALL".
        if (popoverCurrency == null || popoverCurrency.getSelectedIndex() == 0)
            currentCurrency  = "ALL";
        else
            currentCurrency = popoverCurrency.getSelectedItem();


        // Default month filter; the initial load always uses it, and a later month search keeps it
        // unless the first month option is chosen.
        String selectedFilterMonth = "last_month";

        if (onStarted) {
            params.put("acctId", selectedAccount);
            params.put("by_curr", currentCurrency);
            params.put("by_month", selectedFilterMonth);
            params.put("type", "transdetails");
        } else {
            // Check the date range
            if (popoverFilter.getSelectedIndex() == 1 && (buttonFrom.getText().toString().isEmpty() ||
                    buttonTo.getText().toString().isEmpty())) {
                AlertViewDialog.getInstance().showCenterButton(getString(R.string.alert_select_date_range),
                        WatchListItem.getInstance().getAppContext().getResources().getText(R.string.button_ok).toString(),
                        null, null);
                return;
            }

            params.put("acctId", selectedAccount);
            params.put("by_curr", currentCurrency);
            // By-date searches send from and to instead of by_month; month searches send by_month
            // instead of from and to.
            if (popoverFilter.getSelectedIndex() == 1) {
                params.put("from", buttonFrom.getText().toString());
                params.put("to", buttonTo.getText().toString());
            } else {
                if (popoverFilterMonth.getSelectedIndex() == 0) {
                    selectedFilterMonth = "curr_month";
                }
                params.put("by_month", selectedFilterMonth);
            }
            params.put("type", "transdetails");
        }

        // The initial load replies to this class's own parseData, which only reads the currency
        // list.
        if (onStarted) {

            showLoadingSpinner();

            HttpController.getInstance().sendRequest(
                    Trading.acctBalanceUrl,
                    new ResponseCallback() {
                        @Override
                        protected void run(String response) {
                            parseData(response);
                        }
                    },
                    new ResponseCallback() {
                        @Override
                        protected void run(String response) {
                            receiveError(response);
                        }
                    },
                    params,
                    null,
                    WatchListItem.getMainHandler());
        } else {
            // The refresh path arrives on the worker handler and is posted back to the main
            // handler, so the reflective calls and view changes run on the UI thread.
            WatchListItem.getMainHandler().post(() -> {
                try {
                    // params.getClass() is HashMap, so the child table must declare a public
                    // updateParams(HashMap) for getMethod to find it; if it is missing the request
                    // is skipped and the spinner is never shown.
                    Method method = tableVC.getClass().getMethod("updateParams", params.getClass());
                    method.invoke(tableVC, params);

                    showLoadingSpinner();

                    HttpController.getInstance().sendRequest(
                            Trading.acctBalanceUrl,
                            new ResponseCallback() {
                                @Override
                                protected void run(String response) {

                                    // Replies arriving after the fragment is no longer visible are
                                    // dropped, leaving its views untouched.
                                    if (!isVisible()) {
                                        return;
                                    }

                                    try {
                                        /* parse response */
                                        Method method = tableVC.getClass().getMethod("parseData", "String".getClass());
                                        method.invoke(tableVC, response);

                                        ViewGroup.LayoutParams resizeLayout = abstractScrollLayout.getLayoutParams();
                                        // Height is two header heights plus one row height per
                                        // row; with a 40 px header, 30 px rows and 3 rows that is
                                        // 80 + 90 = 170 px.
                                        resizeLayout.height = getResources().getDimensionPixelSize(R.dimen.table_headerHeight) * 2
                                                + (tableVC.dataList.size() * getResources().getDimensionPixelSize(R.dimen.table_rowHeight));
                                        // An empty result still gets room for one row, so 0 rows
                                        // in the example above gives 80 + 30 = 110 px.
                                        if (tableVC.dataList.size() == 0) {
                                            resizeLayout.height += getResources().getDimensionPixelSize(R.dimen.table_rowHeight);
                                        }
                                        abstractScrollLayout.setVisibility(View.VISIBLE);
                                        abstractScrollLayout.setLayoutParams(resizeLayout);
                                        abstractScrollLayout.requestLayout();
                                    } catch (Exception ex) {
                                        // The error is logged only when Trading.isFeatureDisabled
                                        // is true; either way the spinner is hidden just below,
                                        // since that call sits outside the try.
                                        if (Trading.isFeatureDisabled) {
                                            Log.e(TAG, "Child menu must implement parseData method");
                                        }
                                    }
                                    hideLoadingSpinner();
                                }
                            },
                            new ResponseCallback() {
                                @Override
                                protected void run(String response) {

                                    if (!isVisible()) {
                                        return;
                                    }

                                    hideLoadingSpinner();
                                }
                            },
                            params,
                            null,
                            WatchListItem.getMainHandler());
                } catch (Exception ex) {
                    if (Trading.isFeatureDisabled) {
                        Log.e(TAG, "Child menu must implement updateParams method");
                    }
                }
            });
        }
    }

    /**
     * Returns a new list holding the accounts from OrderLookup in the same order, so the picker
     * works on its own copy of the list.
     */
    protected List<UserInfo> setupAccountList() {
        List<UserInfo> accounts = OrderLookup.getInstance().getAccounts();
        List<UserInfo> accountList = new ArrayList<>();

        for (UserInfo userInfo : accounts) {
            accountList.add(userInfo);
        }

        return accountList;
    }

    /**
     * Error replies to the initial load only stop the spinner, and only while the fragment is
     * visible.
     */
    protected void receiveError(String response) {

        if (!isVisible()) {
            return;
        }

        hideLoadingSpinner();
    }

    /**
     * Handles the initial-load reply: the spinner is hidden first, then a server error ends the
     * method without touching the currency picker.
     */
    private void parseData(String response) {

        if (!isVisible()) {
            return;
        }

        hideLoadingSpinner();

        ServerError error = ServerError.parse(response);
        if (error != null) {
            return;
        }

        try {
            JSONObject json = new JSONObject(response);
            JSONObject onlineTxn = json.optJSONObject("onlineTxn");
            // onlineTxn and its ccy array are both optional; if either is absent the currency
            // picker is neither built nor hidden.
            JSONArray currency = onlineTxn == null ? null : onlineTxn.optJSONArray("ccy");
            if (currency != null) {
                // The array is turned into labels with the all-currencies text added, and
                // queryForData treats index 0 as all currencies; a null result hides the currency
                // button instead.
                currencyList = Utility.getInstance().prependToStrings(currency, false, getResources().getString(R.string.select_all_currencies));
                if (currencyList == null) {
                    currencyToggle.setVisibility(View.GONE);
                } else {
                    // Each initial-load reply replaces the currency picker with a new one, so the
                    // chosen currency resets to the first entry.
                    popoverCurrency = new PopupSpinner(currencyToggle, currencyList, PopupSpinner.PopupDirection.Down);
                    popoverCurrency.setOnSelectListener(index -> {

                    });
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    // ---------------------------------------Private----------------------------------------

    private BroadcastReceiver showHidePagination = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Posted to the main handler because the paging views are changed here. A true data
            // extra shows the controls using the page extra (default 1) and the last extra
            // (default false); otherwise they are hidden.
            WatchListItem.getMainHandler().post(() -> {
                if (intent.getBooleanExtra("data", false)) {

                    SLTransactionOverviewDetailVC.this.showPagination(
                            intent.getIntExtra("page", 1),
                            intent.getBooleanExtra("last", false));
                } else {
                    hidePagination();
                }
            });
        }
    };

    /**
     * Paging controls are hidden first and come back only when the table broadcasts its new state;
     * synchronized keeps overlapping taps from running here at the same time.
     */
    private synchronized void goPagination(Integer direction) {

        hidePagination();

        try {
            // direction.getClass() is Integer, so the table needs a public goPagination(Integer);
            // a missing method leaves the controls hidden.
            Method method = tableVC.getClass().getMethod("goPagination", direction.getClass());
            method.invoke(tableVC, direction);
        } catch (Exception ex) {
            if (Trading.isFeatureDisabled) {
                Log.e(TAG, "Child menu must implement goPagination method");
            }
        }
    }

    private void refreshTable() {

        // Runs on the worker handler; queryForData then posts its table work back to the main
        // handler.
        WatchListItem.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                queryForData(false);
            }
        });
    }

    /**
     * Page 1 hides first and previous, and a last page hides next and last; for example page 3
     * that is not last shows all four buttons.
     */
    private void showPagination(Integer page, Boolean last) {

        labelPageNumber.setText(Integer.toString(page));

        if (page == 1) {
            // INVISIBLE keeps the button's space, so the page label does not shift as buttons come
            // and go.
            buttonFirst.setVisibility(View.INVISIBLE);
            buttonPrev.setVisibility(View.INVISIBLE);
        } else {
            buttonFirst.setVisibility(View.VISIBLE);
            buttonPrev.setVisibility(View.VISIBLE);
        }

        if (last) {
            buttonLast.setVisibility(View.INVISIBLE);
            buttonNext.setVisibility(View.INVISIBLE);
        } else {
            buttonLast.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
        }

        labelPageNumber.setVisibility(View.VISIBLE);
    }

    /**
     * Buttons use GONE here but the label uses INVISIBLE, so the label keeps its place while no
     * paging is shown.
     */
    private void hidePagination() {

        buttonFirst.setVisibility(View.GONE);
        buttonPrev.setVisibility(View.GONE);
        buttonNext.setVisibility(View.GONE);
        buttonLast.setVisibility(View.GONE);
        labelPageNumber.setVisibility(View.INVISIBLE);
    }
    /**
     * The picker must still be attached when this is called, since its parent is read without a
     * null check.
     */
    public void hideCalendar() {
        ((ViewGroup) datePicker.getParent()).removeView(datePicker);
        currentSelectedView = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // An open picker is removed and the same date button is clicked again, rebuilding the
        // picker for the new configuration from the current dateFrom and dateTo.
        if (currentSelectedView != null) {
            ((ViewGroup) datePicker.getParent()).removeView(datePicker);
            currentSelectedView.performClick();
        }
    }

    /// ------------------------------------- Mock Data -----------------------------------

    private String requireMockData() {
        // Returns a fixed JSON sample with the same top-level shape that parseData reads,
        // including an onlineTxn object holding a ccy array.
        String response1 = "{\n" +
                "    \"trust\": [\n" +
                "        {\n" +
                "            \"trustbal2\": \"2.35\",\n" +
                "            \"trust_es\": \"35.00\",\n" +
                "            \"trust_sgd\": \"--\",\n" +
                "            \"ccy\": \"AUD\",\n" +
                "            \"amt\": \"2.79\",\n" +
                "            \"acct\": \"0000052\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"trustbal2\": \"2.35\",\n" +
                "            \"trust_es\": \"35.00\",\n" +
                "            \"trust_sgd\": \"--\",\n" +
                "            \"ccy\": \"EUR\",\n" +
                "            \"amt\": \"2.72229\",\n" +
                "            \"acct\": \"0000052\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"trustbal2\": \"2.35\",\n" +
                "            \"trust_es\": \"35.00\",\n" +
                "            \"trust_sgd\": \"--\",\n" +
                "            \"ccy\": \"HKD\",\n" +
                "            \"amt\": \"2.7211119\",\n" +
                "            \"acct\": \"0000052\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"trustbal2\": \"2.35\",\n" +
                "            \"trust_es\": \"35.00\",\n" +
                "            \"trust_sgd\": \"--\",\n" +
                "            \"ccy\": \"MYR\",\n" +
                "            \"amt\": \"2222.79\",\n" +
                "            \"acct\": \"0000052\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"trustbal2\": \"2.35\",\n" +
                "            \"trust_es\": \"35.00\",\n" +
                "            \"trust_sgd\": \"--\",\n" +
                "            \"ccy\": \"SGD\",\n" +
                "            \"amt\": \"2.723232329\",\n" +
                "            \"acct\": \"0000052\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"trustbal2\": \"2.35\",\n" +
                "            \"trust_es\": \"35.00\",\n" +
                "            \"trust_sgd\": \"--\",\n" +
                "            \"ccy\": \"USD\",\n" +
                "            \"amt\": \"2.4232329\",\n" +
                "            \"acct\": \"0000052\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"exposure\": [],\n" +
                "    \"others\": [],\n" +
                "    \"onlineTxn\": {\n" +
                "        \"total\": 360,\n" +
                "        \"data\": [],\n" +
                "        \"ccy\": [\"IDR\", \"SGD\", \"HKD\", \"MYR\"]\n" +
                "    }\n" +
                "}";
        return response1;
    }
}
