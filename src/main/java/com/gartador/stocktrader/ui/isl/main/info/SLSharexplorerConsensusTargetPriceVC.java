/*
 * Parses the consensus response into rows for a three-column table with one fixed column and shows
 * a target-price label. The parent calls reload before each request to empty the table, then
 * parseData with the response; parseData appends rows to the inherited dataList, sets isNoData and
 * posts a table refresh to the main handler.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.SharexplorerConsensus;

import app.ui.table.AbstractScrollTableFragment;
import app.core.WatchListItem;
import app.core.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLSharexplorerConsensusTargetPriceVC extends AbstractScrollTableFragment {

    // layout
    private TextView txtTargetPrice;

    /**
     * Constructor
     */
    public SLSharexplorerConsensusTargetPriceVC() {
        this.TAG = "Target Price Table";
        this.isNeedFlashingTimer = false;
        this.viewID = "5000_2";
        this.numOfVisibleColumns = 3;
        this.numOfFixedColumn = 1;
    }

    /**
     * Returns the array stored under the key at position index in obj.names(), so index 0 and 1
     * pick the first and second keys of the object.
     */
    private JSONArray getJSONArrayValue(JSONObject obj, Integer index) throws JSONException {
        String key = obj.names().getString(index);
        return obj.getJSONArray(key);
    }

    /**
     * Reads obj[key1][key2] as a string; either key missing throws JSONException.
     */
    private String getValue(JSONObject obj, String key1, String key2) throws JSONException {
        JSONObject value = obj.getJSONObject(key1);
        return value.getString(key2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutID = R.layout.fragment_consensus_target_price;

        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.txtTargetPrice = (TextView) view.findViewById(R.id.txtTargetPrice);
        this.reloadColumnList();
        return view;
    }//onCreateView

    @Override
    protected void selectRow(int index) {
    }

    @Override
    public void parseData(String content) {
        // A server error returns early without changing dataList, isNoData or the table.
        if (ServerError.parse(content) != null)
            return;

        try {
            JSONObject jsonObj = new JSONObject(content);
            JSONObject data = jsonObj.getJSONObject("data");
            JSONObject order = jsonObj.getJSONObject("order");

            // The label shows the name of the first key of "order", not a value.
            txtTargetPrice.setText(order.names().get(0).toString());

            // The array under the first key of "order" lists data keys in display order; the array
            // under the second key lists data keys to drop.
            ArrayList<String> order1 = new ArrayList<String>();
            for (int i = 0; i < getJSONArrayValue(order, 0).length(); i++) {
                order1.add(getJSONArrayValue(order, 0).get(i).toString());
            }

            String order2[] = Utility.getInstance().jsonArrayToStrings(getJSONArrayValue(order, 1), false);

            for (String key2 : order2) {
                data.remove(key2);
            }

            // Row count is the number of data keys left after removal, and row i reads the key
            // order1[i]. Example: data keys A, B, C, X with drop list [X] and order list [B, A, C]
            // give three rows in the order B, A, C.
            for (int i = 0; i < data.length(); i++) {
                SharexplorerConsensus consensus = new SharexplorerConsensus();

                consensus.setEmpty(getValue(data, order1.get(i), "name"));
                consensus.setCurrent(getValue(data, order1.get(i), "Current"));
                consensus.setOneMonthAgo(getValue(data, order1.get(i), "M1"));
                consensus.setTwoMonthAgo(getValue(data, order1.get(i), "M2"));
                consensus.setThreeMonthAgo(getValue(data, order1.get(i), "M3"));
                this.dataList.add(consensus);
            }
        } catch (JSONException e) {
            if (this.dataList.size() != 0)
                this.dataList.clear();
        }

        this.isNoData = this.dataList.size() == 0;

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) {
                    return;
                }

                reloadTable();
            }
        });
    }//method [parseData]

    /**
     * Called through reflection by the parent fragment before each new request.
     */
    public void reload() {
        this.dataList.clear();
        this.isNoData = false;
        this.reloadTable();
    }// reload
}
