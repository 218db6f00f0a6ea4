package com.ralmeto.sdk.trainer;

// Declare the callback interface
public interface ResultCallback {
    /**
     * Delivers a single int result, whose meaning is set by the caller.
     */
    void onResult(int result);
}
