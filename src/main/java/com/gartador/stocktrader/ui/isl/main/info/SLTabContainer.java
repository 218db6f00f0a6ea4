/*
 * Hosts a row of menu tabs for one stock counter and shows the content of the selected tab as a
 * child fragment. The ViewPager pages are empty placeholder views that drive paging and tab
 * titles. On each page selection, addFragment creates the tab's fragment by reflection from a
 * class name stored in local settings and caches it by class name in a static map. It delivers the
 * selector/entity pairs to that fragment and swaps it into the fragment container. A local refresh
 * broadcast, received between onResume and onPause, re-delivers the same pairs to the fragment
 * currently shown. The buy, sell, alert and watchlist buttons act on the current counter. The
 * counter, menu index, entities and viewID must be set before onCreateView runs.
 * resetCacheFragment must also have been called, because the static cache starts out null.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.main.SLAddToWL;
import com.gartador.stocktrader.ui.isl.main.SLAlertCriteria;
import com.gartador.stocktrader.ui.utils.HelpScreenView;
import com.gartador.stocktrader.user.SLEnvironment;

import app.widget.MenuBar;
import app.core.db.LocalSettingsStore;
import app.ui.table.BaseFragment;
import app.core.WatchListItem;
import app.core.Trading;
import app.core.LanguageManager;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLTabContainer extends BaseFragment {
    private MenuBar menuBar;
    private ImageView arrowLeft;
    private ImageView arrowRight;
    private Button buttonBuy;
    private Button buttonSell;
    private ImageButton buttonAlert;
    private ImageButton buttonWlist;

    /**
     * menuList and fragmentList are parallel by index. A fragmentList slot stays null until its
     * page is first shown.
     */
    private List<Menu> menuList;
    private List<BaseFragment> fragmentList;
    public StockCounter currentCounter;
    /**
     * Each map holds a "Selector", the name of a public method, and an "Entity", its single
     * argument. These are invoked on the shown fragment by reflection.
     */
    private List<Map<String,Object>> currentEntities;
    private Integer currentMenuIdx;
    public LinearLayout btn_container;
    /**
     * Static, so it is shared by every container instance, and keyed by the fragment's simple
     * class name.
     */
    private static Map<String, BaseFragment> cacheFragment;
    private Trading.QuoteAccessState service;

    /**
     * Runs the reflection calls on the worker handler. A failure for one entry is swallowed, and
     * the remaining entries are still tried.
     */
    private BroadcastReceiver broadcastReceiverRefreshOrder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentEntities != null) {
                WatchListItem.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (Map<String, Object> currentEntity : currentEntities) {
                            String selectorName = (String) currentEntity.get("Selector");
                            Object entity = currentEntity.get("Entity");
                            try {
                                // Takes the fragment of the tab currently shown, which can still
                                // be null if its class failed to load.
                                Fragment info = (Fragment) fragmentList.get(currentMenuIdx);
                                if (info != null) {
                                    // getMethod matches parameter types exactly. For example, a
                                    // "Selector" of "updateInfoWithCounter" with a StockCounter
                                    // entity finds updateInfoWithCounter(StockCounter). A method
                                    // declared with a supertype parameter would not be found.
                                    Method method = info.getClass().getMethod(selectorName, entity.getClass());
                                    method.invoke(info, entity);
                                }
                            } catch (Exception e) {}
                        }
                    }
                });
            }
        }
    };

    /**
     * Supplies blank views only, one per menu. The visible content is added separately into the
     * fragment container by addFragment.
     */
    private class MenuAdapter extends PagerAdapter {

        /**
         * Placeholder views are kept per position, so a page that is instantiated again reuses its
         * earlier View.
         */
        private SparseArray<View> viewList = new SparseArray<View>();

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            View toRemove = (View) object;
            view.removeView(toRemove);
        }


        @Override
        public int getCount() {
            return menuList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Menu pageMenu = menuList.get(position);
            return pageMenu.getDescription();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View tabContainer = viewList.get(position);
            if (tabContainer == null) {
                tabContainer = new View(WatchListItem.getInstance().getAppContext());
                viewList.put(position, tabContainer);
            }
            container.addView(tabContainer);
            return tabContainer;
        }

        @Override //check whether view belongs to object/key
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Loads the fragment for index if its slot is still null, applies the entities to it, and
     * replaces the fragment at currentMenuIdx with it. currentMenuIdx ends up equal to index.
     */
    private void addFragment(int index) {
        Fragment fragment = fragmentList.get(index);
        if (fragment == null) {
            String className;
            Menu pageMenu = menuList.get(index);
            // The class name is looked up by menu id. A null name leaves the slot null, and a
            // plain empty Fragment is shown instead.
            className = LocalSettingsStore.getInstance().getViewClassName(pageMenu.getMenuID());

            if (className != null) {
                BaseFragment loaded;
                if ( (loaded = cacheFragment.get(className)) == null) {
                    try {
                        // The class must live in this package and have a public no-argument
                        // constructor. For example, className "SLSnapInfoVC" loads
                        // com.gartador.stocktrader.ui.isl.main.info.SLSnapInfoVC.
                        String pkgName = "com.gartador.stocktrader.ui.isl.main.info";
                        Class fragClass = Class.forName(pkgName + '.' + className);
                        Constructor cons = fragClass.getConstructor();

                        loaded = (BaseFragment) cons.newInstance();
                        // The chart screen is never stored in the shared static map, so each
                        // container creates its own instance.
                        if (className != null && !className.equals("SLChartingViewController")) // the chart screen is not cached
                            cacheFragment.put(className, loaded);

                    } catch (Exception e) {
                        // Any reflection failure leaves loaded as null.
                        loaded = null;
                    }
                }

                if (loaded == null) {
                    if (Trading.isFeatureDisabled)
                        Log.e(TAG, "Unable to load menu at index " + index + " class name : " + className);
                } else {
                    loaded.setViewID(pageMenu.getMenuID());
                }

                // Replaces the slot at index with the loaded fragment. If loading failed, null
                // stays in the slot, and the next selection of that tab tries again.
                fragmentList.remove(index);
                fragmentList.add(index, loaded);
                fragment = loaded;
            }
        }

        if(fragment == null) {
            // An empty Fragment stands in so that the add transaction below still has a fragment
            // to place. It is not stored in fragmentList.
            fragment = new Fragment();
        }

        // On the counter detail tab, for a counter that is not blocked, only the watchlist button
        // remains. It gets weight 1 so that it fills the button row.
        if(fragment instanceof SLCounterDetailVC && !WatchListItem.getInstance().isCounterBlocked(currentCounter.getStockCode(), currentCounter.getExchCode())){
            buttonSell.setVisibility(View.GONE);
            buttonBuy.setVisibility(View.GONE);
            buttonAlert.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelOffset(R.dimen.height_btn_container), 1f);
            buttonWlist.setLayoutParams(lp);
        }

        // Entities are delivered before the fragment is added. A fragment without a matching
        // public method is simply skipped.
        if (currentEntities != null) {
            for (Map<String, Object> currentEntity : currentEntities) {
                String selectorName = (String) currentEntity.get("Selector");
                Object entity = currentEntity.get("Entity");
                try {
                    Method method = fragment.getClass().getMethod(selectorName, entity.getClass());
                    method.invoke(fragment, entity);
                } catch (Exception e) {}
            }
        }

        // The previous fragment is removed only if it is attached under its menu id tag. On the
        // first call the slot at currentMenuIdx holds the fragment just loaded, which has no tag
        // yet, so nothing is removed.
        BaseFragment prevFragment = fragmentList.get(currentMenuIdx);
        if(prevFragment !=null && getChildFragmentManager().findFragmentByTag(menuList.get(currentMenuIdx).getMenuID()) != null){
            getChildFragmentManager().beginTransaction().remove(prevFragment).commit();
            // Running the removal immediately means it completes before the add below. When index
            // equals currentMenuIdx, the same instance is therefore detached before it is added
            // again.
            getChildFragmentManager().executePendingTransactions();
        }

        currentMenuIdx = index;
        // The menu id is used as the tag, which is what the findFragmentByTag check above looks up
        // on the next switch.
        getChildFragmentManager().beginTransaction().add(R.id.tabcontainer_fragment, fragment, menuList.get(index).getMenuID()).commit();


        getChildFragmentManager().executePendingTransactions();

        if(fragment instanceof SLChartingViewController){
            HelpScreenView.getInstance().showHelp("help_chart");
        }
    }

    /**
     * Discards every cached tab fragment for all containers. It must run before the first
     * addFragment, because the static map is otherwise null.
     */
    public static void resetCacheFragment() {
        cacheFragment = new HashMap<String, BaseFragment>();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The buy/sell/alert/watchlist row is hidden in landscape and shown in portrait. onResume
        // applies the same rule.
        if(isLandscape) {
            btn_container.setVisibility(View.GONE);
        } else {
            btn_container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * TAG appears in the log line written when a menu class fails to load.
     */
    public SLTabContainer() {
        TAG = "TAB CONTAINER";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_tabcontainer;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // View setup
        ViewPager pager = (ViewPager) view.findViewById(R.id.tabcontainer_main);
        menuBar = (MenuBar) view.findViewById(R.id.tabcontainer_bar);
        arrowLeft = (ImageView) view.findViewById(R.id.tabcontainer_arrowleft);
        arrowRight = (ImageView) view.findViewById(R.id.tabcontainer_arrowright);
        buttonBuy = (Button) view.findViewById(R.id.counterinfo_buybutton);
        buttonSell = (Button) view.findViewById(R.id.counterinfo_sellbutton);
        buttonAlert = (ImageButton) view.findViewById(R.id.counterinfo_alertbutton);
        buttonWlist = (ImageButton) view.findViewById(R.id.counterinfo_wlbutton);
        btn_container = (LinearLayout) view.findViewById(R.id.btn_container);

        // Menu setup
        fragmentList = new ArrayList<BaseFragment>();
        // viewID selects the menu set, and currentCounter must already be set because its exchange
        // code is read inside the loop.
        menuList = LocalSettingsStore.getInstance().getViewMenus(viewID);
        for(int i = 0; i < menuList.size();i++){
            Menu menu = menuList.get(i);
            // For an HKG counter with broker queue enabled, every menu is kept. Otherwise menus
            // 1000_8, 2000_8, 3000_8 and 6000_8 are removed, and the menus from position i onward
            // have their menu order lowered by one. For example, removing position 2 of orders 1
            // to 5 leaves orders 1, 2, 3, 4.
            if(currentCounter.getExchCode().equals("HKG") && SLEnvironment.getInstance().isBrokerQueueEnabled() == true) {
            } else if(menu.getMenuID().equals("1000_8") || menu.getMenuID().equals("2000_8") || menu.getMenuID().equals("3000_8") || menu.getMenuID().equals("6000_8") ){
                menuList.remove(menu);
                for(int j = i; j < menuList.size(); j++){
                    Menu temp = menuList.get(j);
                    temp.setMenuOrder(temp.getMenuOrder()-1);
                    menuList.set(j, temp);
                }
            }
        }
        // Adds one null slot per menu, keeping fragmentList the same length as menuList.
        if(menuList.size() > 0) {
            for (int i = 0; i < menuList.size(); i++) {
                fragmentList.add(null);
            }
        }

        pager.setAdapter(new MenuAdapter());
        // currentMenuIdx is unboxed here, so setCurrentMenuIdx must have been called with a
        // non-null index. This runs before the page listener is attached, so it fires no
        // addFragment, which is why addFragment is called explicitly below.
        pager.setCurrentItem(currentMenuIdx);
        menuBar.setSelectedTheme(R.style.ThemeTypeTabSelected);
        menuBar.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        menuBar.setViewPager(pager);
        menuBar.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // The left arrow is shown only when the tab strip is scrolled away from
                        // its start.
                        if (menuBar.getScrollX() ==0) {
                            arrowLeft.setVisibility(View.INVISIBLE);
                        } else {
                            arrowLeft.setVisibility(View.VISIBLE);
                        }
                        // The right arrow is hidden when the scroll position equals the content
                        // width minus the visible width, that is, at the far end. For example,
                        // content 800 and view 500 hide it at scrollX 300.
                        if (menuBar.getScrollX() == (menuBar.getChildAt(0).getMeasuredWidth()-menuBar.getMeasuredWidth())) {
                            arrowRight.setVisibility(View.INVISIBLE);
                        } else {
                            arrowRight.setVisibility(View.VISIBLE);
                        }
                    }
                });
        menuBar.smoothScrollTo(0, 0);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                addFragment(position);
                menuBar.updateSelectedTab();
            }
        });

        addFragment(currentMenuIdx.intValue());
        menuBar.updateSelectedTab();

        // Init UI
        buttonAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up service access for the "AC" service on this counter's exchange, taking
                // into account whether the counter is blocked.
                service = SLEnvironment.getInstance().getUserSettings().getServiceAccess(currentCounter.getExchCode(), "AC", WatchListItem.getInstance().isCounterBlocked(currentCounter.getStockCode(), currentCounter.getExchCode()));
                // A "--" stock code, or any of the three no-service or no-access states, shows the
                // translated service message instead of opening alert criteria.
                if (currentCounter.getStockCode().equalsIgnoreCase("--") || (service == Trading.QuoteAccessState.NoService) || (service == Trading.QuoteAccessState.NoServiceCounter) || (service == Trading.QuoteAccessState.NoAccess)) {
                    String msg = LanguageManager.getInstance().translate(SLEnvironment.getInstance().getUserSettings().getServiceMessageKey(service));
                    com.gartador.stocktrader.ui.utils.AlertViewDialog.getInstance().showCenterButton(msg, getResources().getString(R.string.button_ok), null, null);
                } else {
                    SLAlertCriteria slAlertCriteria = new SLAlertCriteria();
                    slAlertCriteria.selectStockCounter(currentCounter);
                    slAlertCriteria.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
                }
            }
        });
        // Buy is disabled for the SGXB exchange, and its background is dimmed to alpha 128 out of
        // 255. Otherwise it is restored to full 255.
        buttonBuy.setEnabled(!"SGXB".equals(currentCounter.getExchCode()));

        if (!buttonBuy.isEnabled()) {
            Drawable unwrappedDrawable = buttonBuy.getBackground();
            unwrappedDrawable.setAlpha(128);
        } else {
            Drawable unwrappedDrawable = buttonBuy.getBackground();
            unwrappedDrawable.setAlpha(255);
        }

        buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payload is a two-element list: the current counter, then a map whose "Action
                // Type" key holds Buy.
                Intent broadCastEntryOrder = new Intent("com.gartador.stocktrader.mobile.islorder.place.select");
                List<Object> objList = new ArrayList<Object>();
                objList.add(currentCounter);
                Map<String, Trading.TradeSide> actionTypeMap = new HashMap<>();
                actionTypeMap.put("Action Type", Trading.TradeSide.Buy);
                objList.add(actionTypeMap);
                broadCastEntryOrder.putExtra("data", (Serializable) objList);
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(broadCastEntryOrder);
            }
        });

        buttonSell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same action and payload shape as Buy, with "Action Type" set to Sell.
                Intent broadCastEntryOrder = new Intent("com.gartador.stocktrader.mobile.islorder.place.select");
                List<Object> objList = new ArrayList<Object>();
                objList.add(currentCounter);
                Map<String, Trading.TradeSide> actionTypeMap = new HashMap<>();
                actionTypeMap.put("Action Type", Trading.TradeSide.Sell);
                objList.add(actionTypeMap);
                broadCastEntryOrder.putExtra("data", (Serializable) objList);
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(broadCastEntryOrder);
            }
        });

        buttonWlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add-to-watchlist screen for the current counter on top of the
                // activity's main layout.
                SLAddToWL wl = new SLAddToWL();
                wl.updateInfoWithCounter(currentCounter);
                wl.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        // The receiver is unregistered here, so refresh broadcasts are ignored while the fragment
        // is paused.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiverRefreshOrder);
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        // Registers for the refresh action, which makes the receiver re-apply currentEntities to
        // the tab being shown.
        filter.addAction("com.gartador.stocktrader.mobile.islorder.refresh");
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiverRefreshOrder, filter);

        menuBar.refreshTabs();
        if(isLandscape) {
            btn_container.setVisibility(View.GONE);
        } else {
            btn_container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must be called before onCreateView, which reads the counter's exchange code and the button
     * handlers use it.
     */
    public void setCurrentCounter(StockCounter currentCounter) {
        this.currentCounter = currentCounter;
    }

    public void setCurrentEntities(List<Map<String,Object>> entity) {
        currentEntities = entity;
    }

    /**
     * Sets the tab to open first. It must be non-null before onCreateView, which unboxes it.
     */
    public void setCurrentMenuIdx(Integer index) {
        currentMenuIdx = index;
    }


}
