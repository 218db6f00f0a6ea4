/*
 * Empty abstract base with a no-argument constructor; ResponseBody extends it.
 */
package com.ralmeto.sdk.http;

public abstract class ResponseBase {

    public ResponseBase() {

    }
}
