/*
 * A RecyclerView whose touch handling can be switched off at run time. An item touch listener
 * installed in the constructor intercepts every event while interaction is disabled, and because
 * its onTouchEvent does nothing, those events are dropped instead of scrolling the list.
 */
package com.gartador.stocktrader.ui.isl.spine.scrolltable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class DIRecyclerView extends RecyclerView {
    private boolean userInteractionEnabled = true;

    public DIRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        installTouchInterceptor();
    }

    private void installTouchInterceptor() {
        addOnItemTouchListener(new OnItemTouchListener() {
            // Swallows all touches while user interaction is disabled
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                return !userInteractionEnabled;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    /**
     * Takes effect on the next intercepted event. Passing false blocks scrolling by touch, while
     * programmatic scrollBy calls still move the list.
     */
    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        this.userInteractionEnabled = userInteractionEnabled;
    }
}
