package com.ralmeto.sdk.trainer;

import android.content.res.Resources;

/**
 * Unit conversion for views built in code.
 */
public class DisplayUtils {

    /**
     * Converts dp to whole pixels with the system display density, rounding to the nearest pixel:
     * 3 dp at density 3 gives 9 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
