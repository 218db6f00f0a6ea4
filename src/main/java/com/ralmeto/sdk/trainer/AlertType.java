/*
 * Exactly three fixed instances exist because the constructor is private, so callers compare types
 * by reference.
 */
package com.ralmeto.sdk.trainer;

public class AlertType {
    public static final AlertType PLAIN = new AlertType(0);
    public static final AlertType LEVEL_TWO = new AlertType(2);
    public static final AlertType LEVEL_FIVE = new AlertType(5);

    private AlertType(int level) {
    }
}
