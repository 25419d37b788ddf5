/*
 * Drives an alarm panel screen built as a pager: page 0 lists zone states and each later page
 * controls one partition. The activity builds the pager, clears the panel-wide status that all
 * control pages share through static fields, and opens on page 1. Control pages fetch partition
 * status, plus panel status at most once a minute, and feed both into a status adapter. They also
 * post arm, stay-arm, disarm and reset commands, offering a reset first when the adapter says one
 * is needed. The zone page loads up to 32 zones into a grid and posts bypass toggles after a
 * confirmation dialog. Each fragment guards its requests with its own loading flag, so overlapping
 * taps and refreshes do not start a second request.
 */
package com.syvolin.mobileapp.activities.deviceactivities.risco;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvolin.mobileapp.Global;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.ABasePanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.base.BaseControlFragment;
import com.syvolin.mobileapp.activities.deviceactivities.base.BaseZoneFragment;
import com.syvolin.mobileapp.activities.deviceactivities.rhino.ViewPagerListener;
import com.syvolin.mobileapp.activities.deviceactivities.rhino.ZoneItemClickInterface;
import com.syvolin.mobileapp.models.ButtonTypeEnum;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.models.RenameTypeEnum;
import com.syvolin.mobileapp.models.deviceModels.risco.RiscoLightPanelStatus;
import com.syvolin.mobileapp.models.deviceModels.risco.RiscoLightPartitionStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.risco.RiscoLightZoneModel;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.services.EventBus.events.DevicesUpdatedEvent;
import com.syvolin.mobileapp.utils.Utils;
import com.syvolin.mobileapp.utils.dialogs.RenameItemDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Hosts the pager: the zone page at position 0 and one control page per partition after it. The
 * page count and titles come from the base class.
 */
public class RiscoLightPanelActivity extends ABasePanelActivity {

    /**
     * Static and package-visible, so both nested fragment classes use it as their log tag, often
     * with a suffix appended.
     */
    static String TAG = "RiscoLightPanelActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The adapter is handed over before super.onCreate, so it is already stored when the base
        // class's own onCreate runs.
        SetPageAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        super.onCreate(savedInstanceState);
        // Each panel screen reads its own panel's status first.
        ControlsSectionFragment.panelStatus = null;
        ControlsSectionFragment.panelStatusLastUpdated = new Date(0);

        // Set after super.onCreate. Every status path, command body, reset and bypass request in
        // this file sends this value as the panel code.
        bPanelCode = "1234";

        // Page 0 is the zone list, so index 1 opens the screen on the first partition's control
        // page.
        super.SetActivePage(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_panel_risco, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigates up first and still passes the item to the base class, whose result is
                // returned.
                NavUtils.navigateUpFromSameTask(this);
                return super.onOptionsItemSelected(item);
            case R.id.risco_panel_menu_disconnect:
                // Disconnects through the base class using the device id, then closes this screen.
                DisconnectDevice(RiscoLightPanelActivity.bDevice.deviceId);
                finish();
                return true;
            case R.id.risco_panel_menu_refresh:
                // Returning false leaves the item unhandled here, so Android passes it on to the
                // fragments' onOptionsItemSelected. There the zone page reloads zones and a
                // control page reloads panel status.
                return false;
            case R.id.risco_panel_menu_notification:
                // The dialog itself is provided by the base activity.
                showNotificationDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A control page for one partition: away, stay and disarm buttons with labels that can be
     * renamed, a status area filled by RiscoLightPartitionStatusAdapter, and a swipe refresh that
     * starts a status round.
     */
    public static class ControlsSectionFragment extends BaseControlFragment implements ViewPagerListener {

        /**
         * Android recreates fragments through this no-argument constructor, so all per-page state
         * travels in the arguments Bundle built by newInstance.
         */
        public ControlsSectionFragment() {

        }

        public static ControlsSectionFragment newInstance(MyDevice device, int partition, int fragmentPosition) {

            ControlsSectionFragment fragment = new ControlsSectionFragment();

            // Supply index input as an argument.
            Bundle args = new Bundle();
            // These three keys must match the ones read back in onCreate; a missing int falls back
            // to -1 there.
            args.putSerializable("device", device);
            args.putInt("partition", partition);
            args.putInt("position", fragmentPosition);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Static, so one panel-wide status and its timestamp are shared by every partition page.
         * Only a successful fetch replaces them, and each new screen starts them afresh.
         */
        public static RiscoLightPanelStatus panelStatus;
        /**
         * Starts at the epoch, so the first panel status request of a screen is never held back by
         * the 60 second throttle.
         */
        public static Date panelStatusLastUpdated = new Date(0);

        private CardView disArm;
        private CardView awayArm;
        private CardView stayArm1;

        private TextView disArmTextView;
        private TextView awayArmTextView;
        private TextView stayArm1TextView;

        private RiscoLightPartitionStatusAdapter panelStatusAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            Bundle args = getArguments();
            // The assignment inside the argument list stores the page position in the field before
            // Init receives it. An absent partition or position becomes -1.
            Init((MyDevice) args.getSerializable("device"), args.getInt("partition", -1), position = args.getInt("position", -1));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_risco_panel_control, container, false);

            // The stub is looked up before super.onCreateView, and setUpView inflates it after the
            // base class has processed the root view.
            controlButtonStub = rootView.findViewById(R.id.layout_stub_control_buttons);

            super.onCreateView(rootView);

            return setUpView(rootView);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Button labels are read again on resume because a rename may have changed them while
            // the page was hidden.
            refreshFalconButtonNames();
        }

        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG, "Start Displaying Control Fragment.");
            // Each time the page comes into view it starts a status round; the isStatusLoading
            // guard inside drops the call if a round is already running.
            GetPanelStatus();
            refreshFalconButtonNames();
            // Labels are read again because button names are stored per device, and a rename made
            // on another partition page only updates that page's text views.
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

            MenuItem renameItem = menu.findItem(R.id.risco_panel_menu_rename);
            // The title carries the partition number, so partition 2 shows "Rename Area 2".
            renameItem.setTitle("Rename Area " + partition);
            renameItem.setVisible(true);

            // Kept in a field for the base class, which this page's refresh calls go through.
            refreshOption = menu.findItem(R.id.risco_panel_menu_refresh);

            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.risco_panel_menu_rename:
                    // Both handled cases still return false, the same result as an unmatched item.
                    RenamePartition(bPanelCode);
                    return false;
                case R.id.risco_panel_menu_refresh:
                    GetPanelStatus();
                    // Records a menu-triggered refresh in the analytics tracker, separate from
                    // swipe refreshes, which are not tracked on this page.
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("PanelStatusRefresh").setAction("Menu").build());
                    return false;
            }
            return false;

        }

        /**
         * The dialog is prefilled with the partition's current name. When renaming is done, the
         * callback restarts this activity with the device extras and panelCode, then finishes the
         * current one, so every page is rebuilt and shows the new name.
         */
        protected void RenamePartition(final String panelCode) {
            // The refresh indicator is switched on while the dialog is open; the done callback
            // switches it off just before the restart.
            SetRefresh(true);
            RenameItemDialogFragment renamePartitionFragment = RenameItemDialogFragment.newInstance(device.deviceId, RenameTypeEnum.Partition, "Area", new DeviceRepository(getContext()).getPartitionName(device.deviceId, partition), partition);

            renamePartitionFragment.SetOnDoneRenamingCallback(new Runnable() {
                @Override
                public void run() {
                    Intent refresh = new Intent(getActivity(), RiscoLightPanelActivity.class);
                    refresh.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", device.deviceId);
                    refresh.putExtra("CONNECTING_ACTIVITY_DEVICE_TYPE_ID", device.deviceTypeId);
                    refresh.putExtra("CONNECTING_ACTIVITY_DEVICE_NAME", device.name);
                    refresh.putExtra("CONNECTING_ACTIVITY_DEVICE_NUMBER_PARTITIONS", device.maxNumberOfPartitions);
                    refresh.putExtra("CONNECTING_ACTIVITY_DEVICE_UDL_CODE", panelCode);
                    refresh.putExtra("CONNECTING_ACTIVITY_DEVICE", device);
                    SetRefresh(false);
                    getActivity().startActivity(refresh);
                    getActivity().finish();
                }
            });
            renamePartitionFragment.show(getFragmentManager(), null);
        }

        private View setUpView(View rootView) {

            // A ViewStub can be inflated only once, so setUpView must run once per created view.
            // The control layout is chosen just before that single inflate.
            controlButtonStub.setLayoutResource(R.layout.panel_controls_risco);
            View inflatedControlButtonStub = controlButtonStub.inflate();

            // The base class sets up its own buttons inside the inflated control layout before
            // this page wires up its own.
            SetupFalconControlButtons(inflatedControlButtonStub);

            // A swipe starts the same two-request status round as the menu and the post-command
            // reloads.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    GetPanelStatus();
                }
            });

            awayArm = inflatedControlButtonStub.findViewById(R.id.button_awayArm);
            disArm = inflatedControlButtonStub.findViewById(R.id.button_disArm);
            stayArm1 = inflatedControlButtonStub.findViewById(R.id.button_stayArm1);

            disArmTextView = inflatedControlButtonStub.findViewById(R.id.risco_textView_disarm);
            awayArmTextView = inflatedControlButtonStub.findViewById(R.id.risco_textView_awayArm);
            stayArm1TextView = inflatedControlButtonStub.findViewById(R.id.risco_textView_stayArm1);

            // The first labels are read here; onFragmentDisplayed and the rename callbacks read
            // them again later.
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));

            awayArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "awayArm Button Clicked");
                    // Away and stay arm pass true, so they go through the reset check. Disarm
                    // passes false, so it is never held up by a reset prompt.
                    SendCommand("AwayArm", GetArmCommandTitle("AwayArm"), true);
                }
            });

            disArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "disArm Button Clicked");
                    SendCommand("Disarm", GetArmCommandTitle("Disarm"), false);
                }
            });

            stayArm1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "stayArm Button Clicked");
                    SendCommand("StayArm", GetArmCommandTitle("StayArm"), true);
                }
            });

            awayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press on a label renames that button type. The callback reinitializes
                    // the repository before reading the name again, so the newly stored name is
                    // what appears.
                    RenameItemDialogFragment renameRiscoButtonFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Away Arm", ButtonTypeEnum.Arm);
                    renameRiscoButtonFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
                        }
                    });
                    renameRiscoButtonFragment.show(getFragmentManager(), null);
                    // Returning false leaves the long click unconsumed; the label has no click
                    // listener of its own.
                    return false;
                }
            });

            disArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenameItemDialogFragment renameRiscoButtonFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Disarm", ButtonTypeEnum.Disarm);
                    renameRiscoButtonFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
                        }
                    });
                    renameRiscoButtonFragment.show(getFragmentManager(), null);
                    return false;
                }
            });

            stayArm1TextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenameItemDialogFragment renameRiscoButtonFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Stay Arm", ButtonTypeEnum.StayArm1);
                    renameRiscoButtonFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
                        }
                    });
                    renameRiscoButtonFragment.show(getFragmentManager(), null);
                    return false;
                }
            });

            // SendCommand reads mustReset from this adapter. The adapter is built while the view
            // is set up, before any arm button can be tapped.
            panelStatusAdapter = new RiscoLightPartitionStatusAdapter(getContext(), rootView, this, bDevice.deviceId, partition, partitionName);
            // Hands the base class the adapter and a runnable that starts another status round;
            // when that runnable runs is decided by the base class.
            super.SetupBroadcastReceiver(panelStatusAdapter, new Runnable() {
                @Override
                public void run() {
                    GetPanelStatus();
                }
            });

            return rootView;
        }

        /**
         * Example: AwayArm while mustReset is true shows a toast and a dialog. Yes posts
         * AlarmSystem/Reset and, from its onFinish, calls SendCommand("AwayArm", title, false),
         * which skips the check and posts the arm command. Cancel makes the same call without
         * resetting.
         */
        public void SendCommand(final String command, final String loadingTitle, boolean checkReset) {

            // If the panel reports it needs a reset, the user is asked before the command goes
            // out. Both Yes (once the reset has been answered) and Cancel go on to send the original
            // command. They resend it with checkReset=false, so the prompt is not shown again.
            if (checkReset && panelStatusAdapter.mustReset()) {
                Utils.ShowToast(mContext, "You Must Reset The panel", Toast.LENGTH_SHORT);
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                alert.setTitle("Reset Area");
                alert.setMessage("Are you sure you want to Reset / Clear Area?");
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SendResetCommand(() -> SendCommand(command, loadingTitle, false));
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SendCommand(command, loadingTitle, false);
                    }
                });
                alert.show();
            } else {
                // Only one command may be in progress at a time.
                if (!isCommandLoading) {
                    // The flag is cleared in SendPanelCommand's onFinish, after both success and
                    // failure, which lets the next command through.
                    isCommandLoading = true;
                    util.showLoadingDialog(loadingTitle, "");
                    Log.i(TAG + "sendPanelCommand", "Making request to server for command " + command);
                    SendPanelCommand(command);
                } else {
                    Log.d(TAG, "Skipping loading dialog as its already loading something else.");
                }
            }
        }

        private void SendPanelCommand(final String command) {
            RequestParams params = new RequestParams();

            // Every command sends these five fields; StayArm alone adds StayId 1.
            params.add("DeviceTypeId", String.valueOf(bDevice.deviceTypeId));
            params.add("DeviceId", String.valueOf(bDevice.deviceId));
            params.add("PanelCode", String.valueOf(bPanelCode));
            params.add("Partition", String.valueOf(partition));
            params.add("Source", "android_national");
            if (command.equals("StayArm")) {
                params.add("StayId", String.valueOf(1));
            }

            // The command name becomes the last path segment, so a stay arm posts to
            // AlarmSystem/StayArm.
            Network.post(getContext(), "AlarmSystem/" + command, params, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.i(TAG + " sendPanelCommand", "received ok response to command: " + command);
                    // Delayed status reloads after an arm command are posted on this handler.
                    final Handler uiHandler = new Handler();
                    Animation animMin = AnimationUtils.loadAnimation(getContext(),
                            R.anim.tween);

                    // Disarm reloads status at once. Both arm commands animate their button and
                    // wait 5000 ms before reloading. The else branch takes every command other
                    // than Disarm and StayArm, which in this file is only AwayArm.
                    if (command.equals("Disarm")) {
                        disArm.startAnimation(animMin);
                        GetPanelStatus();
                        fragTrack.send(new HitBuilders.EventBuilder().setCategory("RiscoLightDeviceCommand").setAction("Disarm").build());
                    } else if (command.equals("StayArm")) {
                        stayArm1.startAnimation(animMin);
                        fragTrack.send(new HitBuilders.EventBuilder().setCategory("RiscoLightDeviceCommand").setAction("StayArm").setValue(1).build());
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5000);
                    } else {
                        awayArm.startAnimation(animMin);
                        fragTrack.send(new HitBuilders.EventBuilder().setCategory("RiscoLightDeviceCommand").setAction("AwayArm").build());
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5000);
                    }
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Log.e(TAG + " GetPanelStatusNetwork", "received error response to command: " + command);

                    if (errorResponse != null) {
                        Log.e(TAG + " sendTexecomCommand", "received error response:" + new String(errorResponse));
                    }
                    // This handler returns true while the status handlers return false; what that
                    // value selects is decided inside AsyncErrorResponseHandler.
                    return true;
                }

                @Override
                public void onFinish() {
                    // Runs after success or failure, so the loading dialog always closes and the
                    // next command is allowed.
                    isCommandLoading = false;
                    util.dismissLoadingDialog();
                }
            });
        }

        /**
         * Posts a reset for this partition and then runs then from onFinish, after the flag is
         * cleared and the dialog dismissed. That lets the follow-up SendCommand find
         * isCommandLoading false and show its own dialog. then runs whether the reset succeeded or
         * failed.
         */
        private void SendResetCommand(final Runnable then) {

            // When another command is already loading, only the flag and dialog steps are skipped;
            // the reset request below is still posted.
            if (!isCommandLoading) {
                isCommandLoading = true;
                util.showLoadingDialog("Panel Reset","");
                Log.i(TAG + "sendPanelCommand", "Making request to server for reset command.");
            } else {
                Log.d(TAG, "Skipping loading dialog as its already loading something else.");
            }

            RequestParams params = new RequestParams();

            params.add("DeviceTypeId", String.valueOf(bDevice.deviceTypeId));
            params.add("DeviceId", String.valueOf(bDevice.deviceId));
            params.add("PanelCode", String.valueOf(bPanelCode));
            params.add("Partition", String.valueOf(partition));
            params.add("Source", "android_national");

            Network.post(getContext(), "AlarmSystem/Reset", params, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.i(TAG + " sendResetCommand", "received ok response to reset command.");

                    // A successful reset starts a status round so the adapter's reset state can be
                    // replaced by fresh data.
                    GetPanelStatus();
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Log.e(TAG + " sendResetCommand", "received error response to reset command.");

                    if (errorResponse != null) {
                        Log.e(TAG + " sendResetCommand", "received error response:" + new String(errorResponse));
                    }
                    return true;
                }

                @Override
                public void onFinish() {
                    isCommandLoading = false;
                    util.dismissLoadingDialog();
                    then.run();
                }
            });

        }

        /**
         * Partition status is requested at once and panel status 2000 ms later. The partition
         * response feeds the adapter with whatever panelStatus is cached when it arrives, so a
         * newer panel status only reaches the adapter on a later partition response.
         */
        public void GetPanelStatus() {
            if (!isStatusLoading) {
                // Cleared by the onFinish of either request. When the throttle makes
                // GetPanelStatusNetwork return without a request, the partition request's onFinish
                // is the one that clears it.
                isStatusLoading = true;
                // Turns the refresh indicator on; it is turned off in the partition request's
                // onFinish.
                SetRefresh(true);

                GetPartitionStatusNetwork();

                Handler handler = new Handler();
                // The 2000 ms delay means panel status goes out after the partition request rather
                // than at the same moment.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GetPanelStatusNetwork();
                    }
                }, 2000);
            }
        }

        /**
         * Example: 45 s after the last successful fetch the difference is 45000, under 60000, so
         * nothing is sent and panelStatus keeps its cached value. At 60 s or more the request goes
         * out. The static fields make this one-minute limit shared by all partition pages.
         */
        private void GetPanelStatusNetwork() {
            Date dateNow = new Date();
            long dateDifference = dateNow.getTime() - panelStatusLastUpdated.getTime();
            Date diff = new Date(dateDifference);
            if (diff.getTime() < 60000) {
                return;
            }

            String argString = "AlarmSystem/PanelStatus/" + bDevice.deviceTypeId + "/" + bDevice.deviceId + "/" + bPanelCode;
            Network.get(getContext(), argString, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.i(TAG + " getTexecomPStatus", "received ok response");
                    Gson gSon = new Gson();

                    // Only a successful fetch replaces the cached status and restarts the
                    // one-minute window.
                    panelStatus = gSon.fromJson(new String(response), RiscoLightPanelStatus.class);
                    panelStatusLastUpdated = new Date();
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    if (errorResponse != null) {
                        Log.e(TAG + " GetPanelStatusNetwork", "received error response: " + new String(errorResponse));
                    }
                    // A failure clears the cached status but leaves the timestamp as it was. The
                    // next round is then not held back by the throttle and tries again.
                    panelStatus = null;
                    return false;
                }

                @Override
                public void onFinish() {
                    isStatusLoading = false;
                }
            });
        }

        private void GetPartitionStatusNetwork() {

            // Unlike the panel status path, this one ends with the partition number, so each page
            // asks about its own area.
            String argString = "AlarmSystem/PartitionStatus/" + bDevice.deviceTypeId + "/" + bDevice.deviceId + "/" + bPanelCode + "/" + partition;
            Network.get(getContext(), argString, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.i(TAG + " getTexecomPStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    Gson gSon = new Gson();
                    RiscoLightPartitionStatusResponseObject status = gSon.fromJson(new String(response), RiscoLightPartitionStatusResponseObject.class);
                    // Receives this page's partition status together with the shared panelStatus.
                    // The latter is null before the first successful panel fetch and after a
                    // failed one.
                    panelStatusAdapter.SetAdapterData(status, panelStatus);
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    if (errorResponse != null) {
                        Log.e(TAG + " GetPanelStatusNetwork", "received error response: " + new String(errorResponse));
                    }
                    // The activity may be gone by the time the response arrives. In that case no
                    // sound, failed state or toast is shown.
                    FragmentActivity activity = getActivity();

                    if (activity != null) {
                        Utils.PlaySoundWithMediaPlayer(activity, R.raw.note_deny);
                        panelStatusAdapter.SetArmedStatusFailed();
                        Utils.ShowToast(
                                activity,
                                "Status Update Failed",
                                Toast.LENGTH_SHORT);
                    }
                    return false;
                }

                @Override
                public void onFinish() {
                    // The flag is cleared before the callback is handed over, so a round started
                    // from CheckExitDelayAndRefresh is not dropped by GetPanelStatus's guard.
                    isStatusLoading = false;
                    SetRefresh(false);
                    // The base class receives a runnable that starts another status round; whether
                    // and when it runs is decided there.
                    CheckExitDelayAndRefresh(new Runnable() {
                        @Override
                        public void run() {
                            GetPanelStatus();
                        }
                    });
                }
            });
        }
    }

    /**
     * An inner, non-static class, so it reads the activity's bDevice and calls the activity's
     * base-class methods for the page count and titles.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;

            // Example: position 0 gives the zone page. Position 3 becomes control index 2, and its
            // partition comes from getPartitionNumberForPosition(2).
            if (position == 0) {
                frag = new ZonesSectionFragment();
            } else {
                // minus one to skip the zones page, so the first control fragment is position 0
                position = position - 1;
                frag = ControlsSectionFragment.newInstance(
                        bDevice,
                        getPartitionNumberForPosition(position),
                        position);
            }
            return frag;
        }

        @Override
        public int getCount() {
            // The count is taken from the base class, which also decides how many partition pages
            // follow the zone page.
            return RiscoLightPanelActivity.super.getSectionsPageAdapterCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return RiscoLightPanelActivity.super.getSectionsPageAdapterPageTitle(position);
        }
    }

    /**
     * The zone page: a grid of zone rows with swipe and menu refresh, header labels that open info
     * dialogs, and a confirmation dialog that leads to bypass or rename for the zone that was
     * tapped.
     */
    public static class ZonesSectionFragment extends BaseZoneFragment implements ViewPagerListener, ZoneItemClickInterface {
        /**
         * Shared by GetZoneStatus and BypassZone, so a bypass cannot start while a zone refresh is
         * in flight, and a refresh cannot start while a bypass is running.
         */
        private Boolean isLoading = false;
        private RecyclerView recyclerView;
        private RiscoLightPanelZoneAdapter zoneAdapter;
        private Tracker fragTrack;

        public ZonesSectionFragment() {
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.i(TAG + "Zones", "Resume Auto Refresh");
            // Both onResume and onFragmentDisplayed call this; the isLoading guard keeps that from
            // sending two requests at once.
            GetZoneStatus();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_texecom_panel_zones, container, false);

            // Created here because the tooltips and bypass dialogs call through util.
            util = new Utils(getContext(), getFragmentManager());

            mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            Utils.SetUpSwipeRefreshView(getActivity(), mSwipeRefreshLayout);

            // Shifts the spinner's start position down from the top of the layout.
            mSwipeRefreshLayout.setProgressViewOffset(true, 0, 35);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.i(TAG + "Zones", "mSwipe Refresh");
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneRefresh").setAction("Swipe").build());
                }
            });

            // mSwipeRefreshLayout has to be set before this call, because InitRecyclerView ends in
            // GetZoneStatus, which uses it.
            InitRecyclerView(rootView);

            fragTrack = Utils.getDefaultTracker(getActivity());

            setUpLabelToolTips(rootView);

            return rootView;
        }

        /**
         * Runs on the main thread when the device list changes and rebuilds the adapter against
         * the current view, which also starts a zone reload.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void DevicesUpdated(DevicesUpdatedEvent event) {
            InitRecyclerView(getView());
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem option) {
            int optionId = option.getItemId();

            switch (optionId) {
                // Reached because the activity returns false for the refresh item, which passes it
                // on to the fragments.
                case R.id.risco_panel_menu_refresh:
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneRefresh").setAction("Menu").build());
                    break;
            }

            return false;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

            MenuItem renameItem = menu.findItem(R.id.risco_panel_menu_rename);
            // Renaming is a partition action, so the item is hidden on this page; super is not
            // called here.
            renameItem.setVisible(false);
        }

        /**
         * Rebuilds the adapter and layout each time it is called, then ends with a zone reload so
         * the new adapter gets data.
         */
        private void InitRecyclerView(View rootView) {
            recyclerView = rootView.findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // Devices of type DeviceTypeId_RISCO_LIGHT_SYS get 32 zone rows and
            // DeviceTypeId_RISCO_LIGHT_PRO get 16. For any other type zoneAdapter keeps whatever
            // it held before.
            if (bDevice.deviceTypeId == Global.DeviceTypeId_RISCO_LIGHT_SYS) {
                zoneAdapter = new RiscoLightPanelZoneAdapter(getActivity(), bDevice.deviceId, 32, this, false);
            }

            if (bDevice.deviceTypeId == Global.DeviceTypeId_RISCO_LIGHT_PRO) {
                zoneAdapter = new RiscoLightPanelZoneAdapter(getActivity(), bDevice.deviceId, 16, this, false);
            }

            int orientation = getResources().getConfiguration().orientation;

            //in landscape show two items per "row"
            int spanCount = 1;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                spanCount = 2;
            }

            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);

            // Example: in landscape the span count is 2. A header position returns 2 and fills the
            // whole row, while each zone row takes 1, so two zones sit side by side.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // and this is where we ask the sticky adapter
                    // if this position is the header
                    return zoneAdapter.isPositionHeader(position)
                            ? layoutManager.getSpanCount()
                            : 1;
                }
            });

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(zoneAdapter);

            GetZoneStatus();
        }

        /**
         * Header labels of the zone table; each one gets a click listener in setUpLabelToolTips.
         */
        TextView textViewZone;
        TextView textViewAlarmed;
        TextView textViewBypass;
        TextView textViewReady;

        /**
         * Each header label opens an info dialog whose text comes from a string resource.
         */
        private void setUpLabelToolTips(View rootView) {
            textViewZone = rootView.findViewById(R.id.textView_zone);
            textViewZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Zone", getResources().getString(R.string.rhino_zone_label_zone));
                }
            });

            textViewAlarmed = rootView.findViewById(R.id.textView_alarmed);
            textViewAlarmed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Alarmed", getResources().getString(R.string.rhino_zone_label_alarmed));
                }
            });

            textViewBypass = rootView.findViewById(R.id.textView_bypass);
            textViewBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Bypass", getResources().getString(R.string.rhino_zone_label_bypass));
                }
            });

            textViewReady = rootView.findViewById(R.id.textView_active);
            textViewReady.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Ready", getResources().getString(R.string.rhino_zone_label_ready));
                }
            });
        }

        /**
         * Does nothing while a request is in flight. The spinner is started through post only when
         * it is not already showing, for example after a swipe has already shown it.
         */
        public void GetZoneStatus() {
            if (!isLoading) {
                isLoading = true;
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    });
                }
                getZoneStatus();
            }
        }

        private void getZoneStatus() {
            // Zone status always puts 0 in the partition slot, matching BypassZone, which also
            // sends Partition 0.
            String argString = "AlarmSystem/ZoneStatus/" + bDevice.deviceTypeId + "/" + bDevice.deviceId + "/" + bPanelCode + "/0";
            Network.get(getContext(), argString, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.i(TAG + " getTexecomPanelStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    try {
                        Gson gSon = new Gson();

                        // The body must be a JSON array. Each element is turned back into a JSON
                        // string and parsed into a zone model with Gson.
                        JSONArray zoneArray = new JSONArray(new String(response));
                        ArrayList<RiscoLightZoneModel> zoneModelArray = new ArrayList<>();

                        //We will not display anything if there are more than 32 zones
                        if (zoneArray.length() <= 32) {
                            for (int i = 0; i < zoneArray.length(); i++) {
                                RiscoLightZoneModel zone = gSon.fromJson(zoneArray.getString(i), RiscoLightZoneModel.class);
                                zoneModelArray.add(zone);
                            }

                            // Data and the enabled state are set only inside the size check. With
                            // 33 or more entries, the list and its enabled state stay as they
                            // were.
                            zoneAdapter.SetAdapterData(zoneModelArray);
                            zoneAdapter.SetViewsEnabled(true);

                        }
                    } catch (JSONException e) {
                        // A body that is not a JSON array is only logged; the adapter keeps its
                        // previous rows.
                        e.printStackTrace();
                    }
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    if (errorResponse != null) {
                        Log.e(TAG + " getZoneStatus", "received error response: " + new String(errorResponse));
                    }
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    // After a failed refresh the rows are disabled until a later successful load
                    // enables them again.
                    zoneAdapter.SetViewsEnabled(false);
                    Utils.ShowToast(
                            getContext(),
                            "Zone Refresh Failed",
                            Toast.LENGTH_SHORT);
                    return false;
                }

                @Override
                public void onFinish() {
                    // The spinner is stopped through post after both success and failure.
                    isLoading = false;
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            });
        }

        /**
         * Example: a zone that is currently bypassed (true) shows "Un-bypassing" with its name and
         * sends State "false". An unbypassed zone shows "Bypassing" and sends State "true".
         */
        private void BypassZone(final int zone, final String zoneName, final boolean currentIndicationState) {
            if (!isLoading) {
                isLoading = true;

                if (currentIndicationState) {
                    util.showLoadingDialog("Un-bypassing " + zoneName, "");
                } else {
                    util.showLoadingDialog("Bypassing " + zoneName, "");
                }

                RequestParams params = new RequestParams();

                params.add("State", Boolean.toString(!currentIndicationState));
                params.add("ZoneId", String.valueOf(zone));
                params.add("DeviceTypeId", String.valueOf(bDevice.deviceTypeId));
                params.add("DeviceId", String.valueOf(bDevice.deviceId));
                params.add("PanelCode", String.valueOf(bPanelCode));
                params.add("Partition", String.valueOf(0));
                params.add("Source", "android_national");

                // The zone number is sent as the analytics event value.
                fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneBypass").setAction("Ids").setValue(zone).build());

                Network.post(getContext(), "AlarmSystem/ZoneBypass/", params, new AsyncErrorResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        Log.i(TAG + " bypassZone", "received ok response");
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                        // Cleared before GetZoneStatus, so the refresh is not dropped by its own
                        // isLoading check; onFinish clears the flag again afterwards.
                        isLoading = false;
                        GetZoneStatus();
                    }

                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                        if (errorResponse != null) {
                            Log.e(TAG + " bypassZone", "received error response: " + new String(errorResponse));
                        }
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                        // A failed bypass disables the rows, the same way a failed refresh does.
                        zoneAdapter.SetViewsEnabled(false);
                        Utils.ShowToast(getContext(), "Zone Bypass Failed", Toast.LENGTH_SHORT);
                        return false;
                    }

                    @Override
                    public void onFinish() {
                        // Runs after both success and failure, so the loading dialog always
                        // closes.
                        isLoading = false;
                        util.dismissLoadingDialog();
                    }
                });
            }
        }

        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG, "Start Displaying Zone Fragment");
            GetZoneStatus();
        }

        @Override
        public void ZoneBypassClicked(final int zone, final String zoneName, final boolean currentState) {
            String verb = currentState ? "Un-bypass" : "Bypass";

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alert.setTitle(verb + " Zone");
            alert.setMessage("Are you sure you want to " + verb + " Zone " + zone + "?");
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    BypassZone(zone, zoneName, currentState);
                }
            });

            alert.setNeutralButton("Rename", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    RenameItemDialogFragment renameZoneFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Zone, "Zone", zoneName, zone);
                    renameZoneFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    renameZoneFragment.show(getFragmentManager(), null);
                }
            });

            alert.setNegativeButton("Cancel", null);
            alert.show();
        }
    }
}
