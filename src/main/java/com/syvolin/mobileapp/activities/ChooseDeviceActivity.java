/*
 * Shows the signed-in user's linked devices in a grid. A tap on a device opens the connecting
 * screen and passes along the last coarse location, if one was found. Device data comes from
 * DeviceRepository: getMyDevices either pushes the stored list at once or leaves the update to
 * DevicesUpdated. DevicesUpdated receives DevicesUpdatedEvent on the main thread while the
 * EventBus registration made in onStart is held, until onStop. The same stored list drives
 * initPromo, which picks and saves a promo type, fills the banner and opens the carousel the first
 * time. onCreate also runs an app version check once per process, asks for location permission and
 * sends analytics, while onResume checks connectivity and login again before reloading the list.
 */
package com.syvolin.mobileapp.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvolin.mobileapp.Global;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.Promo.MiFalconCarouselActivity;
import com.syvolin.mobileapp.activities.Settings.SettingsActivity;
import com.syvolin.mobileapp.adapters.MyDevicesRecyclerAdapter;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Errors.NoConnectivityError;
import com.syvolin.mobileapp.network.GlobalNetworkErrorHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.notifications.MyFcmListenerService;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.services.EventBus.events.DevicesUpdatedEvent;
import com.syvolin.mobileapp.services.PhoneConfigService;
import com.syvolin.mobileapp.utils.RecyclerItemClickListener;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChooseDeviceActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Enum for different UI states
     */
    public enum ViewState {
        /**
         * Chosen by DevicesUpdated when the event's list is empty; only noDevices is shown.
         */
        NO_LINKED_DEVICES,
        ERROR_LOADING_DEVICES,
        /**
         * Chosen by DevicesUpdated for a non-empty list and set directly in onCreate; only the
         * grid container MainViewInner is shown.
         */
        DISPLAY_LINKED_DEVICES
    }

    /**
     * Preference keys: KEY_INTRO_TYPE holds the chosen promo type and KEY_PROMO_SHOWN records
     * whether the carousel has been opened automatically; both are read in onCreate before any
     * promo code runs.
     */
    private static final String KEY_LOGIN_USERNAME = "login_username";
    private static final String KEY_LOGIN_PASSWORD = "login_password";
    private static final String KEY_LOGIN_REMEMBER = "settings_remember_login";
    private static final String KEY_INTRO_TYPE = "KEY_INTRO_TYPE";
    private static final String KEY_PROMO_SHOWN = "PROMO_SHOWN";

    public static final String TAG = "ChooseDevice";

    /**
     * Static, so it lasts for the whole process rather than one instance: CheckAppVersion sets it,
     * and recreating the activity later does not check again.
     */
    private static boolean hasCheckedUpdateAvailable = false;
    // Request code for the location permission request.
    private int PERMISSION_ACCESS_COARSE_LOCATION = 885;

    /**
     * ProgressView and MainView are cross-faded by showProgress; MainViewInner, emptyView and
     * noDevices are switched by showViewForActivity.
     */
    private View ProgressView;
    private View MainView;
    private View MainViewInner;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Utils utils;
    private Tracker mTracker;
    private MyDevicesRecyclerAdapter myDeviceAdapter;
    private GoogleApiClient googleApiClient;
    /**
     * Text forms of latitude, longitude and accuracy, filled in onConnected. They stay null if
     * permission is missing or no last location exists, and are handed to ConnectingActivity as
     * they are.
     */
    private String lat, lon, acc;
    /**
     * Static and public so other classes can reach an application context; it is null until some
     * instance has run onCreate.
     */
    public static Context contextOfApplication;
    private DeviceRepository deviceRepository;
    /**
     * Promo type read from KEY_INTRO_TYPE; 0, the getInt default when nothing is stored, makes
     * initPromo compute and save a type.
     */
    private int intro = 0;
    /**
     * Becomes true once the carousel has been opened automatically, and is saved under
     * KEY_PROMO_SHOWN so later runs show the banner instead.
     */
    private boolean introSeen = false;
    private View emptyView;
    private View noDevices;
    private LinearLayout viewPromoBanner;
    private TextView textPromoBanner;
    private Button buttonPromoBanner;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_device);

        // Store context for use by other classes
        contextOfApplication = getApplicationContext();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // googleApiClient stays null when this check fails, which is why onStart and onStop test
        // it before connect and disconnect.
        if (Utils.CheckGooglePlayServices(this)) {
            // Create an instance of GoogleAPIClient.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        new MyFcmListenerService().SyncRegistrationWithServer(this);

        //region Find View Fields
        ProgressView = findViewById(R.id.activity_choose_device_loading_dialog_view);
        MainView = findViewById(R.id.activity_choose_device_main_view);
        MainViewInner = findViewById(R.id.activityChooseDevice_mainScreenInner);
        emptyView = findViewById(R.id.activityChooseDevice_empty_view);
        noDevices = findViewById(R.id.activityChooseDevice_noRegisteredDevices_view);
        viewPromoBanner = findViewById(R.id.view_promo_banner);
        textPromoBanner = findViewById(R.id.text_promo_banner);
        buttonPromoBanner = findViewById(R.id.button_promo_banner);
        //endregion

        utils = new Utils(this, getSupportFragmentManager());

        // The button on the no-devices view opens the same serial-number scan screen as the add
        // menu item.
        findViewById(R.id.activityChooseDevice_noRegisteredDevices_button_addNew)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(ChooseDeviceActivity.this,
                                ScanDeviceSerialNumberActivity.class));
                    }
                });

        //region Find View For Swipe Refresh
        // Lookup the swipe container view
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        Utils.SetUpSwipeRefreshView(this, mSwipeRefreshLayout);
        // Sets the refresh spinner's end offset to 35 px, scaled, so it is drawn below the top of
        // the layout.
        mSwipeRefreshLayout.setProgressViewOffset(true, 0, 35);
        // Setup refresh listener which triggers new data loading
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // mTracker is assigned only at the end of onCreate; this listener runs on a swipe
            // after onCreate has returned, so it is set by then. The value 1 marks a swipe
            // refresh, and the menu refresh sends 0.
            Log.i("ChooseDeviceZ", "mSwipe Refresh");
            //Also Send To Google Analytics
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Devices")
                    .setAction("refreshed")
                    .setValue(1)
                    .build());
            getMyDevices();
        });
        //endregion

        sharedPreferences = Utils.GetSharedPreferences(ChooseDeviceActivity.this);
        // Both promo values are loaded before getMyDevices, because initPromo reads them on the
        // first load.
        introSeen = sharedPreferences.getBoolean(KEY_PROMO_SHOWN, false);
        intro = sharedPreferences.getInt(KEY_INTRO_TYPE, 0);

        deviceRepository = new DeviceRepository(this);
        // Lets the repository sync if it judges one is needed; getMyDevices calls the same method
        // again and branches on its result.
        deviceRepository.SyncDevicesWithServerIfNeeded();

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Must come before getMyDevices, since DevicesUpdated writes into myDeviceAdapter.
        InitRecyclerView();

        // Starts on the device grid with the progress view faded out; DevicesUpdated switches to
        // the no-devices state if the list turns out empty.
        showViewForActivity(ViewState.DISPLAY_LINKED_DEVICES);
        showProgress(false);

        getMyDevices();

        //only check the app version once per app run
        if (!hasCheckedUpdateAvailable) {
            // Runs only on the first creation in this process; CheckAppVersion sets the flag
            // itself.
            CheckAppVersion();
        }
        //Get user permission to use location services
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Asked only when the permission is not yet granted; onConnected checks the permission
            // again before reading any location.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_ACCESS_COARSE_LOCATION);
        }

        // The banner button opens the carousel on demand with the same promo type as the automatic
        // opening.
        buttonPromoBanner.setOnClickListener(view -> {
            showPromo();
        });

        // Obtain the shared Tracker instance.
        mTracker = Utils.getDefaultTracker(this.getApplicationContext());
        mTracker.setScreenName("Activity~" + TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sets up the grid, keeps one adapter per instance and maps taps to DeviceSelected.
     */
    private void InitRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView_myDevices);
        recyclerView.setHasFixedSize(true);

        // Column count follows the orientation at creation time: 2 in landscape, 1 otherwise; a
        // rotation that recreates the activity computes it again.
        int orientation = getResources().getConfiguration().orientation;
        int gridCount;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            gridCount = 2;
        else
            gridCount = 1;
        GridLayoutManager recyclerLayoutManager =
                new GridLayoutManager(this, gridCount);
        recyclerView.setLayoutManager(recyclerLayoutManager);
        // The adapter is created only once, so calling this again reuses it and keeps its data.
        if (myDeviceAdapter == null) {
            myDeviceAdapter = new MyDevicesRecyclerAdapter(
                    this, getSupportFragmentManager());
        }
        recyclerView.setAdapter(myDeviceAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
                ChooseDeviceActivity.this, new RecyclerItemClickListener.
                OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The null check skips taps for which the adapter returns no device.
                MyDevice myDev = myDeviceAdapter.getItem(position);
                if (myDev != null) {
                    DeviceSelected(myDev);
                }
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Here we will check whether we have a connection cached from another activity
        // that was running before opening this one.
        // If there is not a cached connection then we need to launch the login activity
        // again to get a valid connection b4 proceeding.
        // In most cases nothing should happen here;
        // however there are cases where a user may be stuck b/w Login activity and
        // another activity like this one. i'm ensuring such a thing does not occur.
        if (Network.hasInternetConnection(this) == false) {
            // Reports the missing connection through the shared handler with status 0, no headers
            // and the message bytes as the body; this method still continues afterwards.
            NoConnectivityError errorResponse = new
                    NoConnectivityError();
            String errorDetail = new String("Check Your Internet Connection");
            GlobalNetworkErrorHandler.handleError(this, 0, null,
                    errorDetail.getBytes(), errorResponse);
        }

        // When a login is needed the login screen is started, but the device list below is still
        // reloaded.
        if (Network.NeedToLogin(this)) {
            Utils.ShowToast(this, "Not Logged in",
                    Toast.LENGTH_LONG);
            Network.startLoginActivity(this);
        }

        Utils.CheckGooglePlayServices(this);

        //Call getMyDevices when app OnResume.
        getMyDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests started with this activity as context, such as the version check.
        Network.cancelRequests(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_choose_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.chooseDeviceActivity_menu_refresh: {
                // Forces a sync whether or not the repository thinks one is needed; the screen is
                // not changed here, only when a DevicesUpdatedEvent reaches DevicesUpdated.
                deviceRepository.SyncDevicesWithServer(null);
                //Also Send To Google Analytics
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Devices")
                        .setAction("refreshed")
                        .setValue(0)
                        .build());
                return true;
            }
            case R.id.chooseDeviceActivity_menu_add:
                startActivity(new Intent(
                        ChooseDeviceActivity.this, ScanDeviceSerialNumberActivity.class));
                return true;

            case R.id.chooseDeviceActivity_menu_diagnostics:
                startActivity(new Intent(
                        ChooseDeviceActivity.this, DeviceDiagnosticsActivity.class));
                return true;

            case R.id.chooseDeviceActivity_menu_exit:
                // The adapter is cleared before logout and finish, so the listed devices are
                // dropped together with the session.
                myDeviceAdapter.ClearData();
                Network.logout(this);
                finish();
                return true;
            case R.id.chooseDeviceActivity_menu_settings:
                Intent intent = new Intent(ChooseDeviceActivity.this, SettingsActivity.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so DevicesUpdated only receives events while the
        // activity is started.
        EventBus.getDefault().register(this);
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        // Unregistering comes before super.onStop, the reverse of the order in onStart.
        EventBus.getDefault().unregister(this);
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Provides a simple way of getting a device's location and is well suited for
        // applications that do not require a fine-grained location and that do not need location
        // updates. Gets the best and most recent location currently available, which may be null
        // in rare cases when a location is not available.

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // Reads only the last known location once per connection; no location updates are
            // requested here, so onLocationChanged is never fed by this class.
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    googleApiClient);
            if (mLastLocation != null) {
                lat = String.valueOf(mLastLocation.getLatitude());
                lon = String.valueOf(mLastLocation.getLongitude());
                acc = String.valueOf(mLastLocation.getAccuracy());
            }

        } else {
            Log.d(TAG, "Location permission denied.");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Failed to connect to google services location provider");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * If the repository starts no sync (returns false), the stored list goes straight to
     * DevicesUpdated and also to initPromo. If a sync is started, nothing more happens here, and
     * initPromo is not reached on this path.
     */
    private void getMyDevices() {
        if (deviceRepository.SyncDevicesWithServerIfNeeded() == false) {
            ArrayList<MyDevice> devices = deviceRepository.getUsersDevices();
            DevicesUpdated(new DevicesUpdatedEvent(devices));
            initPromo(devices);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void DevicesUpdated(DevicesUpdatedEvent event) {
        // The list must be non-null. For example, 0 devices shows noDevices, while 3 devices shows
        // the grid and fills the adapter before notifying it.
        showViewForActivity(event.Devices.isEmpty() ? ViewState.NO_LINKED_DEVICES : ViewState.DISPLAY_LINKED_DEVICES);
        myDeviceAdapter.SetAdapterData(event.Devices);
        myDeviceAdapter.notifyDataSetChanged();

        // Stopping the spinner is posted to the layout's message queue; this ends the refreshing
        // state that a swipe started.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                //refresh completed
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    private void initPromo(ArrayList<MyDevice> devices) {
        // Only when no type is stored: the type is computed from the device list and saved, and
        // panel codes are synced, only on this first pass.
        if (intro == 0) {
            if (devices == null || devices.size() == 0) {
                // GetIntro returns Global.Promo_National for any argument, so this branch and the
                // two below all store that value.
                intro = GetIntro(Global.Promo_MiRhino);
            }
            else {
                intro = GetIntro(Global.Promo_MiFalcon);
                // The loop does not stop at a Rhino match, so SyncPanelCode runs for every device
                // in the list.
                for (MyDevice device : devices) {
                    if ((device.deviceTypeId == Global.DeviceTypeId_Rhino68 || device.deviceTypeId == Global.DeviceTypeId_Rhino816
                            || device.deviceTypeId == Global.DeviceTypeId_Rhino232 || device.deviceTypeId == Global.DeviceTypeId_Rhino832)){
                        intro = GetIntro(Global.Promo_MiRhino);
                    }
                    SyncPanelCode(device.deviceId);
                }
            }

            // apply writes the preference in the background, so the type is kept for later runs
            // without blocking the main thread.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_INTRO_TYPE, intro);
            editor.apply();
        }
        // A stored value that matches no case leaves the banner as the layout defines it.
        switch (intro) {
            case Global.Promo_MiRhino:
                //MiRhino Promo
                viewPromoBanner.setBackgroundColor(Color.WHITE);
                textPromoBanner.setText(R.string.promo_mirhino);
                textPromoBanner.setTextColor(Color.BLACK);
                buttonPromoBanner.setText("Preview MiRhino");
                break;
            case Global.Promo_MiFalcon:
                //MiFalcon Promo
                viewPromoBanner.setBackgroundColor(Color.BLACK);
                textPromoBanner.setText(R.string.promo_mifalcon);
                textPromoBanner.setTextColor(Color.WHITE);
                buttonPromoBanner.setText("Preview MiFalcon");
                break;
            case Global.Promo_SecureGuard:
                //SecureGuard Promo
                viewPromoBanner.setBackgroundColor(Color.WHITE);
                textPromoBanner.setText(R.string.promo_secureguard);
                textPromoBanner.setTextColor(Color.BLACK);
                buttonPromoBanner.setText("Preview SecureGuard");
                break;
            case Global.Promo_Atlas:
                //Atlas Promo
                viewPromoBanner.setBackgroundColor(Color.WHITE);
                textPromoBanner.setText(R.string.promo_atlas);
                textPromoBanner.setTextColor(Color.BLACK);
                buttonPromoBanner.setText("Preview Atlas");
                break;
            case Global.Promo_National:
                //National Promo
                viewPromoBanner.setBackgroundColor(Color.WHITE);
                textPromoBanner.setText(R.string.promo_national);
                textPromoBanner.setTextColor(Color.BLACK);
                buttonPromoBanner.setText("Preview National Edge");
                break;
        }

        // Checked before showPromoInit: on the very first run the carousel opens and the banner
        // stays hidden until initPromo runs again.
        if (introSeen == true) {

            viewPromoBanner.setVisibility(View.VISIBLE);
        }

        showPromoInit();
    }

    private void showPromoInit() {
        // Runs at most once across runs, because introSeen is set and saved before the carousel
        // starts.
        if (introSeen == false) {
            introSeen = true;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_PROMO_SHOWN, introSeen);
            editor.apply();

            showPromo();
        }
    }

    private void showPromo() {
        Intent intentCarousel = new Intent(ChooseDeviceActivity.this,
                MiFalconCarouselActivity.class);
        // The carousel receives the current promo type under PROMO_INTRO_TYPE.
        intentCarousel.putExtra("PROMO_INTRO_TYPE", intro);
        startActivity(intentCarousel);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    private void SyncPanelCode(long deviceId) {
        // The key joins a fixed prefix with the id, for example "PANEL_CODE_42" for device 42; a
        // missing key or a stored empty string exports nothing.
        if (sharedPreferences.contains("PANEL_CODE_" + deviceId) == true) {

            String panelCode = sharedPreferences.getString("PANEL_CODE_" + deviceId, "");
            if (!"".equals(panelCode)) {
                Utils.ExportPanelCode(this, deviceId, panelCode);
            }
        }
    }

    private void DeviceSelected(MyDevice myDev) {
        Intent intentConnecting = new Intent(ChooseDeviceActivity.this,
                ConnectingActivity.class);
        // The location extras are null whenever onConnected found no location.
        intentConnecting.putExtra("CONNECTING_ACTIVITY_DEVICE", myDev);
        intentConnecting.putExtra("CONNECTING_ACTIVITY_LOC_LON", lon);
        intentConnecting.putExtra("CONNECTING_ACTIVITY_LOC_LAT", lat);
        intentConnecting.putExtra("CONNECTING_ACTIVITY_LOC_ACC", acc);
        // The analytics event sent next reports the device type id as its value.
        startActivity(intentConnecting);

        //Also Send To Google Analytics
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Devices")
                .setAction("selected")
                .setValue(myDev.deviceTypeId)
                .build());
    }

    private void CheckAppVersion() {
        // The flag is set before the request, so a failed check is not repeated during this
        // process.
        hasCheckedUpdateAvailable = true;
        String platformName = "android_national";
        // Relative path "Maintenance/AppVersion/android_national", passed to Network.get.
        String baseUrl = "Maintenance/AppVersion/" + platformName;
        // The tag "checkingForUpdates" must match the one dismissed in onFinish.
        utils.showLoadingDialog(null, "Checking for updates",
                "checkingForUpdates");
        Network.get(this, baseUrl,
                null, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String jsonStringResult = new String(bytes);

                    // The body is decoded with the platform default charset and passed whole to
                    // PhoneConfigService; a toast appears only when it reports a newer version.
                    if (PhoneConfigService.
                            CheckIfThereIsANewerVersion(ChooseDeviceActivity.this,
                                    jsonStringResult)) {
                        //there is update available
                        String message = "There is an update available on the Play Store";
                        Utils.ShowToast(ChooseDeviceActivity.this, message,
                                Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public Boolean onFailure(int i, Header[] headers, byte[] bytes,
                                     Throwable throwable) {
                return false;
            }

            @Override
            public void onFinish() {
                // Runs after success and after failure, so the loading dialog is always closed.
                utils.dismissLoadingDialog("checkingForUpdates");
            }
        });
    }

    /**
     * Reloads the device list, as pull down to refresh does.
     */
    public void RefreshDevices() {
        getMyDevices();
    }

    /**
     * Shows the progress UI and hides the main view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views are made visible before fading so the change can be seen. With show
            // false, the progress view fades to alpha 0 and then becomes GONE, while MainView
            // fades to alpha 1 and stays VISIBLE.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            ProgressView.setVisibility(View.VISIBLE);
            ProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            MainView.setVisibility(View.VISIBLE);
            MainView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new
                    AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    MainView.setVisibility(show ? View.GONE : View.VISIBLE);
                }

            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            ProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            MainView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * This method modifies the UI to match the ViewState that is passed into the method.
     */
    private void showViewForActivity(ViewState state) {
        // MainView is forced visible in case showProgress left it GONE.
        MainView.setVisibility(View.VISIBLE);

        // Each state shows exactly one of the three inner views and hides the other two.
        switch (state) {
            case NO_LINKED_DEVICES: {
                MainViewInner.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                noDevices.setVisibility(View.VISIBLE);
                break;
            }
            case ERROR_LOADING_DEVICES: {
                MainViewInner.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                noDevices.setVisibility(View.GONE);
                break;
            }
            case DISPLAY_LINKED_DEVICES: {
                MainViewInner.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                noDevices.setVisibility(View.GONE);
                break;
            }
            default: {
                //if reached here,
                //something is wrong
                break;
            }
        }
    }

    /**
     * Ignores its argument and returns Global.Promo_National.
     */
    private int GetIntro(int def) {
        return Global.Promo_National;
    }
}
