package com.ralmeto.sdk.common.tableview.alert;

/**
 * Told by HeaderMenuClickListener which column to sort and how: mode 0 sorts by the column's own
 * order, mode 1 by its second order (the signal name of the signal column).
 */
public interface SortCallback {
    void sortBy(int column, int mode);
}
