/*
 * Wraps a trades table fragment in a toolbar with a time-range spinner, a search filter panel,
 * refresh, column settings, a legends popup, a sort switch and page buttons. The container never
 * calls the table directly: it looks up methods such as queryForTradesWithFilter, goPagination,
 * refreshTrades and doSwitchToggleSort on currentMenuFragment by reflection and invokes them.
 * Local broadcasts, registered in onResume and removed in onPause, trigger reloads and show or
 * hide the page bar. A Timer repeats the reload while the "today" range is selected. Timer and
 * refresh-broadcast reloads go through updateMenuContent, so onCreateView must have built the
 * views and filter before any of them fire.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.ui.utils.SLSwitch;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.Callback;
import com.gartador.stocktrader.user.SLEnvironment;

import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.MenuContainerFragment;
import app.core.WatchListItem;
import app.core.Trading;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import sg.com.utrade.androidapp.R;

//Menu bar around Table, refresh, filter, column, legends, sort and pagination buttons
public class SLTradesContainer extends MenuContainerFragment {
    /**
     * Its selected state marks a filter search as in effect, and updateMenuContent reads it to
     * choose between re-running the filter and a plain reload.
     */
    private ImageButton buttonSearch;
    /**
     * Built in onCreateView and added to or removed from the activity's layout_main view, not from
     * this fragment's own view.
     */
    protected SLTradesFilter tradesFilter;
    /**
     * The selected index picks from timeList for display and from timeParamList for the request,
     * and index 0 is the only one that starts the refresh timer.
     */
    private PopupSpinner popoverTime;
    /**
     * Hidden until a pagination broadcast reports a page, and hidden again before every new query.
     */
    private ImageButton buttonFirst, buttonPrev, buttonNext, buttonLast;
    private TextView labelPageNumber;
    /**
     * Parallel arrays with the same index: timeParamList holds the selDur values sent to the
     * table, and timeList holds the labels shown in the spinner.
     */
    private String[] timeParamList, timeList;
    /**
     * Kept in a field so onConfigurationChanged can dismiss the legends popup.
     */
    private PopupWindow popupWindow;
    /**
     * Null whenever no periodic refresh is scheduled; starttimer and stoptimer keep it that way.
     */
    private Timer timer;

    public SLTradesContainer()
    {
        TAG = "Trades Contaienr";
        // Returns R.string.button_all_clients for any non-null argument and R.string.button_clear
        // for null.
        isTradesContainer = new Callback()
        {

            @Override
            public Object doCallback(Object arg) {
                if(arg!=null)
                    return R.string.button_all_clients;
                return R.string.button_clear;
            }
        };
    }

    /**
     * Reloads on the order refresh broadcast; updateMenuContent does its own posting to the main
     * thread, so none is needed here.
     */
    private BroadcastReceiver refreshOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMenuContent();
        }
    };

    /**
     * Shows the page bar when the "data" extra is true, using "page" (default 1) and "last"
     * (default false), and hides it otherwise; the work is posted to the main handler because it
     * changes views.
     */
    private BroadcastReceiver showHidePagination = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (intent.getBooleanExtra("data", false)) {
                        Integer page = intent.getIntExtra("page", 1);
                        Boolean isLast = intent.getBooleanExtra("last", false);
                        showPagination(page, isLast);
                    } else {
                        hidePagination();
                    }
                }
            });
        }
    };

    /**
     * Re-runs the search with every value currently held by the filter panel, which also marks the
     * search button as selected.
     */
    private BroadcastReceiver selectClientReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            noticeSearchWithAccount(tradesFilter.getAccount(),
                    tradesFilter.getExchange(),tradesFilter.getCounter(),tradesFilter.getOrderType(),
                    tradesFilter.getPayment(),tradesFilter.getStatusCode(),tradesFilter.getValidity(),
                    tradesFilter.getStartTime(),tradesFilter.getToTime());
        }
    };

    /**
     * Hides the page bar first, so it comes back only when the child broadcasts its new page. If
     * the child has no goPagination(Integer), the reflective call throws and the error is only
     * logged when debugLogging is on.
     */
    private void goPagination(Integer page)
    {
        hidePagination();
        try {
            currentMenuFragment.getClass().getMethod("goPagination", page.getClass()).invoke(currentMenuFragment, page);
        } catch (Exception e) {
            if(Trading.debugLogging)
                Log.e(TAG, "Child menu must implement goPagination method");
        }
    }

    /**
     * GONE removes the controls from the layout entirely, while showPagination uses INVISIBLE so
     * the hidden arrows keep their space.
     */
    private void hidePagination()
    {
        buttonFirst.setVisibility(View.GONE);
        buttonPrev.setVisibility(View.GONE);
        buttonNext.setVisibility(View.GONE);
        buttonLast.setVisibility(View.GONE);
        labelPageNumber.setVisibility(View.GONE);
    }

    /**
     * Adds the filter to the activity root, so it overlays the whole screen rather than just this
     * fragment.
     */
    private void showFilter()
    {
        ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(tradesFilter);
    }

    /**
     * Builds a list of order status legends. In landscape it shows a 360dp-wide popup against the
     * end edge of the window; in portrait it drops down under the anchor, with its height capped
     * by the adapter's reasonable height for 10 rows.
     */
    private void showLegends(View anchorView)
    {
        SLLegendsAdapter adapter = new SLLegendsAdapter(WatchListItem.getInstance().getAppContext(), SLLegendsAdapter.LegendType.LegendTypeOrderStatus);
        View groupView = ((LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_legends, null, false);
        ListView listView = (ListView)(groupView.findViewById(R.id.legends_list));
        listView.setAdapter(adapter);
        listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        if(isLandscape){
            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(anchorView.getWidth(), isLandscape? adapter.getReasonableHeight(8): adapter.getReasonableHeight(10));
            viewParams.leftMargin = anchorView.getLeft();
            // getBottom() minus getHeight() is the anchor's top, so the margin sits 10 px above
            // it; for example, a top of 500 gives 490.
            viewParams.bottomMargin = anchorView.getBottom() - anchorView.getHeight() - 10;
            groupView.setLayoutParams(viewParams);
            // Converts 360dp to pixels; at density 2.0 this is 720 px.
            int maxWidth = (int)(getResources().getDisplayMetrics().density * 360);
            int maxHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
            popupWindow = new PopupWindow(groupView, maxWidth, maxHeight);
            // Focusable and outside-touchable, together with the background drawable set next, let
            // a touch outside the popup close it.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_border));
            popupWindow.showAtLocation(anchorView, Gravity.END, 0, 0);
        }
        else {
            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(anchorView.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            groupView.setLayoutParams(viewParams);
            int maxWidth = (int) (getResources().getDisplayMetrics().density * 360);
            int maxHeight = isLandscape? adapter.getReasonableHeight(8):adapter.getReasonableHeight(10);
            popupWindow = new PopupWindow(groupView, maxWidth, maxHeight);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_border));
            popupWindow.showAsDropDown(anchorView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup's position was computed from the old layout, so it is dismissed and dropped on
        // rotation rather than left in place.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * The first and previous arrows go invisible on page 1, and next and last go invisible on the
     * last page. For example, page 1 with isLast true shows only the page label.
     */
    private void showPagination(Integer page, Boolean isLast)
    {
        labelPageNumber.setText(Integer.toString(page));
        if(page==1){
            buttonFirst.setVisibility(View.INVISIBLE);
            buttonPrev.setVisibility(View.INVISIBLE);
        }
        else {
            buttonFirst.setVisibility(View.VISIBLE);
            buttonPrev.setVisibility(View.VISIBLE);
        }
        if(isLast){
            buttonLast.setVisibility(View.INVISIBLE);
            buttonNext.setVisibility(View.INVISIBLE);
        }
        else {
            buttonLast.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
        }
        labelPageNumber.setVisibility(View.VISIBLE);
    }

    private void updateMenuContent()
    {
        // A search counts as active if the search button is selected or a client is selected in
        // SLEnvironment.
        if(buttonSearch.isSelected()||(SLEnvironment.getInstance().getCurrentSelectedClient()!=null))
        {
            // re-run the active filter search
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Clicking the filter's own search button runs its OK listener, which calls
                    // noticeSearchWithAccount with the panel's current values and removes the
                    // panel. It is posted because this can be reached from the timer thread.
                    tradesFilter.buttonSearch.performClick();
                }
            });

            return;
        }

        // With no filter in effect, only the time range is sent.
        updateTableContent(null);
    }

    /**
     * Adds selDur to the given map, or to a new one when params is null; a map passed in is
     * changed in place.
     */
    private void updateTableContent(HashMap<String, String> params){

        if(params == null){
            params = new HashMap<>();
        }

        // For example, index 1 in the spinner sends selDur "all".
        params.put("selDur", timeParamList[popoverTime.getSelectedIndex()]);

        final HashMap<String, String> finalParams = params;
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                hidePagination();
                try {
                    // getMethod matches parameter types exactly, so the child must declare
                    // queryForTradesWithFilter with a HashMap parameter, not a Map.
                    currentMenuFragment.getClass().getMethod("queryForTradesWithFilter", finalParams.getClass()).invoke(currentMenuFragment, finalParams);
                } catch (Exception e) {
                    if(Trading.debugLogging)
                        Log.e(TAG, "Child menu must implement queryForTradesWithFilter method");
                }
            }
        });
    }

    public void hideFilter()
    {
        ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).removeView(tradesFilter);
    }

    protected void noticeSearchWithAccount(String account, String exchange, String counter, String orderType, String payment, String statusCode, String validity, String startTime, String toTime) {

        // Marks the search as active; the checks below may clear it again.
        buttonSearch.setSelected(true);

        HashMap<String, String> params = new HashMap<>();
        // Only non-null values are sent, each under the request key the table query expects.
        if(exchange!=null)
            params.put("selExchg", exchange);
        if(account!=null)
            params.put("selAcct", account);
        if(orderType!=null)
            params.put("ordCls", orderType);
        if(payment!=null)
            params.put("payment_type", payment);
        if(counter!=null)
            params.put("sym", counter);
        if(validity!=null)
            params.put("orderVald", validity);
        if(statusCode!=null)
            params.put("selStatus", statusCode);
        if(startTime!=null)
            params.put("frDt", startTime);
        if(toTime!=null)
            params.put("toDt", toTime);

        // If every value is null, the search is no longer treated as active and only the time
        // range is sent.
        if(params.size()==0){

            buttonSearch.setSelected(false);
            updateTableContent(null);

        }else{

            // For a DR account, a search by account alone is not shown as an active filter, but it
            // is still queried; for example, account "A1" alone sends selAcct plus selDur with the
            // button deselected.
            if(Trading.accountType == Trading.AccountType.DR && params.size() == 1 && account != null)
                buttonSearch.setSelected(false);
            updateTableContent(params);

        }
    }

    @Override
    protected void addToContainerFragment(Integer menuNo) {
        // The table takes the sort switch's state before it shows, as in the market summary:
        // index 0 means sorting is on.
        if (menuFragmentArrayList.get(menuNo) instanceof AbstractScrollTableFragment)
            ((AbstractScrollTableFragment) menuFragmentArrayList.get(menuNo)).isSortable = (((SLSwitch) getView().findViewById(R.id.trades_segmentsort)).getSelectedIndex() == 0);
        super.addToContainerFragment(menuNo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These are set before super.onCreateView is called, and that call returns the view
        // searched below.
        layoutID = R.layout.fragment_tradescontainer;
        fragmentContainerID = R.id.trades_layout_fragmentcontainer;
        View thisView = super.onCreateView(inflater, container, savedInstanceState);
        buttonSearch = (ImageButton)thisView.findViewById(R.id.trades_btn_search);
        ImageButton buttonRefresh = (ImageButton)thisView.findViewById(R.id.trades_btn_refresh);
        ImageButton buttonSetting = (ImageButton)thisView.findViewById(R.id.trades_btn_settings);
        SLSwitch buttonSort = (SLSwitch)thisView.findViewById(R.id.trades_segmentsort);
        Button buttonLegends = (Button)thisView.findViewById(R.id.trades_btn_legends);

        timeParamList = new String[]{"today", "all"};
        timeList = new String[2];
        timeList[0] = getResources().getString(R.string.P_TT_TODAY);
        // The second label includes the configured past-order period when one is set and not
        // empty, and falls back to the generic past label otherwise.
        if(SLEnvironment.getInstance().getPastOrderPeriod()!=null&&!SLEnvironment.getInstance().getPastOrderPeriod().isEmpty()) {
            timeList[1] = String.format(getResources().getString(R.string.S_PAST_ORDER), SLEnvironment.getInstance().getPastOrderPeriod());
        } else {
            timeList[1] = getResources().getString(R.string.P_TT_PAST);
        }
        popoverTime = new PopupSpinner((ToggleButton) thisView.findViewById(R.id.trades_btn_time), timeList, PopupSpinner.PopupDirection.Down);
        // Changing the range reloads the table and restarts the timer, which runs only while
        // "today" is selected.
        popoverTime.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int selectedIndex) {
                updateMenuContent();
                starttimer();
            }
        });

        buttonSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeColumn();
            }
        });

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //call trades refresh on the child menu
                try {
                    // Asks the child table to refresh itself; a child without refreshTrades() is
                    // only logged when debugLogging is on.
                    currentMenuFragment.getClass().getMethod("refreshTrades").invoke(currentMenuFragment);
                } catch (Exception e) {
                    if(Trading.debugLogging)
                        Log.e(TAG, "Child menu must implement refreshTrades method");
                }
            }
        });

        buttonLegends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLegends(v);
            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //call filter dialog

                tradesFilter.isPastOrder = popoverTime.getSelectedIndex() != 0;
                tradesFilter.showCalendar(tradesFilter.isPastOrder);
                showFilter();
            }
        });

        buttonSort.setListener(new SLSwitch.OnSwitchListener(){
            @Override
            public void onSwitch(final int idx){
                // Index 0 maps to "Sort" and any other index to "Toggle". The child's
                // doSwitchToggleSort(String) is invoked on the worker thread, and any failure is
                // silently ignored.
                final String val = idx == 0? "Sort": "Toggle";
                WatchListItem.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            currentMenuFragment.getClass().getMethod("doSwitchToggleSort", String.class).invoke(currentMenuFragment, val);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });

        // The first listener runs the search with the panel's values and then removes the panel;
        // the second only removes it.
        tradesFilter = new SLTradesFilter(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                noticeSearchWithAccount(tradesFilter.getAccount(), tradesFilter.getExchange(), tradesFilter.getCounter(), tradesFilter.getOrderType(), tradesFilter.getPayment(), tradesFilter.getStatusCode(), tradesFilter.getValidity(), tradesFilter.getStartTime(), tradesFilter.getToTime());
                ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).removeView(tradesFilter);

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).removeView(tradesFilter);
            }
        });


        buttonFirst = (ImageButton)thisView.findViewById(R.id.trades_btn_first);
        buttonPrev = (ImageButton)thisView.findViewById(R.id.trades_btn_prev);
        buttonNext = (ImageButton)thisView.findViewById(R.id.trades_btn_next);
        buttonLast = (ImageButton) thisView.findViewById(R.id.trades_btn_last);
        labelPageNumber = (TextView)thisView.findViewById(R.id.trades_text_page);

        buttonFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page codes are -2 for first, -1 for previous, 1 for next and 2 for last; the
                // child decides what each one means.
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

        // The page bar starts hidden until the child reports its paging state.
        hidePagination();

        return thisView;
    }

    @Override
    public void onPause() {
        // All three receivers are removed and the timer is stopped, so a paused fragment does no
        // reloads.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(refreshOrderReceiver);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(showHidePagination);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(selectClientReceiver);

        super.onPause();
        stoptimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(refreshOrderReceiver, new IntentFilter("com.gartador.stocktrader.mobile.islorder.refresh"));
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(showHidePagination, new IntentFilter("com.gartador.stocktrader.mobile.islpagination.orderbook.hide.show"));
        // selectClientReceiver is registered for the action given by this empty string.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(selectClientReceiver, new IntentFilter(""));
        // The first reload runs on the worker thread, which loops until the child menu fragment
        // exists and is visible before calling updateMenuContent.
        WatchListItem.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // wait until the child menu fragment is shown
                while(currentMenuFragment==null || !currentMenuFragment.isVisible()){}
                updateMenuContent();
            }
        });
        starttimer();
    }

    public void starttimer()
    {
        // Stopping first keeps at most one timer alive across repeated calls from onResume and the
        // spinner.
        stoptimer();
        if(popoverTime.getSelectedIndex() == 0){
            // The configured interval is in seconds; 30 gives 30000 ms, and the first reload comes
            // one interval after scheduling. Timer.schedule rejects a period of zero or less.
            int interval = SLEnvironment.getInstance().getRefreshOrderInterval() * 1000;
            timer = new Timer("Refresh Order");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // If stoptimer has already cleared the field, a run that was already under way
                    // does nothing.
                    if(timer==null)
                        return;
                    updateMenuContent();

                }
            };
            timer.schedule(timerTask, interval, interval);
        }
    }

    public void stoptimer()
    {
        if(timer!=null) {
            // cancel drops every scheduled run, purge clears them from the queue, and the field is
            // reset to null so starttimer and the task both see the timer as stopped.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
