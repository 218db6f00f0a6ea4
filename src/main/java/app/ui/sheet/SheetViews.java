package app.ui.sheet;

import android.view.View;

/**
 * The sheet's view and the height, from its edge, of the strip where a press starts a drag.
 */
class SheetViews {
    final View sheetView;
    final float threshold;

    SheetViews(View sheetView, float threshold) {
        this.sheetView = sheetView;
        this.threshold = threshold;
    }
}
