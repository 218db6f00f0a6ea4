/*
 * Hosts a set of child menu fragments under one screen, with an exchange picker, a submenu picker,
 * pagination buttons and terms-of-use overlays. Picking an exchange calls reload(), which shows
 * any pending terms overlay first. Once no terms are pending, actionAfterTC() and
 * updateMenuExchange() narrow the menu to the entries enabled for that exchange and tell the
 * current child which exchange to show. Child fragments are created lazily by reflection in
 * loadFragmentForMenu() and swapped in by addToContainerFragment(), which ends by calling reload()
 * again. A local broadcast, received only between onResume() and onPause(), shows or hides the
 * pagination bar, whose buttons call the child's goPagination by reflection.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.TermsConditionView;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;

import app.network.ResponseCallback;
import app.ui.table.MenuContainerFragment;
import app.ui.table.BaseFragment;
import app.core.WatchListItem;
import app.core.Trading;
import app.core.LanguageManager;
import app.core.OrderLookup;
import app.core.db.DBController;
import app.core.db.LocalSettingsStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import sg.com.utrade.androidapp.R;

/**
 * Relies on inherited state (menuArrayList, menuFragmentArrayList, currentMenuFragment,
 * currentMenuIdex, layoutID, fragmentContainerID, TAG, isLandscape). Slot i of
 * menuFragmentArrayList holds the fragment for menu i of menuArrayList.
 */
public class SLTop20Container extends MenuContainerFragment {
    private ToggleButton buttonMenu;
    private ImageButton buttonDelayInfo;
    private ImageButton buttonRefresh;
    private ImageButton buttonSettings;
    private PopupSpinner exchangeListView,submenuListView;
    /**
     * Parallel lists: the exchange spinner shows exchangeNameList, and the spinner's selected
     * index is used to read the code from exchangeList, so both must keep the same length and
     * order.
     */
    ArrayList<String> exchangeList, exchangeNameList;
    /**
     * Server menu ids enabled for the exchange last passed to updateMenuExchange; refilled on
     * every call.
     */
    private ArrayList<String> settingArrayList = new ArrayList<>();
    /**
     * Holds whichever popup (delay info or legends) was shown last, so onConfigurationChanged can
     * dismiss it.
     */
    private PopupWindow popupWindow;
    /**
     * Keeps its last value when the user settings have no menu settings, so the previous
     * exchange's list is reused in that case.
     */
    private JSONArray settingList;
    /**
     * Unfiltered menu list captured in onCreateView; every filter pass starts from it because
     * menuArrayList is replaced by the filtered list.
     */
    private ArrayList<Menu> fullMenuArrayList;

    private ImageButton buttonFirst, buttonPrev, buttonNext, buttonLast;
    private TextView labelPageNumber;
    private ImageView imgDivider;
    private int lastSelectedExchangeIndex;      //Restore exchange index on clicking yes for NO_MARKETDATA

    /**
     * Shared by the settings, refresh and delay-info buttons; dispatches on the clicked view's id.
     */
    private View.OnClickListener onClickButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == buttonSettings.getId()){

                showChangeColumn();
            } else if (v.getId() == buttonRefresh.getId()){
                reload();
            }else if (v.getId() == buttonDelayInfo.getId()) {
                MarketDelayInfo delayInfo = new MarketDelayInfo();
                // Delay data is built for the exchange code at the spinner's selected index.
                delayInfo.setupData(exchangeList.get(exchangeListView.getSelectedIndex()));

                LayoutInflater layoutInflater = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View contentView = layoutInflater.inflate(R.layout.fragment_delayinfo, null, false);
                ListView mylist = (ListView) contentView.findViewById(R.id.delayinfo_list);

                MarketDelayInfo.DelayAdapter adapter = new MarketDelayInfo.DelayAdapter(WatchListItem.getInstance().getAppContext(), delayInfo.getDataList(), R.layout.view_detail_item, delayInfo.getDetailDataList());
                mylist.setAdapter(adapter);
                // ListView shows the no-data view in place of the rows when the adapter is empty.
                mylist.setEmptyView(contentView.findViewById(R.id.delayinfo_nodata));
                mylist.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

                // Width is 350dp converted to pixels. Height is (rows + 1) item heights plus one
                // header, so an empty list still leaves one row for the no-data view. Example: 3
                // rows, 40px items and a 50px header give 4*40+50 = 210px.
                int width = (int) (350 * getResources().getDisplayMetrics().density);
                int height = (delayInfo.getDataList().size() + 1) * getResources().getDimensionPixelSize(R.dimen.height_detail_item);
                height += getResources().getDimensionPixelSize(R.dimen.table_headerHeight);
                popupWindow = new PopupWindow(contentView, width, height);
                // Focusable and outside-touchable, so a touch outside the popup closes it; the
                // background drawable is set together with these.
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_border));
                popupWindow.showAsDropDown(buttonDelayInfo);
            }
        }
    };

    /**
     * TAG prefixes this fragment's log messages.
     */
    public SLTop20Container() {
        TAG = "Top 20 Container";
    }

    private PopupSpinner.OnSelectAction selectListener = new PopupSpinner.OnSelectAction() {
        @Override
        public void DoAction(final int selectIndex) {
            // The menu switch is posted to the main handler so the fragment transactions run on
            // the main looper.
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Reselecting the entry already shown does nothing, so the same fragment is
                    // not removed and re-added.
                    if (selectIndex!=currentMenuIdex) {
                        loadFragmentForMenu(selectIndex);
                        addToContainerFragment(selectIndex);
                    }
                }
            });
        }
    };

    /**
     * A "data" extra of true shows pagination with "page" (default 1) and "last" (default false);
     * any other intent hides it. The work is posted to the main handler because it changes views.
     */
    private BroadcastReceiver showHidePagination = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {

                    if(intent.getBooleanExtra("data",false)) {
                        int page = intent.getIntExtra("page",1);
                        boolean last = intent.getBooleanExtra("last",false);
                        showPagination(page,last);
                    } else {
                        hidePagination();
                    }

                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both fields are assigned before super.onCreateView, so they already hold this screen's
        // layout and container ids when the inherited method runs.
        layoutID = R.layout.fragment_top20_container;
        fragmentContainerID = R.id.top20_layout_fragmentcontainer;
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        buttonDelayInfo = (ImageButton) rootView.findViewById(R.id.top20_button_delayinfo);
        buttonDelayInfo.setOnClickListener(onClickButton);

        buttonRefresh = (ImageButton) rootView.findViewById(R.id.top20_button_refresh);
        buttonRefresh.setOnClickListener(onClickButton);
        // Stays hidden until checkIfshowButton finds an active market for the chosen exchange.
        buttonRefresh.setVisibility(View.GONE);

        buttonSettings = (ImageButton) rootView.findViewById(R.id.top20_button_settings);
        buttonSettings.setOnClickListener(onClickButton);

        Button buttonLegends = (Button)rootView.findViewById(R.id.topx_button_legends);
        buttonLegends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLegends(view);
            }
        });

        // Codes come from user settings. The visible names come from getTradableSymbols when the
        // language is zh_CN and from getWatchSymbols otherwise.
        exchangeList = new ArrayList<String>(SLEnvironment.getInstance().getUserSettings().getExchangeCodes());
        if (SLEnvironment.getInstance().getCurrentLanguageID().equals("zh_CN"))
            exchangeNameList = new ArrayList<String>(SLEnvironment.getInstance().getUserSettings().getTradableSymbols());
        else
            exchangeNameList = new ArrayList<String>(SLEnvironment.getInstance().getUserSettings().getWatchSymbols());

        String[] exchangeListArray = new String[exchangeNameList.size()];
        exchangeListArray = exchangeNameList.toArray(exchangeListArray);
        // Selecting any exchange calls reload(), which reads the code for the new selected index.
        exchangeListView = new PopupSpinner((ToggleButton)rootView.findViewById(R.id.top20_button_exchange), exchangeListArray, PopupSpinner.PopupDirection.Down);
        exchangeListView.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int selectIndex) {
                reload();
            }
        });

        buttonMenu = (ToggleButton)rootView.findViewById(R.id.top20_button_submenu);
        // Submenu labels follow menuArrayList order, so a spinner index is also a menu and
        // fragment slot index.
        String[] submenuListArray = new String[menuArrayList.size()];
        for (int i = 0; i < menuArrayList.size(); i++)
            submenuListArray[i] = menuArrayList.get(i).getDescription();
        submenuListView = new PopupSpinner(buttonMenu, submenuListArray, PopupSpinner.PopupDirection.Down);
        submenuListView.setOnSelectListener(selectListener);

        // This is the same list object, not a copy; updateMenuExchange later points menuArrayList
        // at filtered lists while this keeps the original.
        fullMenuArrayList = menuArrayList;


        //Pagination Control
        buttonFirst = (ImageButton) rootView.findViewById(R.id.top20_btn_first);
        buttonPrev = (ImageButton) rootView.findViewById(R.id.top20_btn_prev);
        buttonNext = (ImageButton) rootView.findViewById(R.id.top20_btn_next);
        buttonLast = (ImageButton) rootView.findViewById(R.id.top20_btn_last);
        labelPageNumber = (TextView) rootView.findViewById(R.id.top20_text_page);
        imgDivider =  (ImageView) rootView.findViewById(R.id.top20_layout_divider);

        // Direction codes passed to the child: -2 first, -1 previous, 1 next, 2 last.
        buttonFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPagination(-2);
            }
        });
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPagination(-1);
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPagination(1);
            }
        });
        buttonLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPagination(2);
            }
        });

        // The bar starts hidden until a child broadcasts page data.
        hidePagination();
        return rootView;
    }

    /**
     * Acts only while the current child is an SLTop20ViewController. Reads the JSON array for key
     * e, or "DEFAULT" when e is absent, then keeps the menus whose server id is null or listed.
     * Example: full menu [A(null), B("X"), C("Y")] with settings ["Y"] gives [A, C]. An empty
     * result falls back to the full menu.
     */
    private void updateMenuExchange(String e) {
            if (currentMenuFragment instanceof SLTop20ViewController) {
                if(SLEnvironment.getInstance().getUserSettings().getMenuSettings() != null) {
                    if (SLEnvironment.getInstance().getUserSettings().getMenuSettings().has(e)) {
                        try {
                            settingList = SLEnvironment.getInstance().getUserSettings().getMenuSettings().getJSONArray(e);
                        } catch (Exception ex) {
                            if (Trading.isFeatureDisabled)
                                ex.printStackTrace();
                        }
                    } else {
                        try {
                            settingList = SLEnvironment.getInstance().getUserSettings().getMenuSettings().getJSONArray("DEFAULT");
                        } catch (Exception ex) {
                            if (Trading.isFeatureDisabled)
                                ex.printStackTrace();
                        }
                    }
                }

                // Each JSON element is added through toString(); an element that throws is
                // skipped.
                settingArrayList.clear();
                if (settingList != null) {
                    for (int i = 0; i < settingList.length(); i++) {
                        try {
                            settingArrayList.add(settingList.get(i).toString());
                        } catch (Exception ex) {
                            if (Trading.isFeatureDisabled)
                                ex.printStackTrace();
                        }
                    }
                }

                ArrayList<Menu> filteredMenu = new ArrayList<>();
                for(Menu m : fullMenuArrayList) {
                    if (m.getServerMenuID()==null || (settingArrayList!=null && settingArrayList.contains(m.getServerMenuID()))) {
                        filteredMenu.add(m);
                    }
                }

                //Fall back to the full menu when no entry passes the filter
                ArrayList<Menu> targetMenu = ((filteredMenu.size() != 0) ? filteredMenu : fullMenuArrayList);
                // When the current index is past the end of the new list, the screen switches to
                // menu 0. addToContainerFragment ends in reload(), which reaches this method again
                // with index 0, so this call returns early.
                if (currentMenuIdex>=targetMenu.size()) {
                    loadFragmentForMenu(0);
                    addToContainerFragment(0);
                    return;
                }
                // The id at the current index is located again in the new list; newIdx stays 0 if
                // no entry has that id.
                String currentMenuID = targetMenu.get(currentMenuIdex).getMenuID();
                // ArrayList.equals compares the elements pairwise in order, using Menu.equals.
                if (!targetMenu.equals(menuArrayList)) { //Only rebuild the submenu when the list has changed
                    menuArrayList = targetMenu;
                    String[] submenuListArray = new String[menuArrayList.size()];
                    int newIdx = 0;
                    for (Menu m : menuArrayList) {
                        if (m.getMenuID().equals(currentMenuID)) {
                            newIdx = menuArrayList.indexOf(m);
                            break;
                        }
                    }
                    String nowMenuID = menuArrayList.get(newIdx).getMenuID();

                    for (int i = 0; i < menuArrayList.size(); i++)
                        submenuListArray[i] = menuArrayList.get(i).getDescription();
                    // A new spinner is bound to the same toggle button so its labels and indices
                    // match the new list.
                    submenuListView = new PopupSpinner(buttonMenu, submenuListArray, PopupSpinner.PopupDirection.Down);
                    submenuListView.setOnSelectListener(selectListener);
                    // Only ensures the fragment for newIdx exists; the displayed child is not
                    // swapped here, and updateExchange goes to the current child.
                    loadFragmentForMenu(newIdx);
                    submenuListView.setSelectedIndex(newIdx);

                    ((SLTop20ViewController) currentMenuFragment).updateExchange(e);
                        checkIfshowButton(e);
                } else {
                    // Pagination is hidden before the child reloads, so the child's next broadcast
                    // decides whether it reappears.
                    hidePagination();
                    ((SLTop20ViewController) currentMenuFragment).updateExchange(e);
                        checkIfshowButton(e);
                }
            } else {
                // For other child types only the refresh button is touched, hidden on the main
                // thread.
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        buttonRefresh.setVisibility(View.GONE);
                    }
                });
            }
    }

    /**
     * Refresh is visible only for an exchange whose MarketInfo exists and is active. Delay info is
     * visible only when that MarketInfo's price mode is Delay. A code missing from the map hides
     * both.
     */
    private void checkIfshowButton(final String exchangeCode) {
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                MarketInfo mInfo = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchangeCode);
                if (mInfo != null && mInfo.getActive())
                    buttonRefresh.setVisibility(View.VISIBLE);
                else
                    buttonRefresh.setVisibility(View.GONE);
                if(mInfo != null && mInfo.getPriceMode() == Trading.QuoteMode.Delay)
                    buttonDelayInfo.setVisibility(View.VISIBLE);
                else
                    buttonDelayInfo.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The pagination receiver is registered only while resumed; onPause unregisters it, so
        // broadcasts sent while paused are not seen.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(showHidePagination,
                new IntentFilter("com.gartador.stocktrader.mobile.islpagination.screener.hide.show"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(showHidePagination);
    }

    /**
     * Fragments are tagged with their index as a string, so the current child is found by
     * currentMenuIdex. executePendingTransactions makes the removal finish before the new child is
     * added.
     */
    @Override
    protected void addToContainerFragment(Integer newIdex) {
        if (currentMenuFragment != null) {
            if (getChildFragmentManager().findFragmentByTag(currentMenuIdex.toString()) != null) {
                getChildFragmentManager().beginTransaction().remove(currentMenuFragment).commit();
                getChildFragmentManager().executePendingTransactions();
            }
        }

        // An empty slot returns before the current index or fragment changes.
        BaseFragment target = menuFragmentArrayList.get(newIdex);
        if(target == null) {
            //Fragment not ready. Do not proceed. Fragment should not be null.
            return;
        }
        currentMenuFragment = target;
        currentMenuIdex = newIdex;
        // A fragment already added keeps its place and is not added twice.
        if (!target.isAdded()) {
            getChildFragmentManager().beginTransaction().add(fragmentContainerID, target, currentMenuIdex.toString()).commit();
            getChildFragmentManager().executePendingTransactions();
        }

        // The new child then receives the exchange through reload() and updateMenuExchange.
        reload();
    }

    /**
     * Gets the view class name stored for the menu id; a null name leaves the slot as it is. An
     * empty slot is filled by instantiating that class through its no-argument constructor. An
     * occupied slot holding an SLTop20ViewController only has its grid key refreshed.
     */
    @Override
    protected void loadFragmentForMenu(int index) {
        Menu menu = menuArrayList.get(index);
        String fragmentName = LocalSettingsStore.getInstance().getViewClassName(menu.getMenuID());
        if (fragmentName != null) {
            BaseFragment mFragment = menuFragmentArrayList.get(index);
            if (mFragment == null) {
                try {
                    // The stored name is resolved inside this package, for example
                    // "SLTop20ViewController" becomes
                    // com.gartador.stocktrader.ui.isl.main.SLTop20ViewController.
                    Class<?> clrs = Class.forName("com.gartador.stocktrader.ui.isl.main."+fragmentName);
                    Constructor<?> cons = clrs.getConstructor();
                    mFragment = (BaseFragment) cons.newInstance();
                } catch (Exception ex) {
                    mFragment = null;
                }

                //no fragment found
                if (mFragment==null) {
                    // Creation failures are logged only when Trading.isFeatureDisabled is set;
                    // otherwise they pass silently.
                    if (Trading.isFeatureDisabled)
                        Log.e(TAG, "Unable to load menu at index " + index + " class name : " + fragmentName);
                } else {
                    if (mFragment instanceof SLTop20ViewController) {
                    //Look up the grid key for this view in the copy table
                    Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT key FROM view_grid_copy WHERE target_view_id=?", new String[]{menu.getMenuID()});
                    // Uses the key from the first matching row; when there is no row or no cursor
                    // the key is "AV".
                    if (cursor!=null && cursor.getCount()>0) {
                        cursor.moveToFirst();
                        ((SLTop20ViewController)mFragment).setNs1Key(cursor.getString(cursor.getColumnIndex("key")));
                    } else {
                        ((SLTop20ViewController)mFragment).setNs1Key("AV");
                    }
                    if (cursor!=null) cursor.close();
                    }

                    mFragment.setViewID(menu.getMenuID());
                }

                // Remove then add at the same index keeps the list's size and order; a null result
                // is stored in the slot as well.
                menuFragmentArrayList.remove(index);
                menuFragmentArrayList.add(index, mFragment);
            }
            else if(mFragment instanceof SLTop20ViewController) {
                //Look up the grid key for this view in the copy table
                Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT key FROM view_grid_copy WHERE target_view_id=?", new String[]{menu.getMenuID()});
                // Same lookup as for a new fragment: first row's key, or "AV" when nothing
                // matches.
                if (cursor!=null && cursor.getCount()>0) {
                    cursor.moveToFirst();
                    ((SLTop20ViewController)mFragment).setNs1Key(cursor.getString(cursor.getColumnIndex("key")));
                } else {
                    ((SLTop20ViewController)mFragment).setNs1Key("AV");
                }
                if (cursor!=null) cursor.close();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Expects a MarketInfo entry for the selected exchange, since its price mode is read
        // without a null check.
        MarketInfo mInfo = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchangeList.get(exchangeListView.getSelectedIndex()));
        buttonDelayInfo.setVisibility((mInfo.getPriceMode() == Trading.QuoteMode.Delay ? View.VISIBLE : View.GONE));

        // Any open popup is dropped because its size and position came from the previous
        // configuration.
        if(popupWindow != null) popupWindow.dismiss();
        popupWindow = null;
    }

    /**
     * Gates in order: a pending agreement for the selected code shows the SPDJI terms, then
     * required market terms show the market disclaimer, and only otherwise actionAfterTC runs. The
     * overlay callbacks are looked up by method name, so renaming those public methods makes the
     * lookup throw and show the error dialog instead.
     */
    private void reload() {
        final String exchangeCode = exchangeList.get(exchangeListView.getSelectedIndex());

        if(TermsConditionView.isAgreementPending(exchangeCode.toUpperCase())){
            String url = Trading.spdjiUrl;
            try {

                // A null parameter-type array looks up the no-argument overload.
                TermsConditionView tandcView = new TermsConditionView(url,
                        getClass().getDeclaredMethod("setupSPDJITC", null),
                        getClass().getDeclaredMethod("onRejectMKTDisclaimer", null),
                        getClass().getDeclaredMethod("onAcceptSPDJITC",null),
                        this);
                // The overlay is added on top of the activity's layout_main view group.
                ViewGroup viewP = ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main));
                viewP.addView(tandcView);
            }
            catch (Exception ex){
                // On failure, pressing OK runs the reject path, which moves the selection to the
                // first exchange.
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), new Runnable() {
                    @Override
                    public void run() {
                        onRejectMKTDisclaimer();
                    }
                }, WatchListItem.getMainHandler());
            }

        } else if(TermsConditionView.isTermsRequired(exchangeCode.toUpperCase())){

            // Every "xxx" in the URL template is replaced by the upper-cased code, for example
            // "hkex" becomes "HKEX".
            String url = Trading.xxxMarketUrl.replace("xxx",exchangeCode.toUpperCase());
            try {

                TermsConditionView tandcView = new TermsConditionView(url,
                        getClass().getDeclaredMethod("setupMKTDisclaimer", null),
                        getClass().getDeclaredMethod("onRejectMKTDisclaimer", null),
                        getClass().getDeclaredMethod("onAcceptMKTDisclaimer",null),
                        this);

                ViewGroup viewP = ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main));
                viewP.addView(tandcView);
            }
            catch (Exception ex){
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

    /**
     * An exchange listed in getSymbolCodes gets a yes/no dialog in place of data. Any other
     * exchange updates the menu, records its index and may then show the FEIP disclaimer for
     * non-local exchanges.
     */
    private void actionAfterTC()
    {
        if(SLEnvironment.getInstance().getUserSettings().getSymbolCodes().contains(exchangeList.get(exchangeListView.getSelectedIndex()))) {
            AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate("NO_MARKETDATA_MSG"),"YES",
                    new ResponseCallback() {
                        @Override
                        protected void run(String response) {
                            AlertViewDialog.getInstance().dismissOnUiThread();

                            // Assumes the current activity is a Login.
                            Login l = (Login)WatchListItem.getInstance().getActivity();
                            l.getMainController().focusSearchCounter();

                            // YES moves focus to the search counter and returns the spinner to the
                            // last exchange that was applied.
                            exchangeListView.setSelectedIndex(lastSelectedExchangeIndex);
                            return;
                        }
                    }, null,
                    "NO", new ResponseCallback() {
                        @Override
                        protected void run(String response) {
                            // Runs only while the dialog is still showing: resets the spinner,
                            // loads the menu for the "SGX" code and records the resulting index.
                            if (AlertViewDialog.getInstance().isShowing()){
                                AlertViewDialog.getInstance().dismissOnUiThread();
                                exchangeListView.resetSelection();
                                updateMenuExchange("SGX");
                                lastSelectedExchangeIndex = exchangeListView.getSelectedIndex();
                                return;
                            }
                        }
                    },null);
        }
        else{
            updateMenuExchange(exchangeList.get(exchangeListView.getSelectedIndex()));
            // Recorded only after the menu update, so the no-market-data dialog can restore this
            // index.
            lastSelectedExchangeIndex = exchangeListView.getSelectedIndex();

            // FEIP terms are shown only when the foreign-market flag is on, FEIP terms are
            // required and the exchange is not a local one.
            if(SLEnvironment.getInstance().getShowRWS_ForeignMarket() &&
                    TermsConditionView.isTermsRequired("FEIP") && !(SLEnvironment.getInstance().isLocalExchangeCode(exchangeList.get(exchangeListView.getSelectedIndex()))))
            {

                String url = Trading.feipUrl;
                try {
                    // No reject callback is passed, so this overlay only reports acceptance.
                    TermsConditionView tandcView = new TermsConditionView(url,
                            getClass().getDeclaredMethod("setupFEIPDisclaimer", null),
                            null,
                            getClass().getDeclaredMethod("onAcceptFEIPDisclaimer",null),
                            this);
                    ViewGroup viewP = ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main));
                    viewP.addView(tandcView);
                }
                catch (Exception ex){
                    // The error dialog's OK runs nothing here.
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), null,  WatchListItem.getMainHandler());

                }
            }
        }

    }

    /**
     * Maps "DJI" to the id prefix plus market id of each expired market, each followed by a comma.
     * Example: prefix "M" with expired ids 3 and 7 gives "M3,M7,". The order follows the map's key
     * set, and having no expired market leaves the value empty.
     */
    public HashMap<String,String> setupSPDJITC()
    {
        HashMap<String,String> result =  new HashMap<String,String>();

        //Comma-separated ids of all expired markets
        String markets = "";
        for(String m : SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().keySet()){
            MarketInfo mInfo = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(m);
            if(mInfo.getExpired())
                markets = markets + SLEnvironment.getInstance().getUserSettings().getMarketIdPrefix() + mInfo.getMarketId()+",";
        }

        result.put("DJI",markets);


        return result;

    }

    /**
     * Records acceptance under the "FEIP" key of the accepted-terms map.
     */
    public void onAcceptFEIPDisclaimer()
    {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("FEIP", true);
    }

    /**
     * Records acceptance for the selected code. A code OrderLookup reports as a US exchange also
     * marks NYS, NMS, ASE and ARCA. It then continues the flow reload() would have reached.
     */
    public void onAcceptMKTDisclaimer()
    {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put(exchangeList.get(exchangeListView.getSelectedIndex()).toUpperCase(),true);

        if(OrderLookup.getInstance().isUsExchange(exchangeList.get(exchangeListView.getSelectedIndex()).toUpperCase())) {
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("NYS", true);
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("NMS", true);
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("ASE", true);
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("ARCA", true);
        }
        actionAfterTC();

    }

    /**
     * Supplies the upper-cased selected code under "EXG" for the market disclaimer overlay.
     */
    public HashMap<String,String> setupMKTDisclaimer()
    {
        HashMap<String,String> result =  new HashMap<String,String>();
        result.put("EXG",exchangeList.get(exchangeListView.getSelectedIndex()).toUpperCase());
        return result;

    }

    /**
     * The FEIP overlay gets the fixed value "FEIP" under "EXG".
     */
    public HashMap<String,String> setupFEIPDisclaimer()
    {
        HashMap<String,String> result =  new HashMap<String,String>();
        result.put("EXG","FEIP");
        return result;

    }

    /**
     * Falls back to the first exchange and runs every gate again for it.
     */
    public void onRejectMKTDisclaimer()
    {
        exchangeListView.setSelectedIndex(0);
        reload();

    }

    /**
     * Clears the expired flag on each market, then shows the market disclaimer if one is required.
     * Otherwise it calls updateMenuExchange directly, which skips actionAfterTC and leaves
     * lastSelectedExchangeIndex unchanged.
     */
    public void onAcceptSPDJITC()
    {
        String exchangeCode = exchangeList.get(exchangeListView.getSelectedIndex());

        for(String m : SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().keySet()){
            MarketInfo mInfo = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(m);
            if(mInfo.getExpired())
                 mInfo.setExpired(false);
        }

        if(TermsConditionView.isTermsRequired(exchangeCode.toUpperCase())){

            String url = Trading.xxxMarketUrl.replace("xxx",exchangeCode.toUpperCase());
            try {

                TermsConditionView tandcView = new TermsConditionView(url,
                        getClass().getDeclaredMethod("setupMKTDisclaimer", null),
                        getClass().getDeclaredMethod("onRejectMKTDisclaimer", null),
                        getClass().getDeclaredMethod("onAcceptMKTDisclaimer",null),
                        this);

                ViewGroup viewP = ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main));
                viewP.addView(tandcView);
            }
            catch (Exception ex){
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), new Runnable() {
                    @Override
                    public void run() {
                        onRejectMKTDisclaimer();
                    }
                }, WatchListItem.getMainHandler());
            }
        }
        else {
            updateMenuExchange(exchangeList.get(exchangeListView.getSelectedIndex()));
        }

    }

    /***
    * Legends and Remarks
    */
    private void showLegends(View view){
        // The adapter lists the remarks legend; its getReasonableHeight(n) sizes the popup.
        SLLegendsAdapter legendList = new SLLegendsAdapter(WatchListItem.getInstance().getAppContext(), SLLegendsAdapter.LegendType.LegendTypeRemarks);

        LayoutInflater layoutInflater = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.fragment_legends, null, false);
        ListView legendListView = (ListView) contentView.findViewById(R.id.legends_list);
        legendListView.setAdapter(legendList);
        legendListView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // Landscape pins a 360dp-wide, wrap-content popup to the window's end edge, with 8 rows in
        // the content's layout params. Portrait drops a 360dp popup sized to 10 rows below the
        // button.
        if(isLandscape){

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getWidth(), isLandscape?legendList.getReasonableHeight(8):legendList.getReasonableHeight(10));
            params.leftMargin = view.getLeft();
            // Equals the button's top minus 10. Example: top 100 and height 40 give bottom 140, so
            // 140 - 40 - 10 = 90.
            params.bottomMargin = view.getBottom() - view.getHeight() - 10;

            contentView.setLayoutParams(params);

            int width = (int) (360 * getResources().getDisplayMetrics().density);
            popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_border));
            popupWindow.showAtLocation(view, Gravity.END, 0, 0);
        } else {
            contentView.setLayoutParams(new RelativeLayout.LayoutParams(view.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

            int width = (int) (360 * getResources().getDisplayMetrics().density);
            popupWindow = new PopupWindow(contentView, width, isLandscape?legendList.getReasonableHeight(8):legendList.getReasonableHeight(10));
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_border));
            popupWindow.showAsDropDown(view);
        }
    }

    /**
     * The bar is hidden first, and the child's next broadcast shows it again. getMethod uses
     * dir.getClass(), which is Integer, so the child needs a public goPagination(Integer), not
     * goPagination(int). A missing method is logged only when Trading.isFeatureDisabled is set.
     */
    private void goPagination(Integer dir) {
        hidePagination();
        try {
            Method method = currentMenuFragment.getClass().getMethod("goPagination", dir.getClass());
            method.invoke(currentMenuFragment, dir);
        } catch (Exception ex) {
            if(Trading.isFeatureDisabled)
                Log.e(TAG, "Child menu must implement goPagination method");
        }
    }

    /**
     * INVISIBLE keeps the hidden buttons' space, so the page label does not shift. Page 1 hides
     * first and previous, and reachLast hides next and last; page 1 with reachLast shows only the
     * label.
     */
    private void showPagination(Integer currentPage, Boolean reachLast) {
        labelPageNumber.setText(Integer.toString(currentPage));
        imgDivider.setVisibility(View.VISIBLE);
        ((RelativeLayout)imgDivider.getParent()).setVisibility(View.VISIBLE);

        if (currentPage==1) {
            buttonFirst.setVisibility(View.INVISIBLE);
            buttonPrev.setVisibility(View.INVISIBLE);
        } else {
            buttonFirst.setVisibility(View.VISIBLE);
            buttonPrev.setVisibility(View.VISIBLE);
        }

        if (reachLast) {
            buttonLast.setVisibility(View.INVISIBLE);
            buttonNext.setVisibility(View.INVISIBLE);
        } else {
            buttonLast.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
        }

        labelPageNumber.setVisibility(View.VISIBLE);
    }

    /**
     * GONE removes the buttons, label, divider and the divider's parent, which must be a
     * RelativeLayout, from layout entirely.
     */
    private void hidePagination() {
        buttonFirst.setVisibility(View.GONE);
        buttonPrev.setVisibility(View.GONE);
        buttonNext.setVisibility(View.GONE);
        buttonLast.setVisibility(View.GONE);
        labelPageNumber.setVisibility(View.GONE);
        imgDivider.setVisibility(View.GONE);
        ((RelativeLayout)imgDivider.getParent()).setVisibility(View.GONE);
    }
}
