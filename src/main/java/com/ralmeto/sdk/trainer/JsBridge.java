/*
 * Single callback through which page JavaScript reports an event with a counter id and JSON data.
 */
package com.ralmeto.sdk.trainer;

import android.webkit.JavascriptInterface;

public abstract class JsBridge {
    @JavascriptInterface
    public abstract void appEvent(String eventType, int counterId, String jsonData);
}
