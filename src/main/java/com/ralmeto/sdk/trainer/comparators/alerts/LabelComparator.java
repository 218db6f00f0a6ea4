/*
 * Orders alerts by getText with case-sensitive String.compareTo. A null alert sorts before a
 * non-null one, and null text sorts before any text.
 */
package com.ralmeto.sdk.trainer.comparators.alerts;

import com.ralmeto.sdk.trainer.Alert;

import java.util.Comparator;

public class LabelComparator implements Comparator<Alert> {
    @Override
    public int compare(Alert lhs, Alert rhs) {
        if ((lhs == null) && (rhs == null)) {
            return 0;
        } else if (rhs == null) {
            return 1;
        } else if (lhs == null) {
            return -1;
        }

        try {
            String ltext = lhs.getText();
            String rtext = rhs.getText();
            int cmp = ltext.compareTo(rtext);
            return cmp;
        } catch (NullPointerException e) {
            if ((lhs.getText() == null) && (rhs.getText() == null)) {
                return 0;
            } else if (lhs.getText() == null) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
