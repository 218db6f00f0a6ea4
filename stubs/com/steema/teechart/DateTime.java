// Stand-in for TeeChart's DateTime: only the current time in milliseconds, which the app uses to
// time touches.
package com.steema.teechart;

public class DateTime {
    private final long millis;

    private DateTime(long millis) {
        this.millis = millis;
    }

    public static DateTime getNow() {
        return new DateTime(System.currentTimeMillis());
    }

    public long getTimeInMillis() {
        return millis;
    }
}
