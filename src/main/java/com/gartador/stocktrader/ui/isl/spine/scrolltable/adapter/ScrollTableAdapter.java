/*
 * Base adapter that splits a table into a fixed block and a movable block. The mode picks which
 * columns this adapter covers, positions run row by row across those columns, and a DataProvider
 * supplies and binds cell views by column and row.
 */
package com.gartador.stocktrader.ui.isl.spine.scrolltable.adapter;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ScrollTableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public enum LayoutMode {Fixed, Movable}
    protected LayoutMode mode;
    protected Context context;
    protected DataProvider provider;
    protected int span;
    protected int cellWidth;
    protected int cellHeight;
    protected int fixedCount;

    public ScrollTableAdapter(Context context, LayoutMode mode, int span, int fixedCount, int cellWidth, int cellHeight, @NonNull DataProvider provider) {
        this.fixedCount = fixedCount;
        this.span = 0;
        // span becomes the number of columns this adapter shows: with 10 columns and fixedCount 2,
        // Fixed gets 2 and Movable gets 8. The span argument is unused in Fixed mode.
        switch (mode) {
            case Fixed:
                this.span = fixedCount;
                break;
            case Movable:
                this.span = span - fixedCount;
                break;
        }
        this.context = context;
        this.mode = mode;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.provider = provider;
    }

    protected int columnOf(int position) {
        int column = 0;
        switch (mode) {
            case Fixed:
                column = position % span;
                break;
            case Movable:
                // Movable columns start after the fixed ones. With span 8 and fixedCount 2,
                // position 13 is column 13 % 8 + 2 = 7 on row 13 / 8 = 1.
                column = position % span + fixedCount;
                break;
        }
        return column;
    }

    public int getSpan() {
        return span;
    }

    protected int pageOf(int position) {
        int page = 0;
        page = position / span;
        return page;
    }

    @Override
    public int getItemCount() {
        return provider.getPageCount() * span;
    }

    public static abstract class DataProvider {
        public abstract int getPageCount();

        public abstract View createView(int index, int row);

        public abstract void bindView(View view, int index, int row);
    }

}
