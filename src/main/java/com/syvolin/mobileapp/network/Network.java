/*
 * Wraps the loopj async and sync HTTP clients for the app's REST API, adding OAuth 2 style bearer
 * tokens, connectivity checks and a shared error path. Public get and post calls first check
 * connectivity, then check the stored access token; if that token is not valid, they queue on
 * refreshAccessToken, which posts the refresh token to BASE_URL + "Token" and replays each queued
 * request once HandleTokenResponse has saved new tokens. The internal senders set the
 * Authorization header on the shared static client, resolve the path under BASE_URL + "api/", and
 * forward callbacks to an AsyncErrorResponseHandler, whose onFailure result decides whether
 * GlobalNetworkErrorHandler also sees the error. Token state, both clients and the refresh queue
 * are static and shared by all callers, and a refused or missing refresh token ends in logout and
 * the login screen.
 */
package com.syvolin.mobileapp.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.syvolin.mobileapp.activities.LoginActivity;
import com.syvolin.mobileapp.models.DeviceInfo;
import com.syvolin.mobileapp.network.Errors.NoConnectivityError;
import com.syvolin.mobileapp.network.Interfaces.TokenResponseHandler;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Network {

    public static final String TAG = "Network Class";

    public static final String API = "https://api.service.example/";
    public static final String API_EU = "https://api-eu.service.example/";
    public static final String API_SA = "https://api-sa.service.example/";
    public static final String API_VOX = "https://api-partner.service.example/";
    public static final String API_ALPHA = "https://webservice-alpha.example/";
    public static final String API_BETA = "https://webservice-beta.example/";
    /**
     * All API URLs and the Token endpoint are built from this value. The system property
     * "mobileapp.api" points the app at another server, such as the stand-in one in stubs/.
     */
    public static final String BASE_URL = System.getProperty("mobileapp.api", API);

    /**
     * Static holders shared by every request: the access token signs API calls and the refresh
     * token is traded for a new access token. HandleTokenResponse writes both, and logout clears
     * both.
     */
    private static TokenHolder accessToken = new TokenHolder(TokenHolder.TokenTypeEnum.AccessToken);
    private static TokenHolder refreshToken = new TokenHolder(TokenHolder.TokenTypeEnum.RefreshToken);

    /**
     * One async and one blocking client are shared app-wide, so a header added to either stays on
     * it for every later request until it is replaced or removed.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();
    private static SyncHttpClient httpClientSync = new SyncHttpClient();

    /**
     * Set while a refresh POST is in flight, so concurrent callers only queue their callbacks
     * instead of sending a second refresh; that request's onFinish resets it.
     */
    private static boolean isRefreshingAccessToken;
    /**
     * Callbacks waiting for the in-flight refresh; they are drained when it succeeds or fails.
     */
    private static List<TokenResponseHandler> accessTokenRefreshCallbacks;

    /**
     * Returns the shared async client itself, so any header or setting a caller changes on it also
     * applies to this class's requests.
     */
    public static AsyncHttpClient getHttpClient(){
        return httpClient;
    }

    static {
        // Logs the library defaults before they are replaced below.
        Log.i(TAG, "The current connection timeout is:" + httpClient.getConnectTimeout());
        Log.i(TAG, "The current response timeout is:" + httpClient.getResponseTimeout());

        // Both clients get a 12 s connect timeout and a 20 s response timeout, given in
        // milliseconds.
        httpClient.setConnectTimeout(12000);
        httpClient.setResponseTimeout(20000);

        httpClientSync.setConnectTimeout(12000);
        httpClientSync.setResponseTimeout(20000);

        isRefreshingAccessToken = false;
        accessTokenRefreshCallbacks = new ArrayList<>();
    }

    /**
     * Sends an authenticated GET on the async client. With no connection, the handler gets
     * onFailure with status 0, null headers and a NoConnectivityError, then onFinish, but no
     * onStart; the global handler runs only if onFailure returns true. If the access token is not
     * valid, the GET waits until refreshAccessToken reports success.
     */
    public static void get(final Context context, final String url, final RequestParams params, final AsyncErrorResponseHandler responseHandler) {
        if (!hasInternetConnection(context)) {
            if (responseHandler.onFailure(
                    0,
                    null,
                    new String("Check Your Internet Connection").getBytes(),
                    new NoConnectivityError())) {
                GlobalNetworkErrorHandler.handleError(
                        context,
                        0,
                        null,
                        new String("Check Your Internet Connection").getBytes(),
                        new NoConnectivityError());
            }
            responseHandler.onFinish();
        } else {
            if (accessToken.isValid(context)) {
                getInternal(context, url, params, responseHandler);
            } else {
                // The anonymous handler keeps the original arguments, so the GET is replayed
                // unchanged once new tokens are saved, and getInternal then reads the fresh access
                // token.
                refreshAccessToken(httpClient, context, new TokenResponseHandler() {
                    @Override
                    public void OnSuccess() {
                        getInternal(context, url, params, responseHandler);
                    }

                    @Override
                    public void OnFailed(int status, Header[] headers, byte[] errorResponse, Throwable e) {
                        // A failed refresh is reported to the caller as the request's own failure,
                        // and onFinish is called here because no GET was ever sent to drive it.
                        if (responseHandler.onFailure(status, headers, errorResponse, e)) {
                            GlobalNetworkErrorHandler.handleError(context, status, headers, errorResponse, e);
                        }
                        responseHandler.onFinish();
                    }
                });
            }
        }
    }

    /**
     * Blocking twin of get: the request and its callbacks run on the calling thread through the
     * sync client. When a refresh is already in progress, the callback is only queued, so this
     * call can return before the GET has been sent.
     */
    public static void getSync(final Context context, final String url, final RequestParams params, final AsyncErrorResponseHandler responseHandler) {
        if (!hasInternetConnection(context)) {
            if (responseHandler.onFailure(
                    0,
                    null,
                    new String("Check Your Internet Connection").getBytes(),
                    new NoConnectivityError())) {
                GlobalNetworkErrorHandler.handleError(
                        context,
                        0,
                        null,
                        new String("Check Your Internet Connection").getBytes(),
                        new NoConnectivityError());
            }
            responseHandler.onFinish();
        } else {
            if (accessToken.isValid(context)) {
                getInternalSync(context, url, params, responseHandler);
            } else {
                refreshAccessToken(httpClientSync, context, new TokenResponseHandler() {
                    @Override
                    public void OnSuccess() {
                        getInternalSync(context, url, params, responseHandler);
                    }

                    @Override
                    public void OnFailed(int status, Header[] headers, byte[] errorResponse, Throwable e) {
                        if (responseHandler.onFailure(status, headers, errorResponse, e)) {
                            GlobalNetworkErrorHandler.handleError(context, status, headers, errorResponse, e);
                        }
                        responseHandler.onFinish();
                    }
                });
            }
        }
    }

    /**
     * Sets the current access token as a bearer header on the shared client, applies the retry
     * policy and issues the GET under BASE_URL + "api/"; each library callback is passed straight
     * to the caller's handler.
     */
    private static void getInternal(final Context context, final String url, RequestParams params, final AsyncErrorResponseHandler responseHandler) {
        httpClient.addHeader("Authorization", "Bearer " + getAccessToken(context));
        setNetworkRetryPolicy(httpClient);
        httpClient.get(context, getAbsoluteUrl(url), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Returning true from the caller's onFailure hands the same error on to
                // GlobalNetworkErrorHandler; returning false means the caller handles it alone.
                if (responseHandler.onFailure(statusCode, headers, errorResponse, e)) {
                    GlobalNetworkErrorHandler.handleError(context, statusCode, headers, errorResponse, e);
                }
            }

            @Override
            public void onStart() {
                responseHandler.onStart();
            }

            @Override
            public void onFinish() {
                responseHandler.onFinish();
            }

        });
    }

    private static void getInternalSync(final Context context, final String url, RequestParams params, final AsyncErrorResponseHandler responseHandler) {
        httpClientSync.addHeader("Authorization", "Bearer " + getAccessToken(context));
        setNetworkRetryPolicy(httpClientSync);
        AsyncHttpResponseHandler asyncHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (responseHandler.onFailure(statusCode, headers, errorResponse, e)) {
                    GlobalNetworkErrorHandler.handleError(context, statusCode, headers, errorResponse, e);
                }
            }

            @Override
            public void onStart() {
                responseHandler.onStart();
            }

            @Override
            public void onFinish() {
                responseHandler.onFinish();
            }
        };
        // Synchronous mode runs the callbacks on the thread that made the request instead of
        // posting them to a looper, so they finish before httpClientSync.get returns.
        asyncHandler.setUseSynchronousMode(true);

        httpClientSync.get(context, getAbsoluteUrl(url), params, asyncHandler);
    }

    /**
     * Unauthenticated POST; postInternal is told to remove any Authorization header an earlier
     * call left on the shared client. The offline path reports failure and onFinish without
     * onStart.
     */
    public static void postWithOutAuthentication(final Context context, final String url, final RequestParams params, final AsyncErrorResponseHandler responseHandler) {
        if (hasInternetConnection(context)) {
            postInternal(context, url, params, responseHandler, false);
        } else {
            if (responseHandler.onFailure(
                    0,
                    null,
                    new String("Check Your Internet Connection").getBytes(),
                    new NoConnectivityError())) {
                GlobalNetworkErrorHandler.handleError(
                        context,
                        0,
                        null,
                        new String("Check Your Internet Connection").getBytes(),
                        new NoConnectivityError());
            }
            responseHandler.onFinish();
        }
    }

    public static void postWithOutAuthenticationSync(final Context context, final String url, final RequestParams params, final AsyncErrorResponseHandler responseHandler) {
        if (hasInternetConnection(context)) {
            postInternalSync(context, url, params, responseHandler, false);
        } else {
            if (responseHandler.onFailure(
                    0,
                    null,
                    new String("Check Your Internet Connection").getBytes(),
                    new NoConnectivityError())) {
                GlobalNetworkErrorHandler.handleError(
                        context,
                        0,
                        null,
                        new String("Check Your Internet Connection").getBytes(),
                        new NoConnectivityError());
            }
            responseHandler.onFinish();
        }
    }

    /**
     * Authenticated POST with the same connectivity and token checks as get. Unlike get, the
     * offline path calls onStart first, so the handler sees onStart, onFailure, onFinish in that
     * order.
     */
    public static void post(final Context context, final String url, final RequestParams params, final AsyncErrorResponseHandler responseHandler) {
        if (!hasInternetConnection(context)) {
            responseHandler.onStart();
            if (responseHandler.onFailure(
                    0,
                    null,
                    new String("Check Your Internet Connection").getBytes(),
                    new NoConnectivityError())) {
                GlobalNetworkErrorHandler.handleError(
                        context,
                        0,
                        null,
                        new String("Check Your Internet Connection").getBytes(),
                        new NoConnectivityError());
            }
            responseHandler.onFinish();
        } else if (accessToken.isValid(context)) {
            postInternal(context, url, params, responseHandler, true);
        } else {
            refreshAccessToken(httpClient, context, new TokenResponseHandler() {
                @Override
                public void OnSuccess() {
                    postInternal(context, url, params, responseHandler, true);
                }

                @Override
                public void OnFailed(int status, Header[] headers, byte[] errorResponse, Throwable e) {
                    if (responseHandler.onFailure(status, headers, errorResponse, e)) {
                        GlobalNetworkErrorHandler.handleError(context, status, headers, errorResponse, e);
                    }
                    responseHandler.onFinish();
                }
            });
        }
    }

    /**
     * Blocking twin of post on the sync client, with the same offline callback order and the same
     * queueing caveat as getSync.
     */
    public static void postSync(final Context context, final String url, final RequestParams params, final AsyncErrorResponseHandler responseHandler) {
        if (!hasInternetConnection(context)) {
            responseHandler.onStart();
            if (responseHandler.onFailure(
                    0,
                    null,
                    new String("Check Your Internet Connection").getBytes(),
                    new NoConnectivityError())) {
                GlobalNetworkErrorHandler.handleError(
                        context,
                        0,
                        null,
                        new String("Check Your Internet Connection").getBytes(),
                        new NoConnectivityError());
            }
            responseHandler.onFinish();
        } else if (accessToken.isValid(context)) {
            postInternalSync(context, url, params, responseHandler, true);
        } else {
            refreshAccessToken(httpClientSync, context, new TokenResponseHandler() {
                @Override
                public void OnSuccess() {
                    postInternalSync(context, url, params, responseHandler, true);
                }

                @Override
                public void OnFailed(int status, Header[] headers, byte[] errorResponse, Throwable e) {
                    if (responseHandler.onFailure(status, headers, errorResponse, e)) {
                        GlobalNetworkErrorHandler.handleError(context, status, headers, errorResponse, e);
                    }
                    responseHandler.onFinish();
                }
            });
        }
    }

    /**
     * setAuthHeader chooses between adding the bearer header and removing it. This matters because
     * the client is shared: without the removal, an unauthenticated POST would carry whatever
     * token an earlier call left on it.
     */
    private static void postInternal(final Context context, final String url, final RequestParams params, final AsyncErrorResponseHandler handler, boolean setAuthHeader) {
        if (setAuthHeader) {
            httpClient.addHeader("Authorization", "Bearer " + getAccessToken(context));
        } else {
            httpClient.removeHeader("Authorization");
        }
        setNetworkRetryPolicy(httpClient);

        httpClient.post(context, getAbsoluteUrl(url), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                handler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A 401 from the API logs the user out and opens the login screen before the
                // caller's handler sees the failure.
                if (statusCode == 401) {
                    startLoginActivity(context);
                }
                if (handler.onFailure(statusCode, headers, errorResponse, e)) {
                    GlobalNetworkErrorHandler.handleError(context, statusCode, headers, errorResponse, e);
                }
            }

            @Override
            public void onStart() {
                handler.onStart();
            }

            @Override
            public void onFinish() {
                handler.onFinish();
            }
        });
    }

    /**
     * Same as postInternal but on the sync client; here a 401 goes only to the handlers and does
     * not start the login screen.
     */
    private static void postInternalSync(final Context context, final String url, final RequestParams params, final AsyncErrorResponseHandler handler, boolean setAuthHeader) {
        if (setAuthHeader) {
            httpClientSync.addHeader("Authorization", "Bearer " + getAccessToken(context));
        } else {
            httpClientSync.removeHeader("Authorization");
        }
        setNetworkRetryPolicy(httpClientSync);

        httpClientSync.post(context, getAbsoluteUrl(url), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                handler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (handler.onFailure(statusCode, headers, errorResponse, e)) {
                    GlobalNetworkErrorHandler.handleError(context, statusCode, headers, errorResponse, e);
                }
            }

            @Override
            public void onStart() {
                handler.onStart();
            }

            @Override
            public void onFinish() {
                handler.onFinish();
            }
        });
    }



    /**
     * Logs in with a username and password through the password grant and stores the tokens that
     * come back. The client to use is passed in. callBack gets OnSuccess after HandleTokenResponse
     * has saved the tokens, or OnFailed with status 0 and a NoConnectivityError when offline.
     */
    public static void getRefreshToken(AsyncHttpClient httpClient, final Context context, String username, String password, final TokenResponseHandler callBack) {
        if (!hasInternetConnection(context)) {
            callBack.OnFailed(
                    0,
                    null,
                    new String("Check Your Internet Connection").getBytes(),
                    new NoConnectivityError());
        } else {
            RequestParams param = new RequestParams();
            param.add("grant_type", "password");
            param.add("username", username);
            param.add("password", password);
            param.add("client_id", "CLIENT_ID_PLACEHOLDER");
            param.add("client_secret", TokenUtils.getPublicKey());
            //additional fields
            DeviceInfo deviceInfo = new DeviceInfo(context);
            // Device details are sent as a JSON string that Gson builds from DeviceInfo.
            param.add("device_info", new Gson().toJson(deviceInfo));
            // The token endpoint sits at BASE_URL + "Token", outside the "api/" prefix that
            // getAbsoluteUrl adds.
            httpClient.post(BASE_URL + "Token", param, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A success reply whose body cannot be parsed, or lacks a required field, is
                    // reported as status 500 with a "Token Parse Error" throwable.
                    if (HandleTokenResponse(context, responseBody)) {
                        Log.i(TAG, "Successfully Obtained Refresh Token By Logging in with a password");
                        callBack.OnSuccess();
                    } else {
                        Log.e(TAG, " Should not hit here!!!!");
                        callBack.OnFailed(500, null, null, new Throwable("Token Parse Error"));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // An empty or missing body is swapped for a one-byte array, so the log line
                    // and callBack always get a non-null body.
                    if (errorResponse == null || errorResponse.length == 0)
                        errorResponse = new byte[1];

                    Log.e(TAG, "Failed To Obtained Refresh Token By Logging in with a password: " + new String(errorResponse));
                    callBack.OnFailed(statusCode, headers, errorResponse, e);
                }
            });
        }
    }

    /**
     * Gets a new access token from the stored refresh token, letting one POST serve every caller
     * that needs it. Without a valid refresh token, the handler fails at once with status 401 and
     * a null body and the user is sent to login; in that case the handler is not queued.
     */
    private synchronized static void refreshAccessToken(final AsyncHttpClient httpClient, final Context context, final TokenResponseHandler handler) {
        if (!refreshToken.isValid(context)) {
            handler.OnFailed(401, null, null, null);
            startLoginActivity(context);
            return;
        }

        // The handler is queued before the flag is tested: a caller arriving while a refresh runs
        // is added to the list and returns, and it is answered when that POST completes.
        accessTokenRefreshCallbacks.add(handler);
        if (isRefreshingAccessToken) return;

        isRefreshingAccessToken = true;

        RequestParams param = new RequestParams();
        param.add("grant_type", "refresh_token");
        param.add("refresh_token", refreshToken.getToken(context));
        param.add("client_id", "CLIENT_ID_PLACEHOLDER");
        param.add("client_secret", TokenUtils.getPublicKey());
        //additional fields
        DeviceInfo deviceInfo = new DeviceInfo(context);
        param.add("device_info", new Gson().toJson(deviceInfo));
        httpClient.post(BASE_URL + "Token", param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (Network.HandleTokenResponse(context, responseBody)) {
                        Log.i(TAG, "Successfully Obtained Access Token By Logging in with a refresh token");
                        // Each callback is removed right after it is called, and i steps back to
                        // stay on the same index. With [a, b]: a runs and is removed at 0, i goes
                        // to -1 then 0, b runs and is removed, and the list ends empty. Null
                        // entries are skipped and left in place.
                        for (int i = 0; i < accessTokenRefreshCallbacks.size(); i++) {
                            TokenResponseHandler cb = accessTokenRefreshCallbacks.get(i);
                            if (cb != null) {
                                cb.OnSuccess();
                                accessTokenRefreshCallbacks.remove(i);
                                i--;
                            }
                        }
                    } else {
                        Log.e(TAG, "Failed to Obtained Access Token By Logging in with a refresh token");
                        for (int i = 0; i < accessTokenRefreshCallbacks.size(); i++) {
                            TokenResponseHandler cb = accessTokenRefreshCallbacks.get(i);
                            if (cb != null) {
                                cb.OnFailed(500, null, null, new Throwable("Token Parse Error"));
                                accessTokenRefreshCallbacks.remove(i);
                                i--;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred in token success response", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, "Failed to Obtained Access Token By Logging in with a refresh token");
                if (errorResponse != null) {
                    Log.e(TAG, new String(errorResponse));
                }
                // Every queued caller gets the server's status and body as its own failure.
                for (int i = 0; i < accessTokenRefreshCallbacks.size(); i++) {
                    TokenResponseHandler cb = accessTokenRefreshCallbacks.get(i);
                    if (cb != null) {
                        cb.OnFailed(statusCode, headers, errorResponse, e);
                        accessTokenRefreshCallbacks.remove(i);
                        i--;
                    }
                }
                // A 400 or 401 from the token endpoint is treated as a refused refresh token: it
                // is reported to Google Analytics as a non-fatal exception, and the user is logged
                // out and sent to login.
                if (statusCode == 400 || statusCode == 401) {
                    for (int i = 0; i < accessTokenRefreshCallbacks.size(); i++) {
                        TokenResponseHandler cb = accessTokenRefreshCallbacks.get(i);
                        if (cb != null) {
                            cb.OnFailed(statusCode, headers, errorResponse, e);
                        }
                    }

                    Utils.getDefaultTracker(context).send(new HitBuilders.ExceptionBuilder()
                            .setDescription("Error refreshing access token: " + statusCode)
                            .setFatal(false)
                            .build());
                    startLoginActivity(context);
                }
            }

            @Override
            public void onFinish() {
                // onFinish runs after either outcome, so the flag is cleared and the next caller
                // starts a new refresh.
                isRefreshingAccessToken = false;
            }

        });
    }

    /**
     * Parses the token endpoint's JSON, saves the user's profile fields to shared preferences and
     * stores both tokens with their expiry dates. Returns false only for a JSONException, such as
     * invalid JSON or a missing key; nothing after the failing read is saved.
     */
    private static boolean HandleTokenResponse(Context context, byte[] responseBody) {
        String text = "";
        try {
            text = new String(responseBody);
            JSONObject tokenJsonHolder = new JSONObject(text);

            String username = tokenJsonHolder.getString("Email");
            SharedPreferences preferences = Utils.GetSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();

            // A different user logged in: drop the previous user's stored data
            if (!preferences.getString("USERNAME_KEY", "").toLowerCase().equals(username.toLowerCase())) {
                // The comparison ignores case, so a stored "Ann" and an incoming "ann" count as
                // the same user and keep their data. An empty store also triggers the clear, which
                // then has nothing to remove.
                editor.clear().commit();
            }

            // These puts go into the same editor after the clear was committed, and the commit
            // below saves them.
            editor.putString("USERNAME_KEY", username);
            editor.putString("FIRSTNAME_KEY", tokenJsonHolder.getString("FirstName"));
            editor.putString("USERROLE_KEY", tokenJsonHolder.getString("user_role"));
            editor.commit();

            String refreshToken = tokenJsonHolder.getString("refresh_token");
            // The expiry comes from the server's refresh_token_expires_in field, with TokenUtils's
            // default refresh lifetime passed alongside it.
            Date refreshExpireDate = TokenUtils.getRefreshExpireDate(tokenJsonHolder.getString("refresh_token_expires_in"), TokenUtils.defaultRefreshTokenLifetime);
            Network.refreshToken.setToken(refreshToken, refreshExpireDate, context, false);

            String accessToken = tokenJsonHolder.getString("access_token");
            // The access token's expiry is read from the ".expires" field, with its own default
            // lifetime passed alongside it.
            Date accessExpireDate = TokenUtils.getExpireDate(tokenJsonHolder.getString(".expires"), TokenUtils.defaultAccessTokenLifetime);
            Network.accessToken.setToken(accessToken, accessExpireDate, context, false);

        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        return true;

    }

    private static void setNetworkRetryPolicy(AsyncHttpClient httpClient){
        // Up to 3 retries with 100 ms between attempts; it is set before each request on whichever
        // client sends it.
        httpClient.setMaxRetriesAndTimeout(3,100);
    }

    /**
     * Clears both tokens, then, unless the context is already LoginActivity, finishes the current
     * Activity and starts LoginActivity. A context that is not an Activity fails the cast; that
     * exception is logged and recorded, and the login screen still starts.
     */
    public static void startLoginActivity(Context context) {
        logout(context);

        if(context instanceof LoginActivity)
            return;

        try{
            ((Activity) context).finish();
        }
        catch(Exception e){
            Log.e("Network","Could not cast context to Activity in StartLoginActivity");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (context != null) {
            Intent i = new Intent(context, LoginActivity.class);

            // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-Activity context, such as
            // an application context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Replaces both tokens with null and an expiry at the epoch (Date(0)).
     */
    public static void logout(Context context) {
        refreshToken.setToken(null, new Date(0), context, true);
        accessToken.setToken(null, new Date(0), context, true);
    }

    /**
     * Cancels requests tied to this context on the async client only, interrupting those already
     * running; the sync client is not touched.
     */
    public static void cancelRequests(Context context) {
        httpClient.cancelRequests(context, true);
    }

    /**
     * For example, "Orders/5" becomes BASE_URL + "api/Orders/5"; relativeUrl should not start with
     * a slash, or the path gets two.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + "api/" + relativeUrl;
    }

    /**
     * Builds an HTTP Basic header value from "username:password", Base64-encoded in the URL-safe
     * alphabet with no line breaks.
     */
    private static String getB64Auth(String username, String password) {
        String source = username + ":" + password;
        return "Basic " + Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * True when the active network reports connected. If the check itself throws, it returns true,
     * so the request goes ahead and any failure comes through its own error path.
     */
    public static boolean hasInternetConnection(Context context) {
        try {
            ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityMgr.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            if (!Utils.StringIsNullOrEmpty(e.getMessage()))
                Log.e(TAG, e.getMessage());

            FirebaseCrashlytics.getInstance().recordException(e);
            return true;
        }
    }

    /**
     * Any exception, including one caused by a null result from getNetworkInfo, ends in the catch
     * and gives false.
     */
    public static boolean isConnectedToWifi(Context context) {
        try {
            ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkStatus = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkStatus.isConnected();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * Login is needed when the refresh token is not valid, since refreshAccessToken cannot fetch a
     * new access token without it.
     */
    public static boolean NeedToLogin(Context context) {
        return !refreshToken.isValid(context);
    }

    public static boolean NeedToRefreshAccessToken(Context context) {
        return !accessToken.isValid(context);
    }

    private static String getAccessToken(Context context) {
        return accessToken.getToken(context);
    }
}
