/*
 * Two-method result contract: onSuccess gets the ResponseBody, onError gets any Throwable.
 */
package com.ralmeto.sdk.http;

public abstract class ResponseCallback {
    protected ResponseCallback() {

    }

    public abstract void onSuccess(ResponseBody body);

    public abstract void onError(Throwable e);
}
