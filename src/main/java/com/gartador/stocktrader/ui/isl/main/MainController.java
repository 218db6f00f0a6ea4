/*
 * Runs the signed-in trading screen: a drawer layout with a menu drawer, a content area, a second
 * "reserved" drawer for counter details, and a bottom navigation bar. Menu taps, bottom-bar taps,
 * counter searches, local broadcasts and deep links mostly end in onClickMenu, showCounterInfo or
 * showPlaceOrder. onClickMenu builds the fragment list for a menu on a background task, swaps it
 * into the content container and records it in activeFragmentArrayList. showCounterInfo and
 * showPlaceOrder first walk the exchange's terms overlays, whose setup, accept and reject
 * callbacks are looked up by reflection by method name, so those names must not change. Receivers
 * registered in onCreateView and removed in onDestroyView, a streaming connection started in
 * onResume and stopped in onPause, and a heartbeat-driven reconnect timer keep the network status
 * indicator current.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralmeto.sdk.CNXEntryActivity;
import com.ralmeto.sdk.RalmeToConfig;
import com.ralmeto.sdk.CNXWebWidgetActivity;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.internal.BaselineLayout;
import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Client;
import com.gartador.stocktrader.ui.entity.Manufacturer;
import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.Search.SLSearchClientController;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.isl.main.Setting.SettingsViewController;
import com.gartador.stocktrader.ui.isl.main.idunnololz.widgets.AnimatedExpandableListView;
import com.gartador.stocktrader.ui.isl.main.info.SLCounterInfoContainer;
import com.gartador.stocktrader.ui.isl.order.SLOrderTicket;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.BackPressListener;
import com.gartador.stocktrader.ui.utils.FullScreenDrawerLayout;
import com.gartador.stocktrader.ui.utils.HelpScreenView;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.PushNotifManager;
import com.gartador.stocktrader.ui.utils.SLInterceptTouchRelativeLayout;
import com.gartador.stocktrader.ui.utils.TermsConditionView;
import com.gartador.stocktrader.ui.utils.WebPopupView;
import com.gartador.stocktrader.user.ClientAccount;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.DeepLinkHandler;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.Utility;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.LgConnection;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * The host routes the back key here through BackPressListener; onBackPressed reports every press
 * as handled, whatever state the screen is in.
 */
public class MainController extends BaseFragment implements BackPressListener
{
    /**
     * Root drawer layout holding both the menu drawer (layoutMenuBar) and the reserved drawer
     * (layoutReservedView); every open, close and visibility check for either drawer goes through
     * it.
     */
    FullScreenDrawerLayout layoutMain;
    /**
     * Counter detail fragment shown in the reserved drawer. It is reused while still added and set
     * to null by hideReservedView, so the next showCounterInfo builds a fresh one. The
     * counter-info terms callbacks read its currentCounter, so it must be set up before any of
     * them run.
     */
    SLCounterInfoContainer counterInfoContainer;
    /**
     * Current order ticket. showPlaceOrder replaces it on each request, and the order-ticket (BS)
     * terms callbacks read its selectedCounter.
     */
    private SLOrderTicket orderTicket;
    /**
     * Fragments currently placed in the content container for the selected menu. The one at index
     * 0 decides what the back key does, so the order built by getFragmentForSubMenu matters.
     */
    private ArrayList<BaseFragment> activeFragmentArrayList;
    RelativeLayout layoutReservedView;
    /**
     * Fragment now attached to the reserved drawer under the tag "Reserved". It is removed only
     * while the fragment manager still returns it for that tag.
     */
    private BaseFragment currentReservingFragment;
    /**
     * History of the reserved drawer: the top entry is the one shown, and each fragment appears at
     * most once because registerToReservedView removes an earlier copy before pushing.
     */
    private Stack<BaseFragment> reservingFragmentStack = new Stack();

    private LinearLayout layoutMenuBar;
    private AnimatedExpandableListView mMenuList;
    private MenuListAdapter mMenuListAdapter;
    private RelativeLayout layoutToolBar;
    private RelativeLayout mUp_MenuArrow;
    private RelativeLayout mDown_MenuArrow;
    private TextView textViewMenuTitle;
    private SLInterceptTouchRelativeLayout contentContainer;
    private RelativeLayout layoutClientSearch;
    private BottomNavigationView bottomNavigationView;
    BottomAppBar bottomAppBar;
    ImageView bottomNavMenuMiddle;

    /**
     * Terms overlay most recently added to the activity's layout_main. showPlaceOrder declines it
     * while it is still attached, so it does not stay over a new ticket.
     */
    private TermsConditionView tmp;

    private ImageButton buttonMenu;
    private ImageButton buttonBack;
    private ImageButton buttonMailbox;
    private ImageButton buttonClientSearch;
    private ImageButton buttonClientInfo;
    private Button buttonAllClients;

    private SLClientInfoView mSLClientInfoView;
    private SLSearchClientController mSLSearchClientView;
    private SLSearchCounterController mSLSearchCounterView;

    /**
     * Menu ID of the view on screen. onClickMenu sets it synchronously, before its fragments load,
     * and the menu listeners compare against it so a tap on the current entry does nothing. The
     * field survives view recreation, so onCreateView falls back to the initial view ID only while
     * it is null.
     */
    public String currentMenuID;

    private NetworkStatusVC networkStatusController;
    private LgConnection streamingService;
    /**
     * Reconnect timer; non-null means a reconnect loop is running, which
     * secondHeartbeatLostReceiver checks so it never starts a second loop.
     */
    private Timer timer;

    /**
     * Cache of fragment lists per menu ID, filled from LocalSettingsStore. A key mapped to null
     * records a lookup that found nothing, so it is not repeated. The same fragment instances are
     * reused on every later visit to that menu.
     */
    private Map<String, ArrayList<BaseFragment>> cacheFragmentMap = new HashMap<>();
    /**
     * Set when the order ticket is opened from the bottom bar; each later ticket is flagged from
     * it until resetUserJourney changes it.
     */
    private Boolean userJourneyStatus = false;

    /**
     * Timer that hides the bottom bar three seconds after the last touch ends. It is cancelled and
     * replaced on each touch-up, and cancelled in onPause and onDestroyView.
     */
    private Timer autoHideTimer;

    /**
     * Deep link waiting to be handled, with Uri.EMPTY meaning none. It is compared by reference
     * with Uri.EMPTY, so it must be reset to that constant and not to an equal URI.
     */
    private Uri externalUri = Uri.EMPTY;
    /**
     * Static, so one deep-link handler outlives each view instance; onCreateView detaches the
     * previous listener before installing the new one.
     */
    private static DeepLinkHandler interAppManager;

    final private int SHOW_LOCKING_THRESHOLD = 50;
    final private int HIDE_LOCKING_THRESHOLD = 0;

    /**
     * Raw screen position of the previous touch event; the bottom-bar logic compares each move
     * with it to get the movement per event.
     */
    private float startX, startY;

    public MainController()
    {
        TAG = "Main";
    }

    /**
     * Opens the reserved drawer. If the menu drawer is showing it is first closed through the menu
     * button's toggle, so both drawers are never opened together from here.
     */
    final void showReservedView()
    {
        if (layoutMain.isDrawerVisible(layoutMenuBar))
        {
            buttonMenu.performClick();
        }
        WatchListItem.getInstance().registerClass(layoutReservedView);
        layoutMain.openDrawer(layoutReservedView);
    }

    /**
     * True whenever any part of the reserved drawer is on screen, including while it slides.
     */
    public boolean isShowingReserved()
    {
        return layoutMain.isDrawerVisible(layoutReservedView);
    }

    /**
     * Closes the reserved drawer and resets all of its state: the attached fragment is removed
     * synchronously, the history emptied, and counterInfoContainer dropped so the next counter
     * opens in a new container.
     */
    private void hideReservedView()
    {
        layoutMain.closeDrawer(layoutReservedView);
        // The tag check skips removal when the fragment manager no longer holds this fragment as
        // "Reserved", for example when nothing has been registered since the last hide.
        if (currentReservingFragment != null && currentReservingFragment == getChildFragmentManager().findFragmentByTag("Reserved"))
        {
            getChildFragmentManager().beginTransaction().remove(currentReservingFragment).commit();
            // Executing at once makes the removal take effect now, so a following add or tag
            // lookup sees the updated state instead of a pending transaction.
            getChildFragmentManager().executePendingTransactions();
            WatchListItem.getInstance().unregisterClass(layoutReservedView);
        }
        reservingFragmentStack.clear();
        currentReservingFragment = null;
        counterInfoContainer = null;
    }

    /**
     * Shows fragment in the reserved drawer and moves it to the top of the history. Example: with
     * stack [A, B], registering A gives [B, A] with A shown. The old fragment is removed before
     * the new one is added under the same tag, so only one "Reserved" fragment exists at a time.
     */
    private void registerToReservedView(BaseFragment fragment)
    {
        if (reservingFragmentStack.contains(fragment))
        {
            reservingFragmentStack.remove(fragment);
        }
        reservingFragmentStack.push(fragment);
        if (currentReservingFragment != null && currentReservingFragment == getChildFragmentManager().findFragmentByTag("Reserved"))
        {
            getChildFragmentManager().beginTransaction().remove(currentReservingFragment).commit();
            getChildFragmentManager().executePendingTransactions();
        }
        currentReservingFragment = fragment;
        // Committed and executed at once so findFragmentByTag("Reserved") finds this fragment on
        // the next call.
        getChildFragmentManager().beginTransaction().add(layoutReservedView.getId(), currentReservingFragment, "Reserved").commit();
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Goes back one level: drops the top entry and shows the new top. registerToReservedView
     * removes and re-pushes that fragment, so the stack ends one entry shorter. The broadcast
     * handler closes a one-entry history with hideReservedView instead of calling this.
     */
    private void popReservedView()
    {
        if (reservingFragmentStack.size() == 0)
        {
            return;
        }
        reservingFragmentStack.pop();
        registerToReservedView(reservingFragmentStack.peek());
    }

    /**
     * Last step of the counter-info terms chain, reached directly or after every required term is
     * accepted. It puts counterInfoContainer into the reserved drawer, then may add the FEIP and
     * SS overlays. Both checks read counterInfoContainer.currentCounter, so the container must
     * already be set up.
     */
    final void actionAfterTC()
    {
        registerToReservedView(counterInfoContainer);
        // The FEIP overlay is added only when the foreign-market flag is on, FEIP terms are still
        // required, the exchange is not local, and WatchListItem.isCounterBlocked returns true for
        // the counter.
        if ((SLEnvironment.getInstance().getShowRWS_ForeignMarket())
                && (TermsConditionView.isTermsRequired("FEIP"))
                && (!SLEnvironment.getInstance().isLocalExchangeCode(counterInfoContainer.currentCounter.getExchCode())
                && (WatchListItem.getInstance().isCounterBlocked(counterInfoContainer.currentCounter.getStockCode(), counterInfoContainer.currentCounter.getExchCode())) ) )
        {

            try
            {
                // The setup and accept callbacks are looked up by name with getDeclaredMethod on
                // this class. Renaming setupFEIPDisclaimer or onAcceptFEIPDisclaimer makes the
                // lookup throw, and only the generic error alert appears. A null reject method
                // gives the overlay no reject callback.
                tmp = new TermsConditionView(
                        Trading.feipUrl,
                        this.getClass().getDeclaredMethod("setupFEIPDisclaimer"),
                        null,
                        this.getClass().getDeclaredMethod("onAcceptFEIPDisclaimer"),
                        this);
                ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(tmp);
            }
            catch (Exception e)
            {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
                        getResources().getString(R.string.button_ok),
                        null,
                        WatchListItem.getMainHandler());
            }
        }
        // Same test with the SS terms. When both are required both overlays are added, the SS one
        // last, so it is drawn over the FEIP one.
        if ((SLEnvironment.getInstance().getShowRWS_ForeignMarket())
                && (TermsConditionView.isTermsRequired("SS"))
                && (!SLEnvironment.getInstance().isLocalExchangeCode(counterInfoContainer.currentCounter.getExchCode())
                && (WatchListItem.getInstance().isCounterBlocked(counterInfoContainer.currentCounter.getStockCode(), counterInfoContainer.currentCounter.getExchCode())) ) )
        {
            try
            {
                tmp = new TermsConditionView(
                        Trading.feipUrl,
                        this.getClass().getDeclaredMethod("setupSSDisclaimer"),
                        null,
                        this.getClass().getDeclaredMethod("onAcceptSSDisclaimer"),
                        this);
                ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(tmp);
            }
            catch (Exception e)
            {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
                        getResources().getString(R.string.button_ok),
                        null,
                        WatchListItem.getMainHandler());
            }
        }
    }

    /**
     * Returns a new list holding the cached fragments for menuID, loading them from
     * LocalSettingsStore on the first request. The copy lets callers keep it as
     * activeFragmentArrayList without touching the cache; an unknown menu gives an empty list
     * rather than null.
     */
    private ArrayList<BaseFragment> getFragmentForMenu(String menuID)
    {
        ArrayList<BaseFragment> resultList = new ArrayList<>();
        ArrayList<BaseFragment> fragmentList = cacheFragmentMap.get(menuID);
        // Both conditions are needed: get returns null both for a missing key and for a cached
        // null, and only a missing key should trigger a load.
        if (fragmentList == null && cacheFragmentMap.containsKey(menuID) == false)
        {
            fragmentList = LocalSettingsStore.getInstance().getViewInstances(menuID);
            cacheFragmentMap.put(menuID, fragmentList);
        }
        if (fragmentList != null)
        {
            resultList.addAll(fragmentList);
        }
        return resultList;
    }

    /**
     * Like getFragmentForMenu but joins two cached lists, the sub-menu's fragments first and then
     * the root menu's. Example: sub-menu [X] and root [Y, Z] give [X, Y, Z], so X sits at index 0,
     * which onBackPressed inspects.
     */
    private ArrayList<BaseFragment> getFragmentForSubMenu(String rootMenuID, String subMenuID)
    {
        ArrayList<BaseFragment> resultList = new ArrayList<>();
        ArrayList<BaseFragment> fragmentList = cacheFragmentMap.get(subMenuID);
        if (fragmentList == null && cacheFragmentMap.containsKey(subMenuID) == false)
        {
            fragmentList = LocalSettingsStore.getInstance().getViewInstances(subMenuID);
            cacheFragmentMap.put(subMenuID, fragmentList);
        }
        if (fragmentList != null)
        {
            resultList.addAll(fragmentList);
        }

        fragmentList = cacheFragmentMap.get(rootMenuID);
        if (fragmentList == null && cacheFragmentMap.containsKey(rootMenuID) == false)
        {
            fragmentList = LocalSettingsStore.getInstance().getViewInstances(rootMenuID);
            cacheFragmentMap.put(rootMenuID, fragmentList);
        }
        if (fragmentList != null)
        {
            resultList.addAll(fragmentList);
        }

        return resultList;
    }

    /**
     * Switches the content area to menu. The title bar changes at once on the main thread, the
     * fragment list is built on an AsyncTask, and onPostExecute swaps the fragments. menu must be
     * non-null, since its ID and description are read without checks.
     */
    private void onClickMenu(final Menu menu)
    {
        currentMenuID = menu.getMenuID();
        // Menu 91, which the bottom bar's default case builds as the dashboard, hides the toolbar;
        // every other menu shows it with its description as the title.
        if (currentMenuID.equalsIgnoreCase("91") == false)
        {
            WatchListItem.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    layoutToolBar.setVisibility(View.VISIBLE);
                    textViewMenuTitle.setText(menu.getDescription());
                }
            });
        }
        else
        {
            WatchListItem.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    layoutToolBar.setVisibility(View.GONE);
                }
            });
        }
        (new AsyncTask<Menu, Integer, ArrayList<BaseFragment>>()
        {
            // Runs off the main thread, so the LocalSettingsStore lookups do not block the UI.
            // Three IDs get a freshly built fragment each time instead of cached ones; a menu with
            // getHasSubMenu() == -1 merges its abstract view's fragments with its own and records
            // the sub-menu selection; every other menu uses the per-menu cache. The captured menu
            // is read rather than the data argument, which holds the same object.
            @Override
            protected ArrayList<BaseFragment> doInBackground(Menu... data)
            {
                ArrayList<BaseFragment> list;
                if (menu.getMenuID().equalsIgnoreCase("Preference"))
                {
                    list = new ArrayList<BaseFragment>();
                    list.add(new SettingsViewController());
                }
                else if (menu.getMenuID().equalsIgnoreCase("DelayInfo"))
                {
                    list = new ArrayList<BaseFragment>();
                    // The delay-info fragment gets setupData(null) before it is returned and
                    // added.
                    MarketDelayInfo marketDelayInfo = (MarketDelayInfo) new MarketDelayInfo();
                    marketDelayInfo.setupData(null);
                    list.add(marketDelayInfo);
                }
                else if (menu.getMenuID().equalsIgnoreCase("AlertCriteria"))
                {
                    list = new ArrayList<BaseFragment>();
                    list.add(new SLAlertCriteria());
                }
                else if (menu.getHasSubMenu() == -1)
                {
                    list = getFragmentForSubMenu(menu.getMenuID(), menu.getAbstractViewID());
                    LocalSettingsStore.getInstance().selectSubMenu(menu.getMenuID());
                }
                else
                {
                    list = getFragmentForMenu(menu.getMenuID());
                }
                return list;
            }

            // Runs on the main thread. It stops when this fragment is no longer visible, so no
            // child transactions happen while the screen is hidden, and also on a null list.
            @Override
            protected void onPostExecute(ArrayList<BaseFragment> result)
            {
                if(!isVisible())
                {
                    return;
                }
                super.onPostExecute(result);
                if (result == null)
                {
                    return;
                }
                // Removes old fragments that are not in the new list. Fragments in both lists stay
                // attached and keep their state; fragments that were never added are skipped.
                if (activeFragmentArrayList != null)
                {
                    for (BaseFragment fragment: activeFragmentArrayList)
                    {
                        if (result.contains(fragment) == false)
                        {
                            if (fragment.isAdded() == false)
                            {
                                continue;
                            }
                            getChildFragmentManager().beginTransaction().remove(fragment).commit();
                            getChildFragmentManager().executePendingTransactions();
                        }
                    }
                }
                // Opening menu 30 also closes and clears the reserved drawer.
                if (currentMenuID.equalsIgnoreCase("30"))
                {
                    hideReservedView();
                }
                activeFragmentArrayList = result;
                // Adding is deferred 100 ms on the main handler, after the removals above have
                // already run. A fragment that isVisible() reports as shown is not added a second
                // time.
                WatchListItem.getMainHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (BaseFragment fragment: activeFragmentArrayList)
                        {
                            if(fragment.isVisible() == false)
                            {
                                // Fragments opened from the AlertCriteria menu get
                                // mainMenuAlertCriteria=true in their arguments, set before the
                                // add so the fragment can read it.
                                if (menu.getMenuID().equalsIgnoreCase("AlertCriteria"))
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("mainMenuAlertCriteria" , true);
                                    fragment.setArguments(bundle);
                                }
                                getChildFragmentManager().beginTransaction().add(R.id.main_layout_content_container, fragment).commit();
                            }
                            // The all-clients button label comes from the fragment:
                            // isTradesContainer.doCallback returns an Integer used as a string
                            // resource ID, and fragments without it show button_clear. With
                            // several fragments, the last one in the list sets the label.
                            if (fragment.isTradesContainer != null)
                            {
                                buttonAllClients.setText(((Integer) fragment.isTradesContainer.doCallback(fragment.isTradesContainer)).intValue());
                            }
                            else
                            {
                                buttonAllClients.setText(R.string.button_clear);
                            }
                        }

                        // Main-view help shows for every menu except the three built-in IDs and
                        // the entry described "Change Password"; the Preference menu shows the
                        // settings help instead.
                        if (!menu.getMenuID().equalsIgnoreCase("Preference") && !menu.getMenuID().equalsIgnoreCase("DelayInfo") && !menu.getMenuID().equalsIgnoreCase("AlertCriteria") && !menu.getDescription().equalsIgnoreCase("Change Password")) {
                            HelpScreenView.getInstance().showHelp("help_mainview");
                        } else if (menu.getMenuID().equalsIgnoreCase("Preference")) {
                            HelpScreenView.getInstance().showHelp("help_setting");
                        }
                    }
                },100);
            }
        }
        ).execute(menu);
    }

    /**
     * Callback that onDestroyView runs when a listener has been set.
     */
    interface OnLogoutListener{
        void logout();
    }
    /**
     * Set by the host; when non-null, destroying the view stops the menu timer and calls logout().
     */
    public OnLogoutListener logoutListener;

    /**
     * Builds the whole screen in order: view lookups, drawers, menu list, bottom bar, searches and
     * receivers, then the network status controller, the current menu, the push prompt, the
     * announcement, the deep-link listener and any queued link. interAppManager is created before
     * the queued link is passed to receiveRequestFromExternalApp, which needs it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // layoutID is set before super.onCreateView is called, and the view that call returns is
        // the one searched below.
        layoutID = R.layout.fragment_main_controller;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        textViewMenuTitle = (TextView) view.findViewById(R.id.main_textview_menuheader);
        layoutToolBar = (RelativeLayout)view.findViewById(R.id.main_layout_content_toolbar);
        layoutMenuBar = (LinearLayout) view.findViewById(R.id.main_layout_menubar);
        layoutMenuBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // this is to prevent things underneath from being clickable
            }
        });
        layoutMain = (FullScreenDrawerLayout)view.findViewById(R.id.main_layout);
        layoutReservedView = (RelativeLayout)view.findViewById(R.id.main_reservedView);
        layoutReservedView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // this is to prevent things underneath from being clickable
            }
        });
        // The reserved drawer is locked closed, so swiping cannot open it; showReservedView opens
        // it with openDrawer, which the lock does not block.
        layoutMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layoutReservedView);
        layoutMain.setScrimColor(ContextCompat.getColor(WatchListItem.getInstance().getAppContext(), R.color.colorDrawerScrim));
        contentContainer = (SLInterceptTouchRelativeLayout) view.findViewById(R.id.main_layout_content_container);
        bottomNavigationView = (BottomNavigationView) view.findViewById(R.id.bottomNavView);
        bottomAppBar = (BottomAppBar) view.findViewById(R.id.bottomAppBar);
        bottomNavMenuMiddle = (ImageView) view.findViewById(R.id.bottomNavMenuMiddle);
        // Installs the touch handlers that slide the bottom bar in and out as the content is
        // dragged.
        executeTouchListener(contentContainer);

        // In portrait the content keeps a bottom margin of the action-bar height plus 20 px so the
        // bottom bar does not cover it; in landscape the margin is 0. onConfigurationChanged
        // repeats the same step.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin,layoutParams.topMargin,layoutParams.rightMargin,!isLandscape?getActionBarHeight():0);
        contentContainer.setLayoutParams(layoutParams);

        buttonMenu = (ImageButton) view.findViewById(R.id.main_button_menu);
        buttonMenu.setOnClickListener(listenerButtonClicked);
        buttonBack = (ImageButton) view.findViewById(R.id.main_button_back);
        buttonMailbox = (ImageButton) view.findViewById(R.id.main_button_mailbox);
        buttonMailbox.setOnClickListener(listenerButtonClicked);
        buttonClientSearch = (ImageButton) view.findViewById(R.id.main_button_clientSearch);
        buttonClientSearch.setOnClickListener(listenerButtonClicked);
        buttonClientInfo = (ImageButton) view.findViewById(R.id.button_clientInfo);
        layoutClientSearch = (RelativeLayout) view.findViewById(R.id.main_layout_searchClient);
        buttonAllClients = (Button) view.findViewById(R.id.button_allClients);
        buttonAllClients.setOnClickListener(listenerButtonClicked);
        layoutMain.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                // Starting to drag the menu drawer while the reserved view is open and holds
                // fragments dismisses the reserved view. Only its opening starts so (the tag below is
                // not yet set): the menu closing as the reserved view opens leaves it.
                if ((drawerView == layoutMenuBar) && (drawerView.getTag() == null)
                        && (layoutMain.isDrawerOpen(layoutReservedView))
                        && (reservingFragmentStack.size() > 0))
                {
                    hideReservedView();
                }
                // The view tag marks one opening of the menu drawer: the first non-zero offset
                // reloads the menu and resets the counter search results once, and returning to
                // offset 0 clears the tag for the next opening.
                if (drawerView == layoutMenuBar)
                {
                    if (slideOffset != 0 && drawerView.getTag() == null)
                    {
                        mMenuListAdapter.reloadMenu();
                        mSLSearchCounterView.resetResultView();
                        drawerView.setTag("TAG");
                    }
                    else if (slideOffset == 0 && drawerView.getTag() != null)
                    {
                        drawerView.setTag(null);
                    }
                }
                super.onDrawerSlide(drawerView, slideOffset);
            }
        });
        if (currentMenuID == null)
        {
            currentMenuID = SLEnvironment.getInstance().getInitViewID();
        }

        mUp_MenuArrow = (RelativeLayout) view.findViewById(R.id.menu_arrowup);
        mDown_MenuArrow = (RelativeLayout) view.findViewById(R.id.menu_arrowdown);
        mMenuListAdapter = new MenuListAdapter(getActivity());
        mMenuList = (AnimatedExpandableListView) view.findViewById(R.id.main_menulist);
        mMenuList.setGroupIndicator(null);
        mMenuList.setAdapter(mMenuListAdapter);
        mMenuList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            // The up arrow shows unless the first row is at the top. The down arrow hides only
            // when the last adapter row is visible and its bottom fits inside the list height,
            // that is when nothing more lies below.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    mUp_MenuArrow.setVisibility(View.INVISIBLE);
                }
                else {
                    mUp_MenuArrow.setVisibility(View.VISIBLE);
                }

                if ((mMenuList.getLastVisiblePosition() == mMenuList.getAdapter().getCount() - 1) &&
                        (mMenuList.getChildAt(mMenuList.getChildCount() - 1).getBottom() <= mMenuList.getHeight())) {
                    mDown_MenuArrow.setVisibility(View.INVISIBLE);
                }
                else {
                    mDown_MenuArrow.setVisibility(View.VISIBLE);
                }
            }
        });
        mMenuList.setDividerHeight(0);

        mMenuList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // The group index is converted to its flat list position, which
                // smoothScrollToPositionFromTop needs, and captured before the delay.
                long expandableListPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
                final long flatPos = mMenuList.getFlatListPosition(expandableListPosition);

                // The 200 ms delay lets the expanded group lay out first. The group is then
                // scrolled, over 200 ms, to sit one menu-item height below the top. The list's own
                // resources serve also when the screen has gone in the meantime.
                WatchListItem.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMenuList.smoothScrollToPositionFromTop((int) flatPos, (int) mMenuList.getResources().getDimensionPixelSize(R.dimen.height_menuitem), 200);
                    }
                }, 200);
            }
        });

        // Group taps: returning false lets the list expand or collapse the group by default, and
        // returning true means the animated toggle here handled it. Every tap marks WatchListItem
        // initialized, which makes the back key open the menu instead of going to the dashboard.
        mMenuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
            {
                WatchListItem.getInstance().setInitialized(true);
                // We call collapseGroupWithAnimation(int) and
                // expandGroupWithAnimation(int) to animate group
                // expansion/collapse.

                final Menu menu = (Menu) mMenuListAdapter.getGroup(groupPosition);
                // A tap on the menu already shown is left to the list's default handling and
                // reloads nothing.
                if (currentMenuID.equals(menu.getMenuID()))
                {
                    return false;
                }
                // Groups with getHasSubMenu() == 0 are leaf entries: the drawer closes and the
                // entry acts at once. Logout, menu 43 and FAQ then fall through to the animated
                // toggle below and return true; every other leaf returns false.
                if (menu.getHasSubMenu() == 0)
                {
                    layoutMain.closeDrawer(layoutMenuBar);
                    if (menu.getMenuID().equalsIgnoreCase("Logout"))
                    {
                        // The menu timer is stopped before the confirm dialog appears; the Yes
                        // action calls startDoingLogout on the Login activity and is handed the
                        // worker handler.
                        mMenuListAdapter.stoptimer();
                        AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate("LOGOUT_CONFIRM"),
                                WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no),
                                null,
                                null,
                                WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes),
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ((Login) WatchListItem.getInstance().getActivity()).startDoingLogout();
                                    }
                                },
                                WatchListItem.getWorkerHandler());
                    }

                    // shows eStatements partition of the expandable list
                    else if (menu.getMenuID().equals("43")) {
                        // Users of type GU get a no-access alert and the selection is reset to
                        // indices (0,0). An entry still described with the enrol label opens the
                        // eStatement terms; otherwise menu 43 opens normally. Any exception,
                        // including a failed reflection lookup, shows the generic error.
                        String accountType = "";
                        try {
                            accountType = SLEnvironment.getInstance().getUserSettings().getUserType();
                            if (accountType.equalsIgnoreCase("GU")) {
                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("IMATRIX_NO_ACCESS"),
                                        WatchListItem.getInstance().getAppContext().getResources().getText(R.string.button_ok).toString(),
                                        null,
                                        null);
                                mMenuListAdapter.setSelectedIndices(0,0);
                            }
                            else if (menu.getDescription().equals(getResources().getString(R.string.menu_enrollESTM))) {
                                // getDeclaredMethod is called on this anonymous listener, not on
                                // MainController, which is why the accept, reject and setup
                                // methods are declared inside the listener below and the listener
                                // is passed as the target object.
                                TermsConditionView tcv = new TermsConditionView(Trading.eStatementPageUrl,
                                        this.getClass().getDeclaredMethod("setupESTMDisclaimer"),
                                        this.getClass().getDeclaredMethod("onRejectESTMDisclaimer"),
                                        this.getClass().getDeclaredMethod("onAcceptESTMDisclaimer"),
                                        this,
                                        getResources().getString(R.string.button_ok),
                                        getResources().getString(R.string.button_reject_econtract),
                                        "eStatements - now available");
                                ((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(tcv);
                            }
                            else {
                                onClickMenu(menu);
                            }
                        }
                        catch(Exception e)
                        {
                            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
                                    getResources().getString(R.string.button_ok),
                                    null,
                                    WatchListItem.getMainHandler());
                        }
                    }
                    else if (menu.getMenuID().equalsIgnoreCase("FAQ")) {
                        // The FAQ link is handed to whichever app handles ACTION_VIEW for it.
                        final String url = "http://faq.broker.example/faq_general.aspx";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                    else
                   {
                       // Ordinary leaf: highlight it, expand it without animation, open it, and
                       // return false.
                       mMenuListAdapter.setSelectedIndices(groupPosition,groupPosition);
                       mMenuList.expandGroup(groupPosition);
                       onClickMenu(menu);
                       return false;
                   }
                }
                // Groups with children, plus the special leaves above, toggle with the animated
                // expand or collapse and consume the tap.
                if (mMenuList.isGroupExpanded(groupPosition))
                {
                    mMenuList.collapseGroupWithAnimation(groupPosition);
                }
                else
                {
                    mMenuList.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }

            // Accept callback of the eStatement terms, found by name. It calls setEnabled(false)
            // on the user settings, records ESTM as accepted, and relabels entry 43 with the
            // estatements text, so the description check above opens it directly next time; then
            // it opens it. setSelectedByMenuId both selects the entry and returns it.
            public void onAcceptESTMDisclaimer()
            {
                SLEnvironment.getInstance().getUserSettings().setEnabled(false);
                SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("ESTM", true);
                mMenuListAdapter.setSelectedByMenuId("43").setDescription(getResources().getText(R.string.estatements).toString());
                onClickMenu(mMenuListAdapter.setSelectedByMenuId("43"));
            }

            // Reject callback: records ESTM as refused and moves to menu 11.
            public void onRejectESTMDisclaimer()
            {
                SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("ESTM", false);
                onClickMenu(mMenuListAdapter.setSelectedByMenuId("11"));
            }

            // Setup callback returning the parameters handed to the eStatement terms view:
            // EXG=ESTM and Enroll=Y.
            public HashMap<String, String> setupESTMDisclaimer()
            {
                HashMap<String, String> parameter = new HashMap<>();
                parameter.put("EXG", "ESTM");
                parameter.put("Enroll", "Y");
                return parameter;
            }
        });
        // Child taps always close the drawer; a child equal to the current menu does nothing more.
        // Returning false leaves default handling to the list.
        mMenuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                WatchListItem.getInstance().setInitialized(true);
                layoutMain.closeDrawer(layoutMenuBar);
                Menu menu = (Menu) mMenuListAdapter.getChild(groupPosition, childPosition);
                if (currentMenuID.equals(menu.getMenuID()) == false) {
                    if (menu.getMenuID().equalsIgnoreCase("Logout")) {
                        // A Logout child goes through the activity's back handling instead of the
                        // confirm dialog used for the Logout group.
                        MainController.this.getActivity().onBackPressed();
                    }
                    else if (menu.getMenuID().equalsIgnoreCase("ChartGenie")) {
                        // Configuration for the external charting SDK: language 0, the user's
                        // delayed and subscribed exchange lists, the user ID, and one watch-list
                        // entry per account keyed by branch, so of two accounts in the same branch
                        // only the later one's counters remain.
                        RalmeToConfig mySDK = new RalmeToConfig() {
                            @Override
                            public int language() {
                                return 0;
                            }

                            @Override
                            public String delayed_config() {
                                return SLEnvironment.getInstance().getUserExchDelayList();
                            }

                            @Override
                            public HashMap<String, ArrayList<com.ralmeto.sdk.trainer.CounterInfo>> getCustomList() {
                                HashMap<String,ArrayList<com.ralmeto.sdk.trainer.CounterInfo>> m = new HashMap<String, ArrayList<com.ralmeto.sdk.trainer.CounterInfo>>();
                                for (ClientAccount accName : SLEnvironment.getInstance().getUserSettings().getAccounts()) {
                                    m.put(accName.getBranch(),SLEnvironment.getInstance().getWatchlistCounters(accName.getAccountKey()));
                                }
                                return m;
                            }

                            @Override
                            public String subscribedMarket() {
                                return SLEnvironment.getInstance().getUserExchList();
                            }

                            @Override
                            public String delayedMarket() {
                                return null;
                            }

                            @Override
                            public String username() {
                                return SLEnvironment.getInstance().getUserSettings().getUserId();
                            }

                            @Override
                            public String widgetsConfig() {
                                // The connector text is wrapped in braces as given, so it must
                                // already be JSON members for the result to parse as an object.
                                String cnxWebviewStr = "{\n" + SLEnvironment.getInstance().getLinkConnector("chartGenie")  +"}";
                                return cnxWebviewStr;
                            }

                            @Override
                            public String miscUserInfoJson() {
                                return null;
                            }
                        };

                        // The config goes in through this constructor call; the activity itself is
                        // then launched by class through an Intent.
                        new CNXEntryActivity(mySDK);
                        startActivity(new Intent(getActivity().getApplicationContext(), CNXEntryActivity.class));
                    }
                    else if (menu.getMenuID().equalsIgnoreCase("TechAnalyzer")) {
                        // Same configuration as the ChartGenie case except for widgetsConfig.
                        RalmeToConfig mySDK = new RalmeToConfig() {
                            @Override
                            public int language() {
                                return 0;
                            }

                            @Override
                            public String delayed_config() {
                                return SLEnvironment.getInstance().getUserExchDelayList();
                            }

                            @Override
                            public HashMap<String, ArrayList<com.ralmeto.sdk.trainer.CounterInfo>> getCustomList() {
                                HashMap<String,ArrayList<com.ralmeto.sdk.trainer.CounterInfo>> m = new HashMap<String, ArrayList<com.ralmeto.sdk.trainer.CounterInfo>>();
                                for (ClientAccount accName : SLEnvironment.getInstance().getUserSettings().getAccounts()) {
                                    m.put(accName.getBranch(),SLEnvironment.getInstance().getWatchlistCounters(accName.getAccountKey()));
                                }
                                return m;
                            }

                            @Override
                            public String subscribedMarket() {
                                return SLEnvironment.getInstance().getUserExchList();
                            }

                            @Override
                            public String delayedMarket() {
                                return null;
                            }

                            @Override
                            public String username() {
                                return SLEnvironment.getInstance().getUserSettings().getUserId();
                            }

                            @Override
                            public String widgetsConfig() {
                                // Builds an object with one member, webviewUrl, holding the
                                // connector link inserted as-is between quotes.
                                String cnxWebviewStr =  "{\n" +
                                        "\"webviewUrl\" :" + "\""+ SLEnvironment.getInstance().getLinkConnector("techAnalyzer") +"\"\n" +
                                        "}";
                                return cnxWebviewStr;
                            }

                            @Override
                            public String miscUserInfoJson() {
                                return null;
                            }
                        };

                        new CNXWebWidgetActivity(mySDK);
                        startActivity(new Intent(getActivity().getApplicationContext(), CNXWebWidgetActivity.class));
                    }
                    else {
                        // Every other child is highlighted by its group and child index and
                        // opened.
                        mMenuListAdapter.setSelectedIndices(groupPosition, childPosition);
                        onClickMenu(menu);
                    }
                }

                return false;
            }
        });

        // The typeface is applied before the titles are set, and setSelectedItemId runs before the
        // listener is installed, so the initial selection opens no menu.
        setBottomNavigationTypeface();
        bottomNavigationView.setSelectedItemId(R.id.bottomNavMenu1);
        updateBottomNavBarTitle();
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Bottom-bar navigation marks WatchListItem as not initialized, so the back key on
                // the dashboard, portfolio, watch-list or mailbox containers goes to the
                // dashboard.
                WatchListItem.getInstance().setInitialized(false);
                switch (item.getItemId()) {
                    case R.id.bottomNavMenu2:
                        // setSelectedByMenuId selects the drawer entry and returns it for
                        // onClickMenu.
                        onClickMenu(mMenuListAdapter.setSelectedByMenuId("51"));
                        break;
                    case R.id.bottomNavMenu3: {
                        // Opens an order ticket with an empty stock code, a fixed exchange code
                        // and no trade side, flagged as a bottom-bar journey.
                        final StockCounter counter = new StockCounter();
                        counter.setStockCode("");
                        counter.setExchCode("SGX");
                        Map<String, Object> param = new HashMap<>();
                        param.put("Action Type", Trading.TradeSide.None);
                        userJourneyStatus = true;
                        showPlaceOrder(counter, param);
                        break;
                    }
                    case R.id.bottomNavMenu4:
                        onClickMenu(mMenuListAdapter.setSelectedByMenuId("20"));
                        break;
                    case R.id.bottomNavMenu5:
                        // This item opens the menu drawer rather than a view, and its title is
                        // reset to the MENU text.
                        WatchListItem.getMainHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                layoutMain.openDrawer(layoutMenuBar);
                            }
                        });
                        item.setTitle(getResources().getString(R.string.MENU));
                        break;
                    // Any other item, the first included, shows the dashboard through a synthetic
                    // menu 91 and clears the drawer selection with (-1,-1).
                    default: {
                        Menu dashboardMenu = new Menu("91");
                        dashboardMenu.setDescription(getResources().getText(R.string.DASHBOARD).toString());
                        onClickMenu(dashboardMenu);
                        mMenuListAdapter.setSelectedIndices(-1,-1);
                        break;
                    }
                }
                // Returning false tells BottomNavigationView not to mark the tapped item as
                // selected.
                return false;
            }
        });

        // Client search is wired only for the DR account type.
        if (Trading.accountType == Trading.AccountType.DR) {
            mSLSearchClientView = (SLSearchClientController) view.findViewById(R.id.edittext_clientsearch);
            mSLSearchClientView.setup(SLSearchClientController.PopupDirection.Down, new SLSearchClientController.ClientSelectListener() {
                @Override
                public void getValue(Client acct) {
                    // Choosing a client closes the popup and keyboard, tints the search button,
                    // shows the client's user ID and the info button, and stores the client in
                    // SLEnvironment.
                    mSLSearchClientView.dismissPopup();
                    Utility.getInstance().hideKeyboard();
                    buttonClientSearch.setColorFilter(getContext().getResources().getColor(R.color.colorR));
                    mSLSearchClientView.setText(acct.getAccount().getUserId());
                    buttonClientInfo.setVisibility(View.VISIBLE);
                    SLEnvironment.getInstance().setCurrentSelectedClient(acct);
                }
            });
            // The info button adds a client info view to the activity's layout_main; choosing one
            // of its accounts makes that the selected client and removes the view.
            buttonClientInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSLSearchClientView.clearFocus();
                    mSLClientInfoView = new SLClientInfoView();
                    mSLClientInfoView.setSelectedClient(SLEnvironment.getInstance().getCurrentSelectedClient());
                    mSLClientInfoView.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
                    mSLClientInfoView.setListenerAccount(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mSLSearchClientView.setText(mSLClientInfoView.getSelectedAccount().getAccount().getUserId());
                            SLEnvironment.getInstance().setCurrentSelectedClient(mSLClientInfoView.getSelectedAccount());
                            mSLClientInfoView.removeFromFragment();
                        }
                    });
                }
            });
        }

        // The counter search popup opens to the right in landscape and downward in portrait;
        // onConfigurationChanged rebuilds it when the orientation changes.
        mSLSearchCounterView = (SLSearchCounterController) view.findViewById(R.id.expandtab_view);
        SLSearchCounterController.CounterPopupDirection counterPopupDirection = isLandscape?SLSearchCounterController.CounterPopupDirection.Right:SLSearchCounterController.CounterPopupDirection.Down;
        mSLSearchCounterView.setup(counterPopupDirection, new SLSearchCounterController.CounterSelectListener() {
            // Receives "stock:exchange" and toggles the menu drawer through the menu button. Fewer
            // than two parts are ignored. With more than two, every part but the last is joined
            // without colons as the stock code: "A:B:X" gives stock "AB" and exchange "X".
            @Override
            public void getValue(String value) {
                mSLSearchCounterView.dismissPopup();
                Utility.getInstance().hideKeyboard();
                buttonMenu.performClick();
                String[] arrCnvt = value.split(":");
                if (arrCnvt.length < 2) {
                    return;
                }

                StockCounter sc;
                if (arrCnvt.length > 2) {
                    String stockCode = "";
                    String exchCode = "";
                    for (int i = 0; i < arrCnvt.length; i++) {
                        if (i < (arrCnvt.length - 1)) {
                            stockCode = stockCode.concat(arrCnvt[i]);
                        }
                        else {
                            exchCode = arrCnvt[i];
                        }
                    }
                    sc = new StockCounter();
                    sc.setStockCode(stockCode);
                    sc.setExchCode(exchCode);
                    sc.setStockName(WatchListItem.getInstance().getCounterName(stockCode,exchCode));
                }
                else {
                    sc = new StockCounter();
                    sc.setStockCode(arrCnvt[0]);
                    sc.setExchCode(arrCnvt[1]);
                    sc.setStockName(WatchListItem.getInstance().getCounterName(arrCnvt[0],arrCnvt[1]));
                }
                // Search action "0" opens an order ticket when isCounterBlocked returns true and
                // shows an alert otherwise; any other action opens counter info.
                if (SLEnvironment.getInstance().getCounterSearchAction().equals("0")) {
                    if (WatchListItem.getInstance().isCounterBlocked(sc.getStockCode(), sc.getExchCode())) {
                        Map<String, Object> param = new HashMap<>();
                        param.put("Action Type", Trading.TradeSide.None);
                        showPlaceOrder(sc, param);
                    } else {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("SEARCHING_INDEX_BUYSELL"),
                                getResources().getString(R.string.button_ok),
                                null,
                                null);
                    }
                }
                else {
                    showCounterInfo(sc, null);
                }
            }
        });

        // Receivers registered here are removed in onDestroyView.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver,new IntentFilter("com.gartador.stocktrader.mobile.islentity.select"));
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver,new IntentFilter("com.gartador.stocktrader.mobile.islorder.place.select"));
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver,new IntentFilter("com.gartador.stocktrader.mobile.islview.reserved.hide"));
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver,new IntentFilter("sg.com.sollab.mobile.menubar.show"));
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter("sg.com.sollab.mobile.view.show"));
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver,new IntentFilter("com.gartador.stocktrader.mobile.islview.reserved.hide"));
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(externalLinkBroadcastReceiver, new IntentFilter("com.gartador.stocktrader.external.link"));
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(selectClientReceiver, new IntentFilter(""));
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter("sg.com.sollab.mobile.bottombar.update"));

        // setupLG registers the heartbeat and session-timeout receivers that use streamingService
        // and networkStatusController, created right after.
        setupLG();
        streamingService = new LgConnection();
        networkStatusController = new NetworkStatusVC((ImageButton) view.findViewById(R.id.main_button_networkstatus), (RelativeLayout) view.findViewById(R.id.network_statusbox));

        // The current menu is selected in the drawer, its group expanded when it has one, and
        // opened.
        Menu selectedMenu = mMenuListAdapter.setSelectedByMenuId(currentMenuID);
        if (mMenuListAdapter.getSelectedGroupIndex() != -1)
        {
            mMenuList.expandGroup(mMenuListAdapter.getSelectedGroupIndex());
        }
        onClickMenu(selectedMenu);

        // While Trading.isScreenshotAllowed is set and push is not registered, the user is asked
        // to register. SMS subscribers also get a checkbox whose result goes to checkBoxClicked;
        // confirming runs processPushNotif.
        if (Trading.isScreenshotAllowed) {
            if (!SLEnvironment.getInstance().isPushNotifRegistered()) {
                if (SLEnvironment.getInstance().getUserSettings().getSmsSubscribed().equalsIgnoreCase("Y")) {
                    AlertViewDialog.getInstance().showTwoButtonsWithCheckbox(LanguageManager.getInstance().translate("PUSH_NOTIF_REG"),
                            WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_cancel),
                            null,
                            null,
                            WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_confirm),
                            new Runnable() {
                                @Override
                                public void run() {
                                    processPushNotif();
                                }
                            },
                            WatchListItem.getWorkerHandler(),
                            true,
                            LanguageManager.getInstance().translate("DEREGISTER_SMS"),
                            new ResponseCallback() {
                                @Override
                                public void run(String type) {
                                    checkBoxClicked(type);
                                }
                            },
                            WatchListItem.getWorkerHandler());
                } else {
                    AlertViewDialog.getInstance().showTwoButtonsWithCheckbox(LanguageManager.getInstance().translate("PUSH_NOTIF_REG"),
                            WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_cancel),
                            null,
                            null,
                            WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_confirm),
                            new Runnable() {
                                @Override
                                public void run() {
                                    processPushNotif();
                                }
                            },
                            WatchListItem.getWorkerHandler(),
                            false,
                            null,
                            null,
                            null);
                }
            }

            // The push receivers are registered under the same flag that guards their removal in
            // onDestroyView.
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiverShowMailboxFromToast, new IntentFilter("sg.com.sollab.mobile.push.notif.show.mailbox.from.toast"));
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceivedShowPushNotificationMismatch, new IntentFilter("sg.com.sollab.mobile.push.notif.show.push.pid.mismatch"));
            // A push message stored before this screen existed is shown now.
            if (SLEnvironment.getInstance().getPushNotifMsg() != null) {
                showAlertPushNotification();
            }
        }

        // While Trading.isEmulatorCheckDisabled is set, fetches the announcement and shows it in a
        // popup 2 s later. Server errors and text that is empty once line breaks are removed are
        // ignored; a failed request is dropped.
        if(Trading.isEmulatorCheckDisabled) {
            HttpController.getInstance().sendRequest(Trading.announcementUrl,
                    new ResponseCallback() {
                        @Override
                        protected void run(final String data) {
                            if (ServerError.parse(data) != null) {
                                return;
                            }
                            if (data.length() != 0 && data.replace("\n", "").replace("\r","").length() != 0) {
                                WatchListItem.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        WebPopupView pp = new WebPopupView(data,getResources().getString(R.string.label_announcement).toUpperCase());
                                        ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(pp);
                                    }
                                }, 2000);
                            }
                        }
                    },
                    new ResponseCallback() {
                        @Override
                        protected void run(String data) {
                        }
                    },
                    null,
                    null,
                    WatchListItem.getWorkerHandler());
        }

        // The handler is static, so the previous screen's listener is cleared first and stops
        // receiving results meant for this one.
        if (MainController.interAppManager != null) {
            MainController.interAppManager.setListener(null);
        }
        MainController.interAppManager = new DeepLinkHandler();
        DeepLinkHandler.setReportEnabled(true);
        MainController.interAppManager.setListener(new DeepLinkHandler.Listener() {
            @Override
            public void openBuySell(StockCounter counter, Trading.TradeSide side, String price, String qty) {
                // A case-insensitive TreeMap, so lookups of keys such as "Quantity" or "Action
                // Type" match however they are cased.
                Map<String, Object> param = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
                param.put("Action Type", side);
                param.put("ExternalPrice", price);
                param.put("Quantity", qty);
                showPlaceOrder(counter,param);
                // Each callback dismisses the loading spinner that receiveRequestFromExternalApp
                // shows.
                if (LoadSpinnerDialog.getInstance().isShowing()) {
                    LoadSpinnerDialog.getInstance().dismiss();
                }
            }

            @Override
            public void openCounterInfo(StockCounter counter) {
                showCounterInfo(counter,null);
                if (LoadSpinnerDialog.getInstance().isShowing()) {
                    LoadSpinnerDialog.getInstance().dismiss();
                }
            }

            @Override
            public void receiveErrorCode(String code) {
                // An empty code shows no alert and only closes the spinner.
                if (code.length() != 0) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(code),
                            getResources().getString(R.string.button_ok),
                            null,
                            null);
                }
                if (LoadSpinnerDialog.getInstance().isShowing()) {
                    LoadSpinnerDialog.getInstance().dismiss();
                }
            }
        });
        // Handle a link from an external app that arrived before the view was created
        if (externalUri != Uri.EMPTY) {
            receiveRequestFromExternalApp(externalUri);
            // Reset to the Uri.EMPTY constant so the reference check above stays false until a new
            // link is queued.
            externalUri = Uri.EMPTY;
        }

        // Refreshes the menu's alert count once everything is wired.
        mMenuListAdapter.updateAlertCount();
        return view;
    }

    /**
     * On rotation: shows the bottom bar again in portrait, recomputes the content margin, and
     * rebuilds the counter search with the popup direction for the new orientation. Its listener
     * matches onCreateView's but also clears the search text.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (!isLandscape)
        {
            showBottomBar(bottomAppBar, 1);
            showBottomBar(bottomNavMenuMiddle, 1);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin,layoutParams.topMargin,layoutParams.rightMargin,!isLandscape?getActionBarHeight():0);
        contentContainer.setLayoutParams(layoutParams);
        // The old child views and popup are discarded before setup runs again.
        mSLSearchCounterView.removeAllViews();
        mSLSearchCounterView.popupWindow = null;
        SLSearchCounterController.dismissAll();
        SLSearchCounterController.CounterPopupDirection counterPopupDirection = isLandscape?SLSearchCounterController.CounterPopupDirection.Right:SLSearchCounterController.CounterPopupDirection.Down;
        mSLSearchCounterView.setup(counterPopupDirection, value -> {
            mSLSearchCounterView.dismissPopup();
            mSLSearchCounterView.setText("");
            Utility.getInstance().hideKeyboard();
            buttonMenu.performClick();
            String[] arrCnvt = value.split(":");
            if (arrCnvt.length < 2) {
                return;
            }

            StockCounter sc;
            if (arrCnvt.length > 2) {
                String stockCode = "";
                String exchCode = "";
                for (int i = 0; i < arrCnvt.length; i++) {
                    if (i < (arrCnvt.length - 1)) {
                        stockCode = stockCode.concat(arrCnvt[i]);
                    }
                    else {
                        exchCode = arrCnvt[i];
                    }
                }
                sc = new StockCounter();
                sc.setStockCode(stockCode);
                sc.setExchCode(exchCode);
                sc.setStockName(WatchListItem.getInstance().getCounterName(stockCode,exchCode));
            }
            else {
                sc = new StockCounter();
                sc.setStockCode(arrCnvt[0]);
                sc.setExchCode(arrCnvt[1]);
                sc.setStockName(WatchListItem.getInstance().getCounterName(arrCnvt[0],arrCnvt[1]));
            }
            if (SLEnvironment.getInstance().getCounterSearchAction().equals("0")) {
                if (WatchListItem.getInstance().isCounterBlocked(sc.getStockCode(), sc.getExchCode())) {
                    Map<String, Object> param = new HashMap<>();
                    param.put("Action Type", Trading.TradeSide.None);
                    showPlaceOrder(sc, param);
                } else {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("SEARCHING_INDEX_BUYSELL"),
                            getResources().getString(R.string.button_ok),
                            null,
                            null);
                }
            }
            else {
                showCounterInfo(sc, null);
            }
        });
        SLEnvironment.getInstance().reloadLanguageResources();
    }

    /**
     * Reflective accept callback of the FEIP overlay; it only records the acceptance.
     */
    public void onAcceptFEIPDisclaimer()
    {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("FEIP", true);
    }
    /**
     * Accept callback for market terms opened from counter info. It records the counter's
     * exchange; for a US exchange it also records the four fixed US codes, so one acceptance
     * covers them all. Then it continues with actionAfterTC.
     */
    public void onAcceptMKTDisclaimer()
    {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put(counterInfoContainer.currentCounter.getExchCode().toUpperCase(), true);
        if (OrderLookup.getInstance().isUsExchange(counterInfoContainer.currentCounter.getExchCode().toUpperCase()))
        {
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("NYS", true);
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("NMS", true);
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("ASE", true);
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("ARCA", true);
        }
        actionAfterTC();
    }

    /**
     * Order-ticket version: the same records keyed on the ticket's counter, then the ticket is
     * shown in the activity's layout_main.
     */
    public void onAcceptMKTDisclaimerBS()
    {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put(orderTicket.selectedCounter.getExchCode().toUpperCase(), true);
        if (OrderLookup.getInstance().isUsExchange(orderTicket.selectedCounter.getExchCode().toUpperCase().toUpperCase()))
        {
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("NYS", true);
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("NMS", true);
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("ASE", true);
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("ARCA", true);
        }
        orderTicket.addToFragment(((FragmentActivity)WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
    }

    /**
     * Accept callback of the agreement overlay from counter info. It clears the expired flag on
     * every market in the user's market map, then shows the exchange's market terms if still
     * required, otherwise finishes with actionAfterTC.
     */
    public void onAcceptSPDJITC()
    {
        String selected = counterInfoContainer.currentCounter.getExchCode().toUpperCase();
        Iterator<String> keySetIterator = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().keySet().iterator();
        while (keySetIterator.hasNext())
        {
            String myKey = keySetIterator.next();
            MarketInfo minfo = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(myKey);
            if (minfo.getExpired() == true)
            {
                minfo.setExpired(false);
            }
        }
        if (TermsConditionView.isTermsRequired(selected.toUpperCase()))
        {
            setupMKTTC();
        }
        else
        {
            actionAfterTC();
        }
    }

    /**
     * Order-ticket version of onAcceptSPDJITC; when no market terms remain, the ticket is shown.
     */
    public void onAcceptSPDJITCBS()
    {
        String selected = orderTicket.selectedCounter.getExchCode().toUpperCase();
        Iterator<String> keySetIterator = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().keySet().iterator();
        while (keySetIterator.hasNext())
        {
            String myKey = keySetIterator.next();
            MarketInfo minfo = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(myKey);
            if (minfo.getExpired() == true)
            {
                minfo.setExpired(false);
            }
        }
        if (TermsConditionView.isTermsRequired(selected.toUpperCase()))
        {
            setupMKTTCBS();
        }
        else
        {
            orderTicket.addToFragment(((FragmentActivity)WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
        }
    }

    public void onAcceptSSDisclaimer()
    {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("SS", true);
    }

    /**
     * Removes the receivers registered in onCreateView and setupLG, runs the logout listener when
     * one is set, and cancels the auto-hide timer. The push receivers are removed under the flag
     * that registered them.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(firstHeartbeatLostReceiver);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(secondHeartbeatLostReceiver);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(receiveSessionTimeoutNotifReceiver);

        if (Trading.isScreenshotAllowed) {
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiverShowMailboxFromToast);
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceivedShowPushNotificationMismatch);
        }
        if (logoutListener != null) {
            mMenuListAdapter.stoptimer();
            logoutListener.logout();
        }

        if (autoHideTimer != null) {
            autoHideTimer.cancel();
            autoHideTimer.purge();
            autoHideTimer = null;
        }

        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(externalLinkBroadcastReceiver);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(selectClientReceiver);
    }
    /**
     * Back key: closes the menu drawer if it is showing. Otherwise the first active fragment
     * decides: the dashboard, portfolio, watch-list and mailbox containers go to the dashboard
     * while not initialized; an open trades or eContracts filter or transaction calendar is
     * closed; anything else opens the menu. Popups are dismissed every time and the press is
     * reported handled.
     */
    @Override
    public boolean onBackPressed()
    {
        if (layoutMain.isDrawerVisible(layoutMenuBar))
        {
            layoutMain.closeDrawer(layoutMenuBar);
        }
        else
        {
            if (activeFragmentArrayList != null && activeFragmentArrayList.size() > 0)
            {
                if (((activeFragmentArrayList.get(0) instanceof SLDashboardContainer) && WatchListItem.getInstance().getInitialized() == false) ||
                        ((activeFragmentArrayList.get(0) instanceof SLPortfolioContainer) && WatchListItem.getInstance().getInitialized() == false) ||
                        ((activeFragmentArrayList.get(0) instanceof SLWatchListContainer) && WatchListItem.getInstance().getInitialized() == false) ||
                        ((activeFragmentArrayList.get(0) instanceof SLAcctMailboxContainer) && WatchListItem.getInstance().getInitialized() == false))
                {
                    showDashboard();
                }
                else if (activeFragmentArrayList.get(0) instanceof SLTradesContainer &&
                        ((SLTradesContainer) activeFragmentArrayList.get(0)).tradesFilter.isShown()) {
                    ((SLTradesContainer) activeFragmentArrayList.get(0)).hideFilter();
                }
                else if (activeFragmentArrayList.get(0) instanceof SLeContractsContainer &&
                        ((SLeContractsContainer) activeFragmentArrayList.get(0)).econtractsFilter.isShown()) {
                    ((SLeContractsContainer) activeFragmentArrayList.get(0)).hideFilter();
                }
                else if (activeFragmentArrayList.get(0) instanceof SLTransactionOverviewDetailVC &&
                        (((SLTransactionOverviewDetailVC) activeFragmentArrayList.get(0)).currentSelectedView) != null) {
                    ((SLTransactionOverviewDetailVC) activeFragmentArrayList.get(0)).hideCalendar();
                }
                else
                {
                    layoutMain.openDrawer(layoutMenuBar);
                }
            }
        }
        PopupSpinner.dismissAll();
        SLSearchCounterController.dismissAll();
        return true;
    }
    /**
     * Stops the background work: streaming, the reconnect timer, the menu adapter's timer and the
     * auto-hide timer. onResume restarts streaming and the menu timer; the reconnect timer starts
     * again only after a second heartbeat loss.
     */
    @Override
    public void onPause()
    {
        streamingService.stop();
        stoptimer();
        mMenuListAdapter.stoptimer();

        if (autoHideTimer != null) {
            autoHideTimer.cancel();
            autoHideTimer.purge();
            autoHideTimer = null;
        }

        super.onPause();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Keeps the soft keyboard hidden when the screen returns.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        streamingService.start2();
        mMenuListAdapter.starttimer();
    }

    /**
     * Registers the three connection receivers; onDestroyView unregisters them.
     */
    private void setupLG()
    {
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(firstHeartbeatLostReceiver,new IntentFilter("com.gartador.stocktrader.mobile.islsg.com.sollab.mobile.lost.hb.first"));
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(secondHeartbeatLostReceiver,new IntentFilter("com.gartador.stocktrader.mobile.islsg.com.sollab.mobile.lost.hb.second"));
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(receiveSessionTimeoutNotifReceiver, new IntentFilter("com.gartador.stocktrader.mobile.islsg.com.sollab.mobile.timeout.session"));
    }
    /**
     * "First Heart Beat" marks the connection delayed; "Heart Beat OK" stops any reconnect loop
     * and shows the connection as fine. Other data is ignored. The data extra is read without a
     * null check, so senders must include it.
     */
    private BroadcastReceiver firstHeartbeatLostReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String data = (String)intent.getExtras().get("data");
            if (data.equals("First Heart Beat"))
            {
                WatchListItem.getMainHandler().post(new Runnable()
                {
                    public void run()
                    {
                        networkStatusController.updateNetworkStatus(NetworkStatusVC.NetworkStatus.SLDelay);
                    }
                });
            }
            else if (data.equals("Heart Beat OK"))
            {
                WatchListItem.getMainHandler().post(new Runnable()
                {
                    public void run()
                    {
                        stoptimer();
                        networkStatusController.updateNetworkStatus(NetworkStatusVC.NetworkStatus.SLConnectOK);
                        networkStatusController.stopBlinking();
                    }
                });
            }
        }
    };
    /**
     * Second heartbeat loss: if no reconnect loop runs, stops streaming, starts the loop and shows
     * disconnected. The timer check keeps repeated broadcasts from starting several loops.
     */
    private BroadcastReceiver secondHeartbeatLostReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if (timer == null)
            {
                streamingService.stop();
                starttimer();
                WatchListItem.getMainHandler().post(new Runnable()
                {
                    public void run()
                    {
                        networkStatusController.updateNetworkStatus(NetworkStatusVC.NetworkStatus.SLNotConnect);
                    }
                });
            }
        }
    };
    /**
     * A session timeout logs out through the host activity, cast to Login.
     */
    private BroadcastReceiver receiveSessionTimeoutNotifReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            ((Login)WatchListItem.getInstance().getActivity()).startDoingLogout();
        }
    };

    /**
     * Shared click handler for the menu, client search, mailbox and all-clients buttons, told
     * apart by view ID.
     */
    final private View.OnClickListener listenerButtonClicked = new View.OnClickListener()
    {
        public void onClick(final View view)
        {
            if (view.getId() == buttonMenu.getId())
            {
                // The menu toggle runs on the main handler. Opening it after a visit to the
                // mailbox clears that flag and queries the unread alert count again.
                WatchListItem.getMainHandler().post(new Runnable()
                {
                    public void run()
                    {
                        if (layoutMain.isDrawerVisible(layoutMenuBar) == false)
                        {
                            layoutMain.openDrawer(layoutMenuBar);
                            if (SLEnvironment.getInstance().isFromMailbox())
                            {
                                SLEnvironment.getInstance().setIsFromMailbox(false);
                                mMenuListAdapter.queryForUnreadAlertCount();
                            }
                        }
                        else
                        {
                            layoutMain.closeDrawer(layoutMenuBar);
                        }
                    }
                });
            }
            else if (view.getId() == buttonClientSearch.getId())
            {
                // Toggles the client search between VISIBLE and GONE; an INVISIBLE state matches
                // neither branch and is left as it is.
                if (layoutClientSearch.getVisibility() == View.VISIBLE)
                {
                    layoutClientSearch.setVisibility(View.GONE);
                    Utility.getInstance().hideKeyboard();
                }
                else if (layoutClientSearch.getVisibility() == View.GONE)
                {
                    layoutClientSearch.setVisibility(View.VISIBLE);
                    mSLSearchClientView.focusField();
                }
            }
            else if (view.getId() == buttonMailbox.getId())
            {
                // Opens menu 73, the same entry the mailbox toast receiver opens.
                Menu menu = mMenuListAdapter.setSelectedByMenuId("73");
                onClickMenu(menu);
            }
            else if (view.getId() == buttonAllClients.getId())
            {
                // All clients: clears the selected client and the search text and hides the search
                // bar.
                SLEnvironment.getInstance().setCurrentSelectedClient(null);
                mSLSearchClientView.setText("");
                layoutClientSearch.setVisibility(View.GONE);
                Utility.getInstance().hideKeyboard();
            }
        }
    };

    /**
     * Called by the reconnect timer on the timer's thread. While streaming is not subscribed it
     * asks for a resubscribe and starts it again; once subscribed it stops the timer and shows the
     * connection OK on the main thread.
     */
    public void reconnectService()
    {
        if (!streamingService.subscribed)
        {
            streamingService.resubscribe=true;
            streamingService.start2();
        }
        else
        {
            stoptimer();
            WatchListItem.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    networkStatusController.updateNetworkStatus(NetworkStatusVC.NetworkStatus.SLConnectOK);
                    networkStatusController.stopBlinking();
                }
            });
        }

    }
    /**
     * Starts the reconnect loop with its first run at once. The period is half the heartbeat
     * interval, taken as seconds, in milliseconds, with at least 10 s: 30 gives 15000 ms, 16 gives
     * 10000 ms, and 21 gives 21/2 = 10, not below 10, so 10500 ms.
     */
    public void starttimer()
    {
        int mTimeInterval = SLEnvironment.getInstance().getHbInterval();
        int timeinterval = (mTimeInterval / 2) < 10 ? (int) 10000 : (mTimeInterval * 1000) / 2;
        timer = new Timer("Reconnect service");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Guards a tick that runs after stoptimer has cleared the field.
                if (timer == null) {
                    return;
                }
                reconnectService();
            }
        }, 0, timeinterval);
    }
    /**
     * Cancels the reconnect loop and clears timer, which lets secondHeartbeatLostReceiver start a
     * new loop later.
     */
    public void stoptimer()
    {
        if (timer!=null)
        {
            timer.cancel();
            timer.purge();
            timer=null;
        }

    }

    /**
     * Main receiver for screen actions; each intent is handled on the main handler. Counter and
     * order intents carry a serializable list in "data": the StockCounter first and, when the list
     * has more than one entry, a parameter map second.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            WatchListItem.getMainHandler().post(new Runnable()
            {
                @SuppressWarnings("unchecked")
                public void run()
                {
                    if (intent.getAction().equals("com.gartador.stocktrader.mobile.islentity.select"))
                    {
                        List<Object> blockedCounterList = (List<Object>)intent.getSerializableExtra("data");
                        StockCounter counter = (StockCounter)blockedCounterList.get(0);
                        Map<String,Object> parameter = blockedCounterList.size() != 1?(Map<String,Object>)blockedCounterList.get(1):null;
                        showCounterInfo(counter, parameter);
                    }
                    else if (intent.getAction().equals("com.gartador.stocktrader.mobile.islorder.place.select"))
                    {
                        List<Object> blockedCounterList = (List<Object>)intent.getSerializableExtra("data");
                        StockCounter counter = (StockCounter)blockedCounterList.get(0);
                        Map<String,Object> parameter = blockedCounterList.size() != 1?(Map<String,Object>)blockedCounterList.get(1):null;
                        showPlaceOrder(counter, parameter);
                    }
                    else if (intent.getAction().equals("com.gartador.stocktrader.mobile.islview.reserved.hide"))
                    {
                        // A hide with a one-entry history closes the drawer completely; with more
                        // entries it goes back one level.
                        if (reservingFragmentStack.size() == 1)
                        {
                            hideReservedView();
                        }
                        else
                        {
                            popReservedView();
                        }
                    }
                    else if(intent.getAction().equals("sg.com.sollab.mobile.menubar.show")){
                        focusSearchCounter();
                    }
                    else if (intent.getAction().equals("sg.com.sollab.mobile.view.show")) {
                        // view.show selects and opens the menu in the viewId extra; showDashboard
                        // sends it with 91.
                        Menu menu = mMenuListAdapter.setSelectedByMenuId(intent.getStringExtra("viewId"));
                        onClickMenu(menu);
                    }
                    else if (intent.getAction().equals("sg.com.sollab.mobile.bottombar.update")) {
                        updateBottomNavBarTitle();
                    }
                }
            });

        }
    };

    /**
     * Registered by processPushNotif for each attempt; it unregisters itself on the first result
     * and shows success only when isRegistered is true.
     */
    public BroadcastReceiver broadcastReceiverPushNotifReg = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getBooleanExtra("isRegistered", false)) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PUSH_NOTIF_REG_SUCCESS"),
                        WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
                        null,
                        null);
            }
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiverPushNotifReg);
        }
    };

    /**
     * Handles a deep link passed in while the screen exists, then clears the activity intent's
     * data so the same link is not read from it again.
     */
    private BroadcastReceiver externalLinkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WatchListItem.getMainHandler().post(new Runnable() {
                public void run() {
                    externalUri = (Uri) intent.getExtras().get("data");

                    receiveRequestFromExternalApp(externalUri);

                    getActivity().getIntent().setData(null);
                }
            });
        }
    };

    public BroadcastReceiver broadcastReceiverShowMailboxFromToast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Menu menu = mMenuListAdapter.setSelectedByMenuId("73");
            onClickMenu(menu);
        }
    };

    /**
     * Push message for another user: rebuilt from the extras, stored in SLEnvironment, then the
     * mismatch policy runs. org.json's put removes a key whose value is null, so a missing extra
     * leaves its key absent, which showPushNotificationPIDMismatch checks with has.
     */
    public BroadcastReceiver broadcastReceivedShowPushNotificationMismatch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONObject notifMsg = new JSONObject();
                notifMsg.put("title", intent.getStringExtra("title"));
                notifMsg.put("body", intent.getStringExtra("body"));
                notifMsg.put("pid", intent.getStringExtra("pid"));
                notifMsg.put("background", intent.getStringExtra("background"));
                notifMsg.put("prelogin", intent.getStringExtra("prelogin"));

                SLEnvironment.getInstance().setPushNotifMsg(notifMsg);
            } catch (JSONException e) {
                // The parse error is printed only when Trading.isFeatureDisabled is set.
                if(Trading.isFeatureDisabled) {
                    e.printStackTrace();
                }
            }

            showPushNotificationPIDMismatch();
        }
    };

    /**
     * Mirrors the selected client on the toolbar: no client hides the info button and clears the
     * tint; a client shows it and tints the search button.
     */
    private BroadcastReceiver selectClientReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SLEnvironment.getInstance().getCurrentSelectedClient() == null) {
                buttonClientInfo.setVisibility(View.GONE);
                buttonClientSearch.clearColorFilter();
            } else {
                buttonClientInfo.setVisibility(View.VISIBLE);
                buttonClientSearch.setColorFilter(WatchListItem.getInstance().getAppContext().getResources().getColor((R.color.colorR)));
            }
        }
    };


    /**
     * Toggles the menu drawer through the menu button and focuses the counter search field 500 ms
     * later.
     */
    public void focusSearchCounter(){
        buttonMenu.performClick();
        WatchListItem.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSLSearchCounterView.focusField();
            }
        }, 500);

    }

    /**
     * Opens counter details in the reserved drawer. Counters with a null, empty or "--" stock or
     * exchange code are ignored. On the main thread it checks market access, applies an optional
     * price, reuses or creates the container, runs the terms chain and opens the drawer.
     * chartPrice may be null or carry "Price", "Entity", "Info Type" and "Menu".
     */
    private void showCounterInfo(final StockCounter selectedStockCounter , final Map<String, Object> chartPrice)
    {
        if (selectedStockCounter == null || selectedStockCounter.getStockCode() == null || selectedStockCounter.getExchCode() == null || selectedStockCounter.getStockCode().equals("--") || selectedStockCounter.getStockCode().length() == 0 || selectedStockCounter.getExchCode().equals("--") || selectedStockCounter.getExchCode().length() == 0)
        {
            return;
        }
        WatchListItem.getMainHandler().post(new Runnable()
        {
            public void run()
            {
                if (!SLEnvironment.getInstance().getUserSettings().getExchangeCodes().contains(selectedStockCounter.getExchCode()))
                {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MARKET_NO_ACCESS"),
                            getResources().getString(R.string.button_ok),
                            null,
                            null);
                    return;
                }
                if ((chartPrice != null) && (chartPrice.get("Price") != null))
                {
                    selectedStockCounter.setLastDone((String) chartPrice.get("Price"));
                }
                // The sender's "Entity", "Info Type" and "Menu" (tab index) choose what opens.
                Object entity = chartPrice == null ? null : chartPrice.get("Entity");
                // Defaults are the Counter info type and tab 0. Example: a map holding only
                // "Menu"=2 gives Counter and tab 2.
                Trading.RequestType infoType = chartPrice == null || chartPrice.get("Info Type") == null ? Trading.RequestType.Counter : (Trading.RequestType) chartPrice.get("Info Type");
                int menu = chartPrice == null || chartPrice.get("Menu") == null ? 0 : (Integer) chartPrice.get("Menu");
                // A container still attached is updated in place, so the drawer keeps its current
                // fragment.
                if (counterInfoContainer != null && counterInfoContainer.isAdded())
                {
                    counterInfoContainer.setupView(selectedStockCounter, entity, infoType, menu);
                }
                else
                {
                    counterInfoContainer = new SLCounterInfoContainer();
                    counterInfoContainer.setupView(selectedStockCounter, entity, infoType, menu);
                }
                // The close button only closes the drawer; the container and the history stay as
                // they are.
                counterInfoContainer.setListenerButtonClose(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        layoutMain.closeDrawer(layoutReservedView);
                    }
                });
                // Terms chain: a pending agreement shows the agreement overlay first, otherwise
                // required market terms go to setupMKTTC, otherwise actionAfterTC puts the
                // container in the drawer. The drawer opens right after in every case.
                String exchCode = selectedStockCounter.getExchCode().toUpperCase();
                if (TermsConditionView.isAgreementPending(exchCode))
                {
                    setupSPDJIDisclaimer();
                }
                else if (TermsConditionView.isTermsRequired(exchCode))
                {
                    setupMKTTC();
                }
                else
                {
                    actionAfterTC();
                }
                showReservedView();
            }
        });
    }
    /**
     * Opens an order ticket for the counter. It refuses exchanges outside the user's codes and,
     * unless the account type is DR, users with no accounts. Otherwise it declines any open terms
     * overlay, removes the old ticket, builds a new one from param and runs the ticket's terms
     * chain.
     */
    private void showPlaceOrder(final StockCounter selectedStockCounter , final Map<String, Object> param)
    {
        if (SLEnvironment.getInstance().getUserSettings().getExchangeCodes().contains(selectedStockCounter.getExchCode()) == false)
        {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MARKET_NO_ACCESS"),
                    getResources().getString(R.string.button_ok),
                    null,
                    null);
            return;
        }
        if ((OrderLookup.getInstance().getAccounts().size() == 0) && (Trading.accountType != Trading.AccountType.DR))
        {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("NO_ACCOUNT"),
                    getResources().getString(R.string.button_ok),
                    null,
                    null);
            return;
        }
        if (!SLEnvironment.getInstance().getUserSettings().getExchangeCodes().contains(selectedStockCounter.getExchCode()))
        {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MARKET_NO_ACCESS"),
                    getResources().getString(R.string.button_ok),
                    null,
                    null);
            return;
        }
        // While a ticket's order info view is still attached to a parent, a new request is
        // ignored.
        if (orderTicket != null && orderTicket.getOrderInfo() != null && orderTicket.getOrderInfo().getParent() != null)
        {
            return;
        }
        // A "Price" in param becomes the counter's last done price.
        if ((param != null) && (param.get("Price") != null)) {
            selectedStockCounter.setLastDone((String)param.get("Price"));
        }
        // A terms overlay still attached is declined so it does not stay over the new ticket.
        if ((tmp != null) && (tmp.getParent() != null))
        {
            tmp.decline();
        }
        if ((orderTicket != null) && (orderTicket.isAdded()))
        {
            orderTicket.removeFromFragment();
        }
        orderTicket = new SLOrderTicket();

        // Values from another app: "Quantity" and "ExternalPrice" are passed on as strings.
        if ((param != null) && (param.get("Quantity") != null)) {
            orderTicket.setQuantityExterApp(param.get("Quantity").toString());
        }
        if ((param != null) && (param.get("ExternalPrice") != null)) {
            orderTicket.setPriceExterApp(param.get("ExternalPrice").toString());
        }
        if (userJourneyStatus) {
            orderTicket.setBottomNavJourney(true);
        }
        // With no param the ticket opens on Buy; otherwise the map's "Action Type" is used as
        // given.
        orderTicket.setupOrderTicket(selectedStockCounter, (param == null ? Trading.TradeSide.Buy : (Trading.TradeSide)param.get("Action Type")));
        // Same chain as counter info: agreement, then market terms, then the ticket is added to
        // the activity's layout_main.
        if (TermsConditionView.isAgreementPending(selectedStockCounter.getExchCode().toUpperCase()))
        {
            setupSPDJIDisclaimerBS();
        }
        else if (TermsConditionView.isTermsRequired(selectedStockCounter.getExchCode().toUpperCase()))
        {
            setupMKTTCBS();
        }
        else
        {
            orderTicket.addToFragment(((FragmentActivity)WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
        }
    }

    /**
     * Shows market terms for the counter-info exchange. The URL is Trading.xxxMarketUrl with "xxx"
     * replaced by the upper-cased exchange code, so "abc" puts "ABC" in its place. If the
     * reflective lookup or the add fails, the generic error's OK runs onRejectMKTDisclaimer, which
     * closes the reserved drawer.
     */
    final void setupMKTTC()
    {
        String tcURL = Trading.xxxMarketUrl.replace("xxx", counterInfoContainer.currentCounter.getExchCode().toUpperCase());
        try
        {
            tmp = new TermsConditionView(
                    tcURL,
                    this.getClass().getDeclaredMethod("setupMKTDisclaimer"),
                    this.getClass().getDeclaredMethod("onRejectMKTDisclaimer"),
                    this.getClass().getDeclaredMethod("onAcceptMKTDisclaimer"),
                    this);
            ((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(tmp);
        }
        catch (Exception e)
        {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
                    getResources().getString(R.string.button_ok),
                    new Runnable() {public void run() {
                        onRejectMKTDisclaimer(); } },
                    WatchListItem.getMainHandler());

        }
    }

    /**
     * Order-ticket version with no reject callback; the ticket is added only from
     * onAcceptMKTDisclaimerBS. Its failure path also runs onRejectMKTDisclaimer.
     */
    private void setupMKTTCBS()
    {
        String tcURL = Trading.xxxMarketUrl.replace("xxx", orderTicket.selectedCounter.getExchCode().toUpperCase());
        try
        {
            tmp = new TermsConditionView(
                    tcURL,
                    this.getClass().getDeclaredMethod("setupMKTDisclaimerBS"),
                    null,
                    this.getClass().getDeclaredMethod("onAcceptMKTDisclaimerBS"),
                    this);
            ((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(tmp);
        }
        catch (Exception e)
        {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
                    getResources().getString(R.string.button_ok),
                    new Runnable() {public void run() {
                        onRejectMKTDisclaimer(); } },
                    WatchListItem.getMainHandler());

        }
    }
    /**
     * Setup callback of the agreement overlay: lists every expired market as prefix plus market
     * ID, each followed by a comma, under "DJI". Example: prefix "M" and expired IDs 3 and 7 give
     * "M3,M7,"; no expired market gives an empty list. The order follows the map's key iteration.
     */
    public HashMap<String, String> setupSPDJITC()
    {
        HashMap<String, String> parameter = new HashMap();
        String marketList = "";
        Iterator<String> keySetIterator = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().keySet().iterator();
        while (keySetIterator.hasNext())
        {
            String myKey = keySetIterator.next();
            MarketInfo minfo = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(myKey);
            if (minfo.getExpired() == true)
            {
                marketList+=SLEnvironment.getInstance().getUserSettings().getMarketIdPrefix()+minfo.getMarketId() + ",";
            }
        }
        parameter.put("DJI", marketList);
        return parameter;
    }
    /**
     * Same list for the order-ticket agreement overlay.
     */
    public HashMap<String, String> setupSPDJITCBS()
    {
        HashMap<String, String> parameter = new HashMap();
        String marketList = "";
        Iterator<String> keySetIterator = SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().keySet().iterator();
        while (keySetIterator.hasNext())
        {
            String myKey = keySetIterator.next();
            MarketInfo minfo = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(myKey);
            if (minfo.getExpired() == true)
            {
                marketList+=SLEnvironment.getInstance().getUserSettings().getMarketIdPrefix()+minfo.getMarketId() + ",";
            }
        }
        parameter.put("DJI", marketList);
        return parameter;
    }

    /**
     * Adds the agreement overlay for counter info; reject closes the reserved drawer and accept
     * continues in onAcceptSPDJITC.
     */
    final void setupSPDJIDisclaimer()
    {
        String tcURL = Trading.spdjiUrl;
        try
        {
            tmp = new TermsConditionView(
                    tcURL,
                    this.getClass().getDeclaredMethod("setupSPDJITC"),
                    this.getClass().getDeclaredMethod("onRejectMKTDisclaimer"),
                    this.getClass().getDeclaredMethod("onAcceptSPDJITC"),
                    this);
            ((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(tmp);
        }
        catch (Exception e)
        {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
                    getResources().getString(R.string.button_ok),
                    new Runnable() {public void run() {
                        onRejectMKTDisclaimer(); } },
                    WatchListItem.getMainHandler());

        }
    }

    /**
     * Order-ticket agreement overlay without a reject callback; accept continues in
     * onAcceptSPDJITCBS.
     */
    private void setupSPDJIDisclaimerBS()
    {
        String tcURL = Trading.spdjiUrl;
        try
        {
            tmp = new TermsConditionView(
                    tcURL,
                    this.getClass().getDeclaredMethod("setupSPDJITCBS"),
                    null,
                    this.getClass().getDeclaredMethod("onAcceptSPDJITCBS"),
                    this);
            ((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(tmp);
        }
        catch (Exception e)
        {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
                    getResources().getString(R.string.button_ok),
                    new Runnable() {public void run() {
                        onRejectMKTDisclaimer(); } },
                    WatchListItem.getMainHandler());

        }
    }

    /**
     * A rejected, or failed, counter-info terms overlay ends by closing and clearing the reserved
     * drawer.
     */
    public void onRejectMKTDisclaimer()
    {
        hideReservedView();
    }

    /**
     * Setup callbacks pass the exchange to the overlay as EXG: the ticket's or the counter's
     * exchange, upper-cased.
     */
    public HashMap<String, String> setupMKTDisclaimerBS()
    {
        HashMap<String, String> parameter = new HashMap();
        parameter.put("EXG", orderTicket.selectedCounter.getExchCode().toUpperCase());
        return parameter;
    }

    public HashMap<String, String> setupMKTDisclaimer()
    {
        HashMap<String, String> parameter = new HashMap();
        parameter.put("EXG", counterInfoContainer.currentCounter.getExchCode().toUpperCase());
        return parameter;
    }
    /**
     * Fixed EXG values for the FEIP and SS overlays.
     */
    public HashMap<String, String> setupFEIPDisclaimer()
    {
        HashMap<String, String> parameter = new HashMap();
        parameter.put("EXG", "FEIP");
        return parameter;
    }
    public HashMap<String, String> setupSSDisclaimer()
    {
        HashMap<String, String> parameter = new HashMap();
        parameter.put("EXG", "SGX_SS");
        return parameter;
    }
    /**
     * Queues a link; onCreateView handles it once the deep-link handler exists.
     */
    public void setExternalUri(Uri u) {
        externalUri = u;
    }
    public Uri getExternalUri() {
        return externalUri;
    }

    /**
     * Goes to the dashboard by broadcasting view.show with viewId 91, which broadcastReceiver
     * turns into onClickMenu on the main handler.
     */
    public void showDashboard() {
        Intent intent = new Intent("sg.com.sollab.mobile.view.show");
        intent.putExtra("viewId", "91");
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
    }

    /**
     * Shows the loading spinner, which the listener callbacks dismiss, and passes the link on.
     * interAppManager must already exist, which onCreateView ensures.
     */
    public void receiveRequestFromExternalApp(Uri u) {
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_DEFAULT"));
        DeepLinkHandler.setReportEnabled(true);
        MainController.interAppManager.handleLink(u);
    }

    /**
     * Titles items 0, 1, 3 and 4 from resources, so a language change shows up after this call.
     * The middle slot is the separate image view, with one icon for en_US and the other for any
     * other language.
     */
    protected void updateBottomNavBarTitle() {
        bottomNavigationView.getMenu().getItem(0).setTitle(getResources().getString(R.string.DASHBOARD));
        bottomNavigationView.getMenu().getItem(1).setTitle(getResources().getString(R.string.PORTFOLIO));
        // Buy sell
        {
            if (SLEnvironment.getInstance().getCurrentLanguageID().equals("en_US")) {
                bottomNavMenuMiddle.setImageResource(R.drawable.buysell_nav_icon);
            } else {
                bottomNavMenuMiddle.setImageResource(R.drawable.buysell_nav_icon_cn);
            }
        }
        bottomNavigationView.getMenu().getItem(3).setTitle(getResources().getString(R.string.WATCHLIST));
        bottomNavigationView.getMenu().getItem(4).setTitle(getResources().getString(R.string.MENU));
    }

    /**
     * Sets the flag that marks later order tickets as bottom-bar journeys.
     */
    public void resetUserJourney(boolean userJourneyStatus) {
        this.userJourneyStatus = userJourneyStatus;
    }

    public void resetInterAppManagerCache() {
        MainController.interAppManager.clearConfigCache();
    }

    /**
     * Applies the bundled bold font asset to every bottom-bar label by walking menu view, item
     * views, BaselineLayout and TextView. It relies on that nesting: an item-level child that is
     * not a ViewGroup would fail the cast.
     */
    public void setBottomNavigationTypeface() {
        final String FONT_NAME = "fonts/PTSans-Bold.ttf";
        Typeface fontTypeface = Typeface.createFromAsset(getResources().getAssets(), FONT_NAME);

        ViewGroup viewGroup = (ViewGroup) bottomNavigationView.getChildAt(0);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            ViewGroup bottomNavigationItemView = (ViewGroup) viewGroup.getChildAt(i);
            for (int j = 0; j < bottomNavigationItemView.getChildCount(); j++) {
                View child = bottomNavigationItemView.getChildAt(j);
                if (child instanceof BaselineLayout) {
                    ViewGroup baselineLayout = (BaselineLayout) child;
                    for (int k = 0; k < baselineLayout.getChildCount(); k++) {
                        View text = baselineLayout.getChildAt(k);
                        if (text instanceof TextView) {
                            ((TextView) text).setTypeface(fontTypeface);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows and hides the bottom bar from touches passed through the content container's overlay.
     */
    private void executeTouchListener(SLInterceptTouchRelativeLayout contentContainer) {
        contentContainer.setOverLayerTouchMoveListener((ev) -> {
            // Movement is measured against the previous event, not the touch-down, because the
            // start position is updated after every move.
            float deltaX = ev.getRawX();
            float deltaY = ev.getRawY();

            float diffX = deltaX - startX;
            float diffY = deltaY - startY;
            // Only mostly vertical moves count. A downward move of more than 50 px in one event
            // shows a hidden bar, in portrait only; any upward move hides a showing bar. Example:
            // y 400 then 460 gives diffY 60, so the bar appears.
            if (!(Math.abs(diffX) > Math.abs(diffY))) {
                if (diffY > 50 && bottomAppBar.isShown() == false) {
                    WatchListItem.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isLandscape == false) {
                                showBottomBar(bottomAppBar, 1);
                                showBottomBar(bottomNavMenuMiddle, 1);
                            }
                        }
                    });
                } else if (diffY < 0 && bottomAppBar.isShown() == true) {
                    WatchListItem.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            hideBottomBar(bottomAppBar, 1);
                            hideBottomBar(bottomNavMenuMiddle, 1);
                        }
                    });
                }
            }
            // The current position becomes the reference for the next move event.
            startX = deltaX;
            startY = deltaY;
        });

        // Touch-down records the starting position for the first move.
        contentContainer.setOverLayerTouchDownListener((Ev) -> {
            startX = Ev.getRawX();
            startY = Ev.getRawY();
        });

        // On release the auto-hide timer restarts; if both bar parts are showing they hide 3 s
        // later, posted back to the main handler.
        contentContainer.setOverLayerTouchUpListener(() -> {
            startX = 0;
            startY = 0;

            if (autoHideTimer != null) {
                autoHideTimer.cancel();
                autoHideTimer.purge();
                autoHideTimer = null;
            }
            autoHideTimer = new Timer();
            if (bottomAppBar.isShown() && bottomNavMenuMiddle.isShown()) {
                // hide the bottom bar again after 3 seconds without touch
                new Handler(Looper.getMainLooper()).post(() -> {
                            autoHideTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    WatchListItem.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideBottomBar(bottomAppBar, 1);
                                            hideBottomBar(bottomNavMenuMiddle, 1);
                                        }
                                    });
                                }
                            }
                        , 3000);
                        }
                );
            }
        });
    }

    /**
     * Slides a view down by its height and sets it GONE when done; in landscape it does nothing.
     * The running animation and its listener are cancelled first so an old end callback cannot
     * reset the visibility.
     */
    final void hideBottomBar(View v, int duration) {
        if (isLandscape) {
            return;
        }
        cancelAnimation(v);
        slideDown(v, duration);
    }

    /**
     * Cancelling alone would still fire the old listener's end callback, so the listener is
     * cleared as well.
     */
    private void cancelAnimation(View v) {
        v.animate().cancel();
        v.animate().setListener(null);
    }

    /**
     * Slides a view back to translation 0 and makes it VISIBLE at the end.
     */
    final void showBottomBar(View v, int duration) {
        cancelAnimation(v);
        slideUp(v, duration);
    }

    private void slideUp(View v, final int duration) {
        v.animate().setDuration(duration).translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.VISIBLE);
            }
        });
    }

    private void slideDown(final View v, final int duration) {
        // The view is made VISIBLE at the start so the slide shows, then GONE at the end, which
        // makes isShown() false for the touch checks.
        v.animate().setDuration(duration).translationY(v.getHeight()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                v.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Action-bar height from the theme in pixels plus a fixed 20 px, or just 20 if the theme lacks
     * the attribute. Example: 56 dp at 3x density gives 168 + 20 = 188.
     */
    public int getActionBarHeight() {
        int barHeight = 0;
        final TypedValue tv = new TypedValue();
        if (this.getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            barHeight = TypedValue.complexToDimensionPixelSize(tv.data, this.getResources().getDisplayMetrics());
        }
        barHeight += 20;

        return barHeight;
    }

    /**
     * Checkbox result of the push prompt: the string "true" marks SMS as unsubscribed locally; any
     * other value leaves it as is.
     */
    private void checkBoxClicked(String button)
    {
        if (button.equals("true"))
        {
            SLEnvironment.getInstance().getUserSettings().setSmsSubscribed("N");
        }
    }

    /**
     * Push registration after the user confirms. It closes the current alert, warns when
     * notifications are off, and otherwise listens for the result and registers. On success in
     * demo mode, a stored entry for the device maker may open a component it names or just show
     * its message.
     */
    private void processPushNotif()
    {
        if (AlertViewDialog.getInstance().isShowing()) {
            AlertViewDialog.getInstance().dismissOnUiThread();
        }
        if (!PushNotifManager.getInstance().areNotificationsEnabled2())
        {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PUSH_NOTIF_SETTING_OFF"), "OK", null, null);
        }
        else
        {
            // Registered before the request so the result broadcast cannot arrive before the
            // receiver.
            IntentFilter filter = new IntentFilter("sg.com.sollab.mobile.push.notif.reg");
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiverPushNotifReg, filter);
            if (!PushNotifManager.getInstance().registerWithSettings())
            {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PUSH_NOTIF_ERR"), "OK", null, null);
            }
            else if (SLEnvironment.getInstance().getUserSettings().isDemoMode())
            {
                // The device maker from Build.MANUFACTURER, lower-cased, is looked up; no entry
                // means no extra step.
                final Manufacturer manufacturer = WatchListItem.getInstance().getManufacturer(Build.MANUFACTURER.toLowerCase());
                if (manufacturer != null)
                {
                    if (manufacturer.getExtraSet().equalsIgnoreCase("redirect"))
                    {
                        AlertViewDialog.getInstance().showCenterButton(manufacturer.getMessage(), "OK", new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try {
                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName(manufacturer.getComponentPackage(), manufacturer.getComponentClass()));
                                    WatchListItem.getInstance().getActivity().startActivity(intent);
                                    AlertViewDialog.getInstance().dismissOnUiThread();
                                } catch (Exception e) {
                                    AlertViewDialog.getInstance().dismissOnUiThread();
                                }
                            }
                        }, null);
                    }
                    else if (manufacturer.getExtraSet().equalsIgnoreCase("alert")) {
                        AlertViewDialog.getInstance().showCenterButton(manufacturer.getMessage(), "OK", null, null);
                    }
                }
            }
        }
    }

    /**
     * Shows a push message stored before this screen. If its pid equals the user ID, it refreshes
     * the alert count and shows title and body; otherwise the mismatch policy runs. A missing key
     * throws JSONException, which is only printed.
     */
    private void showAlertPushNotification() {
        try {
            String msgTitle = (String) SLEnvironment.getInstance().getPushNotifMsg().get("title");
            String msgBody = (String) SLEnvironment.getInstance().getPushNotifMsg().get("body");
            if (SLEnvironment.getInstance().getPushNotifMsg().get("pid").equals(SLEnvironment.getInstance().getUserSettings().getUserId())) {
                mMenuListAdapter.updateAlertCount();
                AlertViewDialog.getInstance().showWithTitle(msgBody, msgTitle, "OK", null, null);
            } else {
                showPushNotificationPIDMismatch();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mismatch policy. Nothing happens unless "background" is present and not "N". The option
     * comes from getAccountNumber() when "prelogin" is "Y", otherwise from getTradeDate(), with
     * null counting as "0": "1" warns, "2" offers Logout, "3" logs out at once, and any other
     * value does nothing.
     */
    private void showPushNotificationPIDMismatch() {
        try {
            if (SLEnvironment.getInstance().getPushNotifMsg() != null) {
                String pushNotifBackground = "";
                String pushNotifPreLogin = "";

                if (SLEnvironment.getInstance().getPushNotifMsg().has("background")) {
                    pushNotifBackground = (String) SLEnvironment.getInstance().getPushNotifMsg().get("background");
                }
                if (SLEnvironment.getInstance().getPushNotifMsg().has("prelogin")) {
                    pushNotifPreLogin = (String) SLEnvironment.getInstance().getPushNotifMsg().get("prelogin");
                }

                if (pushNotifBackground.isEmpty() || pushNotifBackground.equalsIgnoreCase("N")) {
                    return;
                }
                String pusnotifMsgOption = "0";
                if (pushNotifPreLogin.equals("Y")) {
                    pusnotifMsgOption = SLEnvironment.getInstance().getUserSettings().getAccountNumber();
                } else {
                    pusnotifMsgOption = SLEnvironment.getInstance().getUserSettings().getTradeDate();
                }
                if (pusnotifMsgOption == null) {
                    pusnotifMsgOption = "0";
                }

                if (pusnotifMsgOption.equalsIgnoreCase("1")) {
                    if (AlertViewDialog.getInstance().isShowing()) {
                        AlertViewDialog.getInstance().dismissOnUiThread();
                    }
                    AlertViewDialog.getInstance().showCenterButton(
                            LanguageManager.getInstance().translate("NOTIF_MSG_PID_MISMATCH_WARNING"),
                            this.getResources().getString(R.string.button_ok),
                            null,
                            null);
                } else if (pusnotifMsgOption.equalsIgnoreCase("2")) {
                    if (AlertViewDialog.getInstance().isShowing()) {
                        AlertViewDialog.getInstance().dismissOnUiThread();
                    }
                    // The Logout action hands the message to the Login activity before logging
                    // out; the "3" case does the same without asking.
                    AlertViewDialog.getInstance().showTwoButtons(
                            LanguageManager.getInstance().translate("NOTIF_MSG_PID_MISMATCH_LOGOUT"),
                            "Logout",
                            new Runnable() {
                                @Override
                                public void run() {
                                    ((Login) WatchListItem.getInstance().getActivity()).putNotificationExtras(SLEnvironment.getInstance().getPushNotifMsg());
                                    ((Login) WatchListItem.getInstance().getActivity()).startDoingLogout();
                                }
                            },
                            null,
                            "Cancel",
                            null,
                            null);
                } else if (pusnotifMsgOption.equalsIgnoreCase("3")) {
                    ((Login) WatchListItem.getInstance().getActivity()).putNotificationExtras(SLEnvironment.getInstance().getPushNotifMsg());
                    ((Login) WatchListItem.getInstance().getActivity()).startDoingLogout();
                }
            }
        } catch (JSONException e) {
            // Errors are printed only when Trading.isFeatureDisabled is set.
            if(Trading.isFeatureDisabled) {
                e.printStackTrace();
            }
        }
    }
}
