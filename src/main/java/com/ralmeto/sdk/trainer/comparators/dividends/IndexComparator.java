/*
 * Compares a single int field with no secondary key, so entries sharing an entitleDate compare as
 * equal.
 */
package com.ralmeto.sdk.trainer.comparators.dividends;

import com.ralmeto.sdk.trainer.DividendEntry;

import java.util.Comparator;

/**
 * Orders entries by entitleDate ascending; null entries sort first.
 */
public class IndexComparator implements Comparator<DividendEntry> {
    @Override
    public int compare(DividendEntry lhs, DividendEntry rhs) {
        if ((lhs == null) && (rhs == null)) {
            return 0;
        } else if (rhs == null) {
            return 1;
        } else if (lhs == null) {
            return -1;
        }
        int lt = lhs.entitleDate;
        int rt = rhs.entitleDate;
        // Returns a fixed sign, not a difference: 5 against 3 gives 1 rather than 2, and extreme
        // ints cannot overflow.
        if (lt == rt) {
            return 0;
        } else if (lt > rt) {
            return 1;
        } else {
            return -1;
        }
    }
}
