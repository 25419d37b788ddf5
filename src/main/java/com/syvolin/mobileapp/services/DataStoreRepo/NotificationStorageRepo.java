/*
 * Static helpers that store push notifications as NotificationStorageItem rows through Sugar ORM,
 * and read, purge or clear them. Alarm notifications are copied field by field and get a sent time
 * parsed from the payload. Reads filter by device and return the newest first. Several methods
 * catch failures and log them, some also reporting to Crashlytics, and return an empty list or
 * false instead of throwing. No state is held between calls.
 */
package com.syvolin.mobileapp.services.DataStoreRepo;

import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.syvolin.mobileapp.models.pushnotifications.AlarmNotification;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orm.StringUtil;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationStorageRepo {
    public static final String TAG = "NotificationStorageRepo";

    public static void SaveAlarmNotificationToDb(AlarmNotification notification){
        NotificationStorageItem newStorageItem = new NotificationStorageItem();
        // Type 1 marks alarm notifications; announcements are stored with type 2.
        newStorageItem.NotificationType = 1;
        newStorageItem.DateAdded = new Date();
        // Long.parseLong throws NumberFormatException on a null or non-numeric DeviceId, and this
        // runs before either try block, so that exception reaches the caller.
        newStorageItem.DeviceId = Long.parseLong(notification.DeviceId);
        newStorageItem.ContactId = notification.ContactId;
        newStorageItem.AlarmName = notification.AlarmName;
        newStorageItem.Message = notification.Message;
        newStorageItem.Partition = notification.PartitionName;

        try {
            // The pattern expects a local timestamp with milliseconds and no zone; the parsed time
            // is then moved forward two hours, so 10:00:00.000 is stored as 12:00:00.000.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            Date dateSent = dateFormat.parse(notification.MessageTime);
            Calendar myCal = Calendar.getInstance();
            myCal.setTime(dateSent);
            myCal.add(Calendar.HOUR_OF_DAY, 2);
            dateSent = myCal.getTime();

            newStorageItem.DateSent = dateSent;
        } catch (ParseException e) {
            // An unparseable MessageTime falls back to the time of saving.
            newStorageItem.DateSent = new Date();
        }


        try {
            // Save failures are logged and reported but not rethrown, so the caller cannot tell
            // whether the row was written.
            newStorageItem.save();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("Error in saving notification to db.");
            crashlytics.recordException(e);
        }
    }

    public static void SaveAnnouncementNotificationToDb(AlarmNotification notification){
        NotificationStorageItem newStorageItem = new NotificationStorageItem();
        // Only the type and added time are set; none of the notification's fields are copied, and
        // save errors propagate to the caller.
        newStorageItem.NotificationType = 2;
        newStorageItem.DateAdded = new Date();

        newStorageItem.save();
    }

    public static List<NotificationStorageItem> GetNotificationsForDeviceId(long deviceId){
        try {
            // StringUtil.toSQLName maps the field names to Sugar's column names, so the SQL
            // filters on DeviceId and sorts by DateAdded ascending before the in-memory reverse.
            List<NotificationStorageItem> list = Select.from(NotificationStorageItem.class)
                    .where(Condition.prop(StringUtil.toSQLName("DeviceId")).eq(deviceId))
                    .orderBy(StringUtil.toSQLName("DateAdded")).list();
            // reverse the list for latest first
            Collections.reverse(list);

            return list;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("Error getting notifications for device.");
            crashlytics.recordException(e);
        }

        // Reached only after an error, so callers get an empty list rather than null.
        return new ArrayList<>();
    }

    public static void PurgeNotificationsOlderThan(int daysToKeep){
        try {
            Date curDate = new Date();
            // The 24L makes the product a long so a large daysToKeep cannot overflow int; for 7
            // days the cutoff is 604,800,000 ms before now.
            long differenceInTime = curDate.getTime() - daysToKeep * 24L * 60 * 60 * 1000;

            Date purgeDate = new Date(differenceInTime);
            // The cutoff is passed as epoch milliseconds, matching how Sugar stores Date fields as
            // long values; matching rows are then deleted one at a time.
            List<NotificationStorageItem> list = Select.from(NotificationStorageItem.class)
                    .where(Condition.prop(StringUtil.toSQLName("DateAdded")).lt(purgeDate.getTime())).list();

            for (NotificationStorageItem note: list) {
                note.delete();
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("Error purging old notifications.");
            crashlytics.recordException(e);
        }
    }

    /**
     * Returns true when the query and every delete finish without throwing, including when no rows
     * matched; errors are only logged at debug level.
     */
    public static boolean ClearAllNotificationsForDevice(long deviceId){
        try {
            List<NotificationStorageItem> list = Select.from(NotificationStorageItem.class)
                    .where(Condition.prop(StringUtil.toSQLName("DeviceId")).eq(deviceId)).list();

            for (NotificationStorageItem note: list) {
                note.delete();
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        return false;
    }

    public static boolean ClearAllNotifications(){
        try {
            // Removes stored notifications for every device; only SQLiteException is caught and
            // turned into false, while other exceptions propagate.
            NotificationStorageItem.deleteAll(NotificationStorageItem.class);
            return true;
        } catch (SQLiteException e) {
        }
        return false;
    }
}
