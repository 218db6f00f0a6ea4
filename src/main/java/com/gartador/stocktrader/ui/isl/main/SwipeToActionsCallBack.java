package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import sg.com.utrade.androidapp.R;

/**
 * Swipe callback for list rows: rows are not dragged, and a row swiped in one of the given
 * directions is handed to onSwiped, which the list implements. While a row slides, the strip it
 * uncovers is painted red with the delete icon in it.
 */
public abstract class SwipeToActionsCallBack extends ItemTouchHelper.SimpleCallback {
    private final RecyclerView.Adapter<?> adapter;
    private final ColorDrawable background = new ColorDrawable(Color.parseColor("#b80f0a"));
    private final Drawable deleteIcon;

    public SwipeToActionsCallBack(int dragDirs, int swipeDirs, RecyclerView.Adapter<?> adapter, Context context) {
        super(dragDirs, swipeDirs);
        this.adapter = adapter;
        this.deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // A swiped row stays in the list until the list itself removes it, so it is drawn again
        // in place; while the list is being laid out again (after a reload) that happens anyway.
        if (!recyclerView.isComputingLayout()) {
            adapter.notifyItemChanged(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        if (dX < 0) {
            background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            background.draw(c);
            if (deleteIcon != null) {
                int size = deleteIcon.getIntrinsicHeight();
                int margin = (itemView.getHeight() - size) / 2;
                deleteIcon.setBounds(itemView.getRight() - margin - size, itemView.getTop() + margin, itemView.getRight() - margin, itemView.getTop() + margin + size);
                deleteIcon.draw(c);
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
