package com.ralmeto.sdk.common.tableview.alert;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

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

    /**
     * Keeps a header's text views in a factory's static map while the header is attached: they
     * are put now and on each attach, and removed on detach unless a newer header took the column.
     */
    protected static void keepWhileAttached(View header, final Map<Integer, List<TextView>> headerViews, final int column, final List<TextView> views) {
        headerViews.put(column, views);
        header.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                headerViews.put(column, views);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (headerViews.get(column) == views) {
                    headerViews.remove(column);
                }
            }
        });
    }
}
