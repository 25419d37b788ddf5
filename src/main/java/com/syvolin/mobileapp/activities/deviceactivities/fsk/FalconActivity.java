/*
 * Shows one relay-controller device. The activity reads a MyDevice from the launching intent,
 * titles the toolbar with its name and hosts FalconFragment, which does the device work. The
 * fragment requests a status endpoint, parses the JSON with Gson into a TxcStatusResponse and
 * feeds it to two grid adapters and two relay buttons. Tapping a relay sends an ON or OFF command
 * and fetches status two seconds after a success; long-pressing a relay renames its output. The
 * disconnect and refresh menu items reach the fragment because the activity returns false for
 * them, and the isLoading and isCommandLoading flags keep status requests from overlapping and
 * show the command dialog once.
 */
package com.syvolin.mobileapp.activities.deviceactivities.fsk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.NotificationActivity;
import com.syvolin.mobileapp.activities.deviceactivities.rhino.ViewPagerListener;
import com.syvolin.mobileapp.adapters.FalconInputAdapter;
import com.syvolin.mobileapp.adapters.FalconStatusAdapter;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.models.RenameTypeEnum;
import com.syvolin.mobileapp.models.deviceModels.rhino.TxcStatusResponse;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.utils.Utils;
import com.syvolin.mobileapp.utils.dialogs.RenameItemDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;

/**
 * Host activity; onCreate dereferences the intent extras and the device they carry directly, so
 * the launching intent must hold a serializable MyDevice under the CONNECTING_ACTIVITY_DEVICE key.
 */
public class FalconActivity extends AppCompatActivity
{
    static String TAG = "FalconActivity"; // debug tag
    /**
     * Device from the intent; its name titles the toolbar and the notification screen, and its id
     * is handed to the fragment.
     */
    private MyDevice _device;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_falcon);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        _device = (MyDevice)extras.getSerializable("CONNECTING_ACTIVITY_DEVICE");
        // region Actionbar Setup
        final Toolbar toolbar = findViewById(R.id.app_bar);
        toolbar.setTitle(_device.name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // endregion

        //Add the falcon fragment
        // A recreated screen gets its fragment back from the saved state.
        View view = findViewById(R.id.fragment_layout);
        // Adding the fragment again on recreation would put a second copy in the same container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(view.getId(), FalconFragment.newInstance(_device.deviceId), "falconFragment").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_falcon,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Goes to the parent activity declared for this one and finishes this screen.
                NavUtils.navigateUpFromSameTask(this);
                break;
            // Handled by the fragment
            case R.id.menu_disconnect:
                // Returning false lets the menu dispatch continue to fragments, whose
                // onOptionsItemSelected performs the disconnect; the fragment takes part in this
                // because it calls setHasOptionsMenu.
                return false;
            case R.id.menu_notification:
                showNotificationDialog();
                return true;
            // Handled by the fragment
            case R.id.menu_refresh:
                return false;
        }

        // Home, after its break, and any unmatched item go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void showNotificationDialog()
    {
        // Launches the notification screen for this device, passing its id and name.
        startActivity(NotificationActivity.newInstance(this, _device.deviceId, _device.name, 2));
    }

    /**
     * Device controls. All network calls use the static deviceId and the helpers and views created
     * in onCreateView, so they are only usable once the view exists.
     */
    public static class FalconFragment extends Fragment implements ViewPagerListener
    {
        /**
         * Static, so it is shared by every instance of this fragment; each onCreate overwrites it
         * from that instance's arguments.
         */
        static long deviceId;
        //View items
        RecyclerView recyclerViewInputs;
        RecyclerView recyclerViewDeviceStatus;
        CardView btnRelay1;
        CardView btnRelay2;
        TextView   txtRelay1;
        TextView   txtRelay2;

        //Adapter declarations
        FalconStatusAdapter deviceStatusAdapter;
        FalconInputAdapter inputAdapter;



        //Variables
        Utils utils;
        DeviceRepository deviceRepository;

        Context mContext;
        SwipeRefreshLayout mSwipeRefreshLayout;

        /**
         * These flags mirror the last state passed to SetButtonState; ToggleRelay reads them to
         * decide whether to send ON or OFF.
         */
        Boolean btnStateRelay1 = false; // On false, Off True
        Boolean btnStateRelay2 = false; // On false, Off True
        /**
         * Set while a status request is in flight; GetDeviceStatusFromServer ignores calls while
         * it is true, and the request's onFinish clears it.
         */
        Boolean isLoading = false;
        /**
         * Gates only the loading dialog for relay commands; the command request itself is still
         * sent while it is true.
         */
        Boolean isCommandLoading = false;

        // region Analytics declarations
        Tracker mTracker; //Analytics tracker
        // endregion

        public static FalconFragment newInstance(long deviceId)
        {
            // The device id travels in the arguments bundle so the framework can restore it when
            // it recreates the fragment; onCreate reads it back.
            FalconFragment fragment = new FalconFragment();
            Bundle args = new Bundle();
            args.putLong("deviceId", deviceId);
            fragment.setArguments(args);

            return(fragment);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            Log.i(FalconActivity.TAG + "Inputs", "Resume Auto Refresh");
            // Refreshes each time the fragment resumes; if this overlaps the refresh started in
            // onActivityCreated, the isLoading guard drops whichever call comes second while the
            // first is pending.
            GetDeviceStatusFromServer();
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Lets this fragment receive the options-menu items that the activity returns false
            // for.
            setHasOptionsMenu(true);
            Bundle args = this.getArguments();
            // Falls back to 0 when the key is missing.
            deviceId = args.getLong("deviceId", 0);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            // Runs after onCreateView, so the adapters, buttons, labels and deviceRepository used
            // here already exist.
            GetDeviceStatusFromServer();
            inputAdapter.setDeviceId(deviceId);
            // Relay labels come from the names DeviceRepository stores for outputs 1 and 2 of this
            // device.
            txtRelay1.setText(deviceRepository.getOutputName(deviceId, 1));
            txtRelay2.setText(deviceRepository.getOutputName(deviceId, 2));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_falcon_control, container, false);
            mContext = getActivity();
            //region Swipe Refresh layout
            mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
            Utils.SetUpSwipeRefreshView(mContext, mSwipeRefreshLayout);
            // The spinner starts 100 px and ends 200 px from the top, with a scale-in animation.
            mSwipeRefreshLayout.setProgressViewOffset(true, 100, 200);
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener()
                    {
                        @Override
                        public void onRefresh()
                        {
                            Log.i(FalconActivity.TAG + "Status", "mSwipe Refresh, get falcon status from server");
                            GetDeviceStatusFromServer();
                            // A swipe both fetches status and records an analytics event; mTracker
                            // is assigned further down in onCreateView, before the user can swipe.
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("FalconStatusRefresh")
                                    .setAction("Swipe")
                                    .build());
                        }
                    }
            );
            //endregion

            //region Grid View
            InitRecyclerViews(view);
            //endregion

            utils = new Utils(mContext, getFragmentManager());
            // utils supplies the loading dialog used by command and disconnect calls;
            // deviceRepository supplies the stored output names.
            deviceRepository = new DeviceRepository(mContext);

            //region Buttons init
            btnRelay1 = view.findViewById(R.id.button_relay_one);
            btnRelay2 = view.findViewById(R.id.button_relay_two);
            txtRelay1 = view.findViewById(R.id.textView_relay_one_name);
            txtRelay2 = view.findViewById(R.id.textView_relay_two_name);

            // A short tap toggles the relay; a long press, set up below, renames it.
            btnRelay1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ToggleRelay(1);
                }
            });

            btnRelay2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ToggleRelay(2);
                }
            });

            btnRelay1.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View clickedView)
                {
                    // The dialog gets output 1's current name and index 1; when renaming finishes,
                    // the callback rereads the stored name and updates the label.
                    RenameItemDialogFragment dialogFragment = RenameItemDialogFragment.newInstance(deviceId, RenameTypeEnum.Output, "Output 1", deviceRepository.getOutputName(deviceId, 1), 1);
                    dialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run()
                        {
                            txtRelay1.setText(new DeviceRepository(getContext()).getOutputName(deviceId,1));
                        }
                    });
                    dialogFragment.show(getFragmentManager(), null);
                    return true;
                }
            });

            btnRelay2.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View clickedView)
                {
                    RenameItemDialogFragment dialogFragment = RenameItemDialogFragment.newInstance(deviceId, RenameTypeEnum.Output, "Output 2", deviceRepository.getOutputName(deviceId, 2), 2);
                    dialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run()
                        {
                            txtRelay2.setText(new DeviceRepository(getContext()).getOutputName(deviceId,2));
                        }
                    });
                    dialogFragment.show(getFragmentManager(), null);
                    return true;
                }
            });

            // Both buttons start in the false state until the first status response supplies
            // Relay1 and Relay2.
            SetButtonState(1, false);
            SetButtonState(2, false);
            //endregion

            // region Analytics
            // Get tracker.
            mTracker = Utils.getDefaultTracker(getContext());

            // Set screen name.
            mTracker.setScreenName("Fragment~Falcon");

            // Send a screen view.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            //endregion

            return(view);
        }

        /**
         * Flips the button immediately from the cached flag, before the server answers; after a
         * successful command, the delayed status refresh sets the button to the reported state,
         * while after a failure it keeps the flipped look until the next refresh. A relay number
         * other than 1 or 2 only logs an error.
         */
        private void ToggleRelay(int relayNumber)
        {
            //Toggle relay
            if (relayNumber == 1)
            {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("DeviceCommand")
                        .setAction("RelayToggle")
                        .setValue(1)
                        .build());

                // Example: btnStateRelay1 is false, so SetButtonState(1, true) runs and command
                // "ON" is sent, giving the path Txc/Relay1ON/<deviceId>.
                if (btnStateRelay1)
                {
                    SetButtonState(1, false);
                    SendRelayCommandToServer("1", "OFF");
                } else
                {
                    SetButtonState(1, true);
                    SendRelayCommandToServer("1", "ON");
                }
            } else if (relayNumber == 2)
            {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("DeviceCommand")
                        .setAction("RelayToggle")
                        .setValue(2)
                        .build());

                if (btnStateRelay2)
                {
                    SetButtonState(2, false);
                    SendRelayCommandToServer("2", "OFF");
                } else
                {
                    SetButtonState(2, true);
                    SendRelayCommandToServer("2", "ON");
                }
            } else
            {
                //ERROR, dont do nothing
                Log.e(TAG, "Invalid Relay Number, cannot toggle");
            }
        }

        /**
         * Stores isOn in the relay's flag and picks the background; true pairs with the drawable
         * named falcon_button_off and false with falcon_button_on, matching the field comments.
         * Numbers other than 1 or 2 change nothing.
         */
        private void SetButtonState(int relayNumber, boolean isOn)
        {
            if (relayNumber == 1)
            {
                if (isOn)
                {
                    btnStateRelay1 = true;
                    btnRelay1.setBackgroundResource(R.drawable.falcon_button_off);
                } else
                {
                    btnStateRelay1 = false;
                    btnRelay1.setBackgroundResource(R.drawable.falcon_button_on);
                }
            } else if (relayNumber == 2)
            {
                if (isOn)
                {
                    btnStateRelay2 = true;
                    btnRelay2.setBackgroundResource(R.drawable.falcon_button_off);
                } else
                {
                    btnStateRelay2 = false;
                    btnRelay2.setBackgroundResource(R.drawable.falcon_button_on);
                }
            }
        }

        //region Menu Items
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            // Disconnect closes the device connection and finishes the activity; refresh fetches
            // status again and logs an analytics event. Always returns false.
            switch(item.getItemId())
            {
                case R.id.menu_disconnect:
                    DisconnectDevice(deviceId);
                    break;
                case R.id.menu_refresh:
                    GetDeviceStatusFromServer();
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FalconStatusRefresh")
                            .setAction("Menu")
                            .build());
                    break;
            }

            return(false);
        }
        //endregion Menu Items

        private void InitRecyclerViews(View view)
        {
            recyclerViewInputs = view.findViewById(R.id.recyclerView_input_status);
            recyclerViewDeviceStatus = view.findViewById(R.id.recyclerView_device_status);

            recyclerViewInputs.setHasFixedSize(true);
            recyclerViewDeviceStatus.setHasFixedSize(true);

            inputAdapter = new FalconInputAdapter(mContext, getFragmentManager());
            // Each adapter starts with an empty TxcStatusResponse, so it has data before the first
            // status reply.
            inputAdapter.SetAdapterData(new TxcStatusResponse());

            deviceStatusAdapter = new FalconStatusAdapter(mContext);
            deviceStatusAdapter.SetAdapterData(new TxcStatusResponse());

            // Inputs are laid out in one column and device status in two.
            recyclerViewInputs.setLayoutManager(new GridLayoutManager(mContext, 1));
            recyclerViewInputs.setAdapter(inputAdapter);

            recyclerViewDeviceStatus.setLayoutManager(new GridLayoutManager(mContext, 2));
            recyclerViewDeviceStatus.setAdapter(deviceStatusAdapter);
        }

        //region Network Calls
        public void SendRelayCommandToServer(String relayNumber, String command)
        {
            // Only the first pending command opens the dialog; onFinish clears the flag and
            // dismisses it.
            if (!isCommandLoading)
            {
                isCommandLoading = true;
                utils.showLoadingDialog("Output " + relayNumber + " - Toggle", "");
            }

            // A Handler bound to the calling thread's looper; when called from the button clicks,
            // that is the main thread, so the delayed refresh runs there.
            final Handler handler = new Handler();
            // The path is built as "Txc/Relay" + number + command + "/" + id; for example relay
            // "2", command "OFF" and id 42 give Txc/Relay2OFF/42.
            Network.get(mContext, "Txc/Relay"+relayNumber+command+"/" + deviceId, null, new AsyncErrorResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response)
                {
                    Log.i(FalconActivity.TAG + " Relay", "received ok response");
                    // After a successful command, status is fetched 2000 ms later, so the buttons
                    // and grids then show what the server reports.
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);


                    //Wait and get device status
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            GetDeviceStatusFromServer();
                        }
                    }, 2000);

                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable e)
                {
                    // The body may be null on failure, so it is logged only when present; the deny
                    // sound and the toast happen either way.
                    if (response != null)
                    {
                        Log.e(FalconActivity.TAG + " Relay", "received error response: " + new String(response));
                    }
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    Utils.ShowToast(mContext, "Relay Toggle Failed", Toast.LENGTH_SHORT);
                    return false;
                }

                @Override
                public void onFinish()
                {
                    // Clearing the flag here lets the next command show the dialog again.
                    isCommandLoading = false;
                    utils.dismissLoadingDialog();
                }
            });
        }

        public void DisconnectDevice(long deviceId)
        {
            // The path is DeviceConnection/Close/<id>; the parameter shadows the static field, and
            // the menu passes that same field in.
            Network.get(mContext, "DeviceConnection/Close/" + deviceId, null, new AsyncErrorResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response)
                {
                    Log.i(FalconActivity.TAG + " Disconnect", "received ok response for disconnecting to the device.");
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable e)
                {
                    Log.i(FalconActivity.TAG + " Disconnect", "Received an error response for disconnecting to the device.");
                    return true;
                }

                @Override
                public void onFinish()
                {
                    // The response can arrive after the fragment has left its activity, so
                    // getActivity may return null; the dialog is dismissed and the screen finished
                    // only while an activity is present.
                    FragmentActivity activity = getActivity();
                    if (activity != null)
                    {
                        utils.dismissLoadingDialog();
                        activity.finish();
                    }
                }
            });
        }

        public void GetDeviceStatusFromServer()
        {
            // Overlapping calls are dropped, not queued, so a swipe during a pending request
            // relies on that request's result.
            if (!isLoading)
            {
                isLoading = true;
                // A swipe has already started the spinner; for other callers it is started here,
                // posted to the view's queue so it runs on the UI thread.
                if (!mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mSwipeRefreshLayout.setRefreshing(true);
                                }
                            }
                    );

                Network.get(mContext, "Txc/GetStatus/" + deviceId, null, new AsyncErrorResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response)
                    {
                        Log.i(FalconActivity.TAG + " getStatus", "received ok response");
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                        // The body is decoded as a string and mapped by Gson onto
                        // TxcStatusResponse; its Relay1 and Relay2 values then become the button
                        // states.
                        TxcStatusResponse statusResponse = new Gson().fromJson(new String(response), TxcStatusResponse.class);

                        //Set Adapter data
                        deviceStatusAdapter.SetAdapterData(statusResponse);
                        deviceStatusAdapter.notifyDataSetChanged();
                        inputAdapter.SetAdapterData(statusResponse);

                        SetButtonState(1, statusResponse.Relay1);
                        SetButtonState(2, statusResponse.Relay2);
                        // Re-enables the controls that a failed refresh disabled.
                        setAdapterViewsEnabled(true);
                    }

                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable e)
                    {
                        if (response != null)
                        {
                            Log.e(FalconActivity.TAG + " getStatus", "received error response: " + new String(response));
                        }
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                        // After a failed refresh, the grids, buttons and labels stay disabled
                        // until a later refresh succeeds.
                        setAdapterViewsEnabled(false);
                        Utils.ShowToast(mContext, "Device Refresh Failed", Toast.LENGTH_SHORT);
                        return false;
                    }

                    @Override
                    public void onFinish()
                    {
                        // Cleared when the request ends so the next refresh can run; the spinner
                        // is stopped by a posted call, like the one that started it.
                        isLoading = false;
                        mSwipeRefreshLayout.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                }
                        );
                    }
                });
            }
        }

        /**
         * Switches both adapters, both relay buttons and both labels together.
         */
        private void setAdapterViewsEnabled(boolean isEnabled)
        {
            deviceStatusAdapter.setEnabled(isEnabled);
            inputAdapter.setEnabled(isEnabled);
            btnRelay1.setEnabled(isEnabled);
            txtRelay1.setEnabled(isEnabled);
            btnRelay2.setEnabled(isEnabled);
            txtRelay2.setEnabled(isEnabled);
        }

        /**
         * ViewPagerListener callback; refreshes status when the fragment is shown.
         */
        @Override
        public void onFragmentDisplayed()
        {
            GetDeviceStatusFromServer();
        }
    }
}
