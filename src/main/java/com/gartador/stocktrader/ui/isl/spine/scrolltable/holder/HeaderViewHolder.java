package com.gartador.stocktrader.ui.isl.spine.scrolltable.holder;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.table.HeaderItemView;

/**
 * Holds one header cell of the scroll table; the adapter binds the HeaderItemView through
 * itemView.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public HeaderViewHolder(@NonNull HeaderItemView itemView) {
        super(itemView);
    }
}
