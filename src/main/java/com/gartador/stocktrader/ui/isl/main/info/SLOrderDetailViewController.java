/*
 * Shows the details of one order in two grids, basic fields and trigger fields, and under them a
 * table of the order's activity entries. Setting an order through updateInfoWithOrder, or resuming
 * the fragment, resets the screen to that order and posts a request. The response is parsed on the
 * worker handler into orderDetailList. Its first entry is then shown on the main handler through
 * updateDetail. When the response holds more than one entry, the swap button flips between the
 * first two. subscriptionID ties each response to the request that produced it, so only the latest
 * request changes the screen. entity must be set before onCreateView runs, because view creation
 * reads its settlement currency and exchange.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.OrderDetail;
import com.gartador.stocktrader.ui.entity.OrderSubDetail;
import com.gartador.stocktrader.ui.isl.order.OrderUpdateFragment;
import com.gartador.stocktrader.ui.utils.AutoResizeTextView;
import com.gartador.stocktrader.ui.utils.ExpandableHeightGridView;
import com.gartador.stocktrader.ui.utils.FlipAnimation;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.DetailListAdapter;
import app.ui.table.RowTableFragment;
import app.ui.table.TableCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Extends RowTableFragment, which provides the activity table used here: headerView, tableView,
 * dataList, cellMap, numberOfColumn and reloadTable.
 */
public class SLOrderDetailViewController extends RowTableFragment {
    protected Button buttonAmend;
    protected Button buttonWithdraw;
    protected Button buttonSwap;
    protected Button buttonActivity;

    /**
     * The order being shown. updateInfoWithOrder replaces it, and updateDetail replaces it with
     * the selected list entry. The amend and withdraw buttons hand it on, and the request
     * parameters are read from it.
     */
    protected OrderDetail entity;
    /**
     * Index into orderDetailList. The swap button toggles it between 0 and 1, and each new query
     * resets it to 0.
     */
    protected Integer currentSelectedIdx = 0;
    /**
     * Incremented once per request. Each callback keeps the value it started with and does nothing
     * if the field has moved on. Example: two quick queries take 1 and 2, so when the first
     * response arrives the field is 2 and that response is dropped.
     */
    protected int subscriptionID = 0;
    protected String url = Trading.orderDetailsUrl;
    /**
     * Set when updateInfoWithOrder receives null. queryForOrderDetail then clears the screen but
     * sends no request.
     */
    private boolean isInvalid;

    /**
     * When false, showHideAmend hides the amend and withdraw buttons whatever OrderLookup allows.
     */
    public boolean showAmend = true;
    /**
     * When set, updateDetail passes every newly selected order to it, and grid rows split label
     * and value 0.5/0.5 instead of 0.45/0.55.
     */
    public OrderUpdateFragment amendViewDelegate;

    /**
     * Each adapter reads its own OrderDetail, built from entity, through currentEntity. Replacing
     * that object and notifying redraws the grid.
     */
    private OrderDetailAdapter adapterBasic;
    private OrderDetailAdapter adapterTrigger;

    private LinearLayout containerTrigger;
    private AutoResizeTextView textViewStatus;

    /**
     * Entries parsed from the latest response. The list is cleared when a query starts and filled
     * on the main handler once parsing succeeds.
     */
    public ArrayList<OrderDetail> orderDetailList = new ArrayList<>();

    /**
     * Each button is shown only when showAmend is true and OrderLookup reports that action as
     * allowed for the given order.
     */
    protected void showHideAmend(OrderDetail entity) {
        // Action Buttons
        if (showAmend) {
            buttonAmend.setVisibility(OrderLookup.getInstance().canAmendOrder(entity) ? View.VISIBLE : View.GONE);
            buttonWithdraw.setVisibility(OrderLookup.getInstance().canWithdrawOrder(entity) ? View.VISIBLE : View.GONE);
        } else {
            buttonAmend.setVisibility(View.GONE);
            buttonWithdraw.setVisibility(View.GONE);
        }
    }

    /**
     * Reads "status" from the basic adapter's copy and shows "--" when it has no value.
     */
    private void updateStatus() {
        textViewStatus.setText(adapterBasic.currentEntity.getValue("status") == null ?"--" : (String) adapterBasic.currentEntity.getValue("status"));
    }

    /**
     * Must run on the main thread with at least one entry in orderDetailList and
     * currentSelectedIdx inside its range. It refreshes every part of the screen from the selected
     * entry.
     */
    private void updateDetail() {
        showLoadingSpinner();

        entity = orderDetailList.get(currentSelectedIdx);

        // The swap label is chosen by whether the current entry is marked "Y" as a conditional
        // order. With one entry, swapping has nothing to switch to, so the button is hidden.
        if (orderDetailList.size() > 1) {
            buttonSwap.setVisibility(View.VISIBLE);
            if (entity.getIsConditionalOrder().equals("Y")) {
                buttonSwap.setText(LanguageManager.getInstance().translate("ORD_DETAIL_CHILD"));
            } else {
                buttonSwap.setText(LanguageManager.getInstance().translate("ORD_DETAIL_PARENT"));
            }
        } else {
            buttonSwap.setVisibility(View.GONE);
        }

        if (amendViewDelegate != null) {
            amendViewDelegate.refreshWithOrder(entity);
        }

        adapterBasic.currentEntity = new OrderDetail(entity);
        adapterBasic.notifyDataSetChanged();

        showHideAmend((OrderDetail)adapterBasic.currentEntity);

        updateStatus();

        // Only these three trigger type codes show the trigger grid. Any other code hides it.
        if (entity.getTriggerType().equals("10")
                || entity.getTriggerType().equals("12")
                || entity.getTriggerType().equals("3")) {
            containerTrigger.setVisibility(View.VISIBLE);
            adapterTrigger.currentEntity = new OrderDetail(entity);
            adapterTrigger.notifyDataSetChanged();
        } else {
            containerTrigger.setVisibility(View.GONE);
        }

        // Shown again after every update, because a click on it hides it once the activity table
        // is open.
        buttonActivity.setVisibility(View.VISIBLE);

        hideLoadingSpinner();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These are assigned before super.onCreateView, so RowTableFragment has them when it
        // builds the view that the lookups below search.
        layoutID = R.layout.fragment_orderdetail;
        rowLayoutID = R.layout.view_orderdetail_row;
        headerID = R.id.orderdetail_table_headerview;
        listViewID = null;
        tableViewID = R.id.orderdetail_tableview;
        noDataID = R.id.orderdetail_table_empty;
        viewID = "OrderDetail";
        cellLayoutID = R.layout.view_orderdetail_cell;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        textViewStatus = view.findViewById(R.id.orderdetail_status);
        buttonAmend = view.findViewById(R.id.orderdetail_btn_amend);
        buttonWithdraw = view.findViewById(R.id.orderdetail_btn_withdraw);
        ExpandableHeightGridView grid = view.findViewById(R.id.orderdetail_grid_basic);
        containerTrigger = view.findViewById(R.id.orderdetail_trigger);
        ExpandableHeightGridView triggerGrid = view.findViewById(R.id.orderdetail_grid_trigger);
        buttonSwap  = view.findViewById(R.id.orderdetail_btn_swap);
        buttonActivity = view.findViewById(R.id.orderdetail_btn_activity);

        // Opens OrderUpdateFragment in amend mode for the shown order, inside the activity's main
        // layout.
        buttonAmend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderUpdateFragment amend = new OrderUpdateFragment();
                amend.isAmendMode = true;
                amend.setOrderDetail(entity);
                amend.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
            }});

        // Opens the same fragment for the shown order with isAmendMode false.
        buttonWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderUpdateFragment fragment = new OrderUpdateFragment();
                fragment.isAmendMode = false;
                fragment.setOrderDetail(entity);
                fragment.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
            }});

        // Flips the whole fragment view. The index changes only in onAnimationEnd, so the new
        // entry's data appears after the flip. Toggling 0 and 1 reaches only the first two
        // entries: with two entries it goes 0, 1, 0.
        buttonSwap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FlipAnimation animation = new FlipAnimation(view, view, true);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        currentSelectedIdx = currentSelectedIdx == 0 ? 1 : 0;
                        entity = orderDetailList.get(currentSelectedIdx);

                        updateDetail();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });

                view.startAnimation(animation);
            }
        });


        // Clicks are ignored while the progress bar is in any state other than GONE. The table
        // opens only when the shown order has activity entries.
        buttonActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowingProgressBar() != View.GONE) {
                    return;
                }

                if (entity.getSubDetailList() != null && entity.getSubDetailList().size() > 0) {

                    // show the activity table behind a loading dialog, then hide the button
                    LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_DEFAULT"));
                    // After 100 ms the table is shown, filled with a copy of the sub-detail list
                    // and reloaded. The runnable that dismisses the dialog and hides the button is
                    // posted before reloadTable, so its 2000 ms count starts before the reload.
                    WatchListItem.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showTable();
                            dataList = new ArrayList<>(entity.getSubDetailList());

                            WatchListItem.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LoadSpinnerDialog.getInstance().dismiss();
                                    buttonActivity.setVisibility(View.GONE);
                                }
                            }, 2000);

                            reloadTable();
                        }
                    }, 100);
                }
            }
        });

        // Row definitions for the basic grid, stored under this class's simple name. Each row
        // names its field under "obj_property".
        List<Map<String, Object>> items = LocalSettingsStore.getInstance().getInfoDetailItems(SLOrderDetailViewController.class.getSimpleName());

        // Matches are collected here and removed after both loops. Removing from items inside a
        // for-each over it would throw ConcurrentModificationException.
        List<Map<String, Object>> itemsToRemove = new ArrayList<>();

        // Remove the "FX" item if the Settlement Currency is SGD
        if (entity.getSettleCcy().equalsIgnoreCase("SGD")) {
            for (Map<String, Object> item : items) {
                if (((String) item.get("obj_property")).equalsIgnoreCase("fx")) {
                    itemsToRemove.add(item);
                }
            }
        }

        // Remove Fill Type and Stop Price if the exchange is not in the user's list
        if (!SLEnvironment.getInstance().getUserSettings().getExchangeCodes().contains(entity.getStockExchange())) {
            for (Map<String, Object> item : items) {
                String property = (String) item.get("obj_property");
                if (property.equalsIgnoreCase("fillType")
                        || property.equalsIgnoreCase("stopPrice")) {
                    itemsToRemove.add(item);
                }
            }
        }

        items.removeAll(itemsToRemove);

        // The basic grid starts from the filtered rows and its own copy of entity, and grows to
        // full height instead of scrolling.
        adapterBasic = new OrderDetailAdapter(WatchListItem.getInstance().getAppContext(), items, R.layout.view_detail_item, new OrderDetail(entity));

        grid.setAdapter(adapterBasic);
        grid.setExpanded(true);

        adapterBasic.notifyDataSetChanged();

        // Trigger rows use the "-Trigger" suffix key and are not filtered.
        items = LocalSettingsStore.getInstance().getInfoDetailItems(SLOrderDetailViewController.class.getSimpleName() + "-Trigger");

        adapterTrigger = new OrderDetailAdapter(WatchListItem.getInstance().getAppContext(), items, R.layout.view_detail_item, new OrderDetail(entity));

        triggerGrid.setAdapter(adapterTrigger);
        triggerGrid.setExpanded(true);

        adapterTrigger.notifyDataSetChanged();

        return view;
    }

    /**
     * Re-queries every time the fragment resumes, so an order set while the fragment was hidden is
     * loaded here.
     */
    @Override
    public void onResume() {
        super.onResume();

        queryForOrderDetail();
    }

    /**
     * A null order is replaced with an empty OrderDetail marked invalid, so the screen can still
     * clear. A query runs now only if the fragment is visible; otherwise onResume runs it later.
     */
    public void updateInfoWithOrder(OrderDetail order) {
        if (order == null) {
            entity = new OrderDetail();
            isInvalid = true;
        } else {
            entity = order;
            isInvalid = false;
        }

        if (isVisible()) {
            queryForOrderDetail();
        }
    }

    /**
     * Posted to the main handler. It first resets the screen to entity as given: trigger grid,
     * activity table and swap button hidden, index 0, list cleared. Only after that, and only for
     * a valid order, does it send the request. adapterBasic must already exist, so this depends on
     * onCreateView having run.
     */
    private void queryForOrderDetail() {
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                adapterBasic.currentEntity = new OrderDetail(entity);
                adapterBasic.notifyDataSetChanged();

                showHideAmend((OrderDetail)adapterBasic.currentEntity);

                updateStatus();

                containerTrigger.setVisibility(View.GONE);

                // Activity
                hideTable();

                buttonSwap.setVisibility(View.GONE);
                currentSelectedIdx = 0;
                orderDetailList.clear();

                if (isInvalid) {
                    return;
                }

                showLoadingSpinner();

                Map<String, String> parameters = new HashMap<>();
                parameters.put("refNo", entity.getRefNumber());
                parameters.put("acct", entity.getAccount());
                parameters.put("selDur", entity.getSelDuration());
                parameters.put("isCorder", entity.getIsConditionalOrder());

                // The captured value belongs to this request alone. Any later query changes
                // subscriptionID and makes this response stale.
                int currentSubsID = ++subscriptionID;

                // Success is ignored if the fragment is hidden or the request is stale. Parsing is
                // posted to the worker handler, and the spinner is hidden straight away, without
                // waiting for the parse to finish.
                HttpController.getInstance().sendRequest(url, new ResponseCallback() {
                    @Override
                    protected void run(final String data) {
                        if (!isVisible()) {
                            return;
                        }

                        // cancel if request expired
                        if (currentSubsID != subscriptionID) {
                            return;
                        }

                        WatchListItem.getWorkerHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                parseData(data, currentSubsID);
                            }
                        });

                        hideLoadingSpinner();
                    }
                }, new ResponseCallback() {
                    // On error only the spinner is hidden. The screen keeps the reset state built
                    // from entity.
                    @Override
                    protected void run(final String error) {
                        if (!isVisible()) {
                            return;
                        }

                        hideLoadingSpinner();
                    }
                }, parameters, null, WatchListItem.getMainHandler());
            }
        });
    }

    /**
     * Hides the activity table header and body together.
     */
    private void hideTable() {
        headerView.setVisibility(View.GONE);
        tableView.setVisibility(View.GONE);
    }

    /**
     * Shows the activity table header and body together.
     */
    private void showTable() {
        headerView.setVisibility(View.VISIBLE);
        tableView.setVisibility(View.VISIBLE);
    }

    /**
     * Inherited entry point. It passes the current subscriptionID, so the data is treated as
     * belonging to the latest request.
     */
    @Override
    public void parseData(final String data) {
        parseData(data, subscriptionID);
    }

    /**
     * Runs on the worker handler. A server error payload or an empty parse result leaves the
     * screen unchanged. Before applying results, the main-thread step checks visibility and the
     * subscription again, because a new query may have started while parsing ran. The list was
     * cleared by that query, so addAll starts from empty.
     */
    private void parseData(final String data, final int subsID) {
        if (ServerError.parse(data) != null) {
            return;
        } else {
            // parse orderDetail
            final ArrayList<OrderDetail> parsed = parseOrderDetail(data);

            // Nothing to display
            if (parsed.size() == 0) {
                return;
            }

            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isVisible() || subsID != subscriptionID) {
                        return;
                    }

                    orderDetailList.addAll(parsed);
                    updateDetail();
                }
            });
        }
    }

    /**
     * Expects a JSON array of objects and builds one OrderDetail per object. Each known key goes
     * to its setter, keys with null values are skipped and unknown keys are ignored. Each entry is
     * added before its keys are read, so a JSONException partway through returns the entries built
     * so far, including a partly filled one.
     */
    protected ArrayList<OrderDetail> parseOrderDetail(String jsonString) {
        ArrayList<OrderDetail> orderDetailList = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(jsonString);
            for (int i=0; i<items.length(); i++) {
                OrderDetail detail = new OrderDetail();
                orderDetailList.add(detail);

                JSONObject item = items.getJSONObject(i);

                Iterator<?> keys = item.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    if (item.isNull(key)) {
                        continue;
                    }

                    if (key.equals("acct")) {
                        detail.setAccount(item.getString(key));
                    } else if (key.equals("2001")) {
                        detail.setStockCode(item.getString(key));
                    } else if (key.equals("12402")) {
                        // Stock names may contain HTML entities, so they are unescaped before
                        // storing.
                        detail.setStockName(StringEscapeUtils.unescapeHtml4(item.getString(key)));
                    } else if (key.equals("12405")) {
                        detail.setStockExchange(item.getString(key));
                    } else if (key.equals("OOD_23")) {
                        detail.setRefNumber(item.getString(key));
                    } else if (key.equals("OOD_5")) {
                        detail.setTradedCcy(item.getString(key));
                    } else if (key.equals("OOD_6")) {
                        detail.setActionType(item.getString(key));
                    } else if (key.equals("OOD_7")) {
                        // The original price starts equal to the order price from the same key.
                        detail.setOrderPrice(item.getString(key));
                        detail.setOriginalPrice(detail.getOrderPrice());
                    } else if (key.equals("OOD_8")) {
                        detail.setOrderQuantity(item.getString(key));
                    } else if (key.equals("OOD_19")) {
                        detail.setSubmitTime(item.getString(key));
                    } else if (key.equals("settleCcy")) {
                        detail.setSettleCcy(item.getString(key));
                    } else if (key.equals("OOD_14")) {
                        // The raw code is mapped through OrderLookup's user setting value and then
                        // translated before being stored.
                        detail.setPaymentMode(LanguageManager.getInstance().translate(OrderLookup.getInstance().getUserSettingValue(item.getString(key))));
                    } else if (key.equals("OOD_26")) {
                        detail.setOrderSource(item.getString(key));
                    } else if (key.equals("OOD_18")) {
                        detail.setOrderNumber(item.getString(key));
                    } else if (key.equals("fo")) {
                        detail.setForceOrder(item.getString(key));
                    } else if (key.equals("OOD_36")) {
                        detail.setEntryTR(item.getString(key));
                    } else if (key.equals("OOD_1")) {
                        detail.setChangeTR(item.getString(key));
                    } else if (key.equals("14070")) {
                        detail.setTriggerCond(item.getString(key));
                    } else if (key.equals("OOD_35")) {
                        detail.setDiscloseQty(item.getString(key));
                    } else if (key.equals("OOD_39") && !item.isNull(key)) {
                        detail.setTriggerStockName(StringEscapeUtils.unescapeHtml4(item.getString(key)));
                    } else if (key.equals("OOD_38") && !item.isNull(key)) {
                        detail.setTriggerStockCode(item.getString(key));
                    } else if (key.equals("OOD_42") && !item.isNull(key)) {
                        detail.setTriggerPrice(item.getString(key));
                    } else if (key.equals("OOD_43") && !item.isNull(key)) {
                        detail.setTriggerDate(item.getString(key));
                    } else if (key.equals("OOD_44") && !item.isNull(key)) {
                        detail.setTriggerType(item.getString(key));
                    } else if (key.equals("OOD_48")) {
                        detail.setOriginalQty(item.getString(key));
                    } else if (key.equals("OOD_46")) {
                        detail.setUiQty(item.getString(key));
                    } else if (key.equals("OOD_22")) {
                        // Validity is looked up in its "short" form when Trading.isSslPinningOff
                        // is true, and in its "long" form otherwise.
                        detail.setValidity(OrderLookup.getInstance().getValidityValue(item.getString(key), Trading.isSslPinningOff ? "short" : "long"));
                    } else if (key.equals("OOD_45")) {
                        detail.setValidityDate(item.getString(key));
                    } else if (key.equals("OOD_21")) {
                        detail.setOrderType(item.getString(key));
                    } else if (key.equals("OOD_11")) {
                        detail.setStatusCode(item.getString(key));
                    } else if (key.equals("status")) {
                        detail.setStatus(item.getString(key));
                    } else if (key.equals("bal")) {
                        detail.setBalance(item.getString(key));
                    } else if (key.equals("totQtyDone")) {
                        detail.setDoneQuantity(item.getString(key));
                    } else if (key.equals("SHORT-SELL")) {
                        detail.setShortSell(item.getString(key));
                    } else if (key.equals("rejMsg")) {
                        detail.setMessage(item.getString(key));
                    } else if (key.equals("cl_pid")) {
                        detail.setClientPid(item.getString(key));
                    } else if (key.equals("AWFlag")) {
                        detail.setAmendWithdrawFlag(item.getString(key));
                    } else if (key.equals("isCorder")) {
                        detail.setIsConditionalOrder(item.getString(key));
                    } else if (key.equals("fid1")) {
                        detail.setFid1(item.getString(key));
                    } else if (key.equals("OOD_18")) {
                        detail.setOrderNumber(item.getString(key));
                    } else if (key.equals("OOD_28")) {
                        detail.setAmount(item.getString(key));
                    } else if (key.equals("fx")) {
                        detail.setFx(item.getString(key));
                    } else if (key.equals("fillType")) {
                        detail.setFillType(item.getString(key));
                    } else if (key.equals("stopPrice")) {
                        detail.setStopPrice(item.getString(key));
                    } else if (key.equalsIgnoreCase("Activity")) {
                        JSONArray subItems = item.getJSONArray(key);
                        for (int j=0; j<subItems.length(); j++) {
                            OrderSubDetail subDetail = new OrderSubDetail();
                            detail.getSubDetailList().add(subDetail);

                            JSONObject subItem = subItems.getJSONObject(j);

                            Iterator<?> subKeys = subItem.keys();
                            while (subKeys.hasNext()) {
                                String subKey = (String) subKeys.next();
                                if (subKey.equals("time")) {
                                    subDetail.setTime(subItem.getString(subKey));
                                } else if (subKey.equals("msg")) {
                                    subDetail.setMessage(StringEscapeUtils.unescapeHtml4(subItem.getString(subKey)));
                                } else if (subKey.equals("status")) {
                                    subDetail.setStatus(subItem.getString(subKey));
                                } else if (subKey.equals("status_code")) {
                                    subDetail.setStatusCode(subItem.getString(subKey));
                                }
                            }
                        }
                    }
                }

                // This runs after all keys are read, because JSONObject key order is not fixed.
                // The trigger price is cleared for type "10" whichever key came first.
                if (detail.getTriggerType().equals("10")) {
                    detail.setTriggerPrice("");
                }

                // Also runs after the loop because it needs both the raw order type and the
                // trigger type. The raw order type is replaced with its "long" looked-up value.
                detail.setOrderType(OrderLookup.getInstance().getOrderTypeValue(detail.getOrderType(), detail.getTriggerType(), "long"));
            }
        } catch (JSONException e) {

        }

        // Empty if the payload is not a JSON array, which parseData treats as nothing to display.
        return orderDetailList;
    }

    // OrderDetailAdapter
    private class OrderDetailAdapter extends DetailListAdapter {
        public OrderDetailAdapter(Context context, List<Map<String, Object>> dataList, int resource, Entity sourceData) {
            super(context, dataList, resource, sourceData);
        }

        /**
         * Builds one grid row. A new row view is inflated only when there is no recycled one. Its
         * ViewHolder is stored as the tag so later binds skip the lookups.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater vi = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.view_detail_item, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.labelView = view.findViewById(R.id.detail_item_lefttext);
                // Labels may wrap to two lines, while values shrink their text to fit the width.
                holder.labelView.setSingleLine(false);
                holder.labelView.setMaxLines(2);
                holder.valueView = view.findViewById(R.id.detail_item_righttext);
                holder.valueView.setAdjustSizeToFitWidth(true);
                view.setTag(holder);

                LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) holder.labelView.getLayoutParams();
                // Label and value share the row by weight: 0.5/0.5 when an amend delegate is
                // attached, otherwise 0.45/0.55 to leave more room for the value.
                param1.weight = amendViewDelegate != null ? 0.5f : 0.45f;
                LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) holder.valueView.getLayoutParams();
                param2.weight = amendViewDelegate != null ? 0.5f : 0.55f;

                holder.labelView.setLayoutParams(param1);
                holder.valueView.setLayoutParams(param2);

                holder.labelView.requestLayout();
                holder.valueView.requestLayout();
            }

            // Rows are filled only once an entity is set. Bold is applied on every bind, based on
            // the value view's current typeface.
            if (currentEntity != null) {
                setupItem(view, position);
                TextView valueView = ((ViewHolder)view.getTag()).valueView;
                valueView.setTypeface(valueView.getTypeface(), Typeface.BOLD);
            }

            return view;
        }
    }

    /**
     * Rows with no view, or whose view is not attached to a parent, are skipped before the
     * superclass fills the cells.
     */
    @Override
    protected void updateCellsForRow(View rowView, Integer row, Boolean scrolledToView) {
        if (rowView == null) {
            return;
        }

        if (rowView.getParent() == null) {
            return;
        }

        super.updateCellsForRow(rowView, row, scrolledToView);

        // resize fid2 to second line
        String pattern1 = "%s\n%s";
        // cellMap keys are 1-based (column, row) pairs, hence the +1 on both indices.
        for (int section=0; section<numberOfColumn; section++) {
            TableCell cell = cellMap.get(Pair.create(section+1, row + 1));

            // Activity entries whose statusCode is "R" are coloured colorDown, the sub text too
            // when it is visible.
            if (dataList.get(row).getValue("statusCode").equals("R")) {
                cell.getTextViewMain().setTextColor(getResources().getColor(R.color.colorDown));

                if (cell.getTextViewSub().getVisibility() == View.VISIBLE) {
                    cell.getTextViewSub().setTextColor(getResources().getColor(R.color.colorDown));
                }
            }

            // A visible sub text is merged into the main view as a second line. Example: main
            // "Filled" and sub "10:01" become "Filled\n10:01". The main style covers 0..6 and the
            // sub style covers 7 to the end. The split is at the first newline.
            if (cell.getTextViewSub().getVisibility() == View.VISIBLE) {
                cell.getTextViewMain().setSingleLine(false);

                String text = String.format(pattern1, cell.getTextViewMain().getText().toString(), cell.getTextViewSub().getText().toString());

                Spannable spannableString = new SpannableString(text);

                spannableString.setSpan(new TextAppearanceSpan(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableMainFid), 0, text.indexOf("\n"), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new TextAppearanceSpan(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableSubFid), text.indexOf("\n") + 1, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // The sub view is hidden once its text lives in the main view, so it is not shown
                // twice.
                cell.getTextViewSub().setVisibility(View.GONE);
                cell.getTextViewMain().setText(spannableString, TextView.BufferType.SPANNABLE);
            }
        }
    }
}
