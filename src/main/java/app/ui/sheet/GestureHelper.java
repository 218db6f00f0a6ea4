package app.ui.sheet;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells a tap from a drag.
 */
class GestureHelper {

    /** True when the release ends a short press inside the view. */
    static boolean checkClick(View view, MotionEvent event) {
        boolean quick = event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout();
        boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth()
                && event.getY() >= 0 && event.getY() <= view.getHeight();
        return quick && inside;
    }
}
