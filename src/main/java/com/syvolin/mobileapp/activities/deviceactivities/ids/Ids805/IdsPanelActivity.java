/*
 * Panel screen for an IDS alarm device: a pager with a zones page at position 0 and one control
 * page for each partition after it. The control fragment sends arm and disarm commands and reads
 * partition status over GET endpoints under "devices/ids/", passing the parsed results to a status
 * adapter. The zones fragment fetches zone status into a grid and lets the user bypass or rename a
 * zone after confirming. Each fragment guards its requests with boolean flags, so a request made
 * while one is in flight is dropped rather than queued. The flags are cleared in the handlers'
 * onFinish callbacks.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids.Ids805;

import android.content.Context;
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
import com.syvolin.mobileapp.models.deviceModels.ids.IdsPanelStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsZoneModel;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.services.EventBus.events.DevicesUpdatedEvent;
import com.syvolin.mobileapp.utils.Utils;
import com.syvolin.mobileapp.utils.dialogs.RenameItemDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class IdsPanelActivity extends ABasePanelActivity {

    /**
     * Log tag for this activity. The static nested fragments use it too, sometimes with a suffix
     * appended.
     */
    static String TAG = "IdsPanelActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter must be handed over before super.onCreate, because the base onCreate builds
        // the pages from it.
        SetPageAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        //Call ABPA onCreate to setup Pages and UI
        super.onCreate(savedInstanceState);

        //Open on the first control page by default (page 0 is the zones)
        super.SetActivePage(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_panel_ids, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up navigation breaks out of the switch instead of returning, so the base handler
            // still sees the item afterwards.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this); //Up works as home for us
                break;
            // Disconnects the current device and closes this screen. Returning true stops the item
            // from going on to the fragments.
            case R.id.ids_Panel_menu_disconnect:
                DisconnectDevice(bDevice.deviceId);
                finish();
                return true;
            case R.id.ids_Panel_menu_notification:
                showNotificationDialog();
                return true;
            // Returning false lets the framework pass the refresh item on to the fragments' own
            // onOptionsItemSelected, where the actual reload happens.
            case R.id.ids_Panel_menu_refresh:
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps pager positions to fragments. The page count and titles come from the base activity, so
     * they stay in step with the partition list it builds.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        //See ABPA for variables

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Pager position 0 is the zones page, and position n is partition index n-1. For example,
         * position 2 builds a control fragment for getPartitionNumberForPosition(1) with index 1.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment fragment;

            // getItem is called to instantiate the fragment for the given page.
            // Page 0 is the zones, every following page is a partition's controls.
            if (position == 0)
                fragment = new ZonesSectionFragment();
            else
                fragment = ControlsSectionFragment.newInstance(bDevice, getPartitionNumberForPosition(position - 1), position - 1);

            return fragment;
        }

        @Override
        public int getCount() {
            // Outer.super syntax calls the base activity's implementation directly, which avoids
            // recursing into any override in this class.
            return IdsPanelActivity.super.getSectionsPageAdapterCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return IdsPanelActivity.super.getSectionsPageAdapterPageTitle(position);
        }
    }

    /**
     * Control page for one partition. It wires the arm and disarm buttons, pull-to-refresh, the
     * rename menu and the status list to the server calls below.
     */
    public static class ControlsSectionFragment extends BaseControlFragment implements ViewPagerListener {

        private IdsPartitionStatusAdapter panelStatusRecyclerAdapter;

        private CardView awayArm,disArm;
        private TextView awayArmTextView, disArmTextView;

        /**
         * Empty public constructor so the framework can recreate the fragment. The state it needs
         * comes from the arguments bundle, not from constructor parameters.
         */
        public ControlsSectionFragment() {
        }

        /**
         * Puts the device, partition number and page index in the arguments bundle, which survives
         * the fragment being recreated. onCreate reads them back from there.
         */
        public static ControlsSectionFragment newInstance(MyDevice abstractDevice, int partition, int position) {
            ControlsSectionFragment fragment = new ControlsSectionFragment();
            Bundle args = new Bundle();
            args.putSerializable("device", abstractDevice);
            args.putInt("partition", partition);
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setHasOptionsMenu(true);

            Bundle args = getArguments();

            //On Fresh start new fragment, handle basic init here and nav init inside base class
            MyDevice mDevice = (MyDevice) args.getSerializable("device");
            // Missing keys fall back to -1 for both partition and position.
            int mPartition = args.getInt("partition", -1);
            position = args.getInt("position", -1);
            super.Init(mDevice, mPartition, position);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflate the layout for this fragment
            View fragment = inflater.inflate(R.layout.fragment_ids_panel_control, container, false);

            // Stub for the button panel. setUpView swaps in the IDS layout and inflates it, so
            // this must be assigned first.
            controlButtonStub = fragment.findViewById(R.id.layout_stub_control_buttons);

            // Call Setup in Base - Base Needs Context and view (gets them from activity and actual UI to reference)
            super.onCreateView(fragment);

            //Since Abstract class can't know about UI stuff setup everything here
            setUpView(fragment);

            //If this is starting on the first page (ex: swiped straight to page 0) onResume won't get called, but this should.
            //It won't get called twice, its restarting in either case from hidden - but we can condition for logs just in case
            if(position ==0)
                GetPanelStatus();

            return fragment;
        }

        @Override
        public void onResume() {
            super.onResume();

            //Update Button names here
            refreshFalconButtonNames();
        }

        /**
         * Runs when this page becomes the visible pager page. It reloads status and rereads the
         * arm and disarm labels from the repository, so renames made elsewhere show up.
         */
        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG,"Start Displaying Control Fragment.");

            GetPanelStatus();

            refreshFalconButtonNames();

            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
        }

        @Override
        public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
            // Both fragments share the activity menu. This page shows the rename item titled with
            // its partition number, for example "Rename Area 2", and the zones page hides the same
            // item.
            MenuItem renameArea = menu.findItem(R.id.ids_panel_menu_rename);
            renameArea.setTitle("Rename Area " + partition);
            renameArea.setVisible(true);

            // The refresh item is kept in the inherited refreshOption field.
            refreshOption = menu.findItem(R.id.ids_Panel_menu_refresh);

            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                // Returns false even after handling refresh, so the menu dispatch carries on to
                // the other loaded fragments and the zones page reloads as well.
                case R.id.ids_Panel_menu_refresh:
                    GetPanelStatus();
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("PanelStatusRefresh").setAction("Menu").build());
                    return false;
                case R.id.ids_panel_menu_rename:
                    RenamePartition(bPanelCode);
                    return true;
            }
            return false;
        }

        /**
         * Opens a rename dialog for this partition with its stored name as the starting text. When
         * renaming is done, the activity is relaunched with the same device extras and the current
         * one finished, so the pager rebuilds with the new area name.
         */
        protected void RenamePartition(final String panelCode) {
            // The refresh spinner is switched on here and only switched off inside the done
            // callback, just before the relaunch.
            SetRefresh(true);

            RenameItemDialogFragment dialog = RenameItemDialogFragment.newInstance(device.deviceId, RenameTypeEnum.Partition, "Area", new DeviceRepository(getContext()).getPartitionName(device.deviceId, partition), partition);
            dialog.SetOnDoneRenamingCallback(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), IdsPanelActivity.class);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", device.deviceId);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_TYPE_ID", device.deviceTypeId);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NAME", device.name);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NUMBER_PARTITIONS", device.maxNumberOfPartitions);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_UDL_CODE", panelCode);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE", device);

                    SetRefresh(false);

                    // The new activity starts before this one finishes, so the user lands on a
                    // freshly built panel screen instead of returning to the device list.
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });
            dialog.show(getFragmentManager(), null);
        }

        /**
         * Inflates the IDS button layout into the stub and hooks up refresh, commands, label
         * renames and the status adapter. It returns the same root view it was given.
         */
        private View setUpView(View fragment) {

            controlButtonStub.setLayoutResource(R.layout.panel_controls_ids_805);
            View view = controlButtonStub.inflate();

            SetupFalconControlButtons(view);

            // Pull-to-refresh goes through GetPanelStatus, so a pull while a status request is
            // running is ignored and the spinner is reset by that request's onFinish.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    GetPanelStatus();
                }
            });

            awayArm = view.findViewById(R.id.button_awayArm);
            disArm = view.findViewById(R.id.button_disArm);

            awayArmTextView = view.findViewById(R.id.textView_awayArm);
            disArmTextView = view.findViewById(R.id.textView_disArm);

            // Labels are per device and button type, read from the device repository rather than
            // from the layout.
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));

            //!!--- Cmd Button Clicks -------------------------------------------------------!!//
            awayArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "awayArm Button Clicked");

                    // "AwayArm" and "DisArm" become a URL path segment in SendCommand, and the
                    // success handler compares against "DisArm" to choose which button to animate.
                    SendCommand("AwayArm", GetArmCommandTitle("AwayArm"));
                }
            });

            disArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "disArm Button Clicked");

                    SendCommand("DisArm", GetArmCommandTitle("DisArm"));
                }
            });

            // A long press on a label opens a rename dialog prefilled with the current name. After
            // renaming, the repository is reinitialized so getButtonName returns the new text.
            awayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenameItemDialogFragment dialog = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm), ButtonTypeEnum.Arm);
                    dialog.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
                        }
                    });
                    dialog.show(getFragmentManager(), null);
                    return false;
                }
            });

            disArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenameItemDialogFragment dialog = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm), ButtonTypeEnum.Disarm);
                    dialog.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
                        }
                    });
                    dialog.show(getFragmentManager(), null);
                    return false;
                }
            });

            //!!--- Set Up Status View -------------------------------------------------------!!//
            panelStatusRecyclerAdapter = new IdsPartitionStatusAdapter(getContext(),fragment, this, bDevice.deviceId, partition, partitionName);
            super.SetupBroadcastReceiver(panelStatusRecyclerAdapter, new Runnable() {
                @Override
                public void run() {
                    GetPanelStatus();
                }
            });

            return fragment;
        }

        /**
         * Entry point for button presses. isCommandLoading blocks a second command until the first
         * request's onFinish clears it, and the loading dialog titled by GetArmCommandTitle stays
         * up until then.
         */
        public void SendCommand(String command, String title) {

            if (!isCommandLoading) {

                isCommandLoading = true;
                util.showLoadingDialog(title, "");

                Log.i(TAG + "sendPanelCommand", "Making request to server for command " + command);

                SendCommand(command);
            } else
                Log.d(TAG,"Skipping loading dialog as its already loading something else.");
        }

        /**
         * Builds the URL as command/deviceId/partition/panelCode. For example, device 42,
         * partition 1 and DisArm give "devices/ids/DisArm/42/1/" followed by the panel code.
         */
        private void SendCommand(String command) {

            String url = "devices/ids/" + command + "/" + bDevice.deviceId + "/" + partition + "/" + bPanelCode;
            Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.i(TAG + " sendPanelCommand", "received ok response to command: " + command);

                    // A Handler created here posts to the looper of the thread running this
                    // callback. It is only used for the delayed status read in the arm branch.
                    Handler handler = new Handler();

                    Animation animation_tween = AnimationUtils.loadAnimation(getContext(),
                                                        R.anim.tween);

                    // Any command other than "DisArm" takes the arm branch. Disarm rereads status
                    // at once, while arm rereads only after 5000 ms.
                    if(command.equals("DisArm")) {

                        disArm.startAnimation(animation_tween);

                        GetPanelStatus();

                        fragTrack.send(new HitBuilders.EventBuilder().setCategory("IdsCommand").setAction("Disarm").build());
                    }
                    else {

                        awayArm.startAnimation(animation_tween);

                        fragTrack.send(new HitBuilders.EventBuilder().setCategory("IdsCommand").setAction("AwayArm").build());
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5000); // update after 5 seconds
                    }
                }

                // The response body is logged only when present. This handler returns true, while
                // the status and zone handlers return false, which their comments mark as not
                // handled.
                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

                    Log.e(TAG + " getPanelStatus", "received error response to command: " + command);
                    if (response != null)
                        Log.e(TAG + " sendIdsCommand", "received error response:" + new String(response));

                    return true;
                }

                // The gate and the dialog are released here rather than in the success and failure
                // branches, so either outcome ends the loading state.
                @Override
                public void onFinish() {
                    isCommandLoading = false;
                    util.dismissLoadingDialog();
                }

            });
        }

        /**
         * Public, gated entry for status reads. isStatusLoading and the refresh spinner are set
         * before the request and both are cleared in its onFinish.
         */
        public void GetPanelStatus() {
            if (!isStatusLoading) {
                isStatusLoading = true;
                SetRefresh(true);
                getPanelStatus();
            }
        }

        private void getPanelStatus() {
            // The path ends with the global IDS device type id, whereas the zone status URL uses
            // bDevice.deviceTypeId.
            String url = "devices/ids/PanelStatus/" + bDevice.deviceId + "/" + bPanelCode + "/" + Global.DeviceTypeId_IDS;
            Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.i(TAG + " getIdsPStatus", "received ok response");

                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);

                    Gson gson = new Gson();
                    // The whole body is parsed by Gson into one status object. The adapter
                    // receives it with this fragment's partition number.
                    IdsPanelStatusResponseObject panelStatus = gson.fromJson(new String(response), IdsPanelStatusResponseObject.class);
                    panelStatusRecyclerAdapter.SetAdapterData(panelStatus, partition);
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                    if (response != null)
                        Log.e(TAG + " getPanelStatus", "received error response: " + new String(response));

                    // The fragment may be detached by the time the response arrives. Sound,
                    // adapter failure state and toast only run while an activity is still
                    // attached.
                    final FragmentActivity thisActivity = getActivity();
                    if (thisActivity != null) {
                        Utils.PlaySoundWithMediaPlayer(thisActivity, R.raw.note_deny);
                        panelStatusRecyclerAdapter.SetArmedStatusFailed();
                        Utils.ShowToast(thisActivity, "Status Update Failed", Toast.LENGTH_SHORT);
                    }

                    return false;//did not handle
                }

                @Override
                public void onFinish() {
                    isStatusLoading = false;
                    SetRefresh(false);
                }
            });
        }

    }

    /**
     * Zones page. It shows a grid of zone rows, header labels with info dialogs, and per-zone
     * bypass or rename through a confirmation dialog.
     */
    public static class ZonesSectionFragment extends BaseZoneFragment
            implements ViewPagerListener, ZoneItemClickInterface {

        private Context mContext;

        TextView textViewZone,textViewBypass,textViewReady;

        private IdsPanelZoneAdapter zoneAdapter;
        private RecyclerView recyclerView;

        private Tracker fragTrack;

        /**
         * One flag shared by zone status reads and bypass requests, so neither can start while the
         * other is running.
         */
        private Boolean isLoading = false;

        public ZonesSectionFragment() { }

        @Override
        public void onResume() {
            super.onResume();

            //Start Auto Refresh for Zones
            Log.i(TAG + "Zones", "Resume Auto Refresh");
            // onCreateView also fetches, through InitRecyclerView. If that request is still
            // running when onResume fires, the isLoading gate drops this second call.
            GetZoneStatus();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_ids_panel_zones, container, false);

            mContext = getActivity();
            // util and mSwipeRefreshLayout are inherited fields assigned here. mContext is the
            // host activity and is used later for network calls and toasts.
            util = new Utils(mContext, getFragmentManager());

            mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);

            Utils.SetUpSwipeRefreshView(getActivity(), mSwipeRefreshLayout);
            mSwipeRefreshLayout.setProgressViewOffset(true, 0, 35);
            // fragTrack is assigned a few lines below, but this listener only fires on a user
            // swipe after the view exists, so the tracker is set by then.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.i(TAG + "Zones", "mSwipe Refresh");
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneRefresh").setAction("Swipe").build());
                }
            });

            InitRecyclerView(rootView);

            fragTrack = Utils.getDefaultTracker(getActivity());

            setUpLabelToolTips(rootView);
            return rootView;
        }

        //Events
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void DevicesUpdated(DevicesUpdatedEvent event) {
            InitRecyclerView(getView());
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                // As on the control page, refresh returns false so the other loaded fragments
                // receive the item too.
                case R.id.ids_Panel_menu_refresh:
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneRefresh").setAction("Menu").build());
                    return false;
            }
            return false;
        }

        @Override
        public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

            // The rename item belongs to partition pages, so it is hidden while the zones page
            // builds the menu.
            MenuItem renameArea = menu.findItem(R.id.ids_panel_menu_rename);
            renameArea.setVisible(false);
        }

        /**
         * A new adapter is created on every call, with the zone count fixed at 8. Each call ends
         * with a zone fetch to fill it.
         */
        private void InitRecyclerView(View view) {

            recyclerView = view.findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
            recyclerView.setHasFixedSize(true);

            //Pass Context to Zone Adapter
            zoneAdapter = new IdsPanelZoneAdapter(getActivity(), bDevice.deviceId, 8, this, false); //Hard Coding to 8 now while its getting initialized in the partition

            //Start Landscape if in LS mode (current orientation) then setup recyclerview and set its adapter
            int orientation = getResources().getConfiguration().orientation;
            // This value is the grid span count. In landscape it is 2, so two zone items sit side
            // by side while headers span both columns; in portrait every item takes a full row.
            int rows = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1;

            final GridLayoutManager layoutManager =  new GridLayoutManager(getActivity(), rows);

            //Headers span the full row
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Header positions return the full span count, so they never share a row with
                    // a zone item.
                    return zoneAdapter.isPositionHeader(position) ? layoutManager.getSpanCount() : 1;
                }
            });

            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(zoneAdapter);

            GetZoneStatus();
        }

        private void setUpLabelToolTips(View view) {
            textViewZone = view.findViewById(R.id.textView_zone);
            textViewZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Zone",
                            getResources().getString(R.string.rhino_zone_label_zone));
                }
            });
            textViewBypass = view.findViewById(R.id.textView_bypass);
            textViewBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Bypass",
                            getResources().getString(R.string.rhino_zone_label_bypass));
                }
            });
            textViewReady = view.findViewById(R.id.textView_active);
            textViewReady.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Ready",
                            getResources().getString(R.string.rhino_zone_label_ready));
                }
            });
        }

        public void GetZoneStatus() {

            if (!isLoading) {
                isLoading = true;

                // If the user's swipe already started the spinner, it is left alone. Otherwise
                // setRefreshing is posted to the view's queue so it runs after the current layout
                // pass rather than immediately.
                if (!mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    });
                getZoneStatus();
            }
        }

        private void getZoneStatus() {

            // The path is deviceId/panelCode/deviceTypeId under "devices/ids/ZoneStatus/".
            String url = "devices/ids/ZoneStatus/" + bDevice.deviceId + "/" + bPanelCode + "/" + bDevice.deviceTypeId;

            Network.get(mContext, url, null, new AsyncErrorResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG + " getIdsPanelStatus", "received ok response");

                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);

                    try {
                        Gson gson = new Gson();

                        // The body is expected to be a JSON array with one element per zone.
                        JSONArray jsonRespArray = new JSONArray(new String(responseBody));

                        ArrayList<IdsZoneModel> zones = new ArrayList<>();

                        // Data is applied only when the server returns no more entries than the
                        // adapter currently holds. For example, 12 entries against an item count
                        // of 9 leave the list unchanged, and the views are not re-enabled.
                        if(jsonRespArray.length() <= zoneAdapter.getItemCount()) {
                            for (int i = 0; i < jsonRespArray.length(); i++) {
                                // getString returns each array element as JSON text, which Gson
                                // then parses into a zone model.
                                zones.add(gson.fromJson(jsonRespArray.getString(i), IdsZoneModel.class));
                            }
                            zoneAdapter.SetAdapterData(zones);
                            zoneAdapter.SetViewsEnabled(true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    if (errorResponse != null)
                        Log.e(TAG + " getZoneStatus", "received error response: " + new String(errorResponse));

                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    // Zone views stay disabled after a failure until a later successful fetch
                    // re-enables them.
                    zoneAdapter.SetViewsEnabled(false);
                    Utils.ShowToast(mContext, "Zone Refresh Failed", Toast.LENGTH_SHORT);
                    return false;//did not handle
                }

                @Override
                public void onFinish() {
                    isLoading = false;
                    // The spinner stop is posted for the same reason as the start, so it follows
                    // any pending start posted by GetZoneStatus.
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
         * bypass is the zone's current state, and the request asks for the opposite. For example,
         * zone 3 with bypass true shows "Un-bypassing" and requests ".../3/false/..." with the
         * boolean written as text.
         */
        private void BypassZone(int zone, String zoneName, boolean bypass) {

            if (!isLoading) {
                isLoading = true;

                if (bypass)
                    util.showLoadingDialog("Un-bypassing " + zoneName,"");
                else
                    util.showLoadingDialog("Bypassing " + zoneName,"");

                //request the opposite of the current bypass state
                bypass = !bypass;

                String url = "devices/ids/BypassZone/" + bDevice.deviceId + "/" + zone + "/" + bypass + "/" + bPanelCode;

                // The analytics event carries the zone number as its value.
                fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneBypass").setAction("Ids").setValue(zone).build());

                Network.get(mContext, url, null, new AsyncErrorResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.i(TAG + " bypassZone", "received ok response");
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                        // The flag is cleared before calling GetZoneStatus because onFinish has
                        // not run yet, and the refresh would otherwise be dropped by the shared
                        // gate.
                        isLoading = false;
                        //Refresh Zones After Bypassing
                        GetZoneStatus();
                    }

                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        if (errorResponse != null)
                            Log.e(TAG + " bypassZone", "received error response: " + new String(errorResponse));

                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                        zoneAdapter.SetViewsEnabled(false);
                        Utils.ShowToast(mContext, "Zone Bypass Failed", Toast.LENGTH_SHORT);
                        return false;//did not handle
                    }

                    @Override
                    public void onFinish() {
                        isLoading = false;
                        util.dismissLoadingDialog();

                    }
                });
            }
        }

        /**
         * Each time the zones page becomes visible, the zone list is reloaded, subject to the
         * isLoading gate.
         */
        @Override
        public void onFragmentDisplayed() {

            Log.i(TAG,"Start Displaying Zone Fragment");
            GetZoneStatus();
        }

        /**
         * Confirmation dialog for a zone tap. Yes passes the current bypass state to BypassZone,
         * Rename opens a zone rename dialog, and Cancel just closes. With bypass true the title
         * reads "Un-bypass Zone".
         */
        @Override
        public void ZoneBypassClicked(final int zone, final String zoneName, final boolean bypass) {

            String bypassString = bypass ? "Un-bypass" : "Bypass";

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(bypassString + " Zone");
            builder.setMessage("Are you sure you want to " + bypassString + " zone " + zone + "?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BypassZone(zone, zoneName, bypass);
                }
            });
            builder.setNeutralButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The rename dialog's done callback is empty, so the zone list is not
                    // refreshed here after a rename.
                    RenameItemDialogFragment renameDialog = RenameItemDialogFragment.newInstance(bDevice.deviceId,RenameTypeEnum.Zone,"Zone",zoneName, zone);
                    renameDialog.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    renameDialog.show(getFragmentManager(), null);
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }

    }

}
