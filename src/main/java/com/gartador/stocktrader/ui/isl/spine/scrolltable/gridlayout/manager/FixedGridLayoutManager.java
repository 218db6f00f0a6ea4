package com.gartador.stocktrader.ui.isl.spine.scrolltable.gridlayout.manager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays the adapter's items out as a grid of rows with a fixed number of cells each (the span),
 * positions running row by row, each cell as wide and high as it measures. The grid scrolls both
 * ways; while the table is in edit mode it does not scroll sideways.
 */
public class FixedGridLayoutManager extends RecyclerView.LayoutManager {

    private int span = 1;
    private boolean editable = false;
    private int offsetX = 0;
    private int offsetY = 0;
    private int contentWidth = 0;
    private int contentHeight = 0;

    public void setSpanSizeLookup(int span) {
        this.span = Math.max(1, span);
        requestLayout();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isAtStart() {
        return offsetX <= 0;
    }

    public boolean isAtEnd() {
        return offsetX >= contentWidth - getHorizontalSpace();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        int x = 0, y = 0, rowHeight = 0, maxWidth = 0;
        for (int position = 0; position < itemCount; position++) {
            if (position > 0 && position % span == 0) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = getDecoratedMeasuredWidth(child);
            int height = getDecoratedMeasuredHeight(child);
            layoutDecorated(child, getPaddingLeft() + x - offsetX, getPaddingTop() + y - offsetY,
                    getPaddingLeft() + x + width - offsetX, getPaddingTop() + y + height - offsetY);
            x += width;
            maxWidth = Math.max(maxWidth, x);
            rowHeight = Math.max(rowHeight, height);
        }
        contentWidth = maxWidth;
        contentHeight = y + rowHeight;
        // Keeps the offsets inside the content after the data shrank.
        int dx = clamp(offsetX, contentWidth - getHorizontalSpace()) - offsetX;
        int dy = clamp(offsetY, contentHeight - getVerticalSpace()) - offsetY;
        if (dx != 0 || dy != 0) {
            offsetX += dx;
            offsetY += dy;
            offsetChildrenHorizontal(-dx);
            offsetChildrenVertical(-dy);
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return !editable;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    /**
     * Moves the offsets so that the laid-out cell at this position stands at the start; the next layout places the
     * cells there (and keeps the offsets inside the content).
     */
    @Override
    public void scrollToPosition(int position) {
        View child = findViewByPosition(position);
        if (child != null) {
            offsetX += getDecoratedLeft(child) - getPaddingLeft();
            offsetY += getDecoratedTop(child) - getPaddingTop();
            requestLayout();
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int consumed = clamp(offsetX + dx, contentWidth - getHorizontalSpace()) - offsetX;
        offsetX += consumed;
        offsetChildrenHorizontal(-consumed);
        return consumed;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int consumed = clamp(offsetY + dy, contentHeight - getVerticalSpace()) - offsetY;
        offsetY += consumed;
        offsetChildrenVertical(-consumed);
        return consumed;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    private int getHorizontalSpace() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getVerticalSpace() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
