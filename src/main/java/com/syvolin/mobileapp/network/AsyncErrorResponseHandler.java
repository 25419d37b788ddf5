/*
 * Abstract callback for network responses. Subclasses must supply onSuccess and onFailure, and
 * onFailure returns a Boolean. onStart and onFinish are empty hooks to override as needed.
 */
package com.syvolin.mobileapp.network;

import com.syvolin.mobileapp.network.Interfaces.ErrorResponseHandler;

import cz.msebera.android.httpclient.Header;

public abstract class AsyncErrorResponseHandler implements ErrorResponseHandler{
    @Override
    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    @Override
    public abstract Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    public void onStart() {}

    public void onFinish() {}
}
