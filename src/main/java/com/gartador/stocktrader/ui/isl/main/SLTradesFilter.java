/*
 * Builds a trade-search filter panel: it inflates its own layout, fills six popup spinners
 * (account, payment mode, order type, exchange, status, validity) from OrderLookup data, and wires
 * a counter search bar and two date fields that open a date picker. Every spinner gets an extra
 * "all" entry at index 0, so the getters subtract one from the selected index to look up the
 * matching id in the same list used to build the labels, and return null for index 0 to mean "no
 * filter". The caller passes in the search and cancel click handlers and then reads the getters.
 * Reset clears every field and then clicks search.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartador.stocktrader.ui.entity.SLMap;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.utils.DatePickerLayout;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserInfo;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.Trading;
import app.core.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sg.com.utrade.androidapp.R;

/**
 * A RelativeLayout that builds all of its content in the constructor; it has no other
 * constructors, so it is only created in code.
 */
public class SLTradesFilter extends RelativeLayout {

    /**
     * Search bar whose text is returned by getCounter; choosing a suggestion also may preselect
     * the exchange spinner.
     */
    private SLSearchCounterController searchCounterController;
    private TextView mTextViewFrom, mTextViewTo;

    private View mLayoutDateFrom, mLayoutDateTo;

    /**
     * In each spinner, item 0 is the "all" label and item i+1 shows entry i of the matching list
     * field below.
     */
    private PopupSpinner popoverAccount, popoverMode, popoverOrderType, popoverExchange, popoverStatus, popoverValidity;
    /**
     * The lists below are fetched once in the constructor and kept so the getters can map a
     * spinner index back to an id or code.
     */
    private List<UserInfo> listAccount;
    private List<SLMap> listPaymode;
    private JSONArray listOrderType;
    private List<String> listExchange, listExchangeName;
    private JSONArray listTradesStatus;
    private JSONArray listValidity;

    public Button buttonSearch;
    /**
     * Day count between the earliest allowed date and today, passed to the date picker as its
     * range.
     */
    private int maxDuration;
    private Date firstDate;
    private Date initDate;
    /**
     * Today's date formatted with df; reset and showCalendar put it back into both date fields.
     */
    private String initDateValue;
    /**
     * The same pattern formats dates for display and parses the field text back when the picker
     * opens, so the two stay in step.
     */
    private DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
    private DatePickerLayout datePicker;
    /**
     * Set while a date picker is open so a second tap on either date field does not add another
     * picker; only onSaveDate clears it.
     */
    private boolean dateSelected;

    public Boolean isPastOrder;

    public SLTradesFilter(View.OnClickListener searchClickListener, View.OnClickListener cancelClickListener) {
        // The context comes from the WatchListItem singleton rather than from a parameter.
        super(WatchListItem.getInstance().getAppContext());

        // Inflates the layout with this view as parent, so every findViewById below searches the
        // inflated children.
        inflate(WatchListItem.getInstance().getAppContext(), R.layout.view_tradesfilter, this);

        // Swallows clicks on the transparent background
        findViewById(R.id.tradesfilter_transparent).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) { }
        });

        Button searchReset = (Button) findViewById(R.id.tradesfilter_btn_reset);
        buttonSearch = (Button) findViewById(R.id.tradesfilter_btn_search);
        Button searchCancel = (Button) findViewById(R.id.tradesfilter_btn_cancel);
        searchCounterController = (SLSearchCounterController) findViewById(R.id.tradesfilter_searchbar);
        searchCounterController.setupWithWidth(SLSearchCounterController.CounterPopupDirection.Down, new SLSearchCounterController.CounterSelectListener() {
            @Override
            public void getValue(String value) {
                // value is "stockCode:exchCode"; the stock code itself may contain ':'
                String[] parts = value.split(":");
                // A value with no ':' has no exchange part and is ignored, leaving the popup open.
                if(parts.length < 2)	return;

                StockCounter counter;
                // With more than two parts, every part but the last is joined into the stock code
                // and the last becomes the exchange; for example "A:B:X" gives stock code "AB" and
                // exchange "X", since concat adds no separator back.
                if(parts.length > 2){
                    String stockCode = "";
                    String exchCode = "";
                    for (int i=0; i<parts.length; i++){
                        if (i < parts.length - 1){
                            stockCode = stockCode.concat(parts[i]);
                        }else {
                            exchCode = parts[i];
                        }
                    }
                    counter = new StockCounter();
                    counter.setStockCode(stockCode);
                    counter.setExchCode(exchCode);
                }else{
                    counter = new StockCounter();
                    counter.setStockCode(parts[0]);
                    counter.setExchCode(parts[1]);
                }
                searchCounterController.dismissPopup();
                Utility.getInstance().hideKeyboard();
                searchCounterController.setText(counter.getStockCode());
                // The exchange spinner is changed only while it is on "all"; a match at
                // listExchange index i selects spinner item i+1 because of the leading "all"
                // entry.
                if(popoverExchange.getSelectedIndex() == 0){
                    for (int i=0; i<listExchange.size(); i++){
                        if (listExchange.get(i).equals(counter.getExchCode())){
                            popoverExchange.setSelectedIndex(i+1);
                            break;
                        }
                    }
                }
            }
        }, true);
        mTextViewFrom = (TextView) findViewById(R.id.tradesfilter_startfrom);
        mTextViewTo = (TextView) findViewById(R.id.tradesfilter_startto);

        searchReset.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every spinner goes back to item 0, which each getter treats as no filter.
                popoverAccount.resetSelection();
                popoverMode.resetSelection();
                popoverOrderType.resetSelection();
                popoverExchange.resetSelection();
                popoverStatus.resetSelection();
                popoverValidity.resetSelection();
                searchCounterController.setText("");

                mTextViewFrom.setText(initDateValue);
                mTextViewTo.setText(initDateValue);

                // Wait until all selections are reset, then trigger a search on the main thread
                WatchListItem.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The worker thread loops with an empty body, polling until all six
                        // spinners report index 0; only then is the search posted.
                        while (popoverAccount.getSelectedIndex() != 0
                                || popoverMode.getSelectedIndex() != 0
                                || popoverOrderType.getSelectedIndex() != 0
                                || popoverExchange.getSelectedIndex() != 0
                                || popoverStatus.getSelectedIndex() != 0
                                || popoverValidity.getSelectedIndex() != 0);
                        // The click is posted to the main handler because performClick runs the
                        // caller's listener, which works with views.
                        WatchListItem.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                buttonSearch.performClick();
                            }
                        });
                    }
                });
            }
        });

        buttonSearch.setOnClickListener(searchClickListener);
        searchCancel.setOnClickListener(cancelClickListener);

        // A shared listener that does nothing; selections matter only when the getters are read at
        // search time.
        PopupSpinner.OnSelectAction onSelect = new PopupSpinner.OnSelectAction() {

            @Override
            public void DoAction(int selectedIndex) { }
        };

        // Exchange
        listExchange = OrderLookup.getInstance().getCurrencyList();
        // listExchange holds codes and listExchangeName holds labels; both are read by the same
        // index, so spinner item i+1 shows name i and getExchange returns code i.
        listExchangeName = OrderLookup.getInstance().getLocalizedList();
        String[] exchangeList = new String[listExchangeName.size() + 1];
        exchangeList[0] = getResources().getString(R.string.S_ALL);
        for (int i=0; i<listExchangeName.size(); i++) {
            exchangeList[i+1] = listExchangeName.get(i);
        }
        ToggleButton buttonExchange = (ToggleButton)this.findViewById(R.id.tradesfilter_exchange);
        popoverExchange = new PopupSpinner(buttonExchange, exchangeList, PopupSpinner.PopupDirection.Down);
        popoverExchange.setOnSelectListener(onSelect);

        // Account
        listAccount = OrderLookup.getInstance().getAccounts();
        String[] accountList = new String[listAccount.size() + 1];
        accountList[0] = getResources().getString(R.string.S_ALL);
        for (int i=0; i<listAccount.size(); i++) {
            // Each label is the user id followed by the localized name in brackets.
            accountList[i+1] = listAccount.get(i).getUserId() + " (" + listAccount.get(i).getLocalizedName() + ")";
        }
        ToggleButton buttonAccount = (ToggleButton)this.findViewById(R.id.tradesfilter_account);
        popoverAccount = new PopupSpinner(buttonAccount, accountList, PopupSpinner.PopupDirection.Down);
        popoverAccount.setOnSelectListener(onSelect);

        // OrderType
        listOrderType = OrderLookup.getInstance().getOrderTypes("short", "Y");
        String[] orderTypeList = new String[listOrderType.length() + 1];
        orderTypeList[0] = getResources().getString(R.string.S_ALL);
        for (int i=0; i<listOrderType.length(); i++) {
            try {
                orderTypeList[i+1] = listOrderType.getJSONObject(i).getString("name");
            } catch (Exception e) {
                // A failed entry still gets an empty label so later labels keep their index and
                // stay aligned with listOrderType.
                orderTypeList[i+1] = "";
            }
        }
        ToggleButton buttonOrderType = (ToggleButton)this.findViewById(R.id.tradesfilter_ordertype);
        popoverOrderType = new PopupSpinner(buttonOrderType, orderTypeList, PopupSpinner.PopupDirection.Down);
        popoverOrderType.setOnSelectListener(onSelect);

        // Payment mode
        listPaymode = OrderLookup.getInstance().getPaymentMethods();
        String[] paymodeList = new String[listPaymode.size() + 1];
        paymodeList[0] = getResources().getString(R.string.S_ALL);
        for (int i=0; i<listPaymode.size(); i++) {
            // The value of each payment entry is shown as the label; getPayment returns its id.
            paymodeList[i+1] = (String) listPaymode.get(i).getValue();
        }
        ToggleButton buttonpaymode = (ToggleButton)this.findViewById(R.id.tradesfilter_mode);
        popoverMode = new PopupSpinner(buttonpaymode, paymodeList, PopupSpinner.PopupDirection.Down);
        popoverMode.setOnSelectListener(onSelect);

        // Status
        listTradesStatus = OrderLookup.getInstance().getTradesStatus();
        String[] statusList = new String[listTradesStatus.length() + 1];
        statusList[0] = getResources().getString(R.string.S_ALL);
        for (int i=0; i<listTradesStatus.length(); i++) {
            try {
                // Status names pass through LanguageManager before display, while getStatusCode
                // returns the raw "id".
                statusList[i+1] = LanguageManager.getInstance().translate(listTradesStatus.getJSONObject(i).getString("name"));
            } catch (JSONException e) {
                statusList[i+1] = "";
            }
        }
        ToggleButton buttonstatus = (ToggleButton)this.findViewById(R.id.tradesfilter_status);
        popoverStatus = new PopupSpinner(buttonstatus, statusList, PopupSpinner.PopupDirection.Down);
        popoverStatus.setOnSelectListener(onSelect);

        // Validity
        listValidity = OrderLookup.getInstance().getValidityOptions("long", "Y");
        String[] validityList = new String[listValidity.length() + 1];
        validityList[0] = getResources().getString(R.string.S_ALL);
        for (int i=0; i<listValidity.length(); i++) {
            try {
                validityList[i+1] = listValidity.getJSONObject(i).getString("name");
            } catch (JSONException e) {
                validityList[i+1] = "";
            }
        }
        ToggleButton buttonValidity = (ToggleButton)this.findViewById(R.id.tradesfilter_validity);
        popoverValidity = new PopupSpinner(buttonValidity, validityList, PopupSpinner.PopupDirection.Down);
        popoverValidity.setOnSelectListener(onSelect);

        final Calendar today = Calendar.getInstance();
        int currentDay = today.get(Calendar.DAY_OF_MONTH);
        int currentMonth = today.get(Calendar.MONTH);
        int currentYear = today.get(Calendar.YEAR);

        // Selectable range: from nine years ago up to today
        final Calendar cal = Calendar.getInstance();
        // Day and month are set to today's values, so the only change from now is the year moved
        // back nine years.
        cal.set(Calendar.DAY_OF_MONTH, currentDay);
        cal.set(Calendar.MONTH, currentMonth);
        cal.set(Calendar.YEAR, currentYear-9);
        long minDate = cal.getTimeInMillis();

        cal.set(Calendar.YEAR, currentYear);
        long maxDate = cal.getTimeInMillis();
        // Dividing milliseconds by 86,400,000 gives whole days; across nine years this is about
        // 3287, depending on how many leap days fall in the range.
        maxDuration = (int) ((maxDate - minDate)/(1000 * 60 * 60 * 24));
        firstDate = new Date();
        firstDate.setTime(minDate);
        initDate = today.getTime();
        initDateValue = df.format(today.getTime());
        OnClickListener dateOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a picker is already open.
                if (dateSelected)	return;
                dateSelected = true;
                final TextView selectedView = (TextView)v;

                Date curDate = null;
                try {
                    // The picker opens on the date shown in the tapped field; text that does not
                    // parse as dd-MM-yyyy falls back to now.
                    curDate = df.parse(selectedView.getText().toString());
                }catch (ParseException e){
                    curDate = new Date();
                }
                // The save callback removes the picker from its parent, writes the chosen date
                // into the tapped field and clears dateSelected.
                datePicker = new DatePickerLayout(new DatePickerLayout.DateSelectListener() {
                    @Override
                    public void onSaveDate(Calendar cal) {
                        ((ViewGroup)datePicker.getParent()).removeView(datePicker);
                        selectedView.setText(df.format(cal.getTime()));
                        Utility.getInstance().hideKeyboard();

                        dateSelected = false;
                    }
                }, maxDuration, Calendar.DAY_OF_MONTH,
                        firstDate,
                        curDate
                );
                ((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(datePicker);
            }
        };
        // Both date fields share one listener; the tapped view is the field that receives the
        // chosen date.
        mTextViewFrom.setOnClickListener(dateOnClickListener);
        mTextViewTo.setOnClickListener(dateOnClickListener);

        mLayoutDateFrom = findViewById(R.id.tradesfilter_startpanel);
        mLayoutDateTo 	= findViewById(R.id.tradesfilter_topanel);
    }

    /**
     * For the DR account type the account comes from the client chosen in SLEnvironment, or null
     * when none is chosen, and the account spinner is ignored.
     */
    public String getAccount() {
        if(Trading.accountType == Trading.AccountType.DR){
            return SLEnvironment.getInstance().getCurrentSelectedClient() != null ? SLEnvironment.getInstance().getCurrentSelectedClient().getAccount().getUserId() : null;
        }
        if(popoverAccount.getSelectedIndex() == 0)	return null;

        // The selected index minus one picks the account, since item 0 is "all".
        return listAccount.get(popoverAccount.getSelectedIndex()-1).getUserId();
    }

    public String getCounter() {
        // While the exchange is on "all" no counter is returned, even if text was typed; empty
        // text also gives null.
        if(popoverExchange.getSelectedIndex() == 0)	return null;

        return searchCounterController.getText().length() == 0 ? null : searchCounterController.getText();
    }


    public String getExchange() {
        if(popoverExchange.getSelectedIndex() == 0)	return null;
        // Returns the exchange code, not the displayed name, at the same list position.
        return listExchange.get(popoverExchange.getSelectedIndex() - 1);
    }

    public String getOrderType() {
        if(popoverOrderType.getSelectedIndex() == 0)	return null;

        String value = null;
        try {
            // Any exception while reading the entry is swallowed and the method returns null, the
            // same result as "all".
            value = listOrderType.getJSONObject((popoverOrderType.getSelectedIndex()-1)).getString("id");
        } catch (Exception e) {
        }
        return value;
    }

    public String getPayment() {
        if(popoverMode.getSelectedIndex() == 0)	return null;

        // Returns the payment entry's id cast to String.
        return (String) listPaymode.get(popoverMode.getSelectedIndex()-1).getId();

    }

    public String getStartTime() {
        // Returns null only when the text field itself is GONE; otherwise its text, in dd-MM-yyyy
        // form when set from initDateValue or the picker.
        if(mTextViewFrom.getVisibility() == View.GONE)	return null;
        return mTextViewFrom.getText().toString();
    }

    public String getStatusCode() {
        if(popoverStatus.getSelectedIndex() == 0)	return null;

        try {
            // A missing entry or "id" key gives null rather than an exception.
            return listTradesStatus.getJSONObject(popoverStatus.getSelectedIndex()-1).getString("id");
        } catch (Exception e){
            return null;
        }

    }

    public String getToTime() {
        // Same visibility rule as getStartTime, applied to the end-date field.
        if(mTextViewTo.getVisibility() == View.GONE)	return null;
        return mTextViewTo.getText().toString();
    }

    public String getValidity() {
        if(popoverValidity.getSelectedIndex() == 0)	return null;

        try {
            // A JSON error gives null, which callers cannot tell apart from "all".
            return listValidity.getJSONObject(popoverValidity.getSelectedIndex() - 1).getString("id");
        } catch (JSONException e) {
            return null;
        }


    }

    /**
     * Both fields go back to today's date every time; with false the two date panels are hidden,
     * and nothing here makes them visible again.
     */
    public void showCalendar(Boolean show) {
        mTextViewFrom.setText(initDateValue);
        mTextViewTo.setText(initDateValue);

        if (! show){
            mLayoutDateFrom.setVisibility(GONE);
            mLayoutDateTo.setVisibility(GONE);
        }
    }
}
