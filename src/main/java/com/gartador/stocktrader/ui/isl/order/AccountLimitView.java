/*
 * Fetches one account's trading limits for an exchange and stock over HTTP. It then either shows
 * them as a drop-down list under an anchor button or passes the buy and sell limit strings to a
 * callback. The constructor binds LimitAdapter to displayItems and starts the request at once.
 * Both response handlers fill the shared lists (displayItems for text rows, callbackLimits for raw
 * values) and then call showLimits. So showLimits only has data after a handler has run.
 */
package com.gartador.stocktrader.ui.isl.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartador.stocktrader.user.UserInfo;
import com.gartador.stocktrader.ui.utils.Callback;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Trading;
import app.network.HttpController;
import app.network.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class AccountLimitView extends RelativeLayout {
    private Button anchorButton;
    /**
     * Text rows shown by LimitAdapter; its size also sets the popup height in showLimits.
     */
    private List<String> displayItems = new ArrayList<>();
    /**
     * Raw buy then sell limit strings for the callback. Only the branch that shows the Buy and
     * Sell Limit rows fills it, so other account names leave it empty.
     */
    private List<String> callbackLimits = new ArrayList<>();
    private LimitAdapter limitAdapter;
    private UserInfo account;
    private String exchange;
    private String stockCode;
    /**
     * Unboxed in showLimits, so it must be non-null.
     */
    private Boolean isCallback;
    private Callback callback;

    public AccountLimitView(UserInfo account, String exchange, Button anchorButton, String code, Boolean isCallback,
                            Callback callback) {
        super(WatchListItem.getInstance().getAppContext());
        inflate(WatchListItem.getInstance().getAppContext(), R.layout.view_listview, this);
        this.account = account;
        this.exchange =exchange;
        this.anchorButton = anchorButton;
        this.stockCode = code;
        this.isCallback = isCallback;
        this.callback = callback;
        ListView list = (ListView) findViewById(R.id.list_view);
        limitAdapter = new LimitAdapter(WatchListItem.getInstance().getAppContext(), R.layout.view_textview, displayItems);
        list.setAdapter(limitAdapter);
        // The request starts here, so creating the view is enough to trigger the popup or callback
        // later.
        getLimit();
    }

    private void getLimit() {
        // Both lists are cleared before each request so rows from an earlier call are not mixed
        // with the new ones.
        displayItems.clear();
        callbackLimits.clear();
        limitAdapter.notifyDataSetChanged();
        Map<String, String> params = new HashMap<>();
        params.put("exchg",exchange);
        params.put("selAcct", account.getUserId());
        params.put("stock", stockCode);

        // The spinner is dismissed in both the success and error handlers.
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_DEFAULT"));
        HttpController.getInstance().sendRequest(Trading.limitsUrl, new ResponseCallback() {
            @Override
            protected void run(String response) {
                try {
                    // A response without a Data array throws JSONException and ends in the error
                    // row; ESData is optional and stays null when absent.
                    JSONArray limitJson = new JSONObject(response).getJSONArray("Data");
                    JSONArray esLimitJson = null;
                    if (new JSONObject(response).has("ESData")) {
                        esLimitJson = new JSONObject(response).getJSONArray("ESData");
                    }
                    for (int i = 0; i < limitJson.length(); i++) {
                        JSONObject jsonLimit = limitJson.getJSONObject(i);
                        // Rows for other accounts are skipped; only rows whose acct equals this
                        // user id add anything.
                        if (jsonLimit.getString("acct").equals(account.getUserId())) {
                            // For account name "7" two text rows are added but no callback values,
                            // so a callback caller receives an empty list.
                            if (account.getName().equals("7")) {
                                displayItems.add("Opening Buy Limit: " + jsonLimit.getString("bl"));
                                displayItems.add("Remaining B Limit($): " + jsonLimit.getString("abl"));
                            } else if (account.getName().equals("5") && (esLimitJson==null || esLimitJson.length()==0)) {
                                displayItems.clear();
                                displayItems.add("ES Limit: -- ");
                            } else {
                                displayItems.add("Buy Limit: " + jsonLimit.getString("globBuy"));
                                displayItems.add("Sell Limit: " + jsonLimit.getString("globSell"));
                                callbackLimits.add(jsonLimit.getString("globBuy"));
                                callbackLimits.add(jsonLimit.getString("globSell"));
                            }
                            // A matching es_acct replaces all rows with its al value, using 0.00
                            // when al is null, and stops the loop. For account name "5", each
                            // non-matching row met before a match resets the rows to the
                            // placeholder. Example: ESData of [other, self with al null] gives "ES
                            // Limit: --", then "ES Limit: 0.00". callbackLimits is left as it was.
                            for (int j=0;esLimitJson!=null && j<esLimitJson.length();j++) {
                                JSONObject jsonESLimit = esLimitJson.getJSONObject(j);
                                if (jsonESLimit.getString("es_acct").equals(account.getUserId())) {
                                    displayItems.clear();
                                    displayItems.add("ES Limit: " + (jsonESLimit.isNull("al")?"0.00":jsonESLimit.getString("al")));
                                    break;
                                }else if (!jsonESLimit.getString("es_acct").equals(account.getUserId()) && account.getName().equals("5")) {
                                    displayItems.clear();
                                    displayItems.add("ES Limit: -- ");
                                }
                            }
                        }
                    }
                    // Reached when no Data row matched this account, so the list is never empty
                    // when shown.
                    if (displayItems.size() == 0) {
                        displayItems.add("Account Limit: N/A");
                    }
                    limitAdapter.notifyDataSetChanged();
                } catch (JSONException je) {
                    // Rows added before the parse failed stay above this error row.
                    displayItems.add("Unable to retrieve account info");
                    limitAdapter.notifyDataSetChanged();
                }
                LoadSpinnerDialog.getInstance().dismiss();
                // Called after failures too, so the popup or callback always fires once per
                // request.
                showLimits();
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String response) {
                displayItems.add("Unable to retrieve account info");
                limitAdapter.notifyDataSetChanged();
                LoadSpinnerDialog.getInstance().dismiss();
                showLimits();
            }
        }, params, null, WatchListItem.getMainHandler());
    }

    /**
     * The popup width matches the anchor button and its height is rows times the item height. For
     * example, 2 rows at 48 px give a 96 px popup.
     */
    public void showLimits() {
        if (!isCallback) {
            PopupWindow window = new PopupWindow(this, anchorButton.getWidth(),
                    displayItems.size() * getResources().getDimensionPixelSize(R.dimen.height_detail_item));
            window.setFocusable(true);
            // A background together with outside-touchable lets a tap outside the popup close it.
            window.setOutsideTouchable(true);
            window.setBackgroundDrawable(getResources().getDrawable(R.drawable.popover_item));
            window.showAsDropDown(anchorButton);
        } else {
            // The list may be empty, as noted for callbackLimits.
            callback.doCallback(callbackLimits);
        }
    }

    private class LimitAdapter extends ArrayAdapter<String> {
        public LimitAdapter(Context context, int resource, List<String> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View line = convertView;

            if (line == null) {
                LayoutInflater vi = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                line = vi.inflate(R.layout.view_textview, parent, false);
            }
            TextView text = (TextView) line;
            // Positions past the end of displayItems fall back to the placeholder text.
            text.setText(displayItems.size()<=position?"Account Limit: N/A":displayItems.get(position));
            return line;
        }
    }
}
