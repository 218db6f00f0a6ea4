/*
 * Signal definition with an immutable active flag, which RuleAlert.isActive returns.
 */
package com.ralmeto.sdk.trainer;

public class ActiveSignal extends SignalDefinition {
    public final boolean active;

    public ActiveSignal(int i, String name, String displayName, boolean active, int nextAlertDefaultInterval, boolean cancelInputInterval) {
        super(i, name, displayName, nextAlertDefaultInterval);
        this.active = active;
    }
}
