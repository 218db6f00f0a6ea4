package com.gartador.stocktrader.ui.isl.spine.scrolltable.holder;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one table cell (or a whole row) in its container. A touch-down on the container is handed
 * to the drag listener, when there is one, so the row can be picked up for reordering.
 */
public class CellViewHolder extends RecyclerView.ViewHolder {

    public interface DragStartListener {
        void onDragStart(MotionEvent event, CellViewHolder viewHolder);
    }

    public final ViewGroup container;

    public CellViewHolder(@NonNull ViewGroup container, final DragStartListener listener) {
        super(container);
        this.container = container;
        if (listener != null) {
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.onDragStart(event, CellViewHolder.this);
                    }
                    return false;
                }
            });
        }
    }
}
