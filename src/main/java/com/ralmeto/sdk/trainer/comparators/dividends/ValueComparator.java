/*
 * Orders dividend entries by double amount, smallest first, with null entries first.
 */
package com.ralmeto.sdk.trainer.comparators.dividends;

import com.ralmeto.sdk.trainer.DividendEntry;

import java.util.Comparator;

public class ValueComparator implements Comparator<DividendEntry> {
    @Override
    public int compare(DividendEntry lhs, DividendEntry rhs) {
        if ((lhs == null) && (rhs == null)) {
            return 0;
        } else if (rhs == null) {
            return 1;
        } else if (lhs == null) {
            return -1;
        }
        double lt = lhs.amount;
        double rt = rhs.amount;
        // Double.compare gives a total order: NaN sorts after every number, and -0.0 sorts before
        // 0.0.
        int cmp = Double.compare(lt, rt);
        return cmp;
    }
}
