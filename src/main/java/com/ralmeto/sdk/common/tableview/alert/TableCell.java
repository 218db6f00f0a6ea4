package com.ralmeto.sdk.common.tableview.alert;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the table header factories: the table asks createView for each column's header view.
 * A subclass overrides createView, or createCellView, which createView hands on to. A null view
 * leaves the column's header empty.
 */
public abstract class TableCell {
    private final Context context;
    private final int columnCount;

    protected TableCell(Context context, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
    }

    public Context getContext() {
        return context;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public View createView(int column, ViewGroup parent, boolean selected, boolean focused) {
        return createCellView(column, parent, selected, focused);
    }

    public View createCellView(int column, ViewGroup parent, boolean selected, boolean focused) {
        return null;
    }
}
