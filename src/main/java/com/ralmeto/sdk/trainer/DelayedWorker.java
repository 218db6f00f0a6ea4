package com.ralmeto.sdk.trainer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs scheduled tasks one after another on a single background thread. cancel drops the tasks
 * that have not started yet; the worker stays usable for later tasks.
 */
public class DelayedWorker {

    private final ScheduledThreadPoolExecutor executor;
    private final List<Future<?>> pending = new ArrayList<>();

    public DelayedWorker(boolean daemon) {
        executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, DelayedWorker.class.getSimpleName());
            thread.setDaemon(daemon);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        // An idle thread ends after a while; the next schedule starts a new one.
        executor.setKeepAliveTime(30, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }

    public synchronized void schedule(Task2 task, int delayMs) {
        pending.removeIf(Future::isDone);
        pending.add(executor.schedule(task, Math.max(0, delayMs), TimeUnit.MILLISECONDS));
    }

    public synchronized void cancel() {
        for (Future<?> future : pending) {
            future.cancel(false);
        }
        pending.clear();
    }

    public boolean isTerminated() {
        return executor.isTerminated();
    }
}
