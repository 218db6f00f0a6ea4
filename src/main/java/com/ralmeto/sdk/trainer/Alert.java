/*
 * Abstract alert raised for one counter by a rule. The counter, the rule id and the time are fixed
 * at construction, and the display time text is computed once through DateParser.formatTime.
 * Status is the only mutable field. Subclasses supply the text, the type and the active state.
 */
package com.ralmeto.sdk.trainer;

public abstract class Alert {

    public final CounterInfo counter;

    private int status;

    public final long time;
    /**
     * This holds the _id argument; RuleAlert uses the same id to look up its signal definition.
     */
    public final int ruleType;
    public final String timeText;

    protected Alert(CounterInfo _counter, int _id, long _time, double _price){
        counter = _counter;
        time = _time;
        ruleType = _id;
        timeText = DateParser.formatTime(_time);
        System.currentTimeMillis();
    }

    public abstract boolean isActive();

    public abstract String getText();

    public abstract AlertType getType();

    public CounterInfo getCounter() {
        return counter;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString(){
        return Alert.class.getSimpleName()+": rule="+ruleType+", time="+time+", counter="+counter;
    }

}
