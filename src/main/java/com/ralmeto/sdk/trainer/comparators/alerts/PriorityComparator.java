package com.ralmeto.sdk.trainer.comparators.alerts;

import com.ralmeto.sdk.trainer.Alert;

import java.util.Comparator;

/**
 * Orders inactive alerts before active ones, then by status. Status ascends among active alerts
 * and descends among inactive ones, so statuses 2 and 1 give 1,2 when both are active and 2,1 when
 * both are inactive. Equal status falls back to text.
 */
public class PriorityComparator implements Comparator<Alert> {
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
            // This is computed before the state checks. A null text on either side therefore goes
            // to the catch block, which ignores active state and status.
            int cmp = ltext.compareTo(rtext);

            // If the two are not the same state, then the result is based entirely on inactive/active states.
            if (lhs.isActive() && rhs.isActive()) {
                // both active.
            } else if ((!lhs.isActive()) && (!rhs.isActive())) {
                // both inactive.
            } else if (lhs.isActive() && (!rhs.isActive())) {
                // an active lhs sorts after an inactive rhs.
                return 1;
            } else if ((!lhs.isActive()) && rhs.isActive()) {
                // an inactive lhs sorts before an active rhs.
                return -1;
            } else {
                // it should be impossible to get here.
                return 0;
            }

            // If we get here, then both lhs and rhs are in the same state:
            // - both active, or
            // - both inactive

            if (lhs.getStatus() == rhs.getStatus()) {
                // cmp is based entirely on just the label.
                return cmp;
            } else if (lhs.getStatus() > rhs.getStatus()) {
                // higher status sorts last when both are active, first when both are inactive.
                return (lhs.isActive() && rhs.isActive()) ? 1 : -1;
            } else {
                // lower status sorts first when both are active, last when both are inactive.
                return (lhs.isActive() && rhs.isActive()) ? -1 : 1;
            }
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
