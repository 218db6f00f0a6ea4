/*
 * Response contract: the full body as a String, or a ResponseStream over it.
 */
package com.ralmeto.sdk.http;

public abstract class ResponseBody extends ResponseBase {
    public abstract String getBody();

    public abstract ResponseStream getStream();
}
