/*
 * Adapter for tables with one row per item: each provider page becomes one item, whose holder lays
 * its cells side by side in a RelativeLayout. Swipe and drag results from the SwipeActions methods
 * reach the caller's callback only while dragging is enabled. setDragEnabled attaches the
 * ItemTouchHelper to the list remembered in onAttachedToRecyclerView.
 */
package com.gartador.stocktrader.ui.isl.spine.scrolltable.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.gartador.stocktrader.ui.isl.spine.scrolltable.holder.CellViewHolder;

import app.ui.table.TableCell;
import app.table.scroll.listener.SwipeActions;
import app.table.scroll.listener.SwipeDeleteCallback;

public class DraggableAdapter extends ScrollTableAdapter<CellViewHolder> implements SwipeActions {
    private boolean dragEnabled = false;
    private SwipeActions callback;
    private ItemTouchHelper touchHelper;
    private RecyclerView recyclerView;

    public DraggableAdapter(Context context,
                            ScrollTableAdapter.LayoutMode mode,
                            int span,
                            int cellWidth,
                            int cellHeight,
                            @NonNull ScrollTableAdapter.DataProvider provider,
                            @NonNull SwipeActions callback, boolean dragEnable) {
        // The base is built with span and fixedCount of 1, so in Fixed mode the base span is 1 and
        // the item count equals the page count. The real number of cells per row is then stored in
        // fixedCount.
        super(context, mode, 1, 1, cellWidth, cellHeight, provider);
        this.callback = callback;
        fixedCount = span;
        SwipeDeleteCallback swipeDeleteCallback = new SwipeDeleteCallback(this, dragEnable);
        touchHelper = new ItemTouchHelper(swipeDeleteCallback);
    }

    @Override
    public void removeItemAt(int position) {
        // While dragging is disabled the swipe result is discarded, so the caller's data is left
        // unchanged.
        if (dragEnabled) {
            callback.removeItemAt(position);
        }
    }

    @Override
    public void onDragEnded(int fromPosition, int toPosition) {
        if (dragEnabled) {
            callback.onDragEnded(fromPosition, toPosition);
        }
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        if (dragEnabled) {
            callback.moveItem(fromPosition, toPosition);
        }
    }
    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull CellViewHolder holder, int position) {
        ((ViewGroup) holder.container).removeAllViews();
        // Each bind rebuilds the row. The container was emptied above, then cell i is created and
        // placed at a left margin of i * cellWidth, so with cellWidth 100 and three cells the
        // margins are 0, 100 and 200.
        for (int i = 0; i < fixedCount; i++) {
            int index = i;

            TableCell itemView = (TableCell) provider.createView(index, position);
            // A cell view may still belong to another container, and addView fails for a view that
            // already has a parent, so it is detached first.
            if (itemView.getParent() != null && ! itemView.getParent().equals(holder.container)) {
                ((ViewGroup) itemView.getParent()).removeView(itemView);
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
            layoutParams.leftMargin = i * cellWidth;
            ((ViewGroup) holder.container).addView(itemView, layoutParams);
            provider.bindView(itemView, index, position);
        }
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public CellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // set the view's size, margins, paddings and layout parameters
        RelativeLayout layout = new RelativeLayout(context);
        // The row is cellWidth times fixedCount wide, which matches the margins set in
        // onBindViewHolder.
        layout.setLayoutParams(new ViewGroup.LayoutParams(cellWidth * fixedCount, cellHeight));
        CellViewHolder vh = new CellViewHolder(layout, new CellViewHolder.DragStartListener() {
            @Override
            public void onDragStart(MotionEvent event, CellViewHolder viewHolder) {
                if (dragEnabled) {
                    // Drag start requests from the holder are ignored unless dragging is on.
                    touchHelper.startDrag(viewHolder);
                }
            }
        });
        return vh;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
        // If this runs before the adapter is attached, recyclerView is still null and the helper
        // stays detached. Disabling always detaches it.
        touchHelper.attachToRecyclerView(dragEnabled ? recyclerView : null);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    protected int columnOf(int position) {
        return 0;
    }

    @Override
    protected int pageOf(int position) {
        return position;
    }
}
