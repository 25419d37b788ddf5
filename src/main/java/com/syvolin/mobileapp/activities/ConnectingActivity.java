/*
 * Shows a connecting screen for one alarm device, asks for a panel code through a dialog when the
 * device type needs one, and posts an open-connection request carrying the code and the caller's
 * location. On success it picks the panel screen that matches the device type id, starts it and
 * closes itself. On failure it switches to a retry layout. The private ViewState method sets the
 * progress bar, status text and the two buttons for each of four states. The static busyConnecting
 * flag stops a second instance from connecting at the same time. onStop cancels requests, and
 * onRestart reopens a connection that was still under way.
 */
package com.syvolin.mobileapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvolin.mobileapp.Global;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.dsc.DscPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.dscPower.DscPowerPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.fsk.FalconActivity;
import com.syvolin.mobileapp.activities.deviceactivities.ids.Ids805.IdsPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.ids.Ids805fkb.IdsFkbPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.ids.xseries.IdsXseriesPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.ids.xseriesfkb.IdsXFkbPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.paradox.ParadoxPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.rhino.Rhino68PanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.rhino.RhinoPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.risco.RiscoLightPanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.texecom.TexecomPanelActivity;
import com.syvolin.mobileapp.models.ConnectionResponse;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.network.ResponseErrorHandler;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.utils.Utils;
import com.syvolin.mobileapp.utils.dialogs.EnterUDLCodeDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

public class ConnectingActivity extends AppCompatActivity {
    public String TAG = "ConnectingActivity";

    private ProgressBar progressBar;
    private TextView txtView;
    private Button btnRetry;
    private Button btnCode;
    private ImageView imageViewCompany;
    private MyDevice device;
    private long deviceId;
    private DeviceRepository deviceRepository;

    /**
     * Null until EnterPanelCode accepts a code, and null for device types that need no code. The
     * stored value is reused by RetryButton and onRestart, and it is passed to the panel screen.
     */
    private String panelCode = null;
    /**
     * Incremented once for each failed connection request. Any value above zero makes leaving the
     * screen offer the rating dialog.
     */
    private int errorCount = 0;

    String lon;
    String lat;
    String acc;
    /**
     * Static, so it is shared by every instance of this activity in the process. onCreate closes a
     * new instance at once while it is true.
     */
    public static boolean busyConnecting;
    /**
     * -1 means no server error code is recorded. OnError stores the parsed customerErrorCode,
     * OnSuccess resets it, and CodeButton branches on it.
     */
    private int previousNetworkErrorCode = -1;
    private Tracker mTracker;
    SharedPreferences sharedPreferences;
    /**
     * Shown before the logo request runs, and used again as the placeholder and error image for
     * the downloaded logo.
     */
    private int defaultImage = R.drawable.connect_icon;

    /**
     * Each constant selects one of the four button and progress layouts that the private ViewState
     * method applies.
     */
    enum ViewState {
        Initial(1), BusyConnecting(2), Retry(3), RetryWithOutPanelCode(4);
        private int value;

        ViewState(int value) {
            this.value = value;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);

        progressBar = findViewById(R.id.connectingActivity_progressBar);
        txtView = findViewById(R.id.connectingActivity_textView);
        btnRetry = findViewById(R.id.connectingActivity_button_retry);
        btnCode = findViewById(R.id.connectingActivity_button_enterCode);
        imageViewCompany = findViewById(R.id.connecting_imageView_ProtectedBy);
        deviceRepository = new DeviceRepository(this);

        // The screen starts in the Initial layout. OpenConnection or the code dialog moves it on
        // from there.
        ViewState(ViewState.Initial);

        // The launching intent must carry extras, because getExtras() is dereferenced directly.
        // When the id extra is absent it falls back to -1.
        deviceId = getIntent().getExtras().getLong("CONNECTING_ACTIVITY_DEVICE_ID", -1);
        // A serialized device in the intent takes precedence. Only when it is missing is the
        // repository synced and the device looked up by id.
        device = (MyDevice) getIntent().getSerializableExtra("CONNECTING_ACTIVITY_DEVICE");
        if (device == null) {
            deviceRepository.SyncDevicesWithServerIfNeeded();
            device = deviceRepository.getUsersDevice(deviceId);
        }

        //Get Lat and Long from intent
        lon = getIntent().getExtras().getString("CONNECTING_ACTIVITY_LOC_LON", null);
        // Any of the three location strings may be null. They are posted unchanged with the
        // connection request.
        lat = getIntent().getExtras().getString("CONNECTING_ACTIVITY_LOC_LAT", null);
        acc = getIntent().getExtras().getString("CONNECTING_ACTIVITY_LOC_ACC", null);

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // OnSuccess reads this preferences file to decide whether the panel code still needs
        // exporting.
        sharedPreferences = getSharedPreferences("COM.FSKNETWORKKS.PREFERENCE.KEY", MODE_PRIVATE);
        // With no resolved device, or a device id of -1, no connection starts and no title or logo
        // is set, so the Initial layout stays.
        if (device != null && device.deviceId != -1) {
            // If a connection or code dialog is already marked busy, this instance calls finish
            // instead of starting a second attempt. The title and logo lines below still run,
            // because finish() does not return early.
            if (!busyConnecting) {
                // Device types that need no code connect at once with a null code. For the other
                // types the connection starts later, from EnterPanelCode.
                if (Utils.DeviceTypeDoesNotRequiresPanelCode(device.deviceTypeId)) {
                    OpenConnection(device.deviceId, null);
                } else {
                    showPanelCodeDialog(false);
                }
            } else {
                finish();
            }

            setTitle("Connecting to " + device.name);
            GetMarketingImage();
        }

        mTracker = Utils.getDefaultTracker(this);
        mTracker.setScreenName("Activity~Connecting");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Requests are cancelled by context, and clearing the flag lets a later instance connect.
        // The progress bar is left as it is, so onRestart can see that an attempt was interrupted.
        Network.cancelRequests(this);
        busyConnecting = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A connection that onStop cancelled while under way is opened again.
        if (progressBar.getVisibility() == View.VISIBLE) {
            // The progress bar is only visible after OpenConnection has run, and that needs a
            // resolved device, so device is non-null here.
            OpenConnection(device.deviceId, panelCode);
        }
    }

    @Override
    public void onBackPressed() {
        // The same cleanup as onStop, done before the dialogs are handled.
        Network.cancelRequests(this);
        busyConnecting = false;

        RemoveUdlDialog();
        showUserRatingDialog();

        super.onBackPressed();
    }

    private void RemoveUdlDialog() {
        // Looks up the fragment by the same tag that showPanelCodeDialog passes to show().
        Fragment prev = getSupportFragmentManager().findFragmentByTag(EnterUDLCodeDialogFragment.FragmentTag);
        if (prev != null) {
            getSupportFragmentManager().beginTransaction().remove(prev).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Same as clicking the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The rating dialog is offered first, then finish. onStop then cancels the
                // requests and clears the busy flag.
                showUserRatingDialog();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showUserRatingDialog() {
        // For example, one failed attempt followed by back or home offers the rating dialog for
        // this device id. With no failures nothing is shown.
        if (errorCount > 0) {
            Utils.showRatingDialog(this, device.deviceId, null);
        }
    }

    private void showPanelCodeDialog(boolean failedLogin) {
        // Set while the dialog is open so that a new instance closes in onCreate. It is cleared by
        // the connection callbacks, onStop or back.
        busyConnecting = true;
        EnterUDLCodeDialogFragment dialog = new EnterUDLCodeDialogFragment();
        Bundle bundle = new Bundle();
        // True when the dialog is reopened after a rejected code: one too long in EnterPanelCode,
        // or server error code 41 in CodeButton.
        bundle.putBoolean("failedLogin", failedLogin);
        bundle.putLong("CONNECTING_ACTIVITY_DEVICE_ID", device.deviceId);

        bundle.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", "Enter Panel Code");
        bundle.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", "");

        dialog.setArguments(bundle);
        dialog.setCancelable(true);
        // The cancel callback closes the screen through onEnterUdlDialogCanceled.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onEnterUdlDialogCanceled();
            }
        });

        // This tag is what lets RemoveUdlDialog find and remove the dialog later.
        dialog.show(getSupportFragmentManager(), EnterUDLCodeDialogFragment.FragmentTag);
        Utils.PlaySoundWithMediaPlayer(this, R.raw.echo_affirm1);
    }

    /**
     * Accepts codes of up to eight characters. A nine-character code shows a toast, reopens the
     * dialog with failedLogin set and leaves panelCode unchanged. A null argument would throw at
     * length().
     */
    public void EnterPanelCode(String udl) {
        if (udl.length() > 8) {
            Utils.ShowToast(getApplicationContext(), "You entered an incorrect code! " + panelCode, Toast.LENGTH_LONG);
            showPanelCodeDialog(true);
            return;
        }
        panelCode = udl;
        OpenConnection(device.deviceId, panelCode);
    }

    /**
     * Switches to the busy layout and posts the request. Every callback clears busyConnecting, so
     * the flag drops whichever way the request ends.
     */
    public void OpenConnection(long deviceId, String panelCode) {
        ViewState(ViewState.BusyConnecting);
        busyConnecting = true;
        RequestParams params = new RequestParams();

        params.put("deviceId", Long.toString(deviceId));
        // Sent as null for device types that connect without a code.
        params.put("panelCode", panelCode);
        params.put("Longitude", lon);
        params.put("Latitude", lat);
        params.put("Accuracy", acc);

        // The request is tied to this activity, which lets Network.cancelRequests(this) in onStop
        // and onBackPressed cancel it.
        Network.post(this, "deviceconnection/open/", params, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
                busyConnecting = false;
                try {
                    // An empty response object is used when there is no body. A parse exception
                    // passes null instead, and only the Rhino branch of OnSuccess reads the
                    // response.
                    ConnectionResponse connectionResponse = new ConnectionResponse();
                    if (response != null) {
                        String jsonResponse = new String(response);
                        connectionResponse = new Gson().fromJson(jsonResponse, ConnectionResponse.class);
                    }
                    OnSuccess(connectionResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    OnSuccess(null);
                }
            }

            @Override
            public Boolean onFailure(final int statusCode, final Header[] headers, final byte[] errorResponse, final Throwable e) {
                busyConnecting = false;
                // Each failed attempt counts toward the rating dialog shown on leaving.
                errorCount++;
                if (errorResponse != null) {
                    Log.e(TAG, "Failed to connect to device:" + new String(errorResponse));
                }
                OnError(e, errorResponse);
                return true;
            }

            @Override
            public void onFinish() {
                busyConnecting = false;
            }
        });
    }

    public void OnError(Throwable failure, byte[] error) {
        // A callback can arrive after the screen has started finishing, for example after back. In
        // that case the views and the error code are left untouched.
        if (!isFinishing()) {
            // Code-free types get the standalone Retry button, which calls RetryButton. The other
            // types get the code button relabelled Retry, which goes through CodeButton and may
            // reopen the dialog.
            if (Utils.DeviceTypeDoesNotRequiresPanelCode(device.deviceTypeId)) {
                ViewState(ViewState.RetryWithOutPanelCode);
            } else {
                ViewState(ViewState.Retry);
            }

            ResponseErrorHandler responseErrorHandler = new ResponseErrorHandler();
            responseErrorHandler.HandelError(failure, error);

            if (responseErrorHandler.httpResponseError == null) {
                previousNetworkErrorCode = -1;
            } else {
                // This code is kept for CodeButton. For example, 41 makes the next tap reopen the
                // dialog with failedLogin set.
                previousNetworkErrorCode = responseErrorHandler.httpResponseError.customerErrorCode;
            }
        }
    }

    public void OnSuccess(ConnectionResponse response) {
        if (!isFinishing()) {
            Intent deviceActivity = null;
            // Maps the device type id to a panel screen. Several ids share one screen, and an id
            // with no screen leaves deviceActivity null.
            switch (device.deviceTypeId) {
                // No device page for this type
                case 0:
                    break;

                //FSK
                case Global.DeviceTypeId_Txc:
                case Global.DeviceTypeId_FalconGlobal:
                case Global.DeviceTypeId_FalconHybrid:
                case Global.DeviceTypeId_FalconFusion:
                    deviceActivity = new Intent(this, FalconActivity.class);
                    break;
                //Paradox
                case Global.DeviceTypeId_ParadoxMG50505:
                    deviceActivity = new Intent(this, ParadoxPanelActivity.class);
                    break;
                //Rhino
                case Global.DeviceTypeId_Rhino816:
                case Global.DeviceTypeId_Rhino232:
                case Global.DeviceTypeId_Rhino832:
                    // Only the Rhino types copy HasPanic. A null response, which happens when the
                    // body could not be parsed, gives false.
                    device.hasPanic = response != null && response.HasPanic;
                    deviceActivity = new Intent(this, RhinoPanelActivity.class);
                    break;

                //Rhino 68
                case Global.DeviceTypeId_Rhino68:
                    deviceActivity = new Intent(this, Rhino68PanelActivity.class);
                    break;

                //Risco
                case Global.DeviceTypeId_RISCO_LIGHT_SYS:
                case Global.DeviceTypeId_RISCO_LIGHT_PRO:
                    deviceActivity = new Intent(this, RiscoLightPanelActivity.class);
                    break;

                //DSC
                case Global.DeviceTypeId_DSC_NEO:
                    deviceActivity = new Intent(this, DscPanelActivity.class);
                    break;

                //DSC Power
                case Global.DeviceTypeId_DSC_POW:
                    deviceActivity = new Intent(this, DscPowerPanelActivity.class);
                    break;

                //Intruder X Series
                case Global.DeviceTypeId_IDS_X64:
                case Global.DeviceTypeId_IDS_X16:
                    deviceActivity = new Intent(this, IdsXseriesPanelActivity.class);
                    break;

                //Intruder FKB Series
                case Global.DeviceTypeId_IDS_FKB:
                    deviceActivity = new Intent(this, IdsFkbPanelActivity.class);
                    break;

                //Intruder XFKB Series
                case Global.DeviceTypeId_IDS_FKB_X64:
                case Global.DeviceTypeId_IDS_FKB_X16:
                    deviceActivity = new Intent(this, IdsXFkbPanelActivity.class);
                    break;

                //Intruder Series
                case Global.DeviceTypeId_IDS:
                    deviceActivity = new Intent(this, IdsPanelActivity.class);
                    break;

                //Texecom Series
                case Global.DeviceTypeId_Texecom:
                    deviceActivity = new Intent(this, TexecomPanelActivity.class);
                    break;

                // Finishes without choosing a screen. deviceActivity stays null, so the else
                // branch below also runs.
                default:
                    //Shouldn't really happen if connection was successful
                    finish();
                    break;
            }
            previousNetworkErrorCode = -1;

            if (deviceActivity != null) {
                // The panel code, possibly null, and the device, with hasPanic updated for Rhino,
                // are both handed to the panel screen.
                deviceActivity.putExtra("CONNECTING_ACTIVITY_DEVICE_UDL_CODE", panelCode);
                deviceActivity.putExtra("CONNECTING_ACTIVITY_DEVICE", device);

                // For device 42 the key checked is "PANEL_CODE_42". The code is exported only when
                // the preferences file has no such key yet.
                if (!sharedPreferences.contains("PANEL_CODE_" + device.deviceId)) {
                    Utils.ExportPanelCode(this, device.deviceId, panelCode);
                }

                progressBar.setVisibility(View.GONE);
                btnRetry.setVisibility(View.GONE);
                txtView.setText("Successfully connected. Opening device page...");
                startActivity(deviceActivity);
                // Finishing after the start means back on the panel screen does not return to this
                // one.
                finish();
            } else {
                // Only the progress bar is hidden. The status text and buttons keep their
                // busy-state values.
                progressBar.setVisibility(View.GONE);
                new Intent(this, ChooseDeviceActivity.class);
            }
        }
    }

    /**
     * Reuses the stored panelCode, which is null for code-free types, and returns to the busy
     * layout before posting again.
     */
    public void RetryButton(View view) {
        ViewState(ViewState.BusyConnecting);
        OpenConnection(device.deviceId, panelCode);
    }

    public void CodeButton(View view) {
        // Error code 41 reopens the dialog as a failed login. Any other code reopens a fresh
        // dialog only for types that need a code. A code-free type gets no dialog and simply
        // returns to the Initial layout.
        if (previousNetworkErrorCode == 41) {
            showPanelCodeDialog(true);
        } else if (!Utils.DeviceTypeDoesNotRequiresPanelCode(device.deviceTypeId)) {
            showPanelCodeDialog(false);
        }

        ViewState(ViewState.Initial);
    }

    /**
     * Closing the screen lets onStop clear the busy flag that showPanelCodeDialog set.
     */
    private void onEnterUdlDialogCanceled() {
        finish();
    }

    private void ViewState(ViewState value) {
        // Only BusyConnecting keeps the screen awake. Initial does not reset the code button
        // label, so after a Retry state the button keeps the text "Retry".
        switch (value) {
            case Initial:
                Utils.KeepScreenAwake(this, false);
                progressBar.setVisibility(View.GONE);
                txtView.setVisibility(View.VISIBLE);
                txtView.setText("Enter Panel Code");
                btnRetry.setVisibility(View.GONE);
                btnCode.setVisibility(View.VISIBLE);
                break;
            case BusyConnecting:
                Utils.KeepScreenAwake(this, true);
                progressBar.setVisibility(View.VISIBLE);
                txtView.setVisibility(View.VISIBLE);
                txtView.setText("Connecting to device...");
                btnRetry.setVisibility(View.GONE);
                btnCode.setVisibility(View.GONE);
                break;
            case Retry:
                Utils.KeepScreenAwake(this, false);
                progressBar.setVisibility(View.GONE);
                txtView.setVisibility(View.VISIBLE);
                btnRetry.setVisibility(View.GONE);
                txtView.setText("Connection attempt failed.");
                btnCode.setVisibility(View.VISIBLE);
                btnCode.setText("Retry");
                break;
            case RetryWithOutPanelCode:
                Utils.KeepScreenAwake(this, false);
                progressBar.setVisibility(View.GONE);
                txtView.setVisibility(View.VISIBLE);
                btnRetry.setVisibility(View.VISIBLE);

                txtView.setText("Connection attempt failed.");
                btnCode.setVisibility(View.INVISIBLE);
                btnRetry.setText("Retry");
                break;
        }
    }

    /**
     * Shows the default image at once, then requests the company logo id for the device 500 ms
     * later. The id is appended to a storage base taken from the "mobileapp.storage" system
     * property, or its built-in fallback.
     */
    public void GetMarketingImage () {
        // The handler is created on the thread that calls this method, here onCreate's main
        // thread, so the delayed Runnable runs there too.
        final Handler handler = new Handler();
        Picasso.with(this).load(defaultImage).into(imageViewCompany);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Network.get(ConnectingActivity.this, "/company/GetCompanyLogoIdForDevice/" + device.deviceId, null, new AsyncErrorResponseHandler() {
                        @Override
                        public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
                            String jsonResponse = new String(response);
                            // An empty body or the literal text null leaves the default image in
                            // place.
                            if (!Utils.StringIsNullOrEmpty(jsonResponse) && !jsonResponse.equalsIgnoreCase("null")) {
                                // Strips the JSON string quotes, so a body of "42" in quotes
                                // becomes 42 before it is appended.
                                String imageId = jsonResponse.replace("\"", "");
                                Picasso.with(ConnectingActivity.this).load(System.getProperty("mobileapp.storage", "https://api.storage.example/api/storage/view/") + imageId).placeholder(defaultImage).error(defaultImage).into(imageViewCompany);
                            }
                        }

                        @Override
                        public Boolean onFailure(final int statusCode, final Header[] headers, final byte[] errorResponse, final Throwable e) {
                            if (errorResponse != null) {
                                Log.e(TAG, "Failed to get latest image :" + new String(errorResponse));
                            }
                            // A failed logo request also goes through OnError. That switches the
                            // screen to a retry layout and records the error code, but errorCount
                            // is not incremented.
                            OnError(e, errorResponse);
                            return true;
                        }

                        @Override
                        public void onFinish() {
                            // The logo request's completion clears the shared busy flag as well.
                            busyConnecting = false;
                        }
                    });
                }
                catch (Exception e) {
                    // Exceptions thrown while starting the logo request fall back to the default
                    // image.
                    Log.e(TAG, "Error occurred in fetching image", e);
                    Picasso.with(ConnectingActivity.this).load(defaultImage).into(imageViewCompany);
                }
            }
        }, 500);
    }
}
