/*
 * Shows an order's details for confirmation or as a result, in a panel the caller adds to a parent
 * view. The constructor fills a grid with the order's non-empty fields and wires the submit, Touch
 * ID, OK and cancel buttons to caller-supplied listeners. A null listener hides its buttons, and
 * the header text switches between confirm and result wording depending on whether the order
 * carries a message. Cancel and the back key both call dismiss, which removes the panel from its
 * parent. Amendments use an adapter with two equal-width columns; other actions use DetailAdapter,
 * which reformats the order price.
 */
package com.gartador.stocktrader.ui.isl.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.OrderDetail;
import com.gartador.stocktrader.ui.utils.AutoResizeTextView;
import com.gartador.stocktrader.ui.utils.BackPressListener;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Utility;
import app.core.db.LocalSettingsStore;
import app.secure.TouchIdManagerProvider;
import app.ui.table.DetailListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLOrderInfoViewController extends RelativeLayout implements BackPressListener {
    /**
     * Public so callers can read the entered password; checkPass tests it.
     */
    public EditText textFieldPwd;
    public DetailListAdapter adapter;
    /**
     * Set true in the constructor and false in dismiss.
     */
    protected boolean isShown;
    private View view;
    private SLOrderTicket orderTicket;
    private ImageView buttonTouchID;
    private Button buttonSubmit;
    private LinearLayout password_container;
    private LinearLayout biometricErrorContainer;
    private boolean isTouchIDEnabled;
    private boolean checkTouchIDStatus;

    public SLOrderInfoViewController(OrderDetail detail, View.OnClickListener listener, View.OnClickListener touchIDListener, View.OnClickListener okListener, String actionTitle) {
        // Delegates with isOperator false, so the password field stays visible.
        this(detail, listener, touchIDListener, okListener, actionTitle, false);
    }

    public boolean checkPass() {
        // Only checks that something was typed, not what was typed.
        return this.textFieldPwd.getText().length() != 0;
    }

    /**
     * The panel must be attached to a parent; getParent() returns null otherwise and the cast call
     * fails.
     */
    public void dismiss() {
        this.isShown = false;
        ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    public boolean onBackPressed() {
        dismiss();
        return true;
    }

    public SLOrderInfoViewController(OrderDetail detail, View.OnClickListener listener, View.OnClickListener touchIDListener, View.OnClickListener okListener, String actionTitle, boolean isOperator) {
        super(WatchListItem.getInstance().getAppContext());
        inflate(WatchListItem.getInstance().getAppContext(), R.layout.view_orderinfo, this);
        // The empty listener makes the panel consume taps, so they don't reach views beneath it.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });
        Button cancel = (Button) findViewById(R.id.orderinfo_btn_cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        isShown = true;
        textFieldPwd = (EditText) findViewById(R.id.op_pwd);
        buttonTouchID = (ImageView) findViewById(R.id.order_buttonTouchID);
        password_container = (LinearLayout) findViewById(R.id.password_container);
        buttonSubmit = (Button) findViewById(R.id.orderinfo_btn_submit);
        buttonSubmit.setOnClickListener(listener);
        biometricErrorContainer= (LinearLayout)findViewById(R.id.biometric_error_container);
        buttonTouchID.setOnClickListener(touchIDListener);
        Button ok = (Button) findViewById(R.id.orderinfo_btn_ok);
        ok.setOnClickListener(okListener);
        GridView grid = (GridView) findViewById(R.id.orderinfo_grid);
        // Rows are configured per this class's simple name; each map names an order property under
        // "obj_property".
        List<Map<String, Object>> dataList = LocalSettingsStore.getInstance().getInfoDetailItems(SLOrderInfoViewController.class.getSimpleName());
        // Rows without a value (empty or "--") are not shown
        List<Map<String, Object>> invalidItems = new ArrayList<>();
        for (Map<String, Object> item : dataList) {
            String property = (String) item.get("obj_property");
            // Every listed property must yield a non-null String from detail, or the cast and
            // length call fail. Items are collected first and removed afterwards, because removing
            // during the for-each would throw ConcurrentModificationException.
            if (((String) detail.getValue(property)).length() == 0 || detail.getValue(property).equals("--")) {
                invalidItems.add(item);
            }
        }
        dataList.removeAll(invalidItems);
        // The title is matched case-insensitively, so "Amendment" also picks the two-column
        // adapter.
        if (actionTitle.equalsIgnoreCase("amendment")) {
            adapter = new AmendmentDetailAdapter(WatchListItem.getInstance().getAppContext(), dataList, R.layout.view_detail_item, detail);
        } else {
            adapter = new DetailAdapter(WatchListItem.getInstance().getAppContext(), dataList, R.layout.view_detail_item, detail);
        }
        grid.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Without a submit listener the panel shows results only, so cancel and submit are hidden.
        // Otherwise an action type of "B" gets the buy style and any other value gets the sell
        // style.
        if (listener == null) {
            cancel.setVisibility(View.GONE);
            buttonSubmit.setVisibility(View.GONE);
        } else {
            if (detail.getActionType().equalsIgnoreCase("B")) {
                buttonSubmit.setBackgroundResource(R.drawable.btn_buy);
            } else {
                buttonSubmit.setBackgroundResource(R.drawable.btn_sell);
            }
        }
        if (okListener == null) {
            ok.setVisibility(View.GONE);
        }
        TextView message = (TextView) findViewById(R.id.orderinfo_message);
        TextView tvHeader = (TextView) findViewById(R.id.orderinfo_header);
        // Example: actionTitle "Buy" with message "--" gives the confirm prefix plus "Buy:" as the
        // message, and "BUY" plus the confirm postfix as the header. A real message is shown as
        // is, with the result postfix.
        if (detail.getMessage().length() == 0 || detail.getMessage().equals("--")) {
            message.setText(LanguageManager.getInstance().translate("HEADER_MSG_ORD_INFO_PREFIX") + actionTitle + ":");
            tvHeader.setText(actionTitle.toUpperCase() + LanguageManager.getInstance().translate("HEADER_TITLE_POSTFIX_CONFIRM"));
        } else {
            message.setText(detail.getMessage());
            tvHeader.setText(actionTitle.toUpperCase() + LanguageManager.getInstance().translate("HEADER_TITLE_POSTFIX_RESULT"));
        }
        // Operators submit without a password, so the field is removed from the layout.
        password_container.setVisibility(isOperator ? View.GONE : View.VISIBLE);
        // The Touch ID button appears only when the manager reports no error code, a token is
        // stored, and the user setting equals "Y" in any case. Otherwise it is INVISIBLE, which
        // keeps its space in the layout, unlike GONE.
        isTouchIDEnabled = TouchIdManagerProvider.getInstance().getManager().getErrorCode() == null && TouchIdManagerProvider.getInstance().getManager().hasStoredToken();
        checkTouchIDStatus = SLEnvironment.getInstance().getUserSettings().getTouchIdSetting() != null && SLEnvironment.getInstance().getUserSettings().getTouchIdSetting().equalsIgnoreCase("Y");
        if (isTouchIDEnabled && checkTouchIDStatus) {
            buttonTouchID.setVisibility(View.VISIBLE);
        } else {
            buttonTouchID.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Label and value each get weight 0.5, so the two columns split the row evenly. This setup
     * runs only when a row is inflated and is kept when the row is recycled.
     */
    private class AmendmentDetailAdapter extends DetailListAdapter {
        public AmendmentDetailAdapter(Context context, List<Map<String, Object>> list, int layoutId, Entity entity) {
            super(context, list, layoutId, entity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.view_detail_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.labelView = (AutoResizeTextView) view.findViewById(R.id.detail_item_lefttext);
                holder.labelView.setSingleLine(false);
                holder.labelView.setMaxLines(2);
                holder.labelView.setAdjustSizeToFitWidth(true);
                holder.valueView = (AutoResizeTextView) view.findViewById(R.id.detail_item_righttext);
                holder.valueView.setAdjustSizeToFitWidth(true);
                view.setTag(holder);
                holder.labelView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup
                        .LayoutParams.MATCH_PARENT, 0.5f));
                holder.valueView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup
                        .LayoutParams.MATCH_PARENT, 0.5f));
                holder.labelView.requestLayout();
                holder.valueView.requestLayout();
            }

            Entity entity = currentEntity;
            if (entity != null) {
                // Row content comes from setupItem in DetailListAdapter and is only applied when
                // an entity is set.
                setupItem(view, position);
            }
            return view;
        }
    }

    private class DetailAdapter extends DetailListAdapter {

        public DetailAdapter(Context context, List<Map<String, Object>> list, int layoutId, Entity entity) {
            super(context, list, layoutId, entity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A fresh holder is made on every call and only filled when a row is inflated. On a
            // recycled row its valueView is null until it is looked up below.
            ViewHolder holder = new ViewHolder();
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.view_detail_item, parent, false);
                holder.labelView = (AutoResizeTextView) view.findViewById(R.id.detail_item_lefttext);
                holder.labelView.setSingleLine(false);
                holder.labelView.setMaxLines(2);
                holder.valueView = (AutoResizeTextView) view.findViewById(R.id.detail_item_righttext);
                holder.valueView.setAdjustSizeToFitWidth(true);
                view.setTag(holder);
            }

            String property;
            String value;
            Entity entity = currentEntity;
            if (entity != null) {
                setupItem(view, position);
            }

            // After setupItem runs, the orderPrice row's value is overwritten with the price
            // formatted in PriceMinTwoStyle.
            property = (String) dataList.get(position).get("obj_property");
            value = (String) currentEntity.getValue(property);
            if (property.equalsIgnoreCase("orderPrice")) {
                String result = Utility.getInstance().formatNumber(value, Utility.NumberStyle.PriceMinTwoStyle);
                // Needed for recycled rows, where the fresh holder has no view references.
                if (holder.valueView == null) {
                    holder.valueView = (AutoResizeTextView) view.findViewById(R.id.detail_item_righttext);
                }
                holder.valueView.setText(result);
            }
            return view;
        }
    }
}
