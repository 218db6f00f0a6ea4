/*
 * Orders alerts by their long time field, earliest first, with null alerts first.
 */
package com.ralmeto.sdk.trainer.comparators.alerts;

import com.ralmeto.sdk.trainer.Alert;

import java.util.Comparator;

public class TimeComparator implements Comparator<Alert> {
    @Override
    public int compare(Alert lhs, Alert rhs) {
        if ((lhs == null) && (rhs == null)) {
            return 0;
        } else if (rhs == null) {
            return 1;
        } else if (lhs == null) {
            return -1;
        }

        long lt = lhs.time;
        long rt = rhs.time;
        // The branches return the sign directly, so no long subtraction can overflow.
        if (lt == rt) {
            return 0;
        } else if (lt > rt) {
            return 1;
        } else {
            return -1;
        }
    }
}
