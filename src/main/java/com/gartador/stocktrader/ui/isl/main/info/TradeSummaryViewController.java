/*
 * Shows a trade summary table for one stock counter, filtered by an option chosen in a popup
 * spinner and by a working day chosen in a date picker. onCreateView reads the option names,
 * request values and sub view IDs from encrypted rows of the local view_menu table.
 * updateInfoWithCounter must set the counter and its access state first. startSnapshot then sends
 * symbol, exchange, option value and date, and parseData fills dataList and the two heading
 * labels. Refresh, option change, date change and onResume fetch only when the state is HasAccess;
 * otherwise they clear the table.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.AbstractTableColumnProperty;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.entity.TradeSummary;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.DatePickerLayout;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Utility;
import app.core.db.DBController;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.security.Credentials;
import app.security.SecondaryCredentials;
import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.TableCell;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Builds on AbstractScrollTableFragment and shares its inherited fields such as dataList,
 * isNoData, dbViewID, keyNValueMap and logicCodeMap with the base table code.
 */
public class TradeSummaryViewController extends AbstractScrollTableFragment {
    private TextView headingTitle1, headingValue1, headingTitle2, headingValue2;
    private PopupSpinner popoverOption;
    /**
     * A copy made by updateInfoWithCounter; while it is null, startSnapshot returns without
     * sending anything.
     */
    private StockCounter currentCounter;
    /**
     * Parallel to the spinner items: index i gives both the request value sent as vT and the sub
     * view ID for that option.
     */
    private List<String> optionItemValueList, subViewIDList;
    /**
     * Null until updateInfoWithCounter runs; null and Undefinded both take the else branches that
     * clear the table instead of fetching.
     */
    private Trading.QuoteAccessState service;
    /**
     * Set when a data object has no "R" key; updateCell then treats the last row as the total row.
     */
    private boolean haveTotalRow = false;
    private ImageButton buttonRefresh;
    private DatePickerLayout datePicker;
    /**
     * The same dd-MM-yyyy format is used for the calendar text and the wrkDy parameter, so the
     * date shown is the date sent.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Captured once at construction and passed to the date picker, together with its formatted
     * text used as the default selection.
     */
    private Date initDate;
    private String initDateValue;
    private TextView mTextViewCalendar;
    private String selectedDateString;

    /**
     * Turns off the flashing timer and shows three columns, the first of which stays fixed while
     * the rest scroll.
     */
    public TradeSummaryViewController() {
        TAG = "Trade Sum";
        isNeedFlashingTimer = false;
        final Calendar c = Calendar.getInstance();
        initDate = c.getTime();
        initDateValue = dateFormat.format(c.getTime());
        selectedDateString = initDateValue;

        numOfVisibleColumns = 3;
        numOfFixedColumn = 1;
    }

    private void startSnapshot() {
        if (currentCounter == null)
            return;
        // Clearing, the spinner and the request all start from a runnable posted to the main
        // handler, and the callbacks are given the same handler.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Rows from the previous counter, option or date are cleared before loading, so
                // they never show beside the new request.
                isNoData = false;
                dataList.clear();
                reloadTable();

                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("sym", currentCounter.getStockCode());
                parameters.put("ex", currentCounter.getExchCode());
                // The spinner index picks the request value, so onCreateView must have filled
                // optionItemValueList and popoverOption first.
                parameters.put("vT", optionItemValueList.get(popoverOption.getSelectedIndex()));
                parameters.put("wrkDy", selectedDateString);

                showLoadingSpinner();
                HttpController.getInstance().sendRequest(Trading.tradeSummaryUrl, new ResponseCallback() {
                    @Override
                    protected void run(String data) {
                        // A response that arrives after the fragment stops being visible is
                        // dropped without parsing.
                        if (!isVisible())
                            return;
                        parseData(data);
                        hideLoadingSpinner();
                    }
                }, new ResponseCallback() {
                    @Override
                    protected void run(String errorCode) {
                        // On a failed request the table is emptied and marked as having no data,
                        // so reloadTable can show the no-data text.
                        if (!isVisible())
                            return;
                        dataList.clear();
                        isNoData = true;
                        reloadTable();
                        hideLoadingSpinner();
                    }
                }, parameters, null, WatchListItem.getMainHandler());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> subViewNameList = new ArrayList<String>();
        optionItemValueList = new ArrayList<String>();
        subViewIDList = new ArrayList<String>();
        // Rows are ordered by sub_menu_seq, which sets the order of the spinner items and of the
        // parallel lists.
        Cursor csr = DBController.getInstance().rawQuery("SELECT * FROM view_menu WHERE sub_view_id='1000_4' order by sub_menu_seq");
        if (csr != null && csr.getCount() > 0) {
            while (csr.moveToNext()) {
                String result = csr.getString(csr.getColumnIndex("sub_menu_name"));
                // Each stored name is decrypted with the SecondaryCredentials key followed by the
                // Credentials key, then translated; the text is split at the first "|", so "A|B"
                // gives the display name "A" and the request value "B".
                String decrypt = Utility.getInstance().decryptString(result, SecondaryCredentials.getInstance().getKeyD() + Credentials.getInstance().getKeyD());
                String menuValue = LanguageManager.getInstance().translate(decrypt);
                int index = menuValue.indexOf("|");
                subViewNameList.add(menuValue.substring(0, index));
                optionItemValueList.add(menuValue.substring(index + 1));
                subViewIDList.add(csr.getString(csr.getColumnIndex("sub_menu_id")));
            }
        }
        if (csr != null) {
            csr.close();
        }

        // The first row's sub view ID is the default view, so the query must return at least one
        // row.
        dbViewID = subViewIDList.get(0);
        keyNValueMap = null;
        // These are assigned before super.onCreateView so the base call sees the layout and view
        // ID chosen here.
        layoutID = R.layout.fragment_marketdepth;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The market depth layout is reused; only its trade summary heading section is switched on
        // here.
        view.findViewById(R.id.view_tradesummary_heading).setVisibility(View.VISIBLE);
        headingTitle1 = (TextView) view.findViewById(R.id.tradesummary_heading_title1);
        headingValue1 = (TextView) view.findViewById(R.id.tradesummary_heading_value1);
        headingTitle2 = (TextView) view.findViewById(R.id.tradesummary_heading_title2);
        headingValue2 = (TextView) view.findViewById(R.id.tradesummary_heading_value2);
        buttonRefresh = (ImageButton) view.findViewById(R.id.mdepth_refresh);
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSnapshot();
            }
        });

        String[] popupItemArray = subViewNameList.toArray(new String[subViewNameList.size()]);
        popoverOption = new PopupSpinner((ToggleButton) view.findViewById(R.id.tradesummary_option), popupItemArray, PopupSpinner.PopupDirection.Down);
        popoverOption.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int index) {
                //reset heading view
                headingTitle1.setText("");
                headingValue1.setText("");
                headingTitle2.setText("");
                headingValue2.setText("");

                // Switching options swaps the whole column setup: the field-to-column map, the
                // logic type of each field, and then the column list.
                dbViewID = subViewIDList.get(index);
                keyNValueMap = LocalSettingsStore.getInstance().getFidMap(dbViewID);
                logicCodeMap = new HashMap<String, Integer>();
                for (AbstractTableColumnProperty property : LocalSettingsStore.getInstance().getViewGridColumns(dbViewID, false)) {
                    logicCodeMap.put(property.getFidMain(), property.getLogicType());
                }
                reloadColumnList();

                // Only a counter with access triggers a fetch; any other state just empties the
                // table.
                if (service == Trading.QuoteAccessState.HasAccess) {
                    startSnapshot();
                } else {
                    dataList.clear();
                    reloadTable();
                }
            }
        });

        mTextViewCalendar = (TextView) view.findViewById(R.id.textview_tradesummary_calendar);
        mTextViewCalendar.setText(initDateValue);
        View.OnClickListener datePickerAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView selectedView = (TextView) v;
                Date d;
                try {
                    // The text currently shown seeds the picker; if it cannot be parsed, the
                    // picker starts from now.
                    d = dateFormat.parse(selectedView.getText().toString());
                } catch (ParseException e) {
                    d = new Date();
                }
                datePicker = new DatePickerLayout(new DatePickerLayout.DateSelectListener() {
                    @Override
                    public void onSaveDate(Calendar calendar) {
                        ((ViewGroup) datePicker.getParent()).removeView(datePicker);
                        selectedView.setText(dateFormat.format(calendar.getTime()));
                        Utility.getInstance().hideKeyboard();
                        // This string is what startSnapshot sends as wrkDy, so the fetch below
                        // uses the new date.
                        selectedDateString = dateFormat.format(calendar.getTime());
                        if (service == Trading.QuoteAccessState.HasAccess) {
                            startSnapshot();
                        } else {
                            dataList.clear();
                            reloadTable();
                        }
                    }
                }, 7, 5, initDate, d);
                ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(datePicker);
            }
        };
        mTextViewCalendar.setOnClickListener(datePickerAction);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume refetches when access is granted, so the table is rebuilt after each return
        // to the screen.
        if (service == Trading.QuoteAccessState.HasAccess) {
            startSnapshot();
        } else {
            dataList.clear();
            reloadTable();
        }

    }

    @Override
    public void parseData(String data) {
        // A payload that ServerError recognises ends parsing at once; the table, flags and spinner
        // are left untouched.
        if (ServerError.parse(data) != null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            if (dataList.size() != 0) {
                dataList.clear();
            }
            JSONArray dataArray = json.getJSONArray("data");
            haveTotalRow = false;
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataObject = dataArray.getJSONObject(i);
                TradeSummary tradeSummary = new TradeSummary();
                // The row is added before its ID is set, so size minus one is its own index: a
                // third object without "R" gets the ID "2".
                dataList.add(tradeSummary);
                if (dataObject.has("R")) {
                    tradeSummary.setRecordID(dataObject.getString("R"));
                } else {
                    tradeSummary.setRecordID(String.valueOf(dataList.size() - 1));
                    tradeSummary.setPrice("Total");
                    haveTotalRow = true;
                }
                Iterator<String> keyIterator = dataObject.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    // Only keys mapped by keyNValueMap are copied, and a JSON null is stored as
                    // "--".
                    if (keyNValueMap.get(key) != null) {
                        tradeSummary.setValue(keyNValueMap.get(key), dataObject.isNull(key) ? "--" : dataObject.getString(key));
                    }
                }
            }
            // getJSONObject throws when "info" is absent, so the catch below handles that case and
            // keeps the rows already parsed.
            JSONObject informationJSONObject = json.getJSONObject("info");
            if (informationJSONObject == null || informationJSONObject.length() == 0) {
                headingTitle1.setText("");
                headingValue1.setText("");
                headingTitle2.setText("");
                headingValue2.setText("");
            } else {
                headingTitle1.setText(getResources().getString(R.string.label_wap) + " :");
                headingValue1.setText(informationJSONObject.getString("wap"));
                headingTitle2.setText(getResources().getString(R.string.label_avgvol) + " :");
                headingValue2.setText(informationJSONObject.getString("ats"));
            }
        } catch (Exception e) {
            // Any parse exception is shown as an alert, and the row-count check below still runs.
            AlertViewDialog.getInstance().showCenterButton(e.getLocalizedMessage(), "OK", null, null);
        }
        // isNoData follows the final row count, including rows kept from a partial parse.
        if (dataList.size() == 0) {
            isNoData = true;
        } else {
            isNoData = false;
        }
        // The table reload is posted to the main handler and skipped if the fragment is no longer
        // visible.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isVisible())
                    return;
                reloadTable();
            }
        });
    }

    @Override
    protected void selectRow(int arg) {

    }

    @Override
    protected void reloadHeaderView() {
        super.reloadHeaderView();
    }

    @Override
    protected void reloadTable() {
        // After the base reload, the refresh button shows only with access; with no rows and a
        // NoService, NoServiceCounter or NoAccess state, the no-data text becomes the translated
        // service message.
        super.reloadTable();

        if (buttonRefresh != null) {
            if (service == Trading.QuoteAccessState.HasAccess) {
                buttonRefresh.setVisibility(View.VISIBLE);
            } else {
                buttonRefresh.setVisibility(View.GONE);
            }
            if (isNoData && (service == Trading.QuoteAccessState.NoService || service == Trading.QuoteAccessState.NoServiceCounter || service == Trading.QuoteAccessState.NoAccess)) {
                String message = LanguageManager.getInstance().translate(SLEnvironment.getInstance().getUserSettings().getServiceMessageKey(service));
                textViewNoData.setText(message);
            }
        }
    }

    @Override
    protected void updateCell(TableCell cell, int view, int row, boolean selected) {
        super.updateCell(cell, view, row, selected);

        // The total row is the last row, and only when haveTotalRow is set; its price cell shows
        // the localized total label when the stored price reads "TOTAL" in any case.
        if (row == dataList.size() - 1 && haveTotalRow) {
            AbstractTableColumnProperty property = getColumnSetting(view + 1);
            if (property.getFidMain().equalsIgnoreCase("price") && dataList.get(row).getValue(keyNValueMap.get(property.getFidMain())).toString().equalsIgnoreCase("TOTAL")) {
                cell.getTextViewMain().setText(getResources().getString(R.string.X_L_TOTAL));
            }
            // Every cell of the total row gets the portfolio color, while all other rows use the
            // normal row shape.
            cell.setBackgroundColor(getResources().getColor(R.color.colorPortfolio));
        } else {
            cell.setBackgroundResource(R.drawable.shape_row);
        }
    }

    public void updateInfoWithCounter(StockCounter stock) {
        // Sets state only and never fetches: the access state is looked up for this exchange with
        // the "TSum" key and the counter's blocked flag, and a "--" stock code or any no-access
        // state marks no data.
        if (stock != null) {
            currentCounter = new StockCounter(stock);
            service = SLEnvironment.getInstance().getUserSettings().getServiceAccess(currentCounter.getExchCode(), "TSum", WatchListItem.getInstance().isCounterBlocked(currentCounter.getStockCode(), currentCounter.getExchCode()));
            if (currentCounter.getStockCode().equalsIgnoreCase("--") || service == Trading.QuoteAccessState.NoService || service == Trading.QuoteAccessState.NoServiceCounter || service == Trading.QuoteAccessState.NoAccess) {
                isNoData = true;
            } else {
                isNoData = false;
            }
        }
        else {
            // A null stock clears the counter and sets Undefinded, so later reloads empty the
            // table instead of fetching.
            isNoData = false;
            currentCounter = null;
            service = Trading.QuoteAccessState.Undefinded;
        }
    }
}
