/*
 * Abstract ResponseCallback subtype accepted by FormPostRequest.post; adds no members.
 */
package com.ralmeto.sdk.http;

public abstract class DefaultCallback extends ResponseCallback {

}
