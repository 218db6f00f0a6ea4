/*
 * Builds the rows of a consensus calls-distribution table from a JSON reply holding a "data"
 * object and an "order" object. parseData takes the heading from the name of order's second key
 * and the row order from that key's array, and drops from data the keys listed in order's first
 * array. Each remaining entry then becomes a row with its name and values for Current and one to
 * three months back. Rows are appended to dataList, which reload empties, and the table is redrawn
 * on the main handler while the fragment is visible.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.SharexplorerConsensus;

import app.ui.table.AbstractScrollTableFragment;
import app.core.WatchListItem;
import app.core.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLShareExplorerConsensusCallsDistribution extends AbstractScrollTableFragment {

    private TextView txtCallsDistribution;

    public SLShareExplorerConsensusCallsDistribution() {
        super();
        TAG = "Calls Distribution Table";
        isNeedFlashingTimer = Boolean.valueOf(false);
        viewID = "CD";
        // Three columns are visible, with the first one fixed while the rest scroll.
        numOfVisibleColumns = 3;
        numOfFixedColumn = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        layoutID = R.layout.fragment_consensus_calls_distribution;
        View v = super.onCreateView(inflater, container, savedInstanceState);

        txtCallsDistribution = (TextView) v.findViewById(R.id.txtCallsDistribution);

        reloadColumnList();

        return v;
    }

    @Override
    public void parseData(String rawData) {
        ServerError err = ServerError.parse(rawData);

        if (err != null) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(rawData);
            JSONObject jsonValueObj = jsonObj.getJSONObject("data");
            JSONObject jsonOrderObj = jsonObj.getJSONObject("order");
            // The heading is the name of the second key in "order"; this line and the helpers
            // below pick keys by position, not by name.
            txtCallsDistribution.setText(jsonOrderObj.names().get(1).toString());
            List<String> lst = new ArrayList();
            for (int count = 0; count < getJSONArrayValue(jsonOrderObj, Integer.valueOf(1)).length(); count++) {
                lst.add(getJSONArrayValue(jsonOrderObj, Integer.valueOf(1)).get(count).toString());
            }
            // Keys named in order's first array are removed from data, so the loop bound counts
            // only the rows to show.
            for (String key : Utility.getInstance().jsonArrayToStrings(getJSONArrayValue(jsonOrderObj, Integer.valueOf(0)), Boolean.valueOf(false))) {
                jsonValueObj.remove(key);
            }
            // Rows follow the order of lst, taken from order's second array, not data's own key
            // order.
            for (int index = 0; index < jsonValueObj.length(); index++) {
                SharexplorerConsensus shareExplorer = new SharexplorerConsensus();
                shareExplorer.setLinearScale(getValue(jsonValueObj, (String) lst.get(index), "name"));
                shareExplorer.setCurrent(getValue(jsonValueObj, (String) lst.get(index), "Current"));
                shareExplorer.setOneMonthAgo(getValue(jsonValueObj, (String) lst.get(index), "M1"));
                shareExplorer.setTwoMonthAgo(getValue(jsonValueObj, (String) lst.get(index), "M2"));
                shareExplorer.setThreeMonthAgo(getValue(jsonValueObj, (String) lst.get(index), "M3"));
                // With a "Sub" object, each period shows the sub value with the main value in
                // brackets below it.
                JSONObject subobj = jsonValueObj.getJSONObject((String) lst.get(index)).optJSONObject("Sub");
                if (subobj != null) {
                    shareExplorer.setCurrent(getCombinedValue(subobj.getString("Current"), getValue(jsonValueObj, (String) lst.get(index), "Current")));
                    shareExplorer.setOneMonthAgo(getCombinedValue(subobj.getString("M1"), getValue(jsonValueObj, (String) lst.get(index), "M1")));
                    shareExplorer.setTwoMonthAgo(getCombinedValue(subobj.getString("M2"), getValue(jsonValueObj, (String) lst.get(index), "M2")));
                    shareExplorer.setThreeMonthAgo(getCombinedValue(subobj.getString("M3"), getValue(jsonValueObj, (String) lst.get(index), "M3")));
                }
                this.dataList.add(shareExplorer);
            }
        } catch (JSONException e) {
            // Any JSON error drops every row, including ones added earlier in this call.
            if (this.dataList.size() != 0) {
                this.dataList.clear();
            }
        }
        this.isNoData = this.dataList.size() == 0;
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!SLShareExplorerConsensusCallsDistribution.this.isVisible()) {
                    return;
                }
                SLShareExplorerConsensusCallsDistribution.this.reloadTable();
            }
        });
    }

    /**
     * Returns the array stored under the key at position index in names(), e.g. index 1 gives the
     * second key's array.
     */
    private JSONArray getJSONArrayValue(JSONObject jObj, Integer index) throws JSONException {
        return jObj.getJSONArray(jObj.names().getString(index.intValue()));
    }

    private String getCombinedValue(String subValue, String mainValue) {
        // Sub "3" and main "5" give "3" on one line and "(5)" on the next.
        return String.format("%s\n(%s)", new Object[]{subValue, mainValue});
    }

    private String getValue(JSONObject jObj, String key, String name) throws JSONException {
        return jObj.getJSONObject(key).getString(name);
    }

    /**
     * Empties the table so the next parseData starts from no rows.
     */
    public void reload() {
        this.dataList.clear();
        this.isNoData = false;
        reloadTable();
    }

    @Override
    protected void selectRow(int index) {
    }
}
