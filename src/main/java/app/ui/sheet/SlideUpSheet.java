package app.ui.sheet;

import android.view.MotionEvent;
import android.view.View;

/**
 * A panel that slides up from the bottom of its parent. Hidden, it is gone; shown, it rests at
 * its layout position and can be dragged down (or tapped outside, when cancelable) to hide it.
 * Slide progress is reported in percent: 0 when fully shown, 100 when fully hidden.
 */
public class SlideUpSheet {

    public interface SheetCallbacks {
        interface OnSlideListener extends SheetCallbacks {
            void onSlide(float percent);
        }

        interface OnVisibilityListener extends SheetCallbacks {
            void onVisibilityChanged(int visibility);
        }
    }

    public enum SheetState {
        EXPANDED,
        HIDDEN
    }

    private final SheetConfig config;
    private final SheetViews views;
    private final ExchangeInfo motion;
    private SheetState state;

    SlideUpSheet(SheetConfig config, SheetViews views) {
        this.config = config;
        this.views = views;
        this.motion = new ExchangeInfo(this);
        final BottomSheetSwipeListener swipeListener = new BottomSheetSwipeListener(config, motion, views);
        views.sheetView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return SlideUpSheet.this.config.draggable && swipeListener.onDownTouch(view, event);
            }
        });
        if (config.initialState == SheetState.HIDDEN) {
            views.sheetView.setVisibility(View.GONE);
            state = SheetState.HIDDEN;
        } else {
            state = SheetState.EXPANDED;
        }
    }

    public boolean isExpanded() {
        return state == SheetState.EXPANDED;
    }

    /** Slides the sheet up into view. */
    public void show() {
        View sheetView = views.sheetView;
        sheetView.setVisibility(View.VISIBLE);
        setState(SheetState.EXPANDED, View.VISIBLE);
        float from = sheetView.getHeight() > 0 ? sheetView.getHeight() : sheetView.getTranslationY();
        motion.animateTo(from, 0F);
    }

    /** Slides the sheet down out of view. */
    public void collapse() {
        View sheetView = views.sheetView;
        motion.animateTo(sheetView.getTranslationY(), Math.max(sheetView.getHeight(), config.peekHeight));
    }

    void onSlide(float percent) {
        if (config.callbacks instanceof SheetCallbacks.OnSlideListener) {
            ((SheetCallbacks.OnSlideListener) config.callbacks).onSlide(percent);
        }
    }

    /** Called when an animation ends at translation y. */
    void onSettled(float y) {
        if (y > 0) {
            views.sheetView.setVisibility(View.GONE);
            views.sheetView.setTranslationY(0F);
            setState(SheetState.HIDDEN, View.GONE);
        }
    }

    private void setState(SheetState newState, int visibility) {
        state = newState;
        if (config.callbacks instanceof SheetCallbacks.OnVisibilityListener) {
            ((SheetCallbacks.OnVisibilityListener) config.callbacks).onVisibilityChanged(visibility);
        }
    }

    View getSheetView() {
        return views.sheetView;
    }
}
