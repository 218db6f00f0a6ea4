/*
 * Runs the watch-list screen as a menu container: it keeps the menus from LocalSettingsStore, a
 * parallel list of cached menu fragments and a PopupSpinner for choosing among them. Choosing a
 * menu, leaving quick edit or receiving an Editor broadcast all take the same path: sync
 * currentMenuIdex, create the fragment by reflection if its slot is empty, add it to the
 * container, then push the quick-edit state to it. Toolbar actions (refresh, sort/toggle, quick
 * edit) reach the current fragment through reflective calls whose exceptions are swallowed. A
 * search bar adds the picked counter to the shown list after exchange, size and duplicate checks.
 * The settings, delay-info and legends popups share one PopupWindow field.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.isl.WatchList.WatchListMainEditorVC;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.SLSwitch;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Utility;
import app.core.db.LocalSettingsStore;
import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.BaseFragment;
import app.ui.table.MenuContainerFragment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sg.com.utrade.androidapp.R;

public class SLWatchListContainer extends MenuContainerFragment {

    /**
     * Quick-edit mode flag, flipped by the quick-edit control and passed to the current fragment
     * by invokeQuickEdit each time a fragment is shown.
     */
    private boolean isQuickEdit = false;

    private ToggleButton buttonMenu;
    private ImageButton buttonSettings;
    private ImageButton buttonRefresh;
    private ImageButton buttonInfo;

    private ImageView quickEdit;
    private LinearLayout quickEditContainer;

    /**
     * Rebuilt whenever the menu list is reloaded. Its selected index is the source
     * loadFragmentForMenu reads, not the position argument.
     */
    private PopupSpinner popoverMenu;

    /**
     * Runs the three steps on the main handler in a fixed order: the slot must be filled before it
     * can be added, and quick edit is applied last to the fragment now shown.
     */
    private PopupSpinner.OnSelectAction selectListener = new PopupSpinner.OnSelectAction()
    {
        @Override
        public void DoAction(final int selectIndex)
        {
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run()
                {
                    loadFragmentForMenu(selectIndex);
                    addToContainerFragment(selectIndex);
                    invokeQuickEdit();
                }
            });
        }
    };
    /**
     * Single popup reference. The settings and info buttons dismiss any popup still open before
     * replacing it, and a configuration change dismisses it and clears the field.
     */
    private PopupWindow popupWindow;
    /**
     * Listens for the local broadcast registered in onResume. The data extra chooses the action:
     * Refresh replays the hidden refresh button's click on the main thread, and Editor reloads the
     * menu list.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            if (intent.getStringExtra("data").equals("Refresh"))
            {
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {

                        buttonRefresh.performClick();
                    }
                });
            }
            else if (intent.getStringExtra("data").equals("Editor"))
            {
                // When the Watch List Altered extra is absent, the default of true clears and
                // rebuilds the fragment cache.
                boolean wlAltered = intent.getBooleanExtra("Watch List Altered", true);
                refreshWatchListMenuList(wlAltered);
            }
        }
    };

    public SLWatchListContainer()
    {
        // Tag used by the error log in loadFragmentForMenu.
        TAG = "WL Container";
    }

    /**
     * One listener serves the settings, refresh and info buttons, telling them apart by view id.
     */
    private View.OnClickListener onClickListener =new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(v.getId() == buttonSettings.getId())
            {
                if(popupWindow != null)
                {
                    popupWindow.dismiss();
                }

                View view = ((LayoutInflater)WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_listview, null, false);
                final ListView list = (ListView) view.findViewById(R.id.list_view);
                list.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                // The order of these two labels must match the order in which the listeners are
                // added below, because DataAdapter binds listener N to row N.
                List<String> itemlist = new ArrayList<String>(Arrays.asList(LanguageManager.getInstance().translate("S_WL_EDITOR"), LanguageManager.getInstance().translate("S_COL_SETTING")));
                DataAdapter adapter = new DataAdapter(WatchListItem.getInstance().getAppContext(), R.layout.view_textview, itemlist);
                adapter.actionListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WatchListMainEditorVC editor = new WatchListMainEditorVC();
                        FragmentActivity mainActivity = WatchListItem.getInstance().getFragmentActivity();
                        // Opens the editor over the main activity's R.id.layout_main container,
                        // then closes the settings popup.
                        editor.addToFragment(mainActivity.getSupportFragmentManager(), R.id.layout_main);
                        popupWindow.dismiss();
                    }
                });
                adapter.actionListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        showChangeColumn();
                    }
                });
                list.setAdapter(adapter);
                // The width is 140dp converted to pixels: at density 2.0 it is 280px.
                int popupWidth = (int) (140 * getResources().getDisplayMetrics().density);
                // The height fits exactly two rows, one divider and two margins. For example, with
                // 40px rows, a 1px divider and 5px margins it is 80 + 1 + 10 = 91px.
                int popupHeight = (getResources().getDimensionPixelSize(R.dimen.height_detail_item) * 2) + (list.getDividerHeight()) + (getResources().getDimensionPixelSize(R.dimen.margin_button_bw_button) * 2);
                popupWindow = new PopupWindow(view, popupWidth, popupHeight);
                popupWindow.setFocusable(true);
                // Focusable plus outside-touchable with a background drawable lets a touch outside
                // the popup close it.
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popover_item_white));
                popupWindow.showAsDropDown(buttonSettings);
            }
            else if(v.getId() == buttonRefresh.getId())
            {
                try
                {
                    // Calls a public no-argument doRefresh on the current fragment by reflection.
                    // If the fragment has no such method, the exception is swallowed and nothing
                    // happens.
                    currentMenuFragment.getClass().getMethod("doRefresh").invoke(currentMenuFragment);
                }
                catch(Exception e)
                {
                }
            }
            else if(v.getId() == buttonInfo.getId())
            {
                if(popupWindow != null)
                {
                    popupWindow.dismiss();
                }

                // Passing null to setupData fills the delay data that both adapter lists below
                // read.
                MarketDelayInfo mdi = new MarketDelayInfo();
                mdi.setupData(null);

                View viewDelayInfo = ((LayoutInflater)WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_delayinfo, null, false);
                ListView list = (ListView) viewDelayInfo.findViewById(R.id.delayinfo_list);
                list.setAdapter(new MarketDelayInfo.DelayAdapter(WatchListItem.getInstance().getAppContext(), mdi.getDataList(), R.layout.view_detail_item, mdi.getDetailDataList()));
                // When the adapter is empty, the no-data view is shown in place of the list.
                list.setEmptyView(viewDelayInfo.findViewById(R.id.delayinfo_nodata));
                list.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

                int popupWidth = (int) (350 * getResources().getDisplayMetrics().density);
                // Reserves one row more than there are entries, plus the table header. For
                // example, 3 entries at 40px with a 30px header gives 4 * 40 + 30 = 190px.
                int popupHeight = (mdi.getDataList().size() + 1) * getResources().getDimensionPixelSize(R.dimen.height_detail_item) + (getResources().getDimensionPixelSize(R.dimen.table_headerHeight));

                popupWindow = new PopupWindow(viewDelayInfo, popupWidth, popupHeight);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_border));
                popupWindow.showAsDropDown(buttonInfo);
            }
        }
    };

    private ImageView searchBg;
    private RelativeLayout viewSearchContainer;
    private SLSearchCounterController searchCounterController;

    /**
     * Sends the current isQuickEdit value to the shown fragment on the worker handler, so the
     * fragment's doQuickEdit runs off the main thread.
     */
    private void invokeQuickEdit()
    {
        WatchListItem.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // getMethod looks up a parameter of the boxed type Boolean. A fragment whose
                    // doQuickEdit takes a primitive boolean is not matched, and the call quietly
                    // does nothing.
                    currentMenuFragment.getClass().getMethod("doQuickEdit", Boolean.class).invoke(currentMenuFragment, isQuickEdit);
                }
                catch(Exception e)
                {
                }
            }
        });
    }

    private StockCounter selectedCounter;
    private List<String> selectedIndices;
    private SLSwitch segmentSort;

    /**
     * Reloads the menus for viewID and re-shows the selected one. With blnClear true, it keeps the
     * same menu selected by ID and empties the fragment cache, so fragments are rebuilt. With
     * false, the index and cached fragments stay as they were.
     */
    private void refreshWatchListMenuList(Boolean blnClear)
    {
        // A null index falls back to 0, so menuArrayList must hold at least one menu before get is
        // called.
        if(currentMenuIdex == null)
        {
            currentMenuIdex = 0;
        }

        // The old menu is captured before the list is replaced, so it can be matched by menu ID in
        // the reloaded list.
        Menu currentMenu = menuArrayList.get(currentMenuIdex);

        menuArrayList = LocalSettingsStore.getInstance().getViewMenus(viewID);
        if(blnClear)
        {
            currentMenuIdex = 0;
            for(Menu menu : menuArrayList)
            {
                // For example, with an old list A, B, C and C selected, a new list C, A gives
                // index 0. If C is gone, the index stays 0.
                if(menu.getMenuID().equals(currentMenu.getMenuID()))
                {
                    currentMenuIdex = menuArrayList.indexOf(menu);
                    break;
                }
            }
            // Refills the cache with one null per menu, keeping it the same length as
            // menuArrayList so loadFragmentForMenu can index and replace slots.
            menuFragmentArrayList.clear();
            for(int ct = 0; ct < menuArrayList.size(); ct++)
            {
                menuFragmentArrayList.add(null);
            }
        }

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The popup rebuild runs on the main handler because it creates views. The labels
                // are the menu descriptions, in list order.
                String[] ojbpopoverMenuItem = new String[menuArrayList.size()];
                for (int y = 0; y < menuArrayList.size(); y++) {
                    ojbpopoverMenuItem[y] = menuArrayList.get(y).getDescription();
                }
                // The constructor's initial index comes from the previous spinner.
                // setSelectedIndex then moves it to the index resolved above.
                popoverMenu = new PopupSpinner(buttonMenu, ojbpopoverMenuItem, PopupSpinner.PopupDirection.Down, popoverMenu != null ? popoverMenu.getSelectedIndex() : 0);
                popoverMenu.setOnSelectListener(selectListener);
                popoverMenu.setSelectedIndex(currentMenuIdex);

                // Update information for current view
                updateEditButtonAppearance();


                loadFragmentForMenu(popoverMenu.getSelectedIndex());
                addToContainerFragment(popoverMenu.getSelectedIndex());
                invokeQuickEdit();
            }
        });
    }

    /**
     * Builds the remarks legend list in a popup 360dp wide. In landscape it is placed at the
     * window's end edge; in portrait it drops down under the pressed button.
     */
    private void showLegends(View button) {
        SLLegendsAdapter adapter = new SLLegendsAdapter(WatchListItem.getInstance().getAppContext(), SLLegendsAdapter.LegendType.LegendTypeRemarks);
        LayoutInflater inflater = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_legends, null, false);
        ListView list = (ListView) view.findViewById(R.id.legends_list);
        list.setAdapter(adapter);
        list.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        int popupWidth = (int) (360 * getResources().getDisplayMetrics().density);
        int popupHeight = 0;

        if(isLandscape)
        {
            // In landscape the view's layout params use the button's width and the adapter's
            // height for 8 rows, and are offset by the button's position, while the popup itself
            // wraps its content.
            RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(button.getWidth(), isLandscape ? adapter.getReasonableHeight(8) : adapter.getReasonableHeight(10));
            params.leftMargin = button.getLeft();
            params.bottomMargin = button.getBottom() - button.getHeight() - 10;
            view.setLayoutParams(params);
            popupWindow = new PopupWindow(view, popupWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_border));
            // Gravity.END with zero offsets places the popup against the end edge of the window
            // that holds the button, not under the button.
            popupWindow.showAtLocation(button, Gravity.END, 0, 0);
        }
        else
        {
            view.setLayoutParams(new RelativeLayout.LayoutParams(button.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
            // In portrait the popup height is fixed to the adapter's height for 10 rows.
            popupHeight = isLandscape ? adapter.getReasonableHeight(8) : adapter.getReasonableHeight(10);
            popupWindow = new PopupWindow(view, popupWidth, popupHeight);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_border));
            popupWindow.showAsDropDown(button);
        }
    }

    private void updateEditButtonAppearance()
    {
        // With quick edit off, the control shows the edit picture. With it on, it shows the trash
        // picture, the same word in the colours of the on state.
        if(isQuickEdit == false)
        {
            quickEdit.setImageResource(R.drawable.ic_button_edit);
        }
        else
        {
            quickEdit.setImageResource(R.drawable.ic_trash);
        }
        // CENTER_INSIDE keeps either picture within the control's bounds without enlarging it.
        quickEdit.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    }



    /**
     * Fills and configures the cache slot at intPosition. The menu, and the value stored in
     * currentMenuIdex, come from the spinner's selected index, so callers pass that same index.
     */
    @Override
    protected void loadFragmentForMenu(int intPosition)
    {
        Menu selectedMenu  = menuArrayList.get(popoverMenu.getSelectedIndex());

        currentMenuIdex = popoverMenu.getSelectedIndex();

        // Every menu uses the one class name stored for this view key. Each slot still gets its
        // own instance. If no name is stored, nothing is created or configured.
        String strObjectClsName  = LocalSettingsStore.getInstance().getViewClassName("20_0_1");

        if(strObjectClsName != null)
        {
            BaseFragment fragment = menuFragmentArrayList.get(intPosition);

            if(fragment == null)
            {
                Class<?> cls = null;
                fragment = null;
                try
                {
                    // The stored name is resolved inside this class's package and needs a public
                    // no-argument constructor. Any failure leaves fragment null.
                    cls = Class.forName("com.gartador.stocktrader.ui.isl.main." + strObjectClsName);
                    Constructor<?> ctor = cls.getConstructor();
                    fragment = (BaseFragment) ctor.newInstance();
                }
                catch (Exception ex)
                {
                }

                if(fragment == null)
                {
                    if (Trading.isFeatureDisabled)
                    {
                        // This line logs only while Trading.isFeatureDisabled is true. Otherwise
                        // the load failure passes silently.
                        Log.e(TAG, "Unable to load menu at index " + intPosition + " class name : " + strObjectClsName);
                    }
                }
                else
                {
                    fragment.setMenuIdx(selectedMenu.getMenuID());
                }
                // Replacing with remove and add keeps the list length unchanged. On failure the
                // slot stays null, so the next call tries to create it again.
                menuFragmentArrayList.remove(intPosition);
                menuFragmentArrayList.add(intPosition, fragment);
            }

            // Runs for cached fragments as well as new ones, so each time a table fragment is
            // shown it follows the current sort switch: index 0 makes it sortable.
            if (fragment != null && fragment instanceof AbstractScrollTableFragment)
            {
                ((AbstractScrollTableFragment) fragment).isSortable = (segmentSort.getSelectedIndex() == 0);
                fragment.setMenuIdx(selectedMenu.getMenuID());

            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A popup left open would stay tied to the old layout. Dismissing it and clearing the
        // field makes the next button press build a new one.
        if(popupWindow != null)
        {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // These inherited fields are set before the super call, so that call can read them when it
        // builds the view.
        layoutID = R.layout.fragment_wlcontainer;
        fragmentContainerID = R.id.wl_layout_fragmentcontainer;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        buttonSettings = (ImageButton) view.findViewById(R.id.wl_button_settings);
        buttonRefresh = (ImageButton) view.findViewById(R.id.wl_button_refresh);
        buttonInfo = (ImageButton) view.findViewById(R.id.wl_button_delayinfo);

        buttonMenu = (ToggleButton) view.findViewById(R.id.wl_buttonlist);
        quickEdit = (ImageView)  view.findViewById(R.id.wl_quick_edit);
        quickEditContainer = (LinearLayout)  view.findViewById(R.id.quick_edit_container);

        // Specify Event Listening to Listen the click action
        buttonSettings.setOnClickListener(onClickListener);
        buttonRefresh.setOnClickListener(onClickListener);
        // The refresh button is hidden, but it keeps its listener, because the Refresh broadcast
        // triggers it with performClick.
        buttonRefresh.setVisibility(View.GONE);
        buttonInfo.setOnClickListener(onClickListener);

        ((Button)view.findViewById(R.id.wl_button_legends)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLegends(v);
            }
        });

        // Switch index 0 means sort and any other index means toggle. The same value feeds
        // isSortable in loadFragmentForMenu.
        segmentSort = (SLSwitch)view.findViewById(R.id.wl_segmentsort);
        segmentSort.setListener(new SLSwitch.OnSwitchListener() {
            @Override
            public void onSwitch(final int idx) {
                WatchListItem.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            // Sent on the worker handler as the string Sort or Toggle. A fragment
                            // without a doSwitchToggleSort(String) method ignores it through the
                            // swallowed exception.
                            currentMenuFragment.getClass().getMethod("doSwitchToggleSort", String.class).invoke(currentMenuFragment, idx == 0 ? "Sort" : "Toggle");
                        }
                        catch(Exception e)
                        {
                        }
                    }
                });
            }
        });

        quickEditContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning quick edit on only notifies the current fragment. Turning it off reloads
                // the menus with a cleared cache, which rebuilds the fragments and then passes
                // them false.
                isQuickEdit = !isQuickEdit;
                updateEditButtonAppearance();
                if(isQuickEdit == true)
                {
                    invokeQuickEdit();
                }
                else
                {
                    refreshWatchListMenuList(true);
                }
            }
        });

        // Sets the initial picture from the isQuickEdit field before the view is shown.
        updateEditButtonAppearance();

        // Create new Popover Menu
        String[] arrPopOverList = new String[menuArrayList.size()];
        for (int i = 0; i < menuArrayList.size(); i++)
        {
            arrPopOverList[i] = menuArrayList.get(i).getDescription();
        }

        // When the view is recreated, the earlier spinner's selection carries over. On first
        // creation it starts at 0.
        popoverMenu = new PopupSpinner(buttonMenu, arrPopOverList, PopupSpinner.PopupDirection.Down, popoverMenu != null ? popoverMenu.getSelectedIndex() : 0);
        popoverMenu.setOnSelectListener(selectListener);

        viewSearchContainer = (RelativeLayout) view.findViewById(R.id.addct_search_container);
        final ImageView btnAddCounter = (ImageView)view.findViewById(R.id.btn_add_counter);
        btnAddCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Flashes the add button from 0.6 to full opacity over 500ms. Its alpha is set to
                // 1 at the start and to 0.6 at the end, so it rests dimmed.
                Animation objAnim = new AlphaAnimation(0.6f, 1.0f);
                objAnim.setDuration(500);
                objAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        btnAddCounter.setAlpha(0.6f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        btnAddCounter.setAlpha(1.0f);
                    }
                });
                btnAddCounter.startAnimation(objAnim);

                viewSearchContainer.setVisibility(View.VISIBLE);
                // Shows the search bar and focuses its field so the user can type at once.
                searchCounterController.focusField();
            }
        });

        searchBg = (ImageView) view.findViewById(R.id.addct_searchbar_bg);
        // Tapping the dimmed background closes the search bar and the keyboard. getValue below
        // reuses this through performClick.
        searchBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewSearchContainer.setVisibility(View.GONE);
                Utility.getInstance().hideKeyboard();
            }
        });

        searchCounterController = (SLSearchCounterController)view.findViewById(R.id.addct_searchbar);
        searchCounterController.setup(SLSearchCounterController.CounterPopupDirection.Down, new SLSearchCounterController.CounterSelectListener() {
            @Override
            public void getValue(String number) {
                searchCounterController.dismissPopup();
                Utility.getInstance().hideKeyboard();
                // The picked value is split on colons, and the last part is always the exchange.
                // Fewer than two parts is ignored.
                String[] strValue = number.split(":");
                if(strValue.length < 2)
                    return;
                if(strValue.length > 2)
                {
                    String stockCode = "";
                    String exchangeCode = "";
                    // With three or more parts, every part except the last is joined with no
                    // separator to form the stock code. For example, X:Y:Z gives stock code XY and
                    // exchange Z.
                    for(int i = 0; i < strValue.length; i++)
                    {
                        if(i < (strValue.length - 1))
                        {
                            stockCode = stockCode.concat(strValue[i]);
                        }
                        else
                        {
                            exchangeCode = strValue[i];
                        }
                    }
                    // When the local exchange code is SGX, counters on SGXB are refused with an
                    // alert. The same check is applied in the two-part branch below.
                    if(SLEnvironment.getInstance().getLocalExchangeCode().equals("SGX") == true)
                    {
                        if (exchangeCode.equals("SGXB"))
                        {
                            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("INVALID_EXCHANGE"), getResources().getString(R.string.button_ok), null, null);
                            return;
                        }
                    }

                    selectedCounter = new StockCounter();
                    selectedCounter.setStockCode(stockCode);
                    selectedCounter.setExchCode(exchangeCode);

                }
                else
                {
                    if(SLEnvironment.getInstance().getLocalExchangeCode().equals("SGX") == true)
                    {
                        if (strValue[1].equals("SGXB"))
                        {
                            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("INVALID_EXCHANGE"), getResources().getString(R.string.button_ok), null, null);
                            return;
                        }
                    }

                    selectedCounter = new StockCounter();
                    selectedCounter.setStockCode(strValue[0]);
                    selectedCounter.setExchCode(strValue[1]);
                }
                // The display name is looked up from the parsed stock and exchange codes before
                // the counter is handed to SLAddToWL.
                selectedCounter.setStockName(WatchListItem.getInstance().getCounterName(selectedCounter.getStockCode(), selectedCounter.getExchCode()));

                searchBg.performClick();

                SLAddToWL addToWl = new SLAddToWL();
                // Returns a list of menu IDs for the counter. The current menu's ID is appended to
                // it before the changes are submitted.
                selectedIndices = addToWl.getSelectedIndex(selectedCounter);

                //no selected index, user don't insert and add to list, so here will add the counter to the list.
                if(selectedIndices.size() <= 0)
                {
                    // Size cap for the shown list. For example, with a maximum of 30, a list
                    // already holding 30 counters gets the alert and nothing is added.
                    int intExTotalCounter = LocalSettingsStore.getInstance().countWatchListCounters(menuArrayList.get(popoverMenu.getSelectedIndex()).getMenuID());
                    if (intExTotalCounter >= SLEnvironment.getInstance().getUserSettings().getMaxWatchListCounters())
                    {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WL_MAX_COUNTER"), getResources().getString(R.string.button_ok), null, null);
                        return;
                    }
                    selectedIndices.add(menuArrayList.get(popoverMenu.getSelectedIndex()).getMenuID());
                    addToWl.submitWatchListChanges();
                    return;
                }

                //inserting selected index into watchlist
                int intExTotalCounter = LocalSettingsStore.getInstance().countWatchListCounters(menuArrayList.get(popoverMenu.getSelectedIndex()).getMenuID());

                if (intExTotalCounter >= SLEnvironment.getInstance().getUserSettings().getMaxWatchListCounters())
                {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WL_MAX_COUNTER"), getResources().getString(R.string.button_ok), null, null);
                    return;
                }
                else
                {
                    boolean falTagDuplicate = false;
                    // If the current menu's ID is already in the returned list, a duplicate alert
                    // is shown and nothing is submitted.
                    for(int s = 0; s < selectedIndices.size(); s++) {
                        if (selectedIndices.get(s).equals(menuArrayList.get(popoverMenu.getSelectedIndex()).getMenuID())) {
                            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WL_EDITOR_CTR_DUPLICATE"), "OK", null, null);
                            falTagDuplicate = true;
                            break;
                        }
                    }

                    if(falTagDuplicate == false) {
                        selectedIndices.add(menuArrayList.get(popoverMenu.getSelectedIndex()).getMenuID());
                        addToWl.submitWatchListChanges();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Unregistering here, paired with registering in onResume, means broadcasts only arrive while
     * the fragment is resumed.
     */
    @Override
    public void onPause()
    {
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The enabled flag requests one full reload. It is cleared after the reload runs, so later
        // resumes skip it until it is set again.
        if(WatchListItem.getInstance().getEnabled())
        {
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    refreshWatchListMenuList(true);
                    WatchListItem.getInstance().setEnabled(false);
                }
            });
        }

        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(refreshReceiver, new IntentFilter("com.gartador.stocktrader.mobile.islwatchlist.refresh"));
    }


    /**
     * Text rows for the settings popup. Each row's click goes to the listener at the same
     * position, so actionListeners needs at least one entry per item or getView throws
     * IndexOutOfBoundsException.
     */
    private class DataAdapter extends ArrayAdapter<String>
    {
        public List<View.OnClickListener> actionListeners = new ArrayList<>();

        public DataAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView =  inflater.inflate(R.layout.view_textview, parent, false);
            }

            // The cast assumes view_textview's root is a TextView. Recycled rows get new text and
            // their position's listener each time.
            TextView t = (TextView) convertView;
            t.setText(getItem(position));
            convertView.setOnClickListener(actionListeners.get(position));
            return convertView;
        }
    }
}
