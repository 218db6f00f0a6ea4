/*
 * Edits one watch list: renames it, adds counters found through the search field, reorders them by
 * drag and removes them, then pushes the result to the server and rewrites the local copy from the
 * reply. setWatchList must supply the list and its parent before the view is built. onStart
 * snapshots the stored counters into originalWatchList and clears delList, and every edit then
 * works on watchList and delList in memory only. Picking a searched counter may first open one or
 * more terms views, which call back into the public setup, accept and reject methods by
 * reflection. Saving runs an optional rename request, then a sync request whose reply replaces the
 * stored counters inside one database transaction, and finally closes the editor.
 */
package com.gartador.stocktrader.ui.isl.WatchList;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.ui.utils.BackPressListener;
import com.gartador.stocktrader.ui.utils.TermsConditionView;
import com.gartador.stocktrader.user.ClientAccount;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.Utility;
import app.core.db.DBController;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Implements BackPressListener so the back key opens the same save-or-discard prompt as the
 * on-screen back button.
 */
public class WatchListEditorVC extends BaseFragment implements BackPressListener {

    private EditText wlNameField;
    /**
     * Set by the name field's watcher once the text differs from mWatchListName, and never set
     * back by that watcher; cleared by onStart, saveDone and after a rejected name.
     */
    private boolean isWatchListnameChanged;
    /**
     * Name the list had when the view was built, taken from the account's branch; used to detect
     * name edits and to revert them.
     */
    private String mWatchListName;
    /**
     * Server id of the edited list, taken from the account key; sent as wId and used for every
     * local store lookup.
     */
    private String wl_id;
    private TextView wlBar;
    private SLSearchCounterController mSLSearchCounterView;
    /**
     * Counter picked in the search field; null until a pick, and set back to null when a market or
     * SPDJI disclaimer is rejected.
     */
    private StockCounter searchedCounter;
    /**
     * Working order of the counters, as shown and as sent; position matters, since
     * postWatchListSync compares each index with originalWatchList.
     */
    private List<StockCounter> watchList;
    private WatchListDetailAdapter mAdapter;
    private TextView nodataView;
    /**
     * Counters removed in this session; a re-added counter is taken out again, and only those
     * present in originalWatchList are sent as deletions.
     */
    private ArrayList<StockCounter> delList;
    /**
     * Snapshot of "exch-stock" keys in stored order, taken in onStart; the baseline for the add,
     * update and delete decisions.
     */
    private ArrayList<String> originalWatchList;
    private DragSortListView listView;
    private ClientAccount mUserWatchList;
    /**
     * Fragment that hosts the editor; the save and cancel buttons remove it as well.
     */
    private BaseFragment parentFragment;

    /**
     * Accept callback of the FEIP view, found by name in actionAfterTC, so it must keep this name
     * and take no parameters.
     */
    public void onAcceptFEIPDisclaimer() {
        SLEnvironment
                .getInstance()
                .getUserSettings()
                .getAcceptedTerms()
                .put("FEIP", true);
    }

    /**
     * Accept callback of the SS view, found by name in actionAfterTC; records SS as accepted in
     * the user settings.
     */
    public void onAcceptSSDisclaimer() {
        SLEnvironment
                .getInstance()
                .getUserSettings()
                .getAcceptedTerms()
                .put("SS", true);
    }

    /**
     * Accept callback of the market terms view: records the picked counter's upper-cased exchange
     * code as accepted, then runs actionAfterTC for the further disclaimers. Needs searchedCounter
     * to be non-null.
     */
    public void onAcceptMKTDisclaimer() {
        SLEnvironment
                .getInstance()
                .getUserSettings()
                .getAcceptedTerms()
                .put(searchedCounter.getExchCode().toUpperCase(), true);

        // A US exchange, as OrderLookup decides, also marks NYS, NMS, ASE and ARCA as accepted, so
        // accepting one of them sets all four keys.
        if (OrderLookup.getInstance().isUsExchange(searchedCounter.getExchCode().toUpperCase())){
            SLEnvironment
                    .getInstance()
                    .getUserSettings()
                    .getAcceptedTerms()
                    .put("NYS", true);
            SLEnvironment
                    .getInstance()
                    .getUserSettings()
                    .getAcceptedTerms()
                    .put("NMS", true);
            SLEnvironment
                    .getInstance()
                    .getUserSettings()
                    .getAcceptedTerms()
                    .put("ASE", true);
            SLEnvironment
                    .getInstance()
                    .getUserSettings()
                    .getAcceptedTerms()
                    .put("ARCA", true);
        }

        // Runs only after acceptance, so the FEIP and SS checks follow the market terms rather
        // than replacing them.
        actionAfterTC();
    }

    /**
     * Accept callback of the SPDJI view opened when a counter is picked. Clears the expired flag
     * of every market, then opens the market terms view if the exchange still needs one, or else
     * goes straight to actionAfterTC.
     */
    public void onAcceptSPDJITC() {
        String exchCode = searchedCounter.getExchCode().toUpperCase();
        for (String exchange : SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().keySet()){
            MarketInfo exchangeInfo = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchange);
            if (exchangeInfo.getExpired()){
                exchangeInfo.setExpired(false);
            }
        }

        // Same reflective setup as setupMKTTC; the three names must match public no-argument
        // methods of this class, or getDeclaredMethod throws and the error path below runs.
        if (TermsConditionView.isTermsRequired(exchCode.toUpperCase())) {
            String tcUrl = Trading.xxxMarketUrl.replace("xxx", exchCode.toUpperCase());
            try {
                TermsConditionView stc = new TermsConditionView(tcUrl, this.getClass().getDeclaredMethod("setupMKTDisclaimer", null), this.getClass().getDeclaredMethod("onRejectMKTDisclaimer", null), this.getClass().getDeclaredMethod("onAcceptMKTDisclaimer", null), this);
                ((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(stc);
            } catch (Exception e) {
                // Any failure, including a method that cannot be found, shows a generic error
                // whose OK runs onRejectMKTDisclaimer, clearing the pick.
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), new Runnable() {
                    @Override
                    public void run() {
                        onRejectMKTDisclaimer();
                    }
                }, WatchListItem.getMainHandler());
            }
        } else {
            actionAfterTC();
        }
    }

    private void actionAfterTC(){
        // Opens the FEIP and SS views independently when foreign-market warnings are on, that kind
        // of terms is still required, the exchange is not local and the counter is blocked. Both
        // can open in one call, one added over the other, and neither has a reject method, so
        // declining leaves searchedCounter set.
        if (SLEnvironment.getInstance().getShowRWS_ForeignMarket() && TermsConditionView.isTermsRequired("FEIP") && !SLEnvironment.getInstance().isLocalExchangeCode(searchedCounter.getExchCode()) && WatchListItem.getInstance().isCounterBlocked(searchedCounter.getStockCode(), searchedCounter.getExchCode())){
            //show FEIP Disclaimer
            String tcUrl = Trading.feipUrl;
            try {
                TermsConditionView stc = new TermsConditionView(tcUrl, this.getClass().getDeclaredMethod("setupFEIPDisclaimer", null), null, this.getClass().getDeclaredMethod("onAcceptFEIPDisclaimer", null), this);
                ((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(stc);
            } catch (Exception e) {
                // Errors here only show an alert; the pick is kept.
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), null, WatchListItem.getMainHandler());
            }
        }

        if (SLEnvironment.getInstance().getShowRWS_ForeignMarket() && TermsConditionView.isTermsRequired("SS") && !SLEnvironment.getInstance().isLocalExchangeCode(searchedCounter.getExchCode()) && WatchListItem.getInstance().isCounterBlocked(searchedCounter.getStockCode(), searchedCounter.getExchCode())){
            //show SS Disclaimer
            String tcUrl = Trading.feipUrl;
            try {
                TermsConditionView stc = new TermsConditionView(tcUrl, this.getClass().getDeclaredMethod("setupSSDisclaimer", null), null, this.getClass().getDeclaredMethod("onAcceptSSDisclaimer", null), this);
                ((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(stc);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), null, WatchListItem.getMainHandler());
            }
        }
    }

    /**
     * Returns true only when the trimmed name differs from mWatchListName, is not blank, passes
     * the allowed-character check where it applies, and matches no stored sub-menu branch. Callers
     * treat false as a rejection and put the old name back, so a name edited back to the original
     * also ends there.
     */
    private boolean checkWLName() {

        //compare wlname
        if (wlNameField.getText().toString().trim().equals(mWatchListName)) {
            // Trimmed text equal to the old name counts as no change, and no alert is shown.
            return false;
        } else {

            if (wlNameField.getText().toString().trim().isEmpty() || wlNameField.getText().toString().replace(" ", "").length() == 0) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WL_EDITOR_NAME_EMPTY"), "OK", null, null);
                return false;
            }else{
                // The character check runs only while the user settings report isRefreshing, with
                // the allowed set taken from getSelectedCodes.
                if (SLEnvironment.getInstance().getUserSettings().isRefreshing() && !Utility.containsOnlyAllowedChars(wlNameField.getText().toString(), SLEnvironment.getInstance().getUserSettings().getSelectedCodes())){
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_SPE_CHAR"), "OK", null, null);
                    return false;
                }

                //check whether watch list name is same as the name includes in the watch list
                List<ClientAccount> subMenusArray = LocalSettingsStore.getInstance().getSubMenus();
                // Exact, case-sensitive match of the trimmed text against every stored sub-menu's
                // branch.
                for (ClientAccount user : subMenusArray) {
                    if (user.getBranch().equals(wlNameField.getText().toString().trim())) {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WL_EDITOR_NAME_SAME"), "OK", null, null);
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Sends the whole edited list in one request. Each counter becomes tag:exch:stock in allCtr,
     * where the tag is add for a key not in originalWatchList, N for a key still at its original
     * index and upd for one that moved. For example, original [A-1, B-2] and current [C-3, A-1,
     * B-2] give add:C:3,upd:A:1,upd:B:2, because inserting at the top shifts the others.
     */
    private void postWatchListSync() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("wId", wl_id);

        String allCtr = "";
        for (int i = 0; i < watchList.size(); i++) {
            String counterName;
            String code = watchList.get(i).getExchCode() + "-" + watchList.get(i).getStockCode();
            if (originalWatchList.contains(code)){

                if(originalWatchList.indexOf(code) == i){
                    counterName = "N";
                }else{
                    counterName = "upd";
                }
            }else{
                counterName = "add";
            }
            // Comma-joined with no separator before the first item; an empty list leaves allCtr as
            // an empty string.
            allCtr += (allCtr.isEmpty() ? "" : ",") + counterName + ":" + watchList.get(i).getExchCode() + ":" + watchList.get(i).getStockCode();
        }
        params.put("allCtr", allCtr);

        String delCtr = "";
        for (int j = 0; j < delList.size(); j++) {
            // Deleted counters that were never stored are dropped here, so removing a counter
            // added in the same session sends nothing for it.
            if (originalWatchList.contains(delList.get(j).getExchCode() + "-" + delList.get(j).getStockCode())){
                delCtr += (delCtr.isEmpty() ? "" : ",") + delList.get(j).getExchCode() + ":" + delList.get(j).getStockCode();
            }
        }
        params.put("delCtr", delCtr);

        // The success, server-error and JSONException paths each call saveDone, which dismisses
        // this spinner.
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_UPDATING"));

        HttpController
                .getInstance()
                .sendRequest(Trading.watchListSyncListUrl, new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        // A parsed ServerError skips every local change and just closes through
                        // saveDone.
                        ServerError error = ServerError.parse(response);
                        if (error == null) {
                            // All deletes and inserts share one transaction: it is marked
                            // successful only after the last row, and endTransaction in finally
                            // rolls it back if parsing fails partway.
                            DBController.getInstance().getUserDatabase().beginTransaction();
                            try {
                                // A list the user emptied is cleared locally here, so it ends up
                                // empty even when the reply has no row for wl_id.
                                if (originalWatchList.size() != 0 && watchList.size() == 0) {
                                    LocalSettingsStore.getInstance().deleteWatchListCounters(wl_id);
                                }
                                JSONObject responseObj = new JSONObject(response);

                                // Each row is an array: [0] watch list id, [1] counter id, [2]
                                // exchange code, [3] stock code, [4] record id.
                                JSONArray ctrList = responseObj.getJSONArray("WatchList_CTR");
                                Map<String, String> processedWL = new HashMap<String, String>();

                                for (int i = 0; i < ctrList.length(); i++) {
                                    JSONArray addCtr = ctrList.getJSONArray(i);

                                    String mWl_id = addCtr.getString(0);
                                    // The first row seen for a watch list id wipes that list's
                                    // stored counters, so the reply replaces them rather than
                                    // adding to them; later rows for the same id only insert.
                                    if (!processedWL.containsKey(mWl_id)) {
                                        LocalSettingsStore.getInstance().deleteWatchListCounters(mWl_id);
                                        processedWL.put(mWl_id, null);
                                    }

                                    // A row with -- as exchange or stock code inserts nothing but
                                    // still wipes its list, so such a row alone leaves that list
                                    // empty.
                                    if (!addCtr.getString(2).equals("--") && !addCtr.getString(3).equals("--")) {
                                        StockCounter stock = new StockCounter();

                                        stock.setCounterID(addCtr.getString(1));
                                        stock.setExchCode(addCtr.getString(2));
                                        stock.setStockCode(addCtr.getString(3));
                                        // The display name comes from the local counter lookup,
                                        // not from the reply.
                                        stock.setStockName(WatchListItem.getInstance().getCounterName(stock.getStockCode(), stock.getExchCode()));
                                        stock.setRecordID(addCtr.getString(4));
                                        LocalSettingsStore.getInstance().insertWatchListCounter(stock, addCtr.getString(0));
                                    }
                                }
                                DBController.getInstance().getUserDatabase().setTransactionSuccessful();
                                // Tells receivers of the watch-list refresh action that the editor
                                // altered the list, after the new rows are in place.
                                Intent in = new Intent("com.gartador.stocktrader.mobile.islwatchlist.refresh");
                                in.putExtra("data", "Editor");
                                in.putExtra("Watch List Altered", true);
                                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(in);
                                saveDone();
                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("EDITOR_SAVE_DONE"), "OK", null, null);
                            } catch (JSONException e) {
                                saveDone();
                                if (Trading.debugEnabled) {
                                    e.printStackTrace();
                                }
                            }finally {
                                DBController.getInstance().getUserDatabase().endTransaction();
                            }
                        } else {
                            saveDone();
                        }
                    }
                }, null, params, null, WatchListItem.getWorkerHandler());
    }

    /**
     * Shared end of every save path: dismisses the spinner, clears the rename flag and removes
     * this fragment. Removal is posted to the main handler because saveDone can be reached from
     * the sync callback, which is given the worker handler.
     */
    private void saveDone() {
        LoadSpinnerDialog.getInstance().dismiss();
        this.isWatchListnameChanged = false;
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                removeFromFragment();
            }
        });
    }

    /**
     * Entry point for saving. Marks each counter valid or invalid by whether the local store knows
     * it, then renames first when needed and syncs the counters after, so a rename answered with a
     * ServerError skips the sync.
     */
    private void saveWatchListOnFinish() {
        for (int i = 0; i < watchList.size(); i++) {
            StockCounter counter = watchList.get(i);
            if (LocalSettingsStore.getInstance().counterExists(counter)) {
                counter.setIsValid("TRUE");
            } else {
                counter.setIsValid("FALSE");
            }
        }

        if (isWatchListnameChanged) {
            Map<String, String> params = new HashMap<String, String>();
            // Rename request with act RN; the local sub-menu name update and the main list refresh
            // follow only a reply without ServerError.
            params.put("act", "RN");
            params.put("wName", wlNameField.getText().toString().trim());
            params.put("wId", wl_id);
            HttpController
                    .getInstance()
                    .sendRequest(Trading.watchListEditUrl, new ResponseCallback() {
                        @Override
                        protected void run(String response) {
                            ServerError error = ServerError.parse(response);
                            if (error == null) {
                                LocalSettingsStore.getInstance().updateSubMenuName(wl_id, wlNameField.getText().toString().trim());
                                Intent in = new Intent("com.gartador.stocktrader.mobile.islwatchlistmain.refresh");
                                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(in);

                                // Nothing to sync when the list is empty and nothing was deleted;
                                // a list emptied through the delete buttons has delList entries,
                                // so it still syncs.
                                if (watchList.size() == 0 && delList.size() == 0) {
                                    saveDone();
                                } else {
                                    postWatchListSync();
                                }
                            } else {
                                saveDone();
                            }
                        }
                    }, null, params, WatchListItem.getInstance().getActivity(), null);
        } else {
            if (watchList.size() == 0 && delList.size() == 0) {
                saveDone();
            } else {
                postWatchListSync();
            }
        }
    }

    /**
     * Opens the market terms view for the picked counter; posted to the main handler from the
     * search callback. The URL is Trading.xxxMarketUrl with xxx replaced by the upper-cased
     * exchange code.
     */
    private void setupMKTTC(){
        String tcUrl = Trading.xxxMarketUrl.replace("xxx", searchedCounter.getExchCode().toUpperCase());
        try {
            TermsConditionView stc = new TermsConditionView(tcUrl, this.getClass().getDeclaredMethod("setupMKTDisclaimer", null), this.getClass().getDeclaredMethod("onRejectMKTDisclaimer", null), this.getClass().getDeclaredMethod("onAcceptMKTDisclaimer", null), this);
            ((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(stc);
        } catch (Exception e) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), new Runnable() {
                @Override
                public void run() {
                    onRejectMKTDisclaimer();
                }
            }, WatchListItem.getMainHandler());
        }
    }

    /**
     * Reject callback shared by the market and SPDJI views: drops the pick and clears the search
     * text, so the add button then reports an empty counter.
     */
    public void onRejectMKTDisclaimer(){
        searchedCounter = null;
        mSLSearchCounterView.setText("");
    }

    /**
     * Options for the market terms view: EXG holds the picked counter's upper-cased exchange, so
     * searchedCounter must be set when the view calls this.
     */
    public HashMap<String, String> setupMKTDisclaimer(){
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("EXG", searchedCounter.getExchCode().toUpperCase());

        return options;
    }

    /**
     * Options for the FEIP view, with EXG fixed to FEIP.
     */
    public HashMap<String, String> setupFEIPDisclaimer(){
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("EXG", "FEIP");

        return options;
    }

    /**
     * Options for the SS view, with EXG fixed to SGX_SS.
     */
    public HashMap<String, String> setupSSDisclaimer(){
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("EXG", "SGX_SS");

        return options;
    }

    /**
     * Builds the DJI option as the prefix plus market id of each expired market, each followed by
     * a comma. With prefix P and expired ids 10 and 20 it gives "P10,P20," in the map's key order;
     * with none expired it is empty.
     */
    public HashMap<String, String> setupSPDJITC(){
        HashMap<String, String> options = new HashMap<String, String>();

        String expiredExch = "";
        for (String exchange : SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().keySet()){
            MarketInfo exchangeInfo = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchange);
            if (exchangeInfo.getExpired()){
                expiredExch += SLEnvironment.getInstance().getUserSettings().getMarketIdPrefix() + exchangeInfo.getMarketId() + ",";
            }
        }
        options.put("DJI", expiredExch);

        return options;
    }

    /**
     * Applies a drag by moving the item inside watchList. Dragging A from 0 to 2 in [A, B, C]
     * gives [B, C, A], so postWatchListSync sends all three as upd.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            StockCounter item = watchList.remove(from);
            watchList.add(to, item);
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Asks whether to save. YES validates a changed name and saves; NO closes this editor without
     * saving.
     */
    @Override
    public boolean onBackPressed() {
        AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate("EDITOR_UNSAVED_CHANGE"), "YES", new ResponseCallback() {
            @Override
            protected void run(String response) {
                AlertViewDialog.getInstance().dismissOnUiThread();

                // Runs 100 ms after the dismissal is requested, on the main handler, rather than
                // inside the dialog callback; checkWLName may show another alert.
                WatchListItem.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //validate wlname
                        if (isWatchListnameChanged) {
                            // A rejected name is reverted and the flag cleared, and nothing is
                            // saved; the editor stays open.
                            if (!checkWLName()) {
                                wlNameField.setText(mWatchListName);
                                isWatchListnameChanged = false;
                            } else {
                                saveWatchListOnFinish();
                            }
                        } else {
                            saveWatchListOnFinish();
                        }
                    }
                }, 100);
            }
        }, null, "NO", new ResponseCallback() {
            @Override
            protected void run(String response) {
                if (AlertViewDialog.getInstance().isShowing()){
                    AlertViewDialog.getInstance().dismissOnUiThread();
                }
                removeFromFragment();
            }
        }, null);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before calling super.onCreateView, whose returned view holds every control looked up
        // below.
        layoutID = R.layout.fragment_watchlisteditor;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        wlNameField = (EditText) view.findViewById(R.id.edittext_watchlistname);
        wlBar = (TextView) view.findViewById(R.id.watchlist_bar);

        TextView wlBackButton = (TextView) view.findViewById(R.id.watchlist_backbutton);
        delList = new ArrayList<>();
        originalWatchList = new ArrayList<>();
        // Needs setWatchList to have run, since mUserWatchList is read here.
        mWatchListName = mUserWatchList.getBranch();

        Button btnAdd = (Button) view.findViewById(R.id.button_addcounter);
        Button btnCancel = (Button) view.findViewById(R.id.watchlistdetail_button_cancel);
        Button btnSave = (Button) view.findViewById(R.id.watchlistdetail_button_save);

        nodataView = (TextView) view.findViewById(R.id.text_wl_nodata);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty search text, the per-list maximum from the user
                // settings, then a picked counter; typed text with no pick does nothing.
                if (mSLSearchCounterView.getText() == null || mSLSearchCounterView.getText().isEmpty()) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WL_EDITOR_CTR_EMPTY"), "OK", null, null);
                } else if (watchList.size() >= SLEnvironment.getInstance().getUserSettings().getMaxWatchListCounters()){
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WL_MAX_COUNTER"), "OK", null, null);
                } else if(searchedCounter != null){
                    String newcode = searchedCounter.getExchCode() + "-" + searchedCounter.getStockCode();

                    List<String> compareCtrs = new ArrayList<>();
                    for (int i = 0; i < watchList.size(); i++) {
                        compareCtrs.add(watchList.get(i).getExchCode() + "-" + watchList.get(i).getStockCode());
                    }
                    // Duplicates are found by exch-stock key, not by object identity.
                    if (compareCtrs.contains(newcode)) {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WL_EDITOR_CTR_DUPLICATE"), "OK", null, null);
                    } else {
                        compareCtrs.clear();

                        // A fresh copy is added, so searchedCounter itself never enters the list.
                        StockCounter counter = new StockCounter();
                        counter.setExchCode(searchedCounter.getExchCode());
                        counter.setStockCode(searchedCounter.getStockCode());
                        counter.setStockName(searchedCounter.getStockName());

                        // New counters go to the top, which shifts the index of every existing one
                        // and makes them upd on sync.
                        watchList.add(0, counter);
                        for (int i = 0; i < delList.size(); i++) {
                            compareCtrs.add(delList.get(i).getExchCode() + "-" + delList.get(i).getStockCode());
                        }
                        // A counter deleted earlier in this session is taken out of delList, so it
                        // is not also sent as a deletion.
                        if (compareCtrs.contains(newcode)) {
                            delList.remove(compareCtrs.indexOf(newcode));
                        }

                        // Clearing the text makes the next add report an empty counter until
                        // another pick.
                        mSLSearchCounterView.setText(null);
                        mAdapter.notifyDataSetChanged();
                        listView.setVisibility(View.VISIBLE);
                        nodataView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Same prompt and save flow as onBackPressed.
        wlBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate("EDITOR_UNSAVED_CHANGE"), "YES", new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        AlertViewDialog.getInstance().dismissOnUiThread();

                        WatchListItem.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isWatchListnameChanged) {
                                    if (!checkWLName()) {
                                        wlNameField.setText(mWatchListName);
                                        isWatchListnameChanged = false;
                                    } else {
                                        saveWatchListOnFinish();
                                    }
                                } else {
                                    //save watchlist
                                    saveWatchListOnFinish();
                                }
                            }
                        }, 100);
                    }
                }, null, "NO", new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        if (AlertViewDialog.getInstance().isShowing()) {
                            AlertViewDialog.getInstance().dismissOnUiThread();
                        }
                        removeFromFragment();
                    }
                }, null);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends the refresh broadcast with the altered flag, then removes this
                // editor and its parent without saving.
                Intent in = new Intent("com.gartador.stocktrader.mobile.islwatchlist.refresh");
                in.putExtra("data", "Editor");
                in.putExtra("Watch List Altered", true);
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(in);
                removeFromFragment

                        ();

                parentFragment.removeFromFragment();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rejected name reverts and keeps both fragments open; otherwise the parent is
                // removed at once while the requests run, and saveDone removes this fragment when
                // they finish.
                if (isWatchListnameChanged) {
                    if (!checkWLName()) {
                        wlNameField.setText(mWatchListName);
                        isWatchListnameChanged = false;

                    } else {
                        saveWatchListOnFinish();
                        parentFragment.removeFromFragment();
                    }
                } else {
                    saveWatchListOnFinish();
                    parentFragment.removeFromFragment();
                }
            }
        });

        wlNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Compares the raw text, so added spaces count as a change. Setting the field to
                // mWatchListName, as onStart and the revert paths do, leaves the flag as it was.
                if (!mWatchListName.equals(wlNameField.getText().toString())) {
                    isWatchListnameChanged = true;
                }
            }
        });

        this.mSLSearchCounterView = (SLSearchCounterController) view.findViewById(R.id.text_watchlist_searchfield);
        this.mSLSearchCounterView.setup(SLSearchCounterController.CounterPopupDirection.Down, new SLSearchCounterController.CounterSelectListener() {
            @Override
            public void getValue(String value) {
                // Values arrive as stock:exch; anything that does not split into exactly two parts
                // is ignored and keeps the previous pick.
                String[] details = value.split(":");
                if (details.length == 2) {
                    searchedCounter = new StockCounter();
                    searchedCounter.setStockCode(details[0]);
                    searchedCounter.setExchCode(details[1]);
                    searchedCounter.setStockName(WatchListItem.getInstance().getCounterName(details[0], details[1]));

                    Utility.getInstance().hideKeyboard();
                    mSLSearchCounterView.dismissPopup();
                    mSLSearchCounterView.setText(details[0] + ":" + details[1]);

                    // Disclaimer order: a pending SPDJI agreement first, whose accept leads on to
                    // market terms; else market terms, whose accept leads to actionAfterTC; else
                    // actionAfterTC directly.
                    if (TermsConditionView.isAgreementPending(searchedCounter.getExchCode().toUpperCase())){
                        //show SPDJI Disclaimer
                        String tcUrl = Trading.spdjiUrl;
                        try {
                            // WatchListEditorVC.this.getClass() is needed because a plain
                            // getClass() here would return the anonymous listener class, which
                            // declares none of these methods.
                            TermsConditionView stc = new TermsConditionView(tcUrl, WatchListEditorVC.this.getClass().getDeclaredMethod("setupSPDJITC", null), WatchListEditorVC.this.getClass().getDeclaredMethod("onRejectMKTDisclaimer", null), WatchListEditorVC.this.getClass().getDeclaredMethod("onAcceptSPDJITC", null), WatchListEditorVC.this);
                            ((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(stc);
                        } catch (Exception e) {
                            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), new Runnable() {
                                @Override
                                public void run() {
                                    onRejectMKTDisclaimer();
                                }
                            }, WatchListItem.getMainHandler());
                        }
                    } else if (TermsConditionView.isTermsRequired(searchedCounter.getExchCode().toUpperCase())){
                        WatchListItem.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                setupMKTTC();
                            }
                        });
                    } else {
                        actionAfterTC();
                    }
                }
            }
        });

        // Loaded here so the adapter has data when attached; onStart loads it again and takes the
        // baseline snapshot.
        watchList = LocalSettingsStore.getInstance().getWatchListCounters(wl_id);

        listView = (DragSortListView) view.findViewById(R.id.watchlistdetail_listview);
        mAdapter = new WatchListDetailAdapter();
        listView.setAdapter(mAdapter);

        listView.setDropListener(dropListener);
        // Drags start only from the row's drag handle and swipe removal is off, so counters leave
        // the list only through the row delete buttons.
        DragSortController customController = new DragSortController(listView);
        customController.setDragHandleId(R.id.view_watchlistdetail_drag);
        customController.setRemoveEnabled(false);
        listView.setFloatViewManager(customController);
        listView.setOnTouchListener(customController);
        return view;
    }

    /**
     * Resets the editing session from storage each time the fragment starts: in-memory edits,
     * deletions and name changes are discarded, and originalWatchList is rebuilt in stored order.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.isWatchListnameChanged = false;
        watchList = LocalSettingsStore.getInstance().getWatchListCounters(wl_id);
        originalWatchList.clear();
        for (int i = 0; i < watchList.size(); i++) {
            originalWatchList.add(watchList.get(i).getExchCode() + "-" + watchList.get(i).getStockCode());
        }
        delList.clear();
        this.wlNameField.setText(mWatchListName);
        // The title bar shows the account's current branch, while the field gets mWatchListName.
        wlBar.setText(mUserWatchList.getBranch());
        mAdapter.notifyDataSetChanged();

        if (watchList.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            nodataView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            nodataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must be called before the view is created; wl_id is the account key of the list being
     * edited.
     */
    public void setWatchList(com.gartador.stocktrader.user.ClientAccount mUserWatchList, BaseFragment parentFragment) {
        this.mUserWatchList = mUserWatchList;
        this.wl_id = mUserWatchList.getAccountKey();
        this.parentFragment = parentFragment;
    }

    /**
     * Rows read watchList directly, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    public class WatchListDetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return watchList.size();
        }

        @Override
        public Object getItem(int i) {
            return watchList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, so it changes when rows are moved or deleted.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, so its delete controls always start in the
            // layout's default state.
            LayoutInflater myInflater = LayoutInflater.from(WatchListItem.getInstance().getAppContext());
            final RelativeLayout view = (RelativeLayout) myInflater.inflate(R.layout.view_watchlistdetail_item, parent, false);
            // The position kept in the tag is what the confirm button removes.
            view.setTag(position);

            final ImageView delBtn = (ImageView) view.findViewById(R.id.delete_watchlistdetail_btn);
            final TextView delConfirmBtn = (TextView) view.findViewById(R.id.deleteconfirm_watchlistdetail_btn);
            final RelativeLayout cancelDeleteBtn = (RelativeLayout) view.findViewById(R.id.canceldelete_watchlistdetail_btn);

            if (watchList != null) {
                if (position < watchList.size()) {
                    TextView tickerName = (TextView) view.findViewById(R.id.text_watchlistdetail_countercode);
                    tickerName.setText(watchList.get(position).getStockCode());

                    TextView subTitle = (TextView) view.findViewById(R.id.text_watchlistdetail_exchangecode);
                    subTitle.setText(watchList.get(position).getExchCode());

                    TextView mCounterNameLabel = (TextView) view.findViewById(R.id.text_watchlistdetail_countername);
                    mCounterNameLabel.setText(watchList.get(position).getStockName());
                }
            }

            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening a row's confirm first cancels any other visible row that shows its
                    // cancel control, so at most one visible row is in the confirm state.
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View cancelBtn = listView.getChildAt(i).findViewById(R.id.canceldelete_watchlistdetail_btn);
                        if (cancelBtn.getVisibility() == View.VISIBLE){
                            cancelBtn.performClick();
                        }
                    }

                    delBtn.setVisibility(View.GONE);
                    delConfirmBtn.setVisibility(View.VISIBLE);
                    cancelDeleteBtn.setVisibility(View.VISIBLE);
                }
            });

            cancelDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (delBtn.getVisibility() == View.GONE) {
                        delBtn.setVisibility(View.VISIBLE);
                        delConfirmBtn.setVisibility(View.GONE);
                        // INVISIBLE rather than GONE, so the cancel control keeps its space in the
                        // row.
                        cancelDeleteBtn.setVisibility(View.INVISIBLE);
                    }
                }
            });

            delConfirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes at the tagged position and moves the counter to delList; the list is
                    // redrawn at once so the tags match positions again.
                    int i = (int) view.getTag();
                    delList.add(watchList.remove(i));
                    notifyDataSetChanged();

                    // The empty-list message replaces the list once the last counter is removed.
                    if (watchList.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        nodataView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        nodataView.setVisibility(View.VISIBLE);
                    }
                }
            });
            return view;
        }
    }

}
