package com.ralmeto.sdk.trainer;

/**
 * A table row that carries no rule: PLAIN for a watched counter without any signal, LEVEL_FIVE for
 * a selection without any row. Its rule type is -1, so the filter dialog does not hide it.
 */
public class PlainAlert extends Alert {
    private final AlertType type;

    PlainAlert(CounterInfo counter, AlertType type) {
        super(counter, -1, 0, 0);
        this.type = type;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public String getText() {
        return "";
    }

    @Override
    public AlertType getType() {
        return type;
    }
}
