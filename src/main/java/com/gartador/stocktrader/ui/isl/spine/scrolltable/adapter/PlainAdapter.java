/*
 * Header adapter: each item is a HeaderItemView of the cell width. Binding only asks the provider
 * to fill that view for the position's column, always with row 0, and createView is never called.
 */
package com.gartador.stocktrader.ui.isl.spine.scrolltable.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.gartador.stocktrader.ui.isl.spine.scrolltable.holder.HeaderViewHolder;

import app.ui.table.HeaderItemView;

public class PlainAdapter extends ScrollTableAdapter<HeaderViewHolder>{

    public PlainAdapter(Context context,
                        ScrollTableAdapter.LayoutMode mode,
                        int span,
                        int fixedCount,
                        int cellWidth, int cellHeight,
                        ScrollTableAdapter.DataProvider provider) {
        super(context, mode, span, fixedCount, cellWidth, cellHeight, provider);
    }

    @Override
    public void onBindViewHolder(@NonNull HeaderViewHolder holder, int position) {
        // columnOf uses the base mapping, so in Movable mode the column is offset by fixedCount
        // and header items line up with the movable columns.
        provider.bindView(holder.itemView, columnOf(position),0);
    }

    @NonNull
    @Override
    public HeaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        HeaderItemView item = new HeaderItemView(cellWidth);
        HeaderViewHolder vh = new HeaderViewHolder(item);
        return vh;
    }
}
