package com.ralmeto.sdk.common.tableview.alert;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.ralmeto.sdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A table with a header row over a list of data rows. Each column can have a weight (h) and a
 * comparator (m); sorting (n, or a header tap) orders the adapter's rows with that comparator and
 * keeps them ordered when the data changes. Header taps go through HeaderMenuClickListener, which
 * calls sortBy: mode 0 sorts by the column's comparator, mode 1 by the comparator set for
 * column + 2 (the signal name order of the signal column). Row taps reach the listeners added with d.
 */
public class MySortableTableView<T> extends LinearLayout implements SortCallback {
    private final LinearLayout headerRow;
    private final ListView rowList;
    private int columnCount = 1;
    private final Map<Integer, Integer> columnWeights = new HashMap<>();
    private final Map<Integer, Comparator<T>> comparators = new HashMap<>();
    private final List<e.a.a.g.a<T>> clickListeners = new ArrayList<>();
    private TableCell headerAdapter;
    private TableAdapter<T> dataAdapter;

    /**
     * The comparator key and direction of the current order; -1 while unsorted.
     */
    private int sortKey = -1;
    private boolean sortAscending = true;
    private boolean sorting;

    private final DataSetObserver resortObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (!sorting) {
                applySort();
            }
        }
    };

    public MySortableTableView(Context context) {
        this(context, null);
    }

    public MySortableTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerRow = new LinearLayout(context);
        headerRow.setOrientation(HORIZONTAL);
        headerRow.setBackgroundColor(ContextCompat.getColor(context, R.color.ralmeto_table_header_bg));
        addView(headerRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowList = new ListView(context);
        addView(rowList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        rowList.setOnItemClickListener((parent, view, position, id) -> {
            T item = dataAdapter == null ? null : dataAdapter.getItem(position);
            for (e.a.a.g.a<T> listener : clickListeners) {
                listener.a(position, item);
            }
        });
    }

    public void setColumnCount(int count) {
        columnCount = count;
        columnsChanged();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setHeaderElevation(int elevation) {
        headerRow.setElevation(elevation);
    }

    /**
     * Sets a column's weight, its share of the table width.
     */
    public void h(int column, int weight) {
        columnWeights.put(column, weight);
        columnsChanged();
    }

    /**
     * Sets the comparator that sorts by a column; keys past the column count hold second orders.
     */
    public void m(int column, Comparator<T> comparator) {
        comparators.put(column, comparator);
    }

    public void setHeaderAdapter(TableCell adapter) {
        headerAdapter = adapter;
        buildHeader();
    }

    public void setDataAdapter(TableAdapter<T> adapter) {
        if (dataAdapter != null) {
            dataAdapter.unregisterDataSetObserver(resortObserver);
        }
        dataAdapter = adapter;
        adapter.setColumnModel(columnCount, columnWeights);
        adapter.registerDataSetObserver(resortObserver);
        rowList.setAdapter(adapter);
        applySort();
    }

    public TableAdapter<T> getDataAdapter() {
        return dataAdapter;
    }

    /**
     * Adds a listener told of every row tap.
     */
    public void d(e.a.a.g.a<T> listener) {
        clickListeners.add(listener);
    }

    /**
     * Brings the first row back into view.
     */
    public void g() {
        rowList.setSelection(0);
    }

    /**
     * Sorts by a column's comparator in the given direction.
     */
    public void n(int column, boolean ascending) {
        sortKey = column;
        sortAscending = ascending;
        applySort();
    }

    /**
     * Sorting again by the current order turns its direction; a new order starts ascending.
     */
    @Override
    public void sortBy(int column, int mode) {
        int key = mode == 0 ? column : column + 2 * mode;
        n(key, key != sortKey || !sortAscending);
    }

    public int getSortKey() {
        return sortKey;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    /**
     * The listener a header cell gets; the signal table's header menu by default.
     */
    protected View.OnClickListener headerClickListener(int column) {
        Set<SortCallback> callbacks = new HashSet<>();
        callbacks.add(this);
        return new HeaderMenuClickListener(column, callbacks);
    }

    private void columnsChanged() {
        if (dataAdapter != null) {
            dataAdapter.setColumnModel(columnCount, columnWeights);
        }
        buildHeader();
    }

    private void buildHeader() {
        headerRow.removeAllViews();
        if (headerAdapter == null) {
            return;
        }
        for (int column = 0; column < columnCount; column++) {
            View cell = headerAdapter.createView(column, headerRow, false, false);
            if (cell == null) {
                cell = new View(getContext());
            }
            cell.setOnClickListener(headerClickListener(column));
            Integer weight = columnWeights.get(column);
            // The cell keeps the height it asked for; the width comes from the column weight.
            int height = cell.getLayoutParams() == null ? ViewGroup.LayoutParams.WRAP_CONTENT : cell.getLayoutParams().height;
            headerRow.addView(cell, new LayoutParams(0, height, weight == null ? 1 : weight));
        }
    }

    private void applySort() {
        Comparator<T> comparator = comparators.get(sortKey);
        if (dataAdapter == null || comparator == null) {
            return;
        }
        sorting = true;
        try {
            Collections.sort(dataAdapter.getItems(), sortAscending ? comparator : Collections.reverseOrder(comparator));
            dataAdapter.notifyDataSetChanged();
        } finally {
            sorting = false;
        }
    }
}
