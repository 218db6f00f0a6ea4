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
 * Swipe callback of the mailbox list (its adapter and context are handed in): rows do not move, a swipe in the given directions is left to
 * the subclass's onSwiped, and a red strip with the delete icon is painted behind a row swiped
 * left.
 */
public abstract class SwipeToActionsCallBack extends ItemTouchHelper.SimpleCallback {

    private final ColorDrawable background = new ColorDrawable(Color.parseColor("#b80f0a"));
    private final Drawable deleteIcon;

    public SwipeToActionsCallBack(int dragDirs, int swipeDirs, MailboxAdapter adapter, Context context) {
        super(dragDirs, swipeDirs);
        this.deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        if (dX < 0) {
            // The strip runs from the row's right edge back to where the row now ends.
            background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            background.draw(c);
            if (deleteIcon != null) {
                int size = deleteIcon.getIntrinsicHeight();
                int margin = (itemView.getHeight() - size) / 2;
                int top = itemView.getTop() + margin;
                deleteIcon.setBounds(itemView.getRight() - margin - size, top, itemView.getRight() - margin, top + size);
                deleteIcon.draw(c);
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
