/*
 * Base fragment for device control screens. Subclasses call Init with the device, partition and
 * position, then call this class's onCreateView(View) to build helpers, look up the partition name
 * and set up the swipe-refresh indicator. A receiver built by SetupBroadcastReceiver is registered
 * in onResume and unregistered in onPause; while registered, it runs a status callback when a push
 * for this device reports an armed state that differs from the status adapter's. Two relay buttons
 * flip their shown state at once, send an on/off request to the server, and re-read relay status
 * two seconds after a success. CheckExitDelayAndRefresh reschedules a status refresh while an exit
 * delay lasts, bounded by an attempt count and a stopwatch.
 */
package com.syvolin.mobileapp.activities.deviceactivities.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.models.RenameTypeEnum;
import com.syvolin.mobileapp.models.deviceModels.rhino.TxcStatusResponse;
import com.syvolin.mobileapp.models.pushnotifications.AlarmNotification;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.notifications.NotificationMessageHandler;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.utils.Utils;
import com.syvolin.mobileapp.utils.dialogs.RenameItemDialogFragment;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;

public class BaseControlFragment extends Fragment {
    static String TAG = "BaseControlFragment";
    public Utils util; //provided in onCreateView

    /**
     * Static, so it is shared by every instance of this class and its subclasses; each
     * onCreateView call replaces it with a new repository.
     */
    protected static DeviceRepository deviceRepository; //Set through onCreateView()
    protected Context mContext; //Set through onCreateView()

    protected String partitionName; //Set through onCreateView()
    protected int position, partition; //passed in through Init()
    protected MyDevice device; //passed in through Init()

    protected Tracker fragTrack; //Set through onCreateView()
    protected Boolean isStatusLoading = false;
    /**
     * Set when a relay command request starts and cleared in that request's onFinish.
     */
    protected Boolean isCommandLoading = false;
    //Loading Indicator
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Hidden while SetRefresh shows the spinner and shown again when it stops; a null item is
     * skipped in both cases.
     */
    protected MenuItem refreshOption;

    //Tracks Entry/Exit Delay Refresh Attempts
    protected final int mMaxRetries = 15;
    /**
     * 90,000 ms (90 s), measured by the stopwatch from the first CheckExitDelayAndRefresh call;
     * together with mMaxRetries (15) it bounds exit-delay polling.
     */
    protected final int mRetryTimeout = (1000 * 90);
    /**
     * Delay between exit-delay polls; only SetRefreshDelay changes it. At the default 5000 ms, 15
     * attempts add 75 s of waiting, so the attempt cap is usually reached before the 90 s timeout
     * unless the refreshes themselves take long.
     */
    private int bRefreshDelay = 5000;
    /**
     * Counts refreshes scheduled since the last reset; it goes back to 0 when polling stops.
     */
    protected int mRefreshAttempts = 0;
    /**
     * Read by CheckExitDelayAndRefresh; polling continues only while this is true.
     */
    protected boolean mExitDelay = false;
    /**
     * Keeps repeated CheckExitDelayAndRefresh calls from restarting the timer, so the first base
     * time holds until StopStopWatch.
     */
    protected boolean mStopwatchStarted = false;
    /**
     * Created in code rather than found in the layout; this class uses it only to hold the base
     * time for elapsed measurement.
     */
    protected Chronometer mStopwatch; //Initialized in onCreateView

    //Broadcast Receiver and associated Variables
    protected BroadcastReceiver mBroadcastReceiver;
    /**
     * The most recent alarm read from a push broadcast.
     */
    protected AlarmNotification mAlarm;

    protected ViewStub controlButtonStub;

    //TXC Online
    CardView btnRelay1, btnRelay2;
    TextView txtRelay1, txtRelay2;
    /**
     * While set, GetFalconStatusFromServer returns without sending a request, so status reads
     * never overlap; cleared in that request's onFinish.
     */
    Boolean isFalconLoading = false;
    /**
     * Shown on/off state of each relay; SetButtonState keeps these in step with the button
     * backgrounds.
     */
    Boolean btnStateRelay1 = false;
    Boolean btnStateRelay2 = false;

    private static final String ACTIVE_PARTITION = "active_partition";

    ////Setup such as resume and createview sections. Pause and pauseListeners are sometimes necessary
    protected void Init(MyDevice device, int partition, int position){
        // Must run before onCreateView, which reads device.deviceId and partition.
        this.device = device;
        this.partition = partition;
        this.position = position;
    }

    /**
     * An overload, not the framework callback: a subclass calls it from its own onCreateView after
     * Init, passing a view that contains swipe_refresh_layout.
     */
    protected void onCreateView(View view){
        mContext = getContext();
        util = new Utils(mContext, getFragmentManager());
        deviceRepository = new DeviceRepository(getContext());
        fragTrack = Utils.getDefaultTracker(getContext());
        // May be empty, in which case GetArmCommandTitle falls back to the area number.
        partitionName = deviceRepository.getPartitionName(device.deviceId, partition);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        Utils.SetUpSwipeRefreshView(getActivity(), mSwipeRefreshLayout);
        // Scales the spinner in and moves it from an offset of 0 to 35 pixels from the top.
        mSwipeRefreshLayout.setProgressViewOffset(true, 0, 35);
        mStopwatch = new Chronometer(getContext());
    }

    /**
     * Registers whatever mBroadcastReceiver holds, so SetupBroadcastReceiver has to run before the
     * fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ///Register broadcast receiver
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, NotificationMessageHandler.BROADCAST_INTENT_FILTER);

    }

    @Override
    public void onPause() {
        // Undoes the registration made in onResume, so pushes only reach the screen while it is
        // resumed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    /**
     * Calling this again while the fragment is resumed replaces the field, and onPause then
     * unregisters only the new receiver.
     */
    public void SetupBroadcastReceiver(final BasePartitionStatusAdapter statusAdapter, final Runnable panelStatusCallback){
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ReceivePush(intent, statusAdapter, panelStatusCallback);
            }
        };
    }


    /**
     * Ignores the intent unless all three arguments are non-null; any exception while reading the
     * push is logged and swallowed.
     */
    private void ReceivePush(Intent intent, BasePartitionStatusAdapter statusAdapter, Runnable panelStatusCallback){
        if(intent != null && statusAdapter != null && panelStatusCallback != null){
            try{
                mAlarm = (AlarmNotification) intent.getSerializableExtra("alarm");
                Log.i(TAG, mAlarm.AlarmName + " Push Received");

                // The push counts as "armed" unless its name contains "disarmed". For example,
                // "Area Disarmed" (not armed) while IsArmed() is true gives false != true, so the
                // callback runs; "Away Armed" while already armed gives true != true and nothing
                // happens.
                if (mAlarm.DeviceId.equals(String.valueOf(device.deviceId))
                        && (!mAlarm.AlarmName.toLowerCase().contains("disarmed")) != statusAdapter.IsArmed()) {
                    //if push is for this device & partition status is different then current
                    panelStatusCallback.run();
                }
            }catch (Exception ex){
                Log.e(TAG, "", ex);
            }
        }
    }

    /**
     * Accepts only 1001–9999 ms; values such as 1000 or 10000 are ignored and the previous delay
     * stays.
     */
    protected void SetRefreshDelay(int milliseconds){
        if(milliseconds < 10000 && milliseconds > 1000){
            bRefreshDelay = milliseconds;
        }
    }

    /**
     * Builds a progress title. The arming commands give "Arming <name>", or "Arming Area <n>" when
     * there is no partition name; DisArm gives the disarming form; any other command returns the
     * command, a space and the partition number, for example "Panic 2".
     */
    protected String GetArmCommandTitle(String command){
        //arming statement ++ add partition name if exists
        String title = command + " " + partition;

        if(command == "AwayArm" ||
            command == "StayArm" ||
            command == "StayArm1" ||
            command == "StayArm2" ||
            command == "StayArm3" ||
            command == "SleepArm"){
            // For example, partition 2 with an empty name gives "Arming Area 2".
            title = TextUtils.isEmpty(partitionName) ? "Arming Area " + partition : "Arming " + partitionName;
        }
        else if(command == "DisArm"){
            title = TextUtils.isEmpty(partitionName) ? "Disarming Area " + partition : "Disarming " + partitionName;
        }

        return title;
    }


    //Setup TXC Controls
    protected void SetupFalconControlButtons(View view){
        // Expects the layout to contain both relay buttons and labels. Both buttons start shown as
        // off; the real relay state appears only after GetFalconStatusFromServer succeeds.
        btnRelay1 = view.findViewById(R.id.button_relay_one);
        btnRelay2 = view.findViewById(R.id.button_relay_two);
        txtRelay1 = view.findViewById(R.id.textView_relay_one_name);
        txtRelay2 = view.findViewById(R.id.textView_relay_two_name);

        //Relay Names
        txtRelay1.setText(deviceRepository.getOutputName(device.deviceId, 1));
        txtRelay2.setText(deviceRepository.getOutputName(device.deviceId, 2));

        //Set relay1 state (for more details check out the setButtonState method)
        btnRelay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ToggleRelay flips the shown state first and then sends the matching command.
                ToggleRelay(1);
            }
        });

        //Attach Long Press Listener for renaming relays
        btnRelay1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens a rename dialog for output 1, prefilled with the current
                // name.
                RenameItemDialogFragment dialog = RenameItemDialogFragment.newInstance(
                        device.deviceId, RenameTypeEnum.Output, "Output 1",
                        deviceRepository.getOutputName(device.deviceId, 1),
                        1);
                // After the rename, the repository is reinitialized before the label reads the
                // name again.
                dialog.SetOnDoneRenamingCallback(new Runnable() {
                    @Override
                    public void run() {
                        deviceRepository.reinitialize();
                        txtRelay1.setText(deviceRepository.getOutputName(device.deviceId, 1));
                    }
                });
                dialog.show(getFragmentManager(), null);
                // Returning true consumes the long press, so the click listener does not also
                // toggle the relay.
                return true;
            }
        });

        //Set relay2 state (for more details check out the setButtonState method)
        btnRelay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleRelay(2);
            }
        });

        //Attach Long Press Listener for renaming relays
        btnRelay2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RenameItemDialogFragment dialog = RenameItemDialogFragment.newInstance(
                        device.deviceId, RenameTypeEnum.Output, "Output 2",
                        deviceRepository.getOutputName(device.deviceId, 2),
                        2);
                dialog.SetOnDoneRenamingCallback(new Runnable() {
                    @Override
                    public void run() {
                        deviceRepository.reinitialize();
                        txtRelay2.setText(deviceRepository.getOutputName(device.deviceId, 2));
                    }
                });
                dialog.show(getFragmentManager(), null);
                return true;
            }
        });

        //Init
        SetButtonState(1, false);
        SetButtonState(2, false);
    }

    /**
     * Needs SetupFalconControlButtons to have run first, since that is where the label fields are
     * assigned.
     */
    protected void refreshFalconButtonNames(){
        txtRelay1.setText(deviceRepository.getOutputName(device.deviceId, 1));
        txtRelay2.setText(deviceRepository.getOutputName(device.deviceId, 2));
    }

    /**
     * Updates the state flag and the background together; ids other than 1 or 2 change nothing.
     */
    private void SetButtonState(int buttonId, boolean state){
        if(buttonId == 1){
            if(state){
                btnStateRelay1 = true;
                btnRelay1.setBackgroundResource(R.drawable.falcon_button_on);
            } else {
                btnStateRelay1 = false;
                btnRelay1.setBackgroundResource(R.drawable.falcon_button_off);
            }
        } else if (buttonId == 2){
            if(state){
                btnStateRelay2 = true;
                btnRelay2.setBackgroundResource(R.drawable.falcon_button_on);
            } else {
                btnStateRelay2 = false;
                btnRelay2.setBackgroundResource(R.drawable.falcon_button_off);
            }
        }
    }

    /**
     * Sends the opposite of the shown state. For example, relay 1 shown off is switched to on and
     * sent as ("1", "ON").
     */
    private void ToggleRelay(int button){
        switch(button){
            case 1:
                if(btnStateRelay1){
                    SetButtonState(1, false);
                    SendRelayCommandToServer("1", "OFF");
                } else {
                    SetButtonState(1, true);
                    SendRelayCommandToServer("1", "ON");
                }
                break;
            case 2:
                if(btnStateRelay2){
                    SetButtonState(2, false);
                    SendRelayCommandToServer("2", "OFF");
                } else {
                    SetButtonState(2, true);
                    SendRelayCommandToServer("2", "ON");
                }
                break;
            default:
                Log.e("BaseControlFragment", "Invalid Relay Number, cannot toggle");
        }
    }

    /**
     * For example, relay "1", state "ON" and device 42 give "Txc/Relay1ON/42". relay must be a
     * number string, because the failure handler parses it.
     */
    public void SendRelayCommandToServer(String relay, String state){
        if(!isCommandLoading){isCommandLoading = true;}
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        final Handler handler = new Handler();
        String requestUrl = "Txc/Relay" + relay + state + "/" + device.deviceId;
        Network.get(getContext(), requestUrl, null, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.i("Relay", "received ok response");
                Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                // Waits 2000 ms after a successful command before reading the relay status back.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        GetFalconStatusFromServer();
                    }
                }, 2000);
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if(errorResponse != null){Log.e("Relay", "received error response: " + new String(errorResponse));}
                Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                Utils.ShowToast(getContext(), "Relay Toggle Failed", Toast.LENGTH_SHORT);
                // The button shows the state it had before the failed command.
                SetButtonState(Integer.parseInt(relay), !state.equals("ON"));
                return false;
            }

            @Override
            public void onFinish() {
                // Runs once the request ends, clearing the flag and dismissing the loading dialog.
                isCommandLoading = false;
                util.dismissLoadingDialog();
            }
        });
    }

    /**
     * A call made while an earlier status request is still in flight is dropped rather than
     * queued.
     */
    public void GetFalconStatusFromServer(){
        if(!isFalconLoading) {
            isFalconLoading = true;
            String requestUrl = "Txc/GetStatus/" + device.deviceId;
            Network.get(getContext(), requestUrl, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.i("getFalconStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    // De Serialize Response
                    // Relay1 and Relay2 from the response become the shown on/off state of the two
                    // buttons.
                    TxcStatusResponse txcStatusResponse = new Gson().fromJson(new String(response), TxcStatusResponse.class);
                    //update relay buttons
                    SetButtonState(1, txcStatusResponse.Relay1);
                    SetButtonState(2, txcStatusResponse.Relay2);
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                    if(errorResponse != null){Log.e("getFalconStatus", "received error response: " + new String(errorResponse));}
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    // The toast is shown only while the fragment is attached to an activity; the
                    // failure sound plays either way.
                    if(getActivity() != null) {
                        Utils.ShowToast(getContext(), "Device Refresh Failed", Toast.LENGTH_SHORT);
                    }
                    return false;
                }

                @Override
                public void onFinish() {
                    isFalconLoading = false;
                }
            });
        }
    }

    /**
     * Showing is posted to the layout's message queue and skipped if the spinner is already
     * running; hiding happens at once and shows the refresh menu item again.
     */
    protected void SetRefresh(boolean refreshState){
        if(refreshState){
            if(!mSwipeRefreshLayout.isRefreshing()){
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshOption != null) {
                            refreshOption.setVisible(false);
                        }

                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }else{
            mSwipeRefreshLayout.setRefreshing(false);
            if (refreshOption != null) {
                refreshOption.setVisible(true);
            }
        }
    }

    /**
     * Each call schedules at most one run of refreshStatus, so polling continues only if
     * refreshStatus calls back into this method. It stops once mExitDelay is false, 15 attempts
     * have been made, or 90 s have passed; stopping resets the count.
     */
    protected void CheckExitDelayAndRefresh(Runnable refreshStatus){
        StartStopWatch();

        Log.d("----EXIT_DELAY", String.valueOf(mExitDelay));
        Log.d("----REFRESH_ATTEMPTS", String.valueOf(mRefreshAttempts));
        Log.d("----TIME_START", String.valueOf(GetElapsedTime()));

        if (GetElapsedTime() < mRetryTimeout && mRefreshAttempts  < mMaxRetries  && mExitDelay){
            mRefreshAttempts++;
            new Handler().postDelayed(refreshStatus, bRefreshDelay);
        }
        else {
            mRefreshAttempts = 0;
            // Clears mStopwatchStarted, so the next exit delay starts a fresh timer.
            StopStopWatch();

            // The base is unchanged by StopStopWatch, so this logs the total time since polling
            // began.
            Log.d("----TIME_STOP", String.valueOf(GetElapsedTime()));
        }
    }

    private void StartStopWatch(){
        if(!mStopwatchStarted){
            // Elapsed time is measured from this base.
            mStopwatch.setBase(SystemClock.elapsedRealtime());
            mStopwatch.start();
            mStopwatchStarted = true;
        }
    }

    private void StopStopWatch(){
        if(mStopwatchStarted) {
            mStopwatch.stop();
            mStopwatchStarted = false;
        }
    }

    private long GetElapsedTime(){
        return SystemClock.elapsedRealtime() - mStopwatch.getBase();
    }
}
