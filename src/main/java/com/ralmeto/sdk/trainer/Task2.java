/*
 * Abstract Runnable that Scheduler subclasses anonymously to call onExecute; subclasses supply
 * run.
 */
package com.ralmeto.sdk.trainer;

public abstract class Task2 implements Runnable {

    final Object lock = new Object();
    int waitCount = 0;
    long elapsed = 0;
    long startTime;

    protected Task2() {
    }

    @Override
    public abstract void run();
}
