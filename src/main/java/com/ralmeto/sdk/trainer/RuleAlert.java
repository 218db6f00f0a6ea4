/*
 * Alert whose text and active state come from the signal registered under its rule id.
 * SignalRegistry is looked up once at construction, and the type is always LEVEL_TWO.
 */
package com.ralmeto.sdk.trainer;

public class RuleAlert extends Alert{

    public final ActiveSignal signal;

    protected RuleAlert(CounterInfo counter, int id, long time, double activeOption) {
        super(counter,id,time, activeOption);
        // The lookup runs only here, so a definition parsed after this alert is created is never
        // seen by it.
        signal = SignalRegistry.getDefinition(id);
    }

    @Override
    public String getText() {
        // A missing definition gives "-"; a definition with a null name gives an empty string.
        if(signal==null){
            return "-";
        }
        return signal.name==null?"":signal.name;
    }

    @Override
    public AlertType getType() {
        return AlertType.LEVEL_TWO;
    }

    @Override
    public boolean isActive() {
        if(signal==null){
            return false;
        }
        return signal.active;
    }
}
