/*
 * Callback contract for a token operation: OnSuccess carries no data, and OnFailed carries the
 * HTTP status, headers, error body and exception.
 */
package com.syvolin.mobileapp.network.Interfaces;

import cz.msebera.android.httpclient.Header;

public interface TokenResponseHandler {
    void OnSuccess();
    void OnFailed(int statusCode, Header[] headers, byte[] errorResponse, Throwable e);
}
