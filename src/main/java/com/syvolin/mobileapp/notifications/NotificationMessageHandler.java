/*
 * Every show method first registers its channel on API 26+, then posts through NotificationManager
 * with an id taken from a static counter, so a new post never replaces an earlier one. Alarm
 * pushes also go out as a local broadcast on ACTION_PUSH_RECEIVED and are saved through an
 * AsyncTask. The account-action type only sets a flag in DeviceRepository and shows nothing. The
 * acknowledgement runs after the switch for every type, including unknown ones, but any exception
 * before it ends handling with a log entry and no acknowledgement.
 */
package com.syvolin.mobileapp.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvolin.mobileapp.CommonBundleAttributes;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.AnnouncementActivity;
import com.syvolin.mobileapp.activities.ChooseDeviceActivity;
import com.syvolin.mobileapp.activities.NotificationActivity;
import com.syvolin.mobileapp.models.NotificationContent;
import com.syvolin.mobileapp.models.pushnotifications.AlarmNotification;
import com.syvolin.mobileapp.models.pushnotifications.GeneralAnnouncementNotification;
import com.syvolin.mobileapp.models.pushnotifications.TestNotification;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.services.DataStoreRepo.NotificationStorageRepo;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.services.PhoneConfigService;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

/**
 * Reads an FCM data message, picks the handling by its numeric NType, and shows a system
 * notification. Alarms are also broadcast inside the app and saved locally. A handled push is
 * then acknowledged to the server.
 */
public class NotificationMessageHandler {
    private static final String TAG = "NotificationMsgHandler";
    /**
     * Shared by all handler instances in the process and incremented on each post; because it is
     * static, it restarts from zero when the process restarts.
     */
    private static int NotificationID = 0;
    private static String nChannel_Alarms = "Channel_Alarms1";

    /**
     * Local broadcast action for alarm pushes; receivers registered with BROADCAST_INTENT_FILTER
     * through LocalBroadcastManager get the AlarmNotification under the "alarm" extra.
     */
    private static final String ACTION_PUSH_RECEIVED = "com.syvolin.mobileapp.action.pushReceived";
    public static final IntentFilter BROADCAST_INTENT_FILTER = new IntentFilter(ACTION_PUSH_RECEIVED);

    /**
     * Sound for every notification except important alarms, which use a raw resource instead.
     */
    private Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    private Context mContext;
    /**
     * Each channel id is used by one show method: important alarms, general messages and tests,
     * with nChannel_Alarms covering ordinary alarms.
     */
    private static String nChannel_ImportantAlarms = "Channel_ImportantAlarms";
    private static String nChannel_General = "Channel_General";
    private static String nChannel_Test = "Channel_Test";

    NotificationMessageHandler(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Reads NType, NId and the JSON Data field from the push, decodes Data into the model class
     * for that type, runs the matching display or flag step, then acknowledges.
     */
    public void onMessageReceived(RemoteMessage message){
        try {

            Map<String, String> data = message.getData();

            Gson gson = new Gson();

            NotificationContent notification = new NotificationContent();

            // parseInt throws on a missing or non-numeric NType, and the catch below then ends
            // handling without an acknowledgement.
            notification.NotificationType = Integer.parseInt(data.get("NType"));
            // A null or empty NId makes AckNotification skip the server call.
            notification.NId = data.get("NId");

            String dataStr = data.get("Data");

            switch (notification.NotificationType) {
                case 1: // alarm
                    notification.Data  = gson.fromJson(dataStr, AlarmNotification.class);

                    showAlarmNotification((AlarmNotification)notification.Data);

                    // Broadcast the message so that activities can update their UI.
                    Intent intent = new Intent(ACTION_PUSH_RECEIVED);
                    // putExtra with a model object works only if AlarmNotification is Serializable
                    // or Parcelable.
                    intent.putExtra("alarm", (AlarmNotification)notification.Data);

                    LocalBroadcastManager.getInstance(mContext)
                            .sendBroadcast(intent);

                    // Saving happens after the notification is shown and broadcast, and runs on
                    // AsyncTask's background executor rather than the calling thread.
                    new SaveAlarmNotificationsToDbTask().execute((AlarmNotification)notification.Data, null, null);
                    break;
                case 2: // general message
                    notification.Data  = gson.fromJson(dataStr, GeneralAnnouncementNotification.class);

                    showGeneralMessageNotification((GeneralAnnouncementNotification) notification.Data);
                    break;
                case 3: // account action
                    // Only sets the update flag; no notification is shown, but the push is still
                    // acknowledged below.
                    DeviceRepository.SetMustUpdateFlag(mContext, true);
                    break;
                case 5: // test
                    notification.Data  = gson.fromJson(dataStr, TestNotification.class);
                    showTestNotification((TestNotification) notification.Data);
                    break;
                default:
                    // Types other than 1, 2, 3 and 5 end up here and are still acknowledged.
                    Log.d("GCMListener","Received push with unknown Ntype.");
                    break;
            }
            // Reached for every type once the switch finishes without an exception.
            AckNotification(notification);

        } catch (Exception e)
        {
            // Parsing, display or scheduling errors all land here, and the acknowledgement for
            // this push is then skipped.
            Log.d(TAG, e.getMessage());
        }


    }

    private void showAlarmNotification(AlarmNotification notification) {
        // DeviceId must be numeric; parseLong throws otherwise, and the exception is caught in
        // onMessageReceived.
        Intent notificationActivityIntent = NotificationActivity.newInstance(mContext, Long.parseLong(notification.DeviceId), notification.DeviceName, CommonBundleAttributes.NOTIFICATION_ACTIVITY_SOURCE_ID_Notification);
        notificationActivityIntent.setAction(Intent.ACTION_VIEW);
        notificationActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The device id is the request code, so each device's alarms share one PendingIntent and a
        // tap opens that device; FLAG_UPDATE_CURRENT keeps its latest extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, (int) Long.parseLong(notification.DeviceId), notificationActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder;
        // The contact id decides the channel, sound and priority; a non-numeric ContactId throws
        // inside IsImportantAlarm.
        if (IsImportantAlarm(notification.ContactId)) {
            // Points at the app's own raw sound resource, which the important-alarm channel and
            // builder both use.
            Uri soundURI = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.moto);
            createNotificationChannel(nChannel_ImportantAlarms, true, "Important Alarms", "Group of alarms", soundURI);
            // PRIORITY_MAX affects devices before API 26; from API 26 on, the channel's
            // IMPORTANCE_HIGH governs. The group key is per device, so one device's alarms are
            // grouped together.
            notificationBuilder = new NotificationCompat.Builder(mContext, nChannel_ImportantAlarms)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(mContext.getResources().getColor(R.color.accentColor))
                    .setContentTitle(notification.DeviceName)
                    .setContentText(getAlarmNotificationContent(notification))
                    .setAutoCancel(true)
                    .setSound(soundURI)
                    .setGroup("MiR:" + notification.DeviceId)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(resultPendingIntent);

        } else {
            createNotificationChannel(nChannel_Alarms, true, "Alarms", "Group of alarms",  defaultSoundUri);
            notificationBuilder = new NotificationCompat.Builder(mContext, nChannel_Alarms)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(mContext.getResources().getColor(R.color.accentColor))
                    .setContentTitle(notification.DeviceName)
                    .setContentText(getAlarmNotificationContent(notification))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setGroup("MiR:" + notification.DeviceId)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(resultPendingIntent);
        }
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The current counter value is the notification id, and the counter then advances for the
        // next post.
        mNotificationManager.notify(NotificationID++, notificationBuilder.build());
    }

    /**
     * Builds "partition - alarm" text: PartitionName "Ground floor" with AlarmName "Fire" gives
     * "Ground floor - Fire", while a null partition gives just "Fire".
     */
    private static String getAlarmNotificationContent(AlarmNotification notification) {
        String alarmNotificationContent;
        if (notification.PartitionName == null) {
            alarmNotificationContent = notification.AlarmName;
        } else {
            alarmNotificationContent = notification.PartitionName + " - " + notification.AlarmName;
        }
        return alarmNotificationContent;
    }

    /**
     * Unlike alarms and tests, this builder has no setAutoCancel, so the notification stays in the
     * shade after it is tapped.
     */
    private void showGeneralMessageNotification(GeneralAnnouncementNotification notification){
        Intent notificationActivityIntent = new Intent(mContext, AnnouncementActivity.class);
        notificationActivityIntent.setAction(Intent.ACTION_VIEW);
        notificationActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationActivityIntent.putExtra("NOTIFICATION_ACTIVITY_SOURCE_ID", CommonBundleAttributes.NOTIFICATION_ACTIVITY_SOURCE_ID_Notification);
        notificationActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationActivityIntent.putExtra("ANNOUNCEMENT_ACTIVITY_TITLE", notification.Header);
        notificationActivityIntent.putExtra("ANNOUNCEMENT_ACTIVITY_MESSAGE", notification.Message);
        notificationActivityIntent.putExtra("ANNOUNCEMENT_ACTIVITY_URL", notification.Url);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every announcement share one
        // PendingIntent, carrying the title, message and URL of the latest announcement.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, notificationActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Not important, so this channel gets default importance.
        createNotificationChannel(nChannel_General, false, "General Messages", "General messages.",  defaultSoundUri);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, nChannel_General)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(mContext.getResources().getColor(R.color.accentColor))
                .setContentTitle(notification.Header)
                .setContentText(notification.Message)
                .setSound(defaultSoundUri)
                .setGroup("MiR:general")
                .setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NotificationID++, notificationBuilder.build());
    }

    private void showTestNotification(TestNotification notification){
        Intent notificationActivityIntent = new Intent(mContext, ChooseDeviceActivity.class);
        notificationActivityIntent.setAction(Intent.ACTION_VIEW);
        notificationActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationActivityIntent.putExtra("NOTIFICATION_ACTIVITY_SOURCE_ID", CommonBundleAttributes.NOTIFICATION_ACTIVITY_SOURCE_ID_Notification);
        notificationActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, notificationActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        createNotificationChannel(nChannel_Test, false, "Alarms", "Group of alarms",  defaultSoundUri);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, nChannel_Test)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(mContext.getResources().getColor(R.color.accentColor))
                .setContentTitle(notification.Title)
                .setContentText(notification.Message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setGroup("MiR:test")
                .setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NotificationID++, notificationBuilder.build());
    }

    /**
     * Called before every post; on API 26+ it builds a channel with badge display and the given
     * sound, while on older versions it does nothing and the builder's priority and sound apply
     * instead.
     */
    private void createNotificationChannel(String channelId, boolean isImportant, String name, String description, Uri soundURI) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance;
            if (isImportant) {
                // Both alarm channels pass true; the general and test channels pass false.
                importance = NotificationManager.IMPORTANCE_HIGH;
            } else {
                importance = NotificationManager.IMPORTANCE_DEFAULT;
            }
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            // The sound is attached only when a URI is given, with notification usage attributes.
            if (soundURI != null) {
                channel.setSound(soundURI, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
            }
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Sends the push id and whether app notifications are enabled, as "true" or "false", so the
     * server learns the push arrived and whether it could be displayed.
     */
    private void AckNotification(final NotificationContent notification) {
        if (notification.NId == null || notification.NId.equals("")) return;
        boolean displayNotificationsAreEnabled = PhoneConfigService.CheckIfDisplayNotificationsAreEnabledForApp(mContext);
        // The network call runs on AsyncTask's background executor, off the thread that received
        // the push.
        new AckNotificationTask().execute(notification.NId, Boolean.toString(displayNotificationsAreEnabled), null);
    }

    // Async task for acknowledging notification with the server
    private class AckNotificationTask extends AsyncTask<String, String, Void> {
        /**
         * args[0] is the push id and args[1] is the enabled flag as a string.
         */
        @Override
        protected Void doInBackground(String... args) {
            try {
                // The response handler is built on this background thread, which has no Looper
                // unless an earlier task prepared one on this pooled thread.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                final String NId = args[0];
                final String isEnabled = args[1];
                RequestParams params = new RequestParams();
                params.put("NId", NId);
                params.put("NEnabled", isEnabled);

                // The synchronous call blocks this background thread until the server answers, and
                // no authentication is attached.
                Network.postWithOutAuthenticationSync(mContext, "Push/ack", params,
                        new AsyncErrorResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                // Not interested in success, since the message isn't important, and this won't affect ui result
                            }

                            @Override
                            public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // Not interested in failure, since the message isn't important, and this won't affect ui result
                                return true;
                            }
                        });
            } catch (Exception ex) {
                // Any exception from the acknowledgement is reported to the analytics tracker with
                // its message.
                Utils.getDefaultTracker(mContext).send(new HitBuilders.ExceptionBuilder().setDescription(ex.getMessage()).build());
            }


            return null;
        }

    }

    /**
     * Parses the contact id as an int: "1150" is important, "1200" and "1099" are not, and a null
     * or non-numeric value throws.
     */
    private boolean IsImportantAlarm(String contactId) {
        int contact = Integer.parseInt(contactId);
        // Contact ids 1100-1199 are important alarms
        return contact >= 1100 && contact < 1200;
    }

    // Async task for saving announcements into the local store
    private class SaveAnnouncementNotificationsToDbTask extends AsyncTask<AlarmNotification, Void, Void> {
        /**
         * Stores only the first argument passed to execute, through the repository's announcement
         * method.
         */
        @Override
        protected Void doInBackground(AlarmNotification... alarms) {
            NotificationStorageRepo.SaveAnnouncementNotificationToDb(alarms[0]);

            return null;
        }
    }

    // Async task for saving alarms into the local store
    private class SaveAlarmNotificationsToDbTask extends AsyncTask<AlarmNotification, Void, Void> {
        /**
         * Stores only the first alarm passed to execute; onMessageReceived passes the decoded
         * alarm in that position.
         */
        @Override
        protected Void doInBackground(AlarmNotification... alarms) {
            NotificationStorageRepo.SaveAlarmNotificationToDb(alarms[0]);

            return null;
        }
    }
}
