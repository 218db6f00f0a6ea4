/*
 * Callback run when the filter dialog closes after its settings changed.
 */
package com.ralmeto.sdk.common.tableview.alert;

public interface FilterDismissListener {
    void onFilterDismissed();
}
