/*
 * Receives FCM pushes as a FirebaseMessagingService and hands each incoming message to a new
 * NotificationMessageHandler built on the application context. onNewToken only logs, so a token
 * reaches the server only through SyncRegistrationWithServer. That method asks FirebaseInstanceId
 * for the current token and, once the asynchronous task succeeds, posts the token with this
 * device's id to the server's push register endpoint. Failures at either step are only logged and
 * are never retried here.
 */
package com.syvolin.mobileapp.notifications;

import android.content.Context;
import android.util.Log;

import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Received new token from FCM.");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A fresh handler per message keeps no state between pushes except the static fields
        // inside NotificationMessageHandler.
        new NotificationMessageHandler(getApplicationContext())
                .onMessageReceived(remoteMessage);
    }

    /**
     * Uses only the passed context, not the service instance, so it can be called from any screen
     * that holds a context.
     */
    public void SyncRegistrationWithServer(final Context mContext) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // A failed token lookup ends here, and nothing is sent to the server.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        sendRegistrationToServer(mContext, token);
                    }
                });
    }

    // Registers the push token for this device with the server.
    private void sendRegistrationToServer(Context context, String token) {
        Utils utils = new Utils(context);
        RequestParams params = new RequestParams();
        // The server receives this device id, taken from Utils, together with the FCM token, so it
        // can link the token to the device.
        params.add("DeviceId", utils.getDeviceIdToken());
        params.add("Token", token);
        params.add("Source", "android_national");
        // The outcome is only logged; a failed registration is not retried.
        Network.post(context, "/Push/Register", params,
                new AsyncErrorResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        Log.d(TAG, "Successfully synced push tokens with server");
                    }

                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Log.d(TAG, "Failed to complete token refresh", e);
                        return false;
                    }
                });
    }
}
