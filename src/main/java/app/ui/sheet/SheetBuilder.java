/*
 * Gathers the settings into one SheetConfig through its setters, and build hands that config to a
 * new SlideUpSheet. The view is paired with the peek height as its drag-strip threshold.
 */
package app.ui.sheet;

import android.view.View;

/**
 * Builds a SlideUpSheet around a view of the layout.
 */
public class SheetBuilder {

    private final SheetConfig config = new SheetConfig();
    private final View sheetView;

    public SheetBuilder(View sheetView) {
        this.sheetView = sheetView;
    }

    public void setSheetCallbacks(SlideUpSheet.SheetCallbacks callbacks) {
        config.callbacks = callbacks;
    }

    public void setPeekHeight(int peekHeight) {
        config.peekHeight = peekHeight;
    }

    public void setDraggable(boolean draggable) {
        config.draggable = draggable;
    }

    public void setDimBackground(boolean dimBackground) {
        config.dimBackground = dimBackground;
    }

    public void setCancelable(boolean cancelable) {
        config.cancelable = cancelable;
    }

    public void setInitialState(SlideUpSheet.SheetState state) {
        config.initialState = state;
    }

    public SlideUpSheet build() {
        // The same config object goes to the sheet, so setters called later still reach it;
        // peekHeight is read only here.
        return new SlideUpSheet(config, new SheetViews(sheetView, config.peekHeight));
    }
}
