/*
 * Lets RecyclerView rows be reordered by long-press dragging up or down and removed by swiping
 * right, passing both gestures to a SwipeActions listener. While a row is swiped, a colored strip
 * with a delete icon is painted behind it. onMove passes every drag step on and tracks the drag's
 * first start and latest end, which clearView reports once through onDragEnded before resetting
 * both.
 */
package app.table.scroll.listener;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.core.WatchListItem;

import sg.com.utrade.androidapp.R;

public class SwipeDeleteCallback extends ItemTouchHelper.Callback {

    private final SwipeActions listener;
    private ColorDrawable background;
    private int backgroundColor;
    private Drawable deleteIcon;
    private int iconSize;
    private Paint paint;

    public SwipeDeleteCallback(SwipeActions listener,Boolean isPortfolio) {
        this.listener = listener;
        background = new ColorDrawable();
        backgroundColor = Color.parseColor("#b80f0a");
        paint = new Paint();
        paint.setColor(Color.WHITE);
        // The app context from WatchListItem must be set before this callback is built.
        deleteIcon = ContextCompat.getDrawable(WatchListItem.getInstance().getAppContext(), R.drawable.ic_delete);
        iconSize = deleteIcon.getIntrinsicWidth();
        iconSize = deleteIcon.getIntrinsicHeight();
    }
    private void clearCanvas(Canvas c, Float left, Float top, Float right, Float bottom){
        c.drawRect(left, top, right, bottom, paint);
    }

    // start and end positions of the last drag
    private int fromPosition = -1;
    private int toPosition = -1;
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // A swipe never calls onMove, so both stay -1 and nothing is reported; a drag that ends
        // back at its start is skipped too.
        if (fromPosition != toPosition) {
            listener.onDragEnded(fromPosition, toPosition);
        }
        // Resetting lets the next drag's first onMove record its own start.
        fromPosition = -1;
        toPosition = -1;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }
    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return super.getSwipeThreshold(viewHolder);
    }
    @Override
    public void onChildDraw(final Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                            boolean isCurrerntlyActive) {

        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();
        // No offset and no touch means the row is at rest, so its area is painted white and no
        // strip or icon is drawn.
        boolean isCanceled = dX == 0f && !isCurrerntlyActive;
        if (isCanceled) {
            clearCanvas(c, itemView.getLeft() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrerntlyActive);
            return;
        }
        background.setColor(backgroundColor);
        background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX), itemView.getBottom());
        background.draw(c);
        // The icon is centred vertically and inset from the canvas left by the same gap: a
        // 120-pixel row with a 48-pixel icon gives a 36-pixel gap, so the icon spans x 36 to 84.
        int deleteIconTop = itemView.getTop() + (itemHeight - iconSize) / 2;
        int deleteIconMargin = (itemHeight - iconSize) / 2;
        deleteIcon.setBounds(deleteIconMargin, deleteIconTop,
                deleteIconMargin + iconSize, deleteIconTop + iconSize);
        deleteIcon.draw(c);
        // Run last so the default handling shifts the row by dX over the strip and icon.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrerntlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // save the new position and move an item
        if (fromPosition == -1) {
            fromPosition = from;
        }
        toPosition = to;
        listener.moveItem(from, to);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        int swipedPosition = viewHolder.getAdapterPosition();
        listener.removeItemAt(swipedPosition);
    }

}
