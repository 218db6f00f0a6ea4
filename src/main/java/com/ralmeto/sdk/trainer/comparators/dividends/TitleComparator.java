/*
 * Orders dividend entries by counter.counterName with String.compareTo. A null entry sorts before
 * a non-null one, a null name sorts before a non-null name, and two null names compare equal.
 */
package com.ralmeto.sdk.trainer.comparators.dividends;

import com.ralmeto.sdk.trainer.DividendEntry;

import java.util.Comparator;

public class TitleComparator implements Comparator<DividendEntry> {
    @Override
    public int compare(DividendEntry lhs, DividendEntry rhs) {
        if ((lhs == null) && (rhs == null)) {
            return 0;
        } else if (rhs == null) {
            return 1;
        } else if (lhs == null) {
            return -1;
        }

        try {
            String lname = lhs.counter.counterName;
            String rname = rhs.counter.counterName;
            int cmp = lname.compareTo(rname);
            return cmp;
        } catch (NullPointerException e) {
            if ((lhs.counter.counterName == null) && (rhs.counter.counterName == null)) {
                return 0;
            } else if (lhs.counter.counterName == null) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
