package app.ui.sheet;

import android.view.MotionEvent;
import android.view.View;

/**
 * Drag state shared by the sheet's swipe handling: where a press started, the last position, the
 * sheet's translation at the start and whether the sheet is being dragged.
 */
class Trading {

    protected float startY;
    protected float lastY;
    protected float lastX;
    protected float startTranslation;
    protected boolean dragging;

    protected final SheetConfig config;
    protected final SheetViews sheet;
    protected final ExchangeInfo animator;
    protected final ExchangeInfo dragCallback;

    Trading(SheetConfig config, ExchangeInfo info, SheetViews sheet) {
        this.config = config;
        this.sheet = sheet;
        this.animator = info;
        this.dragCallback = info;
    }

    /** A press counts as a drag start when the sheet is draggable and the press lands on it. */
    protected boolean checkTouch(View view, MotionEvent event) {
        return config.draggable && view == sheet.sheetView;
    }

    protected float getTopEdge() {
        return sheet.sheetView.getTop();
    }
}
