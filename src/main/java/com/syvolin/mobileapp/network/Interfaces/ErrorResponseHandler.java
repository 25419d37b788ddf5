/*
 * Callback contract for one HTTP request: onSuccess gets the status, headers and raw body, while
 * onFailure also gets the thrown exception and returns a Boolean.
 */
package com.syvolin.mobileapp.network.Interfaces;

import cz.msebera.android.httpclient.Header;

public interface ErrorResponseHandler {
    void onSuccess(int statusCode, Header[] headers, byte[] response);

    Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e);
}
