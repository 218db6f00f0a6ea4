/*
 * Shows the trust account balances for one trading account as a stack of header/value rows, with
 * an auto-trust status label above them. A new spinner choice, or a matching local broadcast while
 * resumed, calls queryForData, which posts the account id and type to the balance URL. The reply
 * goes to parseData, which caches the raw text in data, rebuilds transactionOverviewList through
 * parseTransactionOverview and redraws the rows on the main handler. When a tab is added, the
 * cached reply is passed by reflection to that tab's parseData(String), so the server is asked
 * again only when nothing is cached; onStop and receiveError drop the cache.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.TransactionOverview;
import com.gartador.stocktrader.ui.utils.AutoResizeTextView;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserInfo;

import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.Trading;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.DetailListAdapter;
import app.ui.table.MenuContainerFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLAcctBalContainer extends MenuContainerFragment{
    protected PopupSpinner popoverAccount;
    public DetailListAdapter adapter;
    /**
     * Rows shown in the container, rebuilt by each successful parseData; the Account row, when
     * present, is first.
     */
    protected ArrayList<TransactionOverview> transactionOverviewList;
    /**
     * Starts as an empty TransactionOverview from onCreateView and is set to the first row after
     * each non-empty redraw.
     */
    protected TransactionOverview entity;
    private LinearLayout transactionOverviewContainer;
    private TextView txtNoData;
    private TextView autoTrustLabel;
    /**
     * Registered in onResume and unregistered in onStop, so broadcasts refetch balances only
     * between those two calls.
     */
    private BroadcastReceiver selectClientReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            queryForData();
        }
    };
    /**
     * Raw text of the last reply without a server error; null means addToContainerFragment must
     * fetch again.
     */
    private String data;

    public SLAcctBalContainer(){
        TAG = "ACCT BALANCE CONTAINER";
        transactionOverviewList = new ArrayList<>();
    }

    /**
     * Turns the reply's trust array into rows: one Account row from the first entry's acct, then
     * one row per entry whose ccy is set, headed with that currency and valued with the entry's
     * amt. Keys holding JSON null are skipped. With the six-entry sample in requireMockData the
     * result is seven rows: Account first, then AUD 2.79, EUR 2.72229 and the rest in array order.
     */
    private ArrayList<TransactionOverview> parseTransactionOverview(String rawData) {
        ArrayList<TransactionOverview> transactionOverviews = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(rawData);
            JSONArray jsonArray = jsonObject.getJSONArray("trust");

            for (int i = 0; i < jsonArray.length(); i++) {
                // Key order inside a JSON object is not fixed, so an entry's ccy may be read
                // before its acct.
                Iterator<String> keys = jsonArray.getJSONObject(i).keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (jsonArray.getJSONObject(i).isNull(key)) continue;
                    switch (key) {
                        case "acct":
                            // The account row is only taken from the first entry and kept on top
                            if (i == 0) {
                                TransactionOverview item = new TransactionOverview();
                                item.setItemHeader("Account");
                                item.setItemValue(jsonArray.getJSONObject(i).getString(key));
                                // Since i is 0 here, this inserts at the front, keeping the
                                // Account row on top even if the first entry's ccy row was added
                                // already.
                                transactionOverviews.add(i, item);
                            }
                            break;
                        case "ccy": {
                            final TransactionOverview item = new TransactionOverview();
                            item.setItemHeader(String.format("Trust Account Balance (%s)", jsonArray.getJSONObject(i).getString(key)));
                            // If amt is absent, getString throws and the catch below ends parsing.
                            item.setItemValue(jsonArray.getJSONObject(i).getString("amt"));
                            transactionOverviews.add(item);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            // On a JSON error the rows built so far are returned; a reply with no trust array
            // yields an empty list and the no-data text.
            e.printStackTrace();
        }
        return transactionOverviews;
    }

    private void updateAutoTrustStatus() {
        // Indexes OrderLookup's account list with the spinner position; the two line up because
        // setupAccountList copies that list in order.
        final UserInfo acctInfo = OrderLookup.getInstance().getAccounts().get(this.popoverAccount.getSelectedIndex());

        if (acctInfo != null) {
            // Token Y shows yes in green and N shows no in red, ignoring case; any other token
            // hides the label. A null account leaves the label as it was.
            if (acctInfo.getToken().equalsIgnoreCase("Y")) {
                autoTrustLabel.setText(WatchListItem.getInstance().lookupMessage("AUTO_TRUST_LABEL")
                        + " : "
                        + getResources().getString(R.string.button_yes));
                autoTrustLabel.setTextColor(getResources().getColor(R.color.arrowGreen));
                autoTrustLabel.setVisibility(View.VISIBLE);
            }
            else if (acctInfo.getToken()
                    .equalsIgnoreCase("N")) {
                autoTrustLabel.setText(WatchListItem.getInstance().lookupMessage("AUTO_TRUST_LABEL")
                        + " : "
                        + getResources().getString(R.string.button_no));
                autoTrustLabel.setTextColor(getResources().getColor(R.color.arrowRed));
                autoTrustLabel.setVisibility(View.VISIBLE);
            }
            else {
                autoTrustLabel.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void addToContainerFragment(Integer visibleTab) {
        super.addToContainerFragment(visibleTab);
        // With no cached reply, fetch; otherwise reuse the cache so switching tabs sends no new
        // request.
        if (data == null) {
            queryForData();
        }
        else {
            showLoadingSpinner();
            try {
                // Hand the cached response to the current tab's parseData(String)
                Method method = currentMenuFragment.getClass().getMethod("parseData", "String".getClass());
                method.invoke(currentMenuFragment, data);
            } catch (Exception e) {
            }
            hideLoadingSpinner();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_acctbal_container;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        entity = new TransactionOverview();

        String titleArr[] = new String[this.menuArrayList.size()];
        for (int i = 0; i < this.menuArrayList.size(); i++)
            titleArr[i] = this.menuArrayList.get(i).getDescription() ;
        transactionOverviewContainer = (LinearLayout) view.findViewById(R.id.transaction_overview_container);
        txtNoData = (TextView) view.findViewById(R.id.txt_no_data);
        autoTrustLabel = (TextView) view.findViewById(R.id.txt_auto_trust);
        autoTrustLabel.setVisibility(View.INVISIBLE);
        List<UserInfo> a;
        // Spinner entries are the accounts' user ids, in the order of OrderLookup's list.
        a = setupAccountList();
        String ary[] = new String[a.size()];
        for (int i = 0; i < a.size(); i++){
            UserInfo u = a.get(i);
            ary[i] = u.getUserId();
        }
        this.popoverAccount = new PopupSpinner((ToggleButton) view.findViewById(R.id.acctbal_button_acct), ary, PopupSpinner.PopupDirection.Down);
        this.popoverAccount.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int selected) {
                // Posting to the main handler runs the label update and the new request on the UI
                // thread, after the selection callback returns.
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateAutoTrustStatus();
                        queryForData();
                    }
                });
            }
        });
        // Shows the status for the spinner's initial selection.
        updateAutoTrustStatus();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(selectClientReceiver, new IntentFilter(""));
    }

    @Override
    public void onStop() {
        // Dropping the cache forces a fresh query the next time a tab is added.
        data = null;
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(selectClientReceiver);
        super.onStop();
    }

    /**
     * A server error hides the spinner and leaves the list and the rows untouched. An empty result
     * clears the rows at once and shows the no-data text.
     */
    public void parseData(final String rawData) {
        ServerError errText = ServerError.parse(rawData);
        if (errText != null) {
            hideLoadingSpinner();
            return ;
        }

        // Only replies without a server error are cached for later tabs.
        data = rawData;
        hideLoadingSpinner();
        transactionOverviewList.clear();
        transactionOverviewList.addAll(parseTransactionOverview(rawData));

        if (transactionOverviewList.size() == 0) {
            transactionOverviewContainer.removeAllViews();
            txtNoData.setVisibility(View.VISIBLE);
        }
        else {
            // Non-empty results are drawn on the main handler, and every row view is rebuilt after
            // removeAllViews.
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    txtNoData.setVisibility(View.GONE);
                    entity = transactionOverviewList.get(0);

                    LayoutInflater inflater = LayoutInflater.from(WatchListItem.getInstance().getAppContext());

                    transactionOverviewContainer.removeAllViews();
                    for (TransactionOverview toView : transactionOverviewList) {
                        // Create LinearLayout
                        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.view_detail_item, null);

                        // Get left detail text view
                        AutoResizeTextView leftTextView = (AutoResizeTextView) ll.findViewById(R.id.detail_item_lefttext) ;
                        leftTextView.setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeInfoLabel);
                        leftTextView.setSingleLine(false);
                        leftTextView.setMaxLines(2);


                        // Get right detail text view
                        AutoResizeTextView rightTextView = (AutoResizeTextView) ll.findViewById(R.id.detail_item_righttext) ;
                        rightTextView.setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeInfoValue);
                        rightTextView.setAdjustSizeToFitWidth(true);

                        // Set the header and value for the TextView
                        leftTextView.setText(toView.getItemHeader());
                        rightTextView.setText(toView.getItemValue());
                        // Set LayoutParams
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Leaves a 30 px bottom gap between rows; the height from
                        // height_detail_item then replaces the WRAP_CONTENT height set above.
                        params.setMargins(0, 0, 0, 30);
                        params.height = (int) getResources().getDimensionPixelSize(R.dimen.height_detail_item);
                        ll.setLayoutParams(params);
                        transactionOverviewContainer.addView(ll);
                    }
                }
            });
        }
    }

    protected void queryForData() {
        showLoadingSpinner();

        final HashMap<String, String> params = new HashMap<>();
        // For DR accounts the id comes from the client selected in SLEnvironment, or ALL when none
        // is selected; otherwise it is the account chosen in the spinner.
        params.put("acctId", Trading.accountType == Trading.AccountType.DR ? (SLEnvironment.getInstance().getCurrentSelectedClient() == null ? "ALL" : SLEnvironment.getInstance().getCurrentSelectedClient().getAccount().getUserId()) : this.popoverAccount.getSelectedItem());
        params.put("type", "trust");
        // Both callbacks run through the main handler: success goes to parseData, failure to
        // receiveError.
        HttpController.getInstance().sendRequest(Trading.acctBalanceUrl, new ResponseCallback() {
            @Override
            protected void run(String param) {
                parseData(param);
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String param) {
                receiveError(param);
            }
        }, params, null, WatchListItem.getMainHandler());
    }

    protected void receiveError(String rawData) {
        data = null;
        // When hidden, returns without hiding the loading spinner; the cache is still cleared.
        if (!isVisible()) { return; }
        hideLoadingSpinner();
    }

    protected List<UserInfo> setupAccountList() {
        // Copies the accounts into a new list, so changes to the returned list leave OrderLookup's
        // list as it is.
        List<UserInfo> a = OrderLookup.getInstance().getAccounts();
        List<UserInfo> newList = new ArrayList<>();
        for (UserInfo u: a){
            newList.add(u);
        }
        return newList;
    }

    // Sample trust balance response for testing the layout
    private String requireMockData() {
        return "{\n" +
                "    \"trust\": [\n" +
                "        {\n" +
                "            \"trustbal2\": \"2.35\",\n" +
                "            \"trust_es\": \"35.00\",\n" +
                "            \"trust_sgd\": \"--\",\n" +
                "            \"ccy\": \"AUD\",\n" +
                "            \"amt\": \"2.79\",\n" +
                "            \"acct\": \"0000052\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"trustbal2\": \"2.35\",\n" +
                "            \"trust_es\": \"35.00\",\n" +
                "            \"trust_sgd\": \"--\",\n" +
                "            \"ccy\": \"EUR\",\n" +
                "            \"amt\": \"2.72229\",\n" +
                "            \"acct\": \"0000052\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"trustbal2\": \"2.35\",\n" +
                "            \"trust_es\": \"35.00\",\n" +
                "            \"trust_sgd\": \"--\",\n" +
                "            \"ccy\": \"HKD\",\n" +
                "            \"amt\": \"2.7211119\",\n" +
                "            \"acct\": \"0000052\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"trustbal2\": \"2.35\",\n" +
                "            \"trust_es\": \"35.00\",\n" +
                "            \"trust_sgd\": \"--\",\n" +
                "            \"ccy\": \"MYR\",\n" +
                "            \"amt\": \"2222.79\",\n" +
                "            \"acct\": \"0000052\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"trustbal2\": \"2.35\",\n" +
                "            \"trust_es\": \"35.00\",\n" +
                "            \"trust_sgd\": \"--\",\n" +
                "            \"ccy\": \"SGD\",\n" +
                "            \"amt\": \"2.723232329\",\n" +
                "            \"acct\": \"0000052\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"trustbal2\": \"2.35\",\n" +
                "            \"trust_es\": \"35.00\",\n" +
                "            \"trust_sgd\": \"--\",\n" +
                "            \"ccy\": \"USD\",\n" +
                "            \"amt\": \"2.4232329\",\n" +
                "            \"acct\": \"0000052\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"exposure\": [],\n" +
                "    \"others\": [],\n" +
                "    \"onlineTxn\": {\n" +
                "        \"total\": 0,\n" +
                "        \"data\": [],\n" +
                "        \"ccy\": []\n" +
                "    }\n" +
                "}";
    }
}
