/*
 * Shows the stored notifications for one device in a list, and lets the user clear them for that
 * device or for all devices. The device id, the name and a source id arrive as intent extras;
 * newInstance writes them, and onCreate and onNewIntent read them. The source id decides whether
 * the go-to-device menu item is visible and whether Up finishes or navigates to the parent.
 * Database work runs in AsyncTask subclasses, whose onPostExecute methods replace the shared list
 * field and the adapter's items on the main thread. On creation, a purge of old rows is queued
 * before the device query.
 */
package com.syvolin.mobileapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.notifications.NotificationItemViewHolder;
import com.syvolin.mobileapp.services.DataStoreRepo.NotificationStorageItem;
import com.syvolin.mobileapp.services.DataStoreRepo.NotificationStorageRepo;
import com.syvolin.mobileapp.utils.Utils;
import com.syvolin.mobileapp.utils.dialogs.DeviceNotificationDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.ribot.easyadapter.EasyRecyclerAdapter;

public class NotificationActivity extends AppCompatActivity {
    static String TAG = "NotificationActivity";
    /**
     * Falls back to -1 when the intent carries no device id; this value goes to the query, the
     * per-device clear, the settings dialog and ConnectingActivity.
     */
    public long deviceId;
    private EasyRecyclerAdapter<NotificationStorageItem> recyclerAdapter;
    private TextView emptyView;
    private RecyclerView recyclerView;
    /**
     * The last list handed to the adapter; each task replaces it rather than changing it in place.
     */
    List<NotificationStorageItem> list;
    /**
     * Read by onCreateOptionsMenu and by the Up handler; 1 and 2 change behaviour, and -1 is the
     * fallback when the extra is absent.
     */
    private int sourceId;
    private String deviceName;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // getExtras() returns null when the intent has no extras, so the chained call throws; each
        // catch sets the same default that the getter would return for a missing key.
        try
        {
            sourceId = getIntent().getExtras().getInt("NOTIFICATION_ACTIVITY_SOURCE_ID", -1);
        }
        catch (Exception ex)
        {
            sourceId = -1;
        }

        try
        {
            this.deviceId = getIntent().getExtras().getLong("CONNECTING_ACTIVITY_DEVICE_ID", -1L);
        }
        catch (Exception ex)
        {
            this.deviceId = -1L;
        }

        try {
            this.deviceName = getIntent().getExtras().getString("CONNECTING_ACTIVITY_DEVICE_NAME", "");
        }
        catch (Exception ex)
        {
            this.deviceName = "";
        }

        this.setTitle(deviceName + " Notifications");
        Toolbar mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);

        emptyView = findViewById(R.id.notificationActivity_empty_view);
        recyclerView = findViewById(R.id.notificationActivity_recyclerView_notifications);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts empty and is filled later by GetNotificationsFromDbTask, so the list
        // shows nothing until the query returns.
        recyclerAdapter = new EasyRecyclerAdapter<>(this, NotificationItemViewHolder.class, new ArrayList<>());



        // Both tasks use AsyncTask.execute, which runs tasks one after another on the default
        // serial executor, so the purge with 30 as its days argument finishes before the device
        // query runs.
        new PurgeOldNotificationsTask().execute(30, null, null);

        new GetNotificationsFromDbTask().execute(deviceId, null, null);

        recyclerView.setAdapter(recyclerAdapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTracker = Utils.getDefaultTracker(getApplicationContext());
        // Set screen name.
        // Where path is a String representing the screen name.
        mTracker.setScreenName("Activity~Notification");
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Builds the intent this activity expects. The extra keys must match the ones read in onCreate
     * and onNewIntent, and the device id key is the same one used for the dialog arguments and for
     * ConnectingActivity.
     */
    public static Intent newInstance(Context context, long deviceId, String deviceName, int sourceId) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("NOTIFICATION_ACTIVITY_SOURCE_ID", sourceId);
        intent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", deviceId);
        intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NAME", deviceName);
        return intent;
    }

    /**
     * The device, its title, menu and list are replaced with the new intent's. If the new intent
     * has no extras, the previous values stay.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent.getExtras() != null) {

            this.sourceId = intent.getExtras().getInt("NOTIFICATION_ACTIVITY_SOURCE_ID", -1);
            this.deviceId = intent.getExtras().getLong("CONNECTING_ACTIVITY_DEVICE_ID", -1L);
            this.deviceName = intent.getExtras().getString("CONNECTING_ACTIVITY_DEVICE_NAME", "");
            this.setTitle(deviceName + " Notifications");
            // Makes onCreateOptionsMenu run again, so the go-to item follows the new source id.
            invalidateOptionsMenu();
            new GetNotificationsFromDbTask().execute(deviceId, null, null);
        } else {
            Log.d(TAG, "Extras are NULL");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notification, menu);

        // Source 1 shows the go-to item and source 2 hides it; any other value, including the -1
        // default, leaves the visibility set by the menu resource.
        switch (this.sourceId)
        {
            case 1:
                menu.findItem(R.id.notification_goto).setVisible(true);
                break;
            case 2:
                menu.findItem(R.id.notification_goto).setVisible(false);
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.notification_settings:
                showNotificationDialog();
                return true;
            case R.id.notification_clear:

                // Both clear actions ask for confirmation first. Only the positive button starts a
                // task and logs an analytics event, so answering No changes nothing.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                new ClearNotificationsForDeviceTask().execute(deviceId, null, null);
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Notifications")
                                        .setAction("Clear")
                                        .build());
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
                return true;
            case R.id.notification_clear_all:

                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Calls the repository's ClearAllNotifications, which takes no
                                // device id, unlike the per-device clear above.
                                new ClearAllNotificationsTask().execute(null, null, null);
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Notifications")
                                        .setAction("ClearAll")
                                        .build());
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                builder = new AlertDialog.Builder(this);
                builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
                return true;
            case android.R.id.home:
                // When opened from source 2, the activity just finishes back to its caller instead
                // of going to its declared parent. Other sources navigate up and then reach super,
                // because this case breaks rather than returning.
                if (this.sourceId == 2) {
                    finish();
                    return true;
                }
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.notification_goto:
                // Only the device id is passed on, and this activity finishes, so Back from
                // ConnectingActivity does not return here.
                Intent newIntent = new Intent(this, ConnectingActivity.class);
                newIntent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", this.deviceId);
                this.startActivity(newIntent);
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the current device id, a fixed title and an empty message as arguments, shows the
     * fragment under its own tag, then plays a sound.
     */
    private void showNotificationDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DeviceNotificationDialogFragment notificationDialogFragment = new DeviceNotificationDialogFragment();
        Bundle args = new Bundle();
        args.putLong("CONNECTING_ACTIVITY_DEVICE_ID", deviceId);
        args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", "Device Notification Settings");
        args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", "");
        notificationDialogFragment.setArguments(args);
        notificationDialogFragment.setCancelable(true);
        notificationDialogFragment.show(fm, DeviceNotificationDialogFragment.FragmentTag);
        Utils.PlaySoundWithMediaPlayer(this, R.raw.echo_affirm1);
    }

    private class GetNotificationsFromDbTask extends AsyncTask<Long, Void, List<NotificationStorageItem>> {
        @Override
        protected List<NotificationStorageItem> doInBackground(Long... deviceId) {
            // Only the first vararg is read; every execute call in this class passes exactly one
            // id.
            return NotificationStorageRepo.GetNotificationsForDeviceId(deviceId[0]);
        }

        @Override
        protected void onPostExecute(List<NotificationStorageItem> notificationItem) {
            // A null result leaves the adapter and the visibility of both views as they were, and
            // is reported to analytics as a non-fatal exception. Any list, even an empty one,
            // replaces the adapter's items.
            if (!(notificationItem == null)) {

                list = notificationItem;
                recyclerAdapter.setItems(list); //clear existing view, and update it with new information

                // After each non-null result, exactly one of the list and the empty-state view is
                // visible.
                if (list.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                // Report the missing notification items as a non-fatal exception.
                mTracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(
                                "NoNotificationItemsFound")
                        .setFatal(false)
                        .build());
            }
        }
    }

    private class ClearNotificationsForDeviceTask extends AsyncTask<Long, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Long... deviceId) {
            return NotificationStorageRepo.ClearAllNotificationsForDevice(deviceId[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The adapter is emptied only when the repository cleared the rows.
            if (!result) {
                Utils.ShowToast(NotificationActivity.this, "Failed to clear device notifications", Toast.LENGTH_LONG);
                return;
            }
            // Collections.emptyList is immutable, so any later code must replace list rather than
            // add to it.
            list = Collections.emptyList();
            recyclerAdapter.setItems(list);
            Utils.ShowToast(NotificationActivity.this, "Cleared all device notifications", Toast.LENGTH_LONG);
        }
    }

    private class ClearAllNotificationsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... nothing) {
            return NotificationStorageRepo.ClearAllNotifications();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Utils.ShowToast(NotificationActivity.this, "Failed to clear notifications", Toast.LENGTH_LONG);
                return;
            }
            // Handled the same way as the per-device clear, with its own toast text.
            list = Collections.emptyList();
            recyclerAdapter.setItems(list);
            Utils.ShowToast(NotificationActivity.this, "Cleared all notifications", Toast.LENGTH_LONG);
        }
    }

    /**
     * Has no onPostExecute, so the purge changes nothing on screen itself; the list reflects it
     * only because the query task queued after it runs later.
     */
    private class PurgeOldNotificationsTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer...days) {
           NotificationStorageRepo.PurgeNotificationsOlderThan(days[0]);
            return null;
        }
    }

}
