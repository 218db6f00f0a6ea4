/*
 * Static helpers that write to the Android log under the tag MYAPP; fail throws instead of
 * logging.
 */
package com.ralmeto.sdk.trainer;

import android.util.Log;

/**
 * static methods for logging
 */
public class AppLog {

    public static final void logInfo(String message){
        Log.i("MYAPP", message);
    }

    /**
     * Wrapping the message in a Throwable makes the log entry carry a stack trace from this call.
     */
    public static final void logErrorMessage(String message){
        logError(new Throwable(message));
    }

    public static final void logError(Throwable ex){
        Log.e("MYAPP", "exception", ex);
    }

    /**
     * IllegalAccessError is an Error, so catch (Exception) blocks do not stop it.
     */
    public static final void fail(String message){
        throw new IllegalAccessError(message);
    }
}
