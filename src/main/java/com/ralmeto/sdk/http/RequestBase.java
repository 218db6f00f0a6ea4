/*
 * Empty abstract base type; FormPostRequest extends it and inherits nothing.
 */
package com.ralmeto.sdk.http;

public abstract class RequestBase {
}
