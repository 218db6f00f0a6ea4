/*
 * Runs a screen where the user views, adds, edits and deletes price alerts for stock counters. On
 * each start it clears its lists and builds a draft alert (tempAlert) from the search field, the
 * two dropdowns and the price box. It then queries the server and splits the reply into alerts for
 * selectedStockCounter and all other alerts. Row edits in the adapter mark alerts for update or
 * move them to the deleted list, and the add button puts the draft at the front of the insert
 * list. Saving validates values, the total count and duplicates, then sends one request per change
 * and counts the replies down before it reloads or closes.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.SLMap;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.BackPressListener;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.user.SLEnvironment;

import app.network.HttpController;
import app.network.NameValue;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Trading;
import app.core.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Handles the back key and both buttons by closing itself through removeFromFragment; in main-menu
 * mode the cancel controls are hidden, so only back and a save with failures or no changes can
 * close it.
 */
public class SLAlertCriteria extends BaseFragment implements BackPressListener {

    private float rowHeight;

    /**
     * Id and name pairs read from the "alertcriteria" resource; their order is the order of the
     * type dropdown, and updateAlertType matches a dropdown index against their ids.
     */
    public List<SLMap> listAlertType;
    /**
     * Raw resource array; it must be loaded before getAlertCriteriaList runs, which onCreateView
     * does.
     */
    private JSONArray alertCriteriaList;

    private Button cancelButton;
    private RelativeLayout layoutBtnCancel;
    private TextView textViewNoCounter;
    private TextView textViewNavbar;
    private EditText textFieldPrice;

    /**
     * Set true once a query reply has been handled; updateNoCounterView reads it only at the
     * moment it is called, and onStart and a main-menu save reset it to false.
     */
    private boolean getResponse;
    /**
     * True for the main-menu page, which hides the navbar and cancel controls, stays open after
     * saving and reloads. False ties the page to selectedStockCounter and closes it after saving.
     */
    private boolean isMainMenuAlertCriteria;
    /**
     * The counter whose alerts go into selectedAlertList; main-menu mode replaces null with a new
     * StockCounter so the comparisons and getCount have an object to use.
     */
    private StockCounter selectedStockCounter = null;
    /**
     * The counter picked in the search field, copied into the draft alert; while it is null the
     * add button does nothing.
     */
    private StockCounter searchedCounter = null;
    /**
     * Draft alert built from the top form; replaced after each successful add and on every start,
     * and null between the reset and setupTempAlert.
     */
    private AlertCriteria tempAlert;
    /**
     * Loaded alerts whose code and exchange equal selectedStockCounter; in the list they sit after
     * the insert rows and before otherAlertList.
     */
    private ArrayList<AlertCriteria> selectedAlertList = null;
    private ArrayList<AlertCriteria> otherAlertList = null;
    /**
     * New, unsaved alerts, newest at index 0; they are always sent on save, with an empty alertID.
     */
    private ArrayList<AlertCriteria> insertAlertList = null;
    /**
     * Loaded alerts removed by the user; not shown in the list, but each is sent with action "d"
     * on save.
     */
    private ArrayList<AlertCriteria> deletedAlertList = null;

    /**
     * Number of update replies still expected: 0 means finished, and -1 marks a server error so
     * that later replies are ignored.
     */
    private int numberOfQuery;

    private PopupSpinner dropdownTable_Type;
    private PopupSpinner dropdownTable_Freq;

    private boolean isKeyboardShowing = false;

    /**
     * Translated labels in the same order and length as listAlertType.
     */
    String[] datalist_type;
    /**
     * updateAlertFreq compares against these exact strings, and getFreqIndex assumes this order:
     * index 0 gives "O" and index 1 gives "E".
     */
    String[] datalist_freq = {"Once a day","Everytime"} ;

    public SLSearchCounterController mSearchCounterController;
    public AlertCriteriaAdapter mAdapter;
    private SparseArray<RelativeLayout> cellDict ;
    /**
     * Access state of searchedCounter's exchange, computed on each add click.
     */
    private Trading.QuoteAccessState service;
    /**
     * Copies the top price box into tempAlert. Every programmatic setText on that box detaches it
     * first, so clearing the box neither writes into the draft nor reaches a null tempAlert.
     */
    private TextWatcher priceTW ;

    /**
     * One alert row, loaded or new. Type and frequency are stored apart but travel to and from the
     * server joined as one "type" value, for example "LP" plus "E" gives "LPE".
     */
    public class AlertCriteria {

        /**
         * Empty for new alerts; sent as "acid" so the server can tell the alert apart.
         */
        private String alertID = "";
        private String stockName;
        private String stockCode;
        private String stockExch;
        private String alertType ;
        private String alertFreq ;
        /**
         * Non-empty only when the server sent one; it makes the row show its checkbox and is part
         * of the duplicate key.
         */
        private String status;
        /**
         * Checkbox state; ticking it also sets the alert to update mode.
         */
        private boolean isSelected;
        /**
         * Gives "code:exch", the same form the search field shows and the search listener splits.
         */
        public String printCodeExchange(){
            return stockCode + ":" + stockExch;
        }

        // new alerts start in update mode
        private Trading.AlertAction alertMode = Trading.AlertAction.AlertUpdate;

        /**
         * Price text as typed or as returned; it is checked only on save, where it must parse as a
         * Float above zero.
         */
        private String alertValue = "";

        /**
         * Defaults "HP" and "O" are index 0 in getTypeIndex and getFreqIndex, matching the
         * dropdowns after a reset.
         */
        public AlertCriteria() {
            this.alertType = "HP";
            this.alertFreq = "O";
            this.status = "";
            this.isSelected = false;

        }

        // splits a combined value such as "HPO" into type "HP" and frequency "O"
        public void setAlertType(String typeFreq) {
            // The last character is the frequency and the rest is the type, so "MXPE" gives "MXP"
            // and "E"; an empty value makes substring throw.
            String type = typeFreq.substring(0, typeFreq.length() - 1);
            String freq = typeFreq.substring(typeFreq.length() - 1);
            this.alertType = type;
            this.alertFreq = freq;
        }

        /**
         * Turns a frequency label into its letter and rejoins it with the type through
         * setAlertType; a label other than the two known ones keeps the current letter.
         */
        public void updateAlertFreq(String dropdownVal){
            String type = this.alertType;
            String freq = this.alertFreq;

            if(dropdownVal.equals("Once a day")){
                freq = "O";
            }else if(dropdownVal.equals("Everytime")){
                freq = "E";
            }

            setAlertType(type + freq);
        }

        /**
         * indexId is a dropdown position, matched as text against each entry's id, so index 3
         * picks the entry with id "3". That entry's value key picks the type code; for
         * "ALERT_MXP_DESC" with frequency "O" the result is "MXPO", split back to "MXP" and "O".
         * No match, or an unlisted key, keeps the current type.
         */
        public void updateAlertType(Integer indexId){
            String type = this.alertType;
            String freq = this.alertFreq;

            // Rewrites the translated labels in place; onCreateView sized datalist_type to
            // listAlertType, so the indexes line up.
            for (int i = 0; i < listAlertType.size(); i++) {
                datalist_type[i] = LanguageManager.getInstance().translate((String) listAlertType.get(i).getValue());
            }

            for (int i = 0; i < listAlertType.size(); i++){
                if( ((String) listAlertType.get(i).getId()).equalsIgnoreCase(indexId.toString()) ){
                    if( listAlertType.get(i).getValue().equals("ALERT_HP_DES") ){
                        type = "HP";
                    }else if( listAlertType.get(i).getValue().equals("ALERT_LP_DESC") ){
                        type = "LP";
                    }else if( listAlertType.get(i).getValue().equals("ALERT_TP_DESC") ){
                        type = "TP";
                    }else if( listAlertType.get(i).getValue().equals("ALERT_MXP_DESC") ){
                        type = "MXP";
                    }else if( listAlertType.get(i).getValue().equals("ALERT_MNP_DESC") ){
                        type = "MNP";
                    }else if( listAlertType.get(i).getValue().equals("ALERT_CVOL_ID") ){
                        type = "CVOL";
                    }
                }
            }
            // Rejoins so setAlertType writes both fields in one place.
            setAlertType(type + freq);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutID is assigned before the superclass call that returns rootView.
        layoutID = R.layout.fragment_alertcriteria;
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments the flag keeps whatever setMainMenuAlertCriteria set, or false.
        if (bundle != null) {
            isMainMenuAlertCriteria = bundle.getBoolean("mainMenuAlertCriteria", false);
        }

        layoutBtnCancel = (RelativeLayout)rootView.findViewById(R.id.layout_button_cancel);
        selectedAlertList = new ArrayList<AlertCriteria>();
        otherAlertList = new ArrayList<AlertCriteria>();
        insertAlertList = new ArrayList<AlertCriteria>();
        deletedAlertList = new ArrayList<AlertCriteria>();
        cellDict = new SparseArray<RelativeLayout>();

        // Reads the resource, turns it into id and name pairs, then builds translated labels in
        // the same order for the type dropdowns.
        alertCriteriaList = Utility.getInstance().readJsonArrayResource("alertcriteria");
        listAlertType = getAlertCriteriaList();
        datalist_type = new String[listAlertType.size()];
        for(int i =0 ; i < listAlertType.size() ; i++){
            datalist_type[i] = LanguageManager.getInstance().translate((String) listAlertType.get(i).getValue());
        }

        ListView listview = (ListView) rootView.findViewById(R.id.alertcriteria_listview);

        // price edit textfield
        textFieldPrice = (EditText) rootView.findViewById(R.id.edittext_alertcriteria_newprice);

        priceTW= new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims the price; this runs on every keystroke, so tempAlert must exist while the
                // watcher is attached.
                tempAlert.alertValue = textFieldPrice.getText().toString().trim();
            }
        };
        textFieldPrice.addTextChangedListener(priceTW);
        Button button_addcounter = (Button) rootView.findViewById(R.id.button_addcounter);

        button_addcounter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no counter chosen the click returns whatever the price holds; the price
                // itself is not checked here, only on save.
                if (searchedCounter == null) {
                    if( (textFieldPrice.getText().toString().isEmpty() || textFieldPrice.getText().toString().equalsIgnoreCase(""))){
                        return;
                    }

                }
                // no counter chosen yet, nothing to add
                if (searchedCounter == null) {
                    return;
                }
                // Looks up "AC" access for the counter's exchange, passing whether the watch list
                // blocks this counter.
                service = SLEnvironment.getInstance().getUserSettings().getServiceAccess(searchedCounter.getExchCode(), "AC", WatchListItem.getInstance().isCounterBlocked(searchedCounter.getStockCode(), searchedCounter.getExchCode()));
                // A "--" code or a no-service or no-access state shows the translated message for
                // that state and keeps the draft as it is.
                if (searchedCounter.getStockCode().equalsIgnoreCase("--") || (service == Trading.QuoteAccessState.NoService || service == Trading.QuoteAccessState.NoServiceCounter) || service == Trading.QuoteAccessState.NoAccess) {
                    String localizedMsg = LanguageManager.getInstance().translate(SLEnvironment.getInstance().getUserSettings().getServiceMessageKey(service));
                    AlertViewDialog.getInstance().showCenterButton(localizedMsg,getResources().getString(R.string.button_ok),null,null);
                } else {
                    // The draft is added by reference, so setupTempAlert must build a fresh draft
                    // before the watcher is reattached, or later typing would change the row just
                    // added.
                    insertAlertList.add(0, tempAlert);
                    // clear the price without triggering the text watcher
                    textFieldPrice.removeTextChangedListener(priceTW);
                    textFieldPrice.setText("");
                    setupTempAlert();
                    textFieldPrice.addTextChangedListener(priceTW);
                    // reset the dropdowns
                    dropdownTable_Type.setSelectedIndex(0);
                    dropdownTable_Freq.setSelectedIndex(0);
                    // Redraws the list so the new alert appears at row 0.
                    mAdapter.notifyDataSetChanged();

                }
            }
        });
        textViewNoCounter = (TextView) rootView.findViewById(R.id.textview_nocounter);
        textViewNavbar = (TextView) rootView.findViewById(R.id.alertcriteria_navbar);

        ToggleButton dropdownAlertTypeButton = (ToggleButton) rootView.findViewById(R.id.dropdown_alertcriteria_type);

        ToggleButton dropdownAlertFreqButton = (ToggleButton) rootView.findViewById(R.id.dropdown_alertcriteria_freq);

        // The top form's type dropdown, filled from the translated resource labels.
        dropdownTable_Type = new PopupSpinner(dropdownAlertTypeButton, datalist_type, PopupSpinner.PopupDirection.Down, 0, false);
        dropdownTable_Freq = new PopupSpinner(dropdownAlertFreqButton, datalist_freq, PopupSpinner.PopupDirection.Down);

        // Either dropdown change reruns updateTempAlert, which rereads both dropdowns and the
        // price box; with no counter chosen the draft stays unchanged.
        dropdownTable_Type.setOnSelectListener(new PopupSpinner.OnSelectAction(){

            @Override
            public void DoAction(int selectedIndex) {
                updateTempAlert();
            }

        });

        dropdownTable_Freq.setOnSelectListener(new PopupSpinner.OnSelectAction(){

            @Override
            public void DoAction(int selectedIndex) {
                updateTempAlert();
            }

        });

        mSearchCounterController = (SLSearchCounterController) rootView.findViewById(R.id.text_alertcriteria_searchfield);
        mSearchCounterController.setup(SLSearchCounterController.CounterPopupDirection.Down,
                new SLSearchCounterController.CounterSelectListener() {

                    @Override
                    public void getValue(String selectedString) {
                        // Accepts only "code:exch" with exactly one colon, for example "ABC:XY";
                        // any other text is ignored and searchedCounter keeps its old value.
                        String[] seglist = selectedString.split(":");
                        if (seglist.length == 2) {
                            // stockCounter is wrapper StockSymbol + Exchange
                            searchedCounter = new StockCounter();
                            searchedCounter.setStockCode(seglist[0]);
                            searchedCounter.setExchCode(seglist[1]);
                            // The display name comes from the watch list by code and exchange.
                            searchedCounter.setStockName(WatchListItem.getInstance().getCounterName(seglist[0], seglist[1]));

                            // show AlertCriteria and set editable stuff
                            mSearchCounterController.dismissPopup();
                            updateTempAlert();

                            // dismiss the keyboard
                            Utility.getInstance().hideKeyboard();
                        }

                    }
                });

        // Closes without sending anything; pending edits live only in the lists, which onStart
        // clears.
        cancelButton = (Button) rootView.findViewById(R.id.alertcriteria_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // just remove and don't upload
                removeFromFragment();
            }
        });

        Button saveButton = (Button) rootView.findViewById(R.id.alertcriteria_button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validates and sends all pending changes.
                submitAlertUpdate();
            }
        });
        // use the listview to handle input for each row
        mAdapter = new AlertCriteriaAdapter();
        listview.setAdapter(mAdapter);
        // Applies the mode-based visibility once the views exist.
        refreshView();
        return rootView;
    }

    /**
     * Hides the navbar, the cancel button and its container in main-menu mode, and shows them
     * otherwise.
     */
    private void refreshView() {
        if (isMainMenuAlertCriteria) {
            textViewNavbar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            layoutBtnCancel.setVisibility(View.GONE);
        } else {
            textViewNavbar.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            layoutBtnCancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every start discards unsaved edits and reloads from the server. setupTempAlert runs after
     * searchedCounter is set, so the draft uses the page's counter, and before the query, so the
     * draft is not touched by the reply.
     */
    @Override
    public void onStart() {
        super.onStart();
        selectedAlertList.clear();
        otherAlertList.clear();
        insertAlertList.clear();
        deletedAlertList.clear();
        getResponse = false;
        // The draft is cleared before the price box, which is why the watcher is detached below.
        tempAlert = null;
        // prevent onTextChanged to run onStart
        textFieldPrice.removeTextChangedListener(priceTW);
        textFieldPrice.setText("");
        textFieldPrice.addTextChangedListener(priceTW);
        dropdownTable_Type.setSelectedIndex(0);
        dropdownTable_Freq.setSelectedIndex(0);

        // only for secondary page
        if (selectedStockCounter != null && !isMainMenuAlertCriteria) {
            searchedCounter = selectedStockCounter;
        }

        // Builds the draft, sends the query and sets the placeholder state; getResponse is false
        // here, so the placeholder starts hidden.
        setupTempAlert();
        queryAlertCriteria();
        updateNoCounterView();
    }

    /**
     * In secondary mode selectedStockCounter must already be set, since its exchange is read here.
     * An exchange outside the user's list shows the translated warning and closes the page.
     */
    @Override
    public void onResume() {
        super.onResume();
        // consider sec-page only
        if (!isMainMenuAlertCriteria) {
            // if the exchange is not accessible, popup warning and dismiss
            if (!SLEnvironment.getInstance().getUserSettings().getExchangeCodes().contains(selectedStockCounter.getExchCode())) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MARKET_NO_ACCESS"), getResources().getString(R.string.button_ok), null, null);
                removeFromFragment();
            }
        }
    }

    /**
     * Called before a secondary page is shown; it also fills searchedCounter so the draft and the
     * search field use this counter.
     */
    public void selectStockCounter(StockCounter stockCounter) {
        selectedStockCounter = stockCounter;
        searchedCounter = selectedStockCounter;
    }

    public void setMainMenuAlertCriteria(boolean mainMenuAlertCriteria) {
        isMainMenuAlertCriteria = mainMenuAlertCriteria;
    }

    /**
     * In secondary mode with no searched counter it returns and leaves tempAlert as it was, which
     * is null after onStart. Main-menu mode makes sure selectedStockCounter exists. Otherwise it
     * creates a default draft and fills it from the form.
     */
    public void setupTempAlert(){

        if (!isMainMenuAlertCriteria) {
            // secondary page needs a searched counter
            if (searchedCounter == null)
                return;
        } else {
            // main page has no selected counter, so use an empty one
            if (selectedStockCounter == null){
                selectedStockCounter = new StockCounter();
            }

        }

        tempAlert = new AlertCriteria();
        updateTempAlert();

    }

    /**
     * Always sets the translated text. When getResponse is true it shows the text and its parent
     * and brings both to the front, and otherwise it hides both; the parent must be a
     * RelativeLayout for the casts.
     */
    private void updateNoCounterView() {
        textViewNoCounter.setText(LanguageManager.getInstance().translate("ALERT_CRIT_NO_COUNTER"));

        if (getResponse) {
            textViewNoCounter.setVisibility(View.VISIBLE);

            ((RelativeLayout) textViewNoCounter.getParent()).setVisibility(View.VISIBLE);
            ((RelativeLayout) textViewNoCounter.getParent()).bringToFront();
            textViewNoCounter.bringToFront();

        } else {
            textViewNoCounter.setVisibility(View.INVISIBLE);
            ((RelativeLayout) textViewNoCounter.getParent()).setVisibility(View.INVISIBLE);
        }

    }

    /**
     * With no counter it only clears the search text and leaves the draft alone. Otherwise it
     * shows "code:exch" and copies the counter, both dropdowns and the untrimmed price into
     * tempAlert, which must not be null here.
     */
    private void updateTempAlert(){

        if (searchedCounter == null) {
            mSearchCounterController.setText("");
        } else {
            mSearchCounterController.setText(searchedCounter.getStockCode() + ":" + searchedCounter.getExchCode());

            tempAlert.stockCode = searchedCounter.getStockCode();
            tempAlert.stockName = searchedCounter.getStockName();
            tempAlert.stockExch = searchedCounter.getExchCode();
            // The type dropdown passes its index, while the frequency dropdown passes its label
            // text.
            tempAlert.updateAlertType(dropdownTable_Type.getSelectedIndex());
            tempAlert.updateAlertFreq(dropdownTable_Freq.getSelectedItem());
            tempAlert.alertValue = textFieldPrice.getText().toString();

        }

    }

    /**
     * Queries the alert criteria and splits them into the selected counter's alerts and the others
     */
    private void queryAlertCriteria() {

        // A secondary page without a counter sends no query, so its lists stay empty.
        if (!isMainMenuAlertCriteria) {
            if (selectedStockCounter == null) {
                return;
            }
        } else {
            if (selectedStockCounter == null){
                // Main-menu mode compares the reply against this new counter; alerts that match
                // none of its fields land in otherAlertList.
                selectedStockCounter = new StockCounter();
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("mode", "query");

        // The spinner is hidden on every path of both callbacks.
        showLoadingSpinner();

        HttpController.getInstance().sendRequest(Trading.alertCriteriaUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String value) {
                        // A server error hides the spinner and returns without setting
                        // getResponse, so the lists stay empty.
                        ServerError error = ServerError.parse(value);
                        if (error != null) {
                            hideLoadingSpinner();
                            return;
                        }

                        // A null reply is treated as empty, has no "<D>" and so only marks the
                        // response and refreshes.
                        if (value == null)
                            value = "";

                        // The reply is cut at "><" and each piece parsed as one name and value
                        // pair. An "acid" piece starts a new alert and the following pieces fill
                        // it, so the reply must begin each alert with its "acid".
                        if (value.contains("<D>")) {

                            String[] alertStrings = value.split("><");
                            // This local draft shadows the field, so the form's tempAlert is left
                            // alone.
                            AlertCriteria tempAlert = null;
                            for (int i = 0; i < alertStrings.length; i++) {
                                NameValue pair = NameValue.parse(alertStrings[i]);
                                if (pair.name.equals("acid")) {
                                    // a new alert starts, store the previous one
                                    if (tempAlert != null){
                                        // On the next "acid" the finished alert is filed by
                                        // comparing its code and exchange with
                                        // selectedStockCounter.
                                        if (tempAlert.stockCode.equals(selectedStockCounter.getStockCode()) && tempAlert.stockExch.equals(selectedStockCounter.getExchCode())) {
                                                selectedAlertList.add(tempAlert);
                                          } else {
                                                otherAlertList.add(tempAlert);
                                        }
                                    }
                                    tempAlert = new AlertCriteria();
                                    tempAlert.alertID = pair.value;
                                    // Loaded alerts start in query mode, which save skips until an
                                    // edit sets them to update.
                                    tempAlert.alertMode = Trading.AlertAction.AlertQuery;

                                } else if (pair.name.equals("name")) {
                                    tempAlert.stockName = pair.value;
                                } else if (pair.name.equals("code")) {
                                    tempAlert.stockCode = pair.value;
                                } else if (pair.name.equals("exch")) {
                                    tempAlert.stockExch = pair.value;
                                } else if (pair.name.equals("type")) {
                                    // Splits the joined value, for example "LPE" into "LP" and
                                    // "E".
                                    tempAlert.setAlertType(pair.value);
                                } else if (pair.name.equals("val")) {
                                    tempAlert.alertValue = pair.value;
                                } else if (pair.name.equals("status")) {
                                    tempAlert.status = pair.value;
                                }
                            }

                            // add last fully loaded one
                            if (tempAlert != null){
                                // Same filing as above, for the final alert, which no later "acid"
                                // closes.
                                if (tempAlert.stockCode.equals(selectedStockCounter.getStockCode()) && tempAlert.stockExch.equals(selectedStockCounter.getExchCode())) {
                                        selectedAlertList.add(tempAlert);
                                  } else {
                                        otherAlertList.add(tempAlert);
                                }
                            }

                        }

                        // Reached for both a "<D>" reply and a reply without alerts; the list
                        // refreshes in both cases.
                        getResponse = true;
                        mAdapter.notifyDataSetChanged();
                        hideLoadingSpinner();
                    }
                }, new ResponseCallback() {
                    @Override
                    protected void run(String value) {
                        hideLoadingSpinner();
                    }
                }, params, null, WatchListItem.getMainHandler());

    }

    /**
     * Steps in order: every value must be a positive number, the total must not exceed the user's
     * limit, no two alerts may match, then one request per change. Any failed check shows a
     * translated message and sends nothing.
     */
    private void submitAlertUpdate() {

        boolean allMatchNum = true;
        // "1.5" passes, while "0", "-2" and "abc" fail; an empty value throws inside Float.valueOf
        // and is caught as invalid. Deleted alerts are not checked.
        for (AlertCriteria item : insertAlertList) {
            try {
                Float val = Float.valueOf(item.alertValue);
                if (item.alertValue.length() == 0 || val <= 0) {
                    allMatchNum = false;
                    break;
                }
            } catch (Exception e) {
                allMatchNum = false;
                break;
            }
        }

        for (AlertCriteria item : selectedAlertList) {
            // Each later loop stops at once when an earlier list already failed.
            if (!allMatchNum)
                break;

            try {
                Float val = Float.valueOf(item.alertValue);
                if (item.alertValue.length() == 0 || val <= 0) {
                    allMatchNum = false;
                    break;
                }
            } catch (Exception e) {
                allMatchNum = false;
                break;
            }

        }

        for (AlertCriteria item : otherAlertList) {
            if (!allMatchNum)
                break;

            try {
                Float val = Float.valueOf(item.alertValue);
                if (item.alertValue.length() == 0 || val <= 0) {
                    allMatchNum = false;
                    break;
                }
            } catch (Exception e) {
                allMatchNum = false;
                break;
            }
        }

        if (allMatchNum == false) {
            // Incorrect Input
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PRICE_INVALID"), "OK", null, null);
            return;
        }

        // The count covers new and loaded alerts, unchanged ones included, but not deleted ones; a
        // total equal to the limit is allowed.
        int maxLimit = SLEnvironment.getInstance().getUserSettings().getMaxAlertCount();
        int currentListCount = insertAlertList.size() + selectedAlertList.size() + otherAlertList.size();
        if( currentListCount > maxLimit){
            String stringResource = LanguageManager.getInstance().translate("MAX_ALERT_EXCEED");
            AlertViewDialog.getInstance().showCenterButton(stringResource,this.getResources().getString(R.string.button_ok),null,null);
            return;
        }

        //Checking for duplicates
        ArrayList<String> listUnique = new ArrayList<String>();
        for (AlertCriteria item : insertAlertList){
            String st = String.format("%s-%s-%s-%s-%.3f-%s",item.stockCode,item.stockExch,item.alertType,item.alertFreq,Float.valueOf(item.alertValue),item.status);
            listUnique.add(st);
        }

        for (AlertCriteria item : otherAlertList){
            String st = String.format("%s-%s-%s-%s-%.3f-%s",item.stockCode,item.stockExch,item.alertType,item.alertFreq,Float.valueOf(item.alertValue),item.status);
            listUnique.add(st);
        }

        for (AlertCriteria item : selectedAlertList){
            String st = String.format("%s-%s-%s-%s-%.3f-%s",item.stockCode,item.stockExch,item.alertType,item.alertFreq,Float.valueOf(item.alertValue),item.status);
            listUnique.add(st);
        }

        // One repeated key anywhere, across all counters, blocks the whole save.
        for(String s: listUnique){
            if(Collections.frequency(listUnique, s) > 1){
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MESG_SETCRITERIA_DUP_ERROR"),"OK",null,null);
                return;
            }
        }


        // The count must equal the number of updateAlert calls below, because each reply counts it
        // down to 0. For example, one delete, two edited loaded alerts and one new alert give 4.
        numberOfQuery = 0;
        numberOfQuery = numberOfQuery + deletedAlertList.size();
        for (AlertCriteria item : otherAlertList) {
            if (item.alertMode == Trading.AlertAction.AlertQuery)
                continue;

            numberOfQuery++;
        }

        for (AlertCriteria item : selectedAlertList) {
            if (item.alertMode == Trading.AlertAction.AlertQuery)
                continue;

            numberOfQuery++;
        }

        numberOfQuery = numberOfQuery + insertAlertList.size();

        // Nothing to send: a secondary page closes, while the main menu stays as it is.
        if (numberOfQuery == 0) {
            // return back if no changes need to be sent
            if (!isMainMenuAlertCriteria) {
                removeFromFragment();
            }

            return;
        }


        // The spinner is dismissed when the count reaches 0 or -1, or by the failure callback.
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_UPDATING"));
        // Deletes go with "d", and edits and new alerts with "u"; a new alert differs from an edit
        // only by its empty alertID. The requests are asynchronous, so replies may arrive in any
        // order.
        for (AlertCriteria item : deletedAlertList) {
            updateAlert(item, "d");
        }

        for (AlertCriteria item : otherAlertList) {
            if (item.alertMode == Trading.AlertAction.AlertQuery)
                continue;

            updateAlert(item, "u");
        }

        for (AlertCriteria item : selectedAlertList) {
            if (item.alertMode == Trading.AlertAction.AlertQuery)
                continue;

            updateAlert(item, "u");
        }

        for (AlertCriteria item : insertAlertList) {
            updateAlert(item, "u");
        }
    }

    /**
     * Sends one alert's code, exchange, value, id and joined type, for example "TP" plus "E" as
     * "TPE", with action d or u, and counts the reply against numberOfQuery.
     */
    private void updateAlert(final AlertCriteria selectedAlert, String updateLabel) {

        Map<String, String> params = new HashMap<>();
        params.put("mode", "update");
        params.put("code", selectedAlert.stockCode);
        params.put("xchg", selectedAlert.stockExch);
        params.put("a", updateLabel);
        params.put("val", selectedAlert.alertValue);
        params.put("acid", selectedAlert.alertID);
        params.put("type", selectedAlert.alertType + selectedAlert.alertFreq);

        HttpController.getInstance().sendRequest(Trading.alertCriteriaUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String value) {

                        // After the batch finished or failed, later replies change nothing.
                        if (numberOfQuery == 0 || numberOfQuery == -1) {
                            // if there is a server error(flag = -1), or it has
                            // been completed
                            return;
                        }

                        // The first server error sets -1, so the page reloads or closes straight
                        // away without the success message, while other requests may still be in
                        // flight.
                        ServerError error = ServerError.parse(value);
                        if (error != null) {
                            numberOfQuery = -1;
                        }

                        // A successful reply counts down; the one that reaches 0 shows the
                        // translated save message.
                        if (numberOfQuery != -1) {
                            numberOfQuery--;
                            if (numberOfQuery == 0) {
                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("EDITOR_SAVE_DONE"), "OK", null, null);
                            }
                        }

                        if (numberOfQuery == 0 || numberOfQuery == -1) {
                            // Hide Loading Spinner
                            LoadSpinnerDialog.getInstance().dismiss();
                            // Main-menu mode repeats onStart's reset and queries again, so the
                            // list shows the server's state.
                            if (isMainMenuAlertCriteria) {
                                // clear all the list and update
                                selectedAlertList.clear();
                                otherAlertList.clear();
                                insertAlertList.clear();
                                deletedAlertList.clear();
                                getResponse = false;
                                tempAlert = null;
                                // prevent onTextChanged to run here
                                textFieldPrice.removeTextChangedListener(priceTW);
                                textFieldPrice.setText("");
                                textFieldPrice.addTextChangedListener(priceTW);
                                dropdownTable_Type.setSelectedIndex(0);
                                dropdownTable_Freq.setSelectedIndex(0);
                                setupTempAlert();
                                queryAlertCriteria();
                                updateNoCounterView();
                            } else {
                                removeFromFragment();
                            }
                        }

                    }
                }, new ResponseCallback() {
                    @Override
                    protected void run(String value) {
                        // Dismisses the spinner and closes a secondary page; numberOfQuery is left
                        // unchanged.
                        LoadSpinnerDialog.getInstance().dismiss();
                        if (!isMainMenuAlertCriteria) {
                            removeFromFragment();
                        }
                    }
                }, params, null, WatchListItem.getMainHandler());

    }

    /**
     * Builds one pair per JSON object from its "id" and its HTML-unescaped "name". A JSONException
     * stops the loop and returns the pairs read so far.
     */
    public List<SLMap> getAlertCriteriaList() {

        List<SLMap> itemList = new ArrayList<SLMap>();

        try {
            for (int i = 0; i < alertCriteriaList.length(); i++) {
                JSONObject currentItemMap = alertCriteriaList.getJSONObject(i);
                SLMap item = new SLMap(currentItemMap.getString("id"), StringEscapeUtils.unescapeHtml4(currentItemMap.getString("name")));
                itemList.add(item);
            }
        } catch (JSONException e) {

        }

        return itemList;
    }

    /**
     * Returning true marks the key as handled after the fragment closes itself.
     */
    @Override
    public boolean onBackPressed() {
        removeFromFragment();
        return true;
    }

    /**
     * Holds a row's views, stored as the row's tag so recycled rows skip the lookups.
     */
    private class ViewHolder {

        private ImageView buttonDelete;
        private TextView buttonDeleteConfirm;
        private RelativeLayout buttonDeleteCancel;
        private TextView labelName;
        private TextView labelCode;
        private ToggleButton toggleButtonType;
        private ToggleButton toggleButtonFreq;
        private EditText editTextPrice;
        private CheckBox checkBox;
        private LinearLayout checkboxContainer;
    }

    /**
     * Shows new, selected and other alerts as one list in that order; deleted alerts are not
     * shown.
     */
    public class AlertCriteriaAdapter extends BaseAdapter {

        /**
         * Inverse of datalist_freq's order; any other letter falls back to 0.
         */
        public int getFreqIndex(String item) {

            if (item.equals("O")) {
                return 0;
            } else if (item.equals("E")) {
                return 1;
            }

            return 0;
        }

        /**
         * Positions are fixed here, so they match the dropdown only while the resource lists its
         * types in this order; unknown types give 0.
         */
        public int getTypeIndex(String item) {

            if (item.equals("HP")) {
                return 0;
            } else if (item.equals("LP")) {
                return 1;
            } else if (item.equals("TP")) {
                return 2;
            } else if (item.equals("MXP")) {
                return 3;
            } else if (item.equals("MNP")) {
                return 4;
            } else if (item.equals("CVOL")) {
                return 5;
            }
            return 0;
        }

        /**
         * Maps a row to its list: with 2 new, 3 selected and 4 other alerts, row 1 is new[1], row
         * 4 is selected[2] and row 7 is other[7-3-2=2]. A row past the end throws.
         */
        public AlertCriteria getAlertFromIndex(int index) {
            AlertCriteria item;
            if (index < insertAlertList.size()) {
                item = insertAlertList.get(index);
            } else if (index < insertAlertList.size() + selectedAlertList.size()) {
                item = selectedAlertList.get(index - insertAlertList.size());
            } else {
                item = otherAlertList.get(index - selectedAlertList.size() - insertAlertList.size());
            }

            return item;
        }

        /**
         * Shows no rows while selectedStockCounter is null, which only a secondary page without a
         * counter leaves so.
         */
        @Override
        public int getCount() {
            if (selectedStockCounter == null) {
                return 0;
            } else {
                return insertAlertList.size() + selectedAlertList.size() + otherAlertList.size();
            }
        }

        /**
         * Rows are read through getAlertFromIndex instead.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rebinds a recycled or new row; every listener is replaced on each bind so it acts on
         * this row's position.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.view_alertcriteria_item, parent, false);

                final ViewHolder holder = new ViewHolder();
                holder.toggleButtonType = (ToggleButton) view.findViewById(R.id.dropdown_alertcriteria_item_type);
                holder.toggleButtonFreq = (ToggleButton) view.findViewById(R.id.dropdown_alertcriteria_item_freq);
                holder.buttonDelete = (ImageView) view.findViewById(R.id.delete_alertcriteria_item_btn);
                holder.buttonDeleteConfirm = (TextView) view.findViewById(R.id.deleteconfirm_alertcriteria_btn);
                holder.buttonDeleteCancel = (RelativeLayout) view.findViewById(R.id.canceldelete_alertcriteria_btn);
                holder.labelName = (TextView) view.findViewById(R.id.labelName_alertcriteria_item);
                holder.labelCode = (TextView) view.findViewById(R.id.labelCode_alertcriteria_item);
                holder.editTextPrice = (EditText) view.findViewById(R.id.price_alertcriteria_item);
                holder.checkboxContainer = (LinearLayout)view.findViewById(R.id.layout_checkbox);
                holder.checkBox = (CheckBox)view.findViewById(R.id.chkbox);

                view.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) view.getTag();
            // Clearing the old listener first stops setChecked below from firing a recycled row's
            // listener against its previous alert.
            holder.checkBox.setOnCheckedChangeListener(null);
            ToggleButton dropdownAlertTypeButton =  holder.toggleButtonType;
            ToggleButton dropdownAlertFreqButton = holder.toggleButtonFreq;

            // New spinners are bound on each call. Their listeners look up the alert by position
            // when they fire, so the row must be rebound after the lists change, which
            // notifyDataSetChanged does.
            final PopupSpinner dropdownType = new PopupSpinner(dropdownAlertTypeButton, datalist_type, PopupSpinner.PopupDirection.Down, 0, false);
            final PopupSpinner dropdownFreq = new PopupSpinner(dropdownAlertFreqButton, datalist_freq, PopupSpinner.PopupDirection.Down);

            final AlertCriteria alert = getAlertFromIndex(position);
            final ImageView delBtn = holder.buttonDelete;
            final TextView delConfirmBtn = holder.buttonDeleteConfirm;
            // The confirm button reads the row from its tag.
            delConfirmBtn.setTag(position);
            final RelativeLayout cancelDeleteBtn = holder.buttonDeleteCancel;
            final LinearLayout checkboxLayout = holder.checkboxContainer;
            final CheckBox checkbox = holder.checkBox;

            // Deleting takes two steps: the icon reveals confirm and cancel, and only confirm
            // removes.
            delBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    delBtn.setVisibility(View.GONE);
                    delConfirmBtn.setVisibility(View.VISIBLE);
                    cancelDeleteBtn.setVisibility(View.VISIBLE);
                }
            });

            cancelDeleteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Restores the icon only if it was hidden; the same call resets rows on
                    // rebind.
                    if (delBtn.getVisibility() == View.GONE) {
                        delBtn.setVisibility(View.VISIBLE);
                        delConfirmBtn.setVisibility(View.GONE);
                        cancelDeleteBtn.setVisibility(View.INVISIBLE);
                    }
                }
            });

            delConfirmBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A new alert is simply dropped and sends nothing. A loaded alert leaves its
                    // list and goes to deletedAlertList in delete mode, to be sent with "d". With
                    // 1 new and 2 selected alerts, row 2 removes selected[1].
                    int index = (int) v.getTag();
                    AlertCriteria item;
                    if (index < insertAlertList.size()) {
                        item = insertAlertList.get(index);
                        insertAlertList.remove(index);
                    } else if (index < insertAlertList.size() + selectedAlertList.size()) {
                        item = selectedAlertList.get(index - insertAlertList.size());
                        selectedAlertList.remove(index - insertAlertList.size());
                        item.alertMode = Trading.AlertAction.AlertDelete;
                        deletedAlertList.add(item);
                    } else {
                        item = otherAlertList.get(index - selectedAlertList.size() - insertAlertList.size());
                        otherAlertList.remove(index - selectedAlertList.size() - insertAlertList.size());
                        item.alertMode = Trading.AlertAction.AlertDelete;
                        deletedAlertList.add(item);
                    }
                    notifyDataSetChanged();
                }
            });

            // reset the delete buttons
            cancelDeleteBtn.performClick();

            // Names may carry HTML entities and are unescaped for display.
            holder.labelName.setText(StringEscapeUtils.unescapeHtml4(alert.stockName));
            holder.labelCode.setText(alert.printCodeExchange());

           final EditText priceText = (EditText) holder.editTextPrice;
            priceText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            priceText.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // cell may be re-use by view. So we need to remove previous assign text changed listener
            TextWatcher oldWatcher = (TextWatcher) priceText.getTag();
            // Without this removal a recycled row would also write into the alert it showed
            // before.
            if (oldWatcher != null) {
                priceText.removeTextChangedListener(oldWatcher);
            }

            // oldWatcher should be recycled, so redefined
            TextWatcher newWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Looks the alert up again by position when the text changes.
                    AlertCriteria item = getAlertFromIndex(position);

                    try {
                        // Compares numbers, not text, so "1.50" against a stored "1.5" counts as
                        // unchanged and leaves the mode alone.
                        if (priceText.getText().length() > 0 && item.alertValue.length() > 0){
                            Float currentTextval = Float.valueOf(priceText.getText().toString());
                            Float itemVal = Float.valueOf( item.alertValue);
                            if (currentTextval.equals(itemVal)) {
                                // no update if the text has not change from last time input
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // When one of the texts is not a number, they are not the same number: the
                        // new text is stored, so a refused value such as "2..4" can be corrected.
                    }

                    // Rows at or past the insert count are loaded alerts, so an edit marks them
                    // for sending; new alerts are already in update mode.
                    if (position >= insertAlertList.size()){
                        item.alertMode = Trading.AlertAction.AlertUpdate;
                    }

                    // An empty box stores "0", which save rejects as not positive.
                    if (priceText.getText().length() == 0) {
                        item.alertValue = "0";
                    } else {
                        // The box's text goes through the utility's abbreviation parser, and the
                        // result's text form is stored.
                        item.alertValue = Utility.getInstance().parseAbbreviatedNumber(priceText.getText().toString()).toString();
                    }

                    // A red border marks an empty price.
                    if(priceText.getText().toString().trim().isEmpty()){
                        priceText.setBackgroundResource(R.drawable.shape_red_border);
                    }else {
                        priceText.setBackgroundResource(R.drawable.textfield_dark_bg);
                    }

                }
            };

            // The watcher is stored for the next bind to remove. The text is set before the
            // watcher is added, so filling the box does not mark the alert as updated.
            priceText.setTag(newWatcher);
            priceText.setText(alert.alertValue);

            priceText.addTextChangedListener(newWatcher);

            if(alert.alertValue.isEmpty()){
                priceText.setBackgroundResource(R.drawable.shape_red_border);
            }else {
                priceText.setBackgroundResource(R.drawable.textfield_dark_bg);
            }

            // A recycled row may still hold focus; clearing it also hides the keyboard.
            if (priceText.hasFocus()) {
                priceText.clearFocus();
                Utility.getInstance().hideKeyboard();
            }

            // Only alerts with a server status show the checkbox; new alerts have an empty status.
            if(alert.status.isEmpty()){
                checkboxLayout.setVisibility(View.GONE);
            }else {
                checkboxLayout.setVisibility(View.VISIBLE);
            }

            checkbox.setChecked(alert.isSelected);
            // Ticking sets update mode and shows the translated reactivation note. Unticking sets
            // query mode, so save skips the alert even if other fields of it were edited.
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        alert.isSelected = true;
                        alert.alertMode = Trading.AlertAction.AlertUpdate;
                        String messageText = LanguageManager.getInstance().translate("ALERT_CRIT_REACTIVATION_MSG");
                        AlertViewDialog.getInstance().showCenterButton(messageText,getResources().getString(R.string.button_ok),null,null);
                    }else {
                        alert.isSelected = false;
                        alert.alertMode = Trading.AlertAction.AlertQuery;
                    }
                }
            });

            // check data to show right index
            dropdownType.setSelectedIndex(getTypeIndex(alert.alertType));
            // The listener is set after the initial selection, and any pick marks the alert for
            // update.
            dropdownType.setOnSelectListener(new PopupSpinner.OnSelectAction() {

                @Override
                public void DoAction(int selectedIndex) {
                    AlertCriteria alert = getAlertFromIndex(position);
                    alert.updateAlertType(selectedIndex);
                    alert.alertMode = Trading.AlertAction.AlertUpdate;
                }
            });

            dropdownFreq.setSelectedIndex(getFreqIndex(alert.alertFreq));
            dropdownFreq.setOnSelectListener(new PopupSpinner.OnSelectAction(){
                @Override
                public void DoAction(int selectedIndex){
                    AlertCriteria alert = getAlertFromIndex(position);
                    // Turns the picked index into its label, and updateAlertFreq turns that into
                    // the letter.
                    alert.updateAlertFreq(datalist_freq[selectedIndex]);
                    alert.alertMode = Trading.AlertAction.AlertUpdate;
                }
            });

            return view;
        }

        /**
         * Toggles the soft keyboard with the SHOW_FORCED flag through the context's input method
         * service.
         */
        public void showSoftKeyboard(Context context, View view){
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        }
    }


}
