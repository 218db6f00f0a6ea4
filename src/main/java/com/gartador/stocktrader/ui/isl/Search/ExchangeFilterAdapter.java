/*
 * Keeps a multi-select state over a list of exchange codes as a list of checked positions. Every
 * code starts checked. Toggling never unchecks the last checked code, and clearing leaves only
 * position 0 checked. Each row shows the market name under the zh_CN language and the market code
 * otherwise, with its second child marking whether the row is checked; tapping a row toggles it.
 */
package com.gartador.stocktrader.ui.isl.Search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.WatchListItem;

import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class ExchangeFilterAdapter extends ArrayAdapter<String> {
    /**
     * The same list is passed to the ArrayAdapter superclass, so the count and the selection
     * indices refer to one list.
     */
    private ArrayList<String> exchangeCodes;
    /**
     * Holds indices, not codes, with no duplicates (selectAll and toggleItem add an index only if
     * absent).
     */
    private ArrayList<Integer> checkedPositions;

    public ExchangeFilterAdapter(ArrayList<String> exchangeCodes) {
        super(WatchListItem.getInstance().getAppContext(), 0, exchangeCodes);
        this.exchangeCodes = exchangeCodes;
        checkedPositions = new ArrayList<>();
        selectAll();
    }

    /**
     * The selection is never left empty: position 0 stays checked. With an empty code list, index
     * 0 is still stored, but getSelectedCodes ignores it because its loop is bounded by the list
     * size.
     */
    public void clearSelection() {
        checkedPositions.clear();
        checkedPositions.add(0);
        notifyDataSetChanged();
    }

    /**
     * The result follows list order, not the order of checking. For example, checked [2, 0] yields
     * the codes at positions 0 and then 2.
     */
    public ArrayList<String> getSelectedCodes() {
        ArrayList<String> selectedCodes = new ArrayList<>();
        for (int i = 0; i < exchangeCodes.size(); i++) {
            if (checkedPositions.contains(i)) {
                selectedCodes.add(exchangeCodes.get(i));
            }
        }

        return selectedCodes;
    }

    public void selectAll() {
        for (int i = 0; i < exchangeCodes.size(); i++) {
            if (!checkedPositions.contains(i)) {
                checkedPositions.add(i);
            }
        }
        notifyDataSetChanged();
    }

    public void toggleItem(int position) {
        // An out-of-range position changes nothing, but the list still redraws.
        if (exchangeCodes != null && position < exchangeCodes.size()) {
            // at least one exchange always stays checked
            if (!checkedPositions.contains(position)) {
                checkedPositions.add(position);
            } else if (checkedPositions.size() > 1) {
                // The cast selects remove(Object), which removes the value. Calling remove(int)
                // would treat the position as an index, so position 3 with checked [0, 3] would go
                // out of bounds.
                checkedPositions.remove((Integer) position);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        // a new item layout is inflated for every row
        RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(WatchListItem.getInstance().getAppContext()).inflate(R.layout.popview_item, parent, false);

        // assign data to the recreated views
        itemLayout.setTag(position);
        // The market info is looked up with the row's exchange code as the key.
        String exchangeName = SLEnvironment.getInstance().getCurrentLanguageID().equals("zh_CN") ?
                ((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchangeCodes.get(position))).getMarketName() :
                ((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchangeCodes.get(position))).getMarketCode();
        TextView exchangeLabel = (TextView) itemLayout.getChildAt(0);
        exchangeLabel.setText(exchangeName);

        if (checkedPositions.contains(position)) {
            itemLayout.getChildAt(1).setVisibility(View.VISIBLE);
        } else {
            itemLayout.getChildAt(1).setVisibility(View.INVISIBLE);
        }
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read back from the tag set on this row above.
                toggleItem((Integer) v.getTag());
            }
        });

        return itemLayout;
    }
}
