/*
 * Adapter that shows one table cell per item inside a fixed-size FrameLayout. It maps each
 * position to a column and row through the base class and asks the provider for the cell view,
 * which it leaves in place when it already sits in this holder.
 */
package com.gartador.stocktrader.ui.isl.spine.scrolltable.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.gartador.stocktrader.ui.isl.spine.scrolltable.holder.CellViewHolder;

import app.ui.table.TableCell;

public class FrameAdapter extends ScrollTableAdapter<CellViewHolder> {

    public FrameAdapter(Context context,
                        ScrollTableAdapter.LayoutMode mode,
                        int span,
                        int fixedCount,
                        int cellWidth,
                        int cellHeight,
                        ScrollTableAdapter.DataProvider provider) {
        super(context, mode, span, fixedCount, cellWidth, cellHeight, provider);
    }

    @Override
    public void onBindViewHolder(@NonNull CellViewHolder holder, int position) {
        int index = columnOf(position);
        int page = pageOf(position);
        TableCell itemView = (TableCell) provider.createView(index, page);
        // Detaching from a different parent lets a provider-cached view move between holders. If
        // the view already sits in this container, the check below skips re-adding it.
        if (itemView.getParent() != null && ! itemView.getParent().equals(holder.container)) {
            ((ViewGroup) itemView.getParent()).removeView(itemView);
        }
        if (itemView.getParent() == null) {
            ((ViewGroup) holder.container).removeAllViews();
            ((ViewGroup) holder.container).addView(itemView);
        }
        provider.bindView(itemView, index, page);
    }

    @NonNull
    @Override
    public CellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // set the view's size, margins, paddings and layout parameters
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(cellWidth, cellHeight));
        // No drag listener is given, so cells here never start drags.
        CellViewHolder vh = new CellViewHolder(layout, null);
        return vh;
    }
}
