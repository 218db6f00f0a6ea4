/*
 * Spinner entry holding a display string, which toString returns for adapter rendering.
 */
package com.ralmeto.sdk.common.tableview.alert;

public class AlertItem {
    final String text;

    public AlertItem(String text, int code, boolean isActive, boolean hasAllOption) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
