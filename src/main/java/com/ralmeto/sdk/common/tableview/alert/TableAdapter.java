package com.ralmeto.sdk.common.tableview.alert;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row adapter of the sortable tables. getView lays out one row as a horizontal strip of
 * getCellView results, one per column, each as wide as its column weight. The list handed to the
 * constructor is the adapter's data, so getItems and c return the rows in table order.
 */
public abstract class TableAdapter<T> extends ArrayAdapter<T> {
    private final List<T> items;
    private int columnCount = 1;
    private final Map<Integer, Integer> columnWeights = new HashMap<>();

    protected TableAdapter(Context context, List<T> items) {
        super(context, 0, items);
        this.items = items;
    }

    public abstract View getCellView(int row, int column, ViewGroup parentView);

    public List<T> getItems() {
        return items;
    }

    /**
     * Same as getItems.
     */
    public List<T> c() {
        return items;
    }

    /**
     * Set by the table the adapter is attached to; a column without a weight gets 1.
     */
    public void setColumnModel(int columnCount, Map<Integer, Integer> columnWeights) {
        this.columnCount = columnCount;
        this.columnWeights.clear();
        this.columnWeights.putAll(columnWeights);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int column = 0; column < columnCount; column++) {
            View cell = getCellView(position, column, row);
            Integer weight = columnWeights.get(column);
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                    weight == null ? 1 : weight));
        }
        return row;
    }
}
