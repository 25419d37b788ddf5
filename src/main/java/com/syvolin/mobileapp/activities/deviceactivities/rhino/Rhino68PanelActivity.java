/*
 * Runs the screen for a Rhino68 alarm panel: a pager whose first page lists the panel's zones and
 * whose other pages each hold the arm and disarm controls of one partition. Every page reads and
 * changes the panel through Network.get routes under "Rhino68/…/deviceId/…/panelCode" and shows
 * the replies in RhinoPanelStatusAdapter or RhinoPanelZoneAdapter. The activity builds
 * SectionsPagerAdapter and hands it to the base class, and the adapter creates the fragments. Each
 * fragment keeps a loading flag that is set before a request and cleared in its onFinish, so a
 * second request of the same kind is dropped while one is pending. A command, bypass or rename
 * that succeeds is followed by a fresh status or zone fetch, or by a restart of the activity.
 */
package com.syvolin.mobileapp.activities.deviceactivities.rhino;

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
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.ABasePanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.base.BaseControlFragment;
import com.syvolin.mobileapp.activities.deviceactivities.base.BaseZoneFragment;
import com.syvolin.mobileapp.models.ButtonTypeEnum;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.models.RenameTypeEnum;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino68PanelStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino68ZoneDisplayItem;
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

public class Rhino68PanelActivity extends ABasePanelActivity {

    /**
     * Log tag shared by the activity and both nested fragments, which log under it, sometimes with
     * a suffix such as "Zones".
     */
    static String TAG = Rhino68PanelActivity.class.getSimpleName();


    /**
     * The pager adapter is handed to the base class before super.onCreate runs, so it is already
     * set when the base setup executes. SetActivePage(1) then selects page 1, which
     * SectionsPagerAdapter.getItem maps to the control page of the first partition (pageIndex 0),
     * not the zones page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SetPageAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        super.onCreate(savedInstanceState);
        super.SetActivePage(1);
    }


    //Initialize the menu with the panel_menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The activity inflates the whole panel menu, and each fragment only adjusts items in it;
        // the zones fragment hides the rename item, and the control fragment retitles it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_panel_rhino, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {

        // Returning false for refresh lets the framework pass the item on to the fragments'
        // onOptionsItemSelected, where each page runs its own status or zone fetch. Home breaks
        // out of the switch after navigating up and still reaches the super call.
        switch(mi.getItemId()){
            //Show the notification settings
            case R.id.rhinoPanel_menu_notification:
                showNotificationDialog();
                return true;

            //For disconnecting and returning to main screen
            case R.id.rhinoPanel_menu_disconnect:
                // The device is disconnected first and the activity is then closed, so the user
                // lands back on whatever screen started this task.
                DisconnectDevice(bDevice.deviceId);
                finish();
                return true;

            //Handled by the fragments
            case R.id.rhinoPanel_menu_refresh:
                return false;

            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
        }

        return super.onOptionsItemSelected(mi);
    }



    /**
     * A fragment with the arm and disarm controls of one partition.
     */
    public static class ControlsSectionFragment extends BaseControlFragment implements ViewPagerListener {

        /**
         * Card views that act as the three command buttons; they are found in setUpFor68 after the
         * control button stub is inflated and are animated when a command succeeds.
         */
        private CardView awayArm, disArm, stayArm1;
        /**
         * Labels under the buttons; their text comes from the device repository's stored button
         * names, and a long press on a label opens the rename dialog for that button.
         */
        private TextView awayArmTextView, disArmTextView, stayArm1TextView;
        /**
         * Shows the partition's status; it is created in setUpFor68 and filled by
         * get68PanelStatus, so a status reply that arrives before onCreateView has run would have
         * no adapter to fill.
         */
        private RhinoPanelStatusAdapter panelStatusRecyclerAdapter;

        public ControlsSectionFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given device,
         * partition and page index.
         */
        public static ControlsSectionFragment newInstance(MyDevice device, int partitionId, int pageIndex) {
            // The device, the partition number and the page index travel in the fragment's
            // arguments bundle, so onCreate can read them again when the framework re-creates the
            // fragment. The device must therefore be Serializable.
            ControlsSectionFragment fragment = new ControlsSectionFragment();
            Bundle args = new Bundle();
            args.putSerializable("device", device);
            args.putInt("partition", partitionId);
            args.putInt("position", pageIndex);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            Bundle args = getArguments();

            // A missing partition or position falls back to -1; position is kept so onCreateView
            // can tell whether this is the first control page.
            MyDevice device = (MyDevice) args.getSerializable("device");
            int partitionId = args.getInt("partition", -1);
            int pageIndex = args.getInt("position", -1);
            position = pageIndex;
            super.Init(device, partitionId, pageIndex);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The base onCreateView receives the inflated root after controlButtonStub is
            // assigned, and setUpFor68 then inflates that stub; the stub must be found before
            // either call.
            View rootView = inflater.inflate(R.layout.fragment_rhino_68_panel_control, container, false);

            controlButtonStub  = rootView.findViewById(R.id.layout_stub_control_buttons);

            super.onCreateView(rootView);

            rootView = setUpFor68(rootView);

            // Only the control page with pageIndex 0 fetches status at creation time, because the
            // activity opens that page first. Other partitions, for example pageIndex 2, wait for
            // onFragmentDisplayed, so creating off-screen pages starts no extra requests.
            if (position == 0)
                GetPanelStatus();

            return rootView;
        }


        @Override
        public void onFragmentDisplayed() {
            // Runs each time the page is shown: it re-fetches the status and re-reads the three
            // button names, so a rename made on another partition's page shows up here.
            Log.i(TAG, "Start Displaying Control Fragment");
            GetPanelStatus();

            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
        }



        //Initialize the menu with the panel_menu
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The menu item is assumed to exist in the activity's menu; the title uses the
            // partition number, so partition 2 shows "Rename Area 2".
            MenuItem menuItem = menu.findItem(R.id.rhino_panel_menu_rename);
            // The rename item is retitled with this page's area number and made visible here.
            menuItem.setTitle("Rename Area " + partition);
            menuItem.setVisible(true);

            // Kept so the base fragment can reach the refresh item; it is stored before
            // super.onCreateOptionsMenu runs.
            refreshOption = menu.findItem(R.id.rhinoPanel_menu_refresh);

            super.onCreateOptionsMenu(menu, inflater);

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem mi) {

            // Both handled items return false after doing their work, and the method also returns
            // false for all other items.
            switch(mi.getItemId()){
                //For refreshing current screen
                case R.id.rhinoPanel_menu_refresh:
                    GetPanelStatus();
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("PanelStatusRefresh").setAction("Menu").build());
                    return false;

                case R.id.rhino_panel_menu_rename:
                    RenamePartition(bPanelCode);
                    return false;

            }

            return false;
        }

        //rename this partition; once renamed the activity is restarted
        protected void RenamePartition(final String panelCode){

            // The refresh spinner stays on until the rename callback runs, just before the
            // activity is restarted.
            SetRefresh(true);

            // The dialog opens with the partition's current name from a new DeviceRepository,
            // under the label "Area", and partition is passed as the item to rename.
            RenameItemDialogFragment dialogFragment = RenameItemDialogFragment.newInstance(
                    device.deviceId,
                    RenameTypeEnum.Partition,
                    "Area",
                    new DeviceRepository(getContext()).getPartitionName(device.deviceId, partition),
                    partition
            );
            // After a rename the activity is rebuilt rather than patched: a new
            // Rhino68PanelActivity is started with the same connection extras, including the panel
            // code captured when RenamePartition was called, and this instance is finished. The
            // new instance then reads the partition names again when it builds its page titles and
            // fragments.
            dialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                @Override
                public void run() {
                    Intent activity = new Intent(getActivity(), Rhino68PanelActivity.class);
                    activity.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", device.deviceId);
                    activity.putExtra("CONNECTING_ACTIVITY_DEVICE_TYPE_ID", device.deviceTypeId);
                    activity.putExtra("CONNECTING_ACTIVITY_DEVICE_NAME", device.name);
                    activity.putExtra("CONNECTING_ACTIVITY_DEVICE_NUMBER_PARTITIONS", device.maxNumberOfPartitions);
                    activity.putExtra("CONNECTING_ACTIVITY_DEVICE_UDL_CODE", panelCode);
                    activity.putExtra("CONNECTING_ACTIVITY_DEVICE", device);

                    SetRefresh(false);

                    getActivity().startActivity(activity);
                    getActivity().finish();
                }
            });
            dialogFragment.show(getFragmentManager(), null);


        }

        private View setUpFor68(View rootView){

            // The shared control layout leaves a stub for the buttons, and the Rhino68 button set
            // is chosen here; ViewStub.inflate can only be called once, so this method must run
            // only once per view.
            controlButtonStub.setLayoutResource(R.layout.panel_controls_rhino_68);
            View inflatedControlButtons = controlButtonStub.inflate();

            // Refresh the panel status on swipe
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    GetPanelStatus();
                }
            });


            awayArm     = inflatedControlButtons.findViewById(R.id.rhino68_fragment_zones_button_awayArm);
            disArm      = inflatedControlButtons.findViewById(R.id.rhino68_fragment_zones_button_disArm);
            stayArm1    = inflatedControlButtons.findViewById(R.id.rhino68_fragment_zones_button_stayArm);

            awayArmTextView     = inflatedControlButtons.findViewById(R.id.rhino68_fragment_zones_textView_awayArm);
            disArmTextView      = inflatedControlButtons.findViewById(R.id.rhino68_fragment_zones_textView_disArm);
            stayArm1TextView    = inflatedControlButtons.findViewById(R.id.rhino68_fragment_zones_textView_stayArm);


            // The labels are filled from the repository as soon as the views exist;
            // onFragmentDisplayed refreshes them again later.
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));


            awayArm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Log.i(TAG, "awayArm Button Clicked");
                    // Each button passes the exact route segment Send68Command puts in the URL
                    // ("AwayArm", "DisArm", "StayArm") along with a dialog title from
                    // GetArmCommandTitle for the same command name.
                    SendCommand("AwayArm", GetArmCommandTitle("AwayArm"));


                }
            });

            awayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //show rename dialog
                    RenameItemDialogFragment dialogFragment = RenameItemDialogFragment.newInstance(
                            bDevice.deviceId,
                            RenameTypeEnum.Button,
                            "Away Arm",
                            ButtonTypeEnum.Arm
                    );
                    // The away-arm label is refreshed by reading the name through a new
                    // DeviceRepository, while the other two labels call reinitialize on the shared
                    // repository; either way the new name is read from storage after the dialog
                    // finishes.
                    dialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            awayArmTextView.setText(new DeviceRepository(getContext()).getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
                        }
                    });
                    dialogFragment.show(getFragmentManager(), null);

                    return true;
                }
            });

            disArm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Log.i(TAG, "disArm Button Clicked");
                    SendCommand("DisArm", GetArmCommandTitle("DisArm"));
                }
            });
            disArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //show rename dialog
                    RenameItemDialogFragment dialogFragment = RenameItemDialogFragment.newInstance(
                            bDevice.deviceId,
                            RenameTypeEnum.Button,
                            "Disarm",
                            ButtonTypeEnum.Disarm
                    );
                    dialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            // The shared repository is reloaded before reading, so the label shows
                            // the name just saved by the dialog.
                            deviceRepository.reinitialize();

                            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
                        }
                    });
                    dialogFragment.show(getFragmentManager(), null);
                    return true;
                }
            });

            stayArm1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Log.i(TAG, "stayArm1 Button Clicked");
                    SendCommand("StayArm", GetArmCommandTitle("StayArm"));
                }
            });
            stayArm1TextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //show rename dialog

                    RenameItemDialogFragment dialogFragment = RenameItemDialogFragment.newInstance(
                            bDevice.deviceId,
                            RenameTypeEnum.Button,
                            "Stay Arm",
                            ButtonTypeEnum.StayArm1
                    );
                    dialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            // Same reload-then-read step as for the disarm label, here for the
                            // stay-arm button name.
                            deviceRepository.reinitialize();

                            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
                        }
                    });
                    dialogFragment.show(getFragmentManager(), null);

                    return true;
                }
            });


            //Receive status broadcasts and get an update of the panel status on each
            panelStatusRecyclerAdapter = new RhinoPanelStatusAdapter(getContext(), rootView, getFragmentManager(), bDevice.deviceId, partition, partitionName);
            super.SetupBroadcastReceiver(panelStatusRecyclerAdapter, new Runnable() {
                @Override
                public void run() {
                    GetPanelStatus();
                }
            });


            return rootView;
        }


        //send a command to the server. The command param should
        //go follow: Network controller route
        public void SendCommand(final String command, final String title){

            // isCommandLoading is set before the request and only cleared in Send68Command's
            // onFinish, so a tap on any button while a command is in flight is dropped with just a
            // log line, and no second loading dialog opens.
            if (isCommandLoading == false){
                isCommandLoading = true;
                util.showLoadingDialog(title, "");

                Log.i(TAG+"sendPanelCommand", "Making request to server for command " + command);
                Send68Command(command);
            }else{
                Log.d(TAG, "Skipping loading dialog as its already loging something else.");
            }
        }

        //Send the command to the server and refresh the panel status afterwards
        private void Send68Command (final String Command) {

            // The route is built from the command name, the device id and the panel code; for
            // example command "StayArm", device id 12 and panel code "abc" give
            // "Rhino68/StayArm/12/abc". No request parameters are sent.
            Network.get(
                    getContext(),
                    "Rhino68/" + Command + "/" + bDevice.deviceId + "/" + bPanelCode,
                    null,
                    new AsyncErrorResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Log.i(TAG + " send68PanelCommand", "received ok response to command: " + Command);

                            // new Handler() binds to the looper of the thread running this
                            // callback, and the delayed status fetches below are posted to it.
                            Handler handler = new Handler();

                            //Load tween animation
                            Animation aniSlide = AnimationUtils.loadAnimation(getContext(),R.anim.tween);
                            // Disarm re-reads the status straight away, while stay arm and away
                            // arm wait 5075 ms before calling GetPanelStatus. Any command string
                            // other than "DisArm" or "StayArm" takes the away-arm branch,
                            // animating the away-arm button and logging an AwayArm event.
                            if(Command.equals("DisArm")){
                                disArm.startAnimation(aniSlide);
                                GetPanelStatus();
                                fragTrack.send(new HitBuilders.EventBuilder().setCategory("68DeviceCommand").setAction("Disarm").build());
                            }else if(Command.equals("StayArm")){
                                stayArm1.startAnimation(aniSlide);
                                fragTrack.send(new HitBuilders.EventBuilder().setCategory("68DeviceCommand").setAction("StayArm").setValue(1).build());
                                //get the status after a delay
                                handler.postDelayed(new Runnable(){
                                    @Override
                                    public void run(){
                                        GetPanelStatus();
                                    }
                                }, 5075L);
                            }else{
                                awayArm.startAnimation(aniSlide);
                                fragTrack.send(new HitBuilders.EventBuilder().setCategory("68DeviceCommand").setAction("AwayArm").build());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        GetPanelStatus();
                                    }
                                }, 5075L);
                            }
                        }

                        @Override
                        public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            // A failed command only logs; the status is not re-read, and the
                            // loading dialog is closed in onFinish. This handler returns true,
                            // while the two status handlers below return false.
                            Log.e(TAG + " get68PanelStatus", "received error response to command: " + Command);

                            if (errorResponse != null)
                                Log.e(TAG + " get68PanelStatus", "received error response:" + new String(errorResponse));

                            return true;
                        }

                        @Override
                        public void onFinish() {

                            // Runs after either outcome and clears the flag that SendCommand
                            // checks, so the next button press can send again.
                            isCommandLoading = false;
                            util.dismissLoadingDialog();
                        }
                    }
            );
        }



        /**
         * Asynchronously get status of panel.
         */
        public void GetPanelStatus() {

            // isStatusLoading keeps one status request per fragment in flight; calls from the
            // swipe, the menu, the broadcast receiver, the delayed command follow-ups and
            // onFragmentDisplayed are dropped while one is pending. onFinish in get68PanelStatus
            // clears the flag and hides the spinner.
            if (isStatusLoading == false) {
                isStatusLoading = true;
                SetRefresh(true);

                get68PanelStatus();
            }
        }

        //Get the panel status from the server
        private void get68PanelStatus() {

            Network.get(
                    getContext(),
                    "Rhino68/PanelStatus/" + bDevice.deviceId + "/" + bPanelCode,
                    null,
                    new AsyncErrorResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Log.i(TAG + " get68PanelStatus", "received ok response");

                            Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);


                            // The whole response body is decoded as one
                            // Rhino68PanelStatusResponseObject JSON object and handed to the
                            // status adapter, which draws it.
                            String responseString = new String(responseBody);

                            Gson gson = new Gson();
                            Rhino68PanelStatusResponseObject panelStatusResponseObject = gson.fromJson(responseString, Rhino68PanelStatusResponseObject.class);


                            panelStatusRecyclerAdapter.SetAdapterData(panelStatusResponseObject);
                        }

                        @Override
                        public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {


                            if (errorResponse != null) {
                                Log.e(TAG + " get68PanelStatus", "received error response: " + new String(errorResponse));
                            }

                            Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);

                            // On failure the adapter is told to show a failed armed status, and a
                            // toast is shown only while the fragment is still attached to an
                            // activity.
                            panelStatusRecyclerAdapter.SetArmedStatusFailed();

                            if (getActivity() != null){
                                Utils.ShowToast(getActivity(), "Status Update Failed", Toast.LENGTH_SHORT);
                            }
                            return false;
                        }

                        @Override
                        public void onFinish() {
                            isStatusLoading = false;
                            SetRefresh(false);


                        }

                    }
            );
        }
    }







    /**
     * A fragment for displaying a panels zones.
     */
    public static class ZonesSectionFragment extends BaseZoneFragment implements ViewPagerListener, ZoneItemClickInterface {



        /**
         * Rebuilt with a new adapter by each InitRecyclerView call: once from onCreateView and
         * again on every DevicesUpdatedEvent.
         */
        private RecyclerView recyclerView;
        private RhinoPanelZoneAdapter   zoneAdapter;

        /**
         * One flag guards both the zone fetch and the bypass request, so a bypass cannot start
         * while zones are loading and the other way round.
         */
        private Boolean isLoading = false;
        /**
         * Set in onCreateView after InitRecyclerView, so it must not be used during the first
         * recycler setup; the listeners that use it run only after user action.
         */
        private Tracker fragTrack;

        private Context mContext;

        //Column headings
        TextView textViewZone;
        TextView textViewAlarmed;
        TextView textViewBypass;
        TextView textViewReady;

        public ZonesSectionFragment(){

        }


        @Override
        public void onResume() {
            super.onResume();

            // Resume, onCreateView (through InitRecyclerView) and onFragmentDisplayed all request
            // zones; the isLoading guard collapses calls made close together into one request.
            Log.i(TAG+"Zones", "Resume Auto Refresh");
            GetZoneStatus();
        }




        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Lets this page receive onCreateOptionsMenu and onOptionsItemSelected for the
            // activity's menu.
            setHasOptionsMenu(true);
        }





        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_rhino_panel_zones, container, false);

            mContext = getActivity();
            // This page makes its own Utils and swipe layout instead of going through a base
            // onCreateView, so util and mSwipeRefreshLayout are ready before InitRecyclerView
            // triggers the first fetch.
            util = new Utils(mContext, getFragmentManager());

            mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            Utils.SetUpSwipeRefreshView(getActivity(), mSwipeRefreshLayout);
            // The spinner scales in and comes to rest 35 pixels from the top.
            mSwipeRefreshLayout.setProgressViewOffset(true, 0, 35);

            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            Log.i(TAG+"Zones", "mSwipe Refresh");
                            GetZoneStatus();
                            fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneRefresh").setAction("Swipe").build());
                        }
                    }
            );

            InitRecyclerView(rootView);

            fragTrack = Utils.getDefaultTracker(getActivity());

            setUpLabelToolTips(rootView);

            return rootView;
        }


        /**
         * Runs on the main thread when a DevicesUpdatedEvent is posted, and rebuilds the list from
         * the fragment's current view, which also starts a new zone fetch.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void DevicesUpdated(DevicesUpdatedEvent event) {
            InitRecyclerView(getView());
        }




        @Override
        public boolean onOptionsItemSelected(MenuItem mi) {

            // Refresh is handled here too, and false is returned so the item can still reach the
            // other pages' fragments.
            switch(mi.getItemId()){
                //For refreshing current screen
                case R.id.rhinoPanel_menu_refresh:
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneRefresh").setAction("Menu").build());
                    return false;
            }


            return false;
        }


        //Hide the rename option on the zones page
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


            // The rename item belongs to partitions, so it is hidden while the zones page
            // contributes the menu; super is not called here.
            MenuItem menuItem = menu.findItem(R.id.rhino_panel_menu_rename);
            menuItem.setVisible(false);
        }

        private void InitRecyclerView(View rootView){

            recyclerView = rootView.findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
            recyclerView.setHasFixedSize(true); //This should increase performance since the size will not change with data

            // The adapter is made for 8 zones, with this fragment as the click listener for the
            // zone rows.
            zoneAdapter = new RhinoPanelZoneAdapter(getActivity(), getFragmentManager(), bDevice.deviceId, 8, this, false);

            int numberOfColumns;

            // Landscape uses two columns and portrait one, so in landscape two zones share a row.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                numberOfColumns = 2;
            else
                numberOfColumns = 1;


            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberOfColumns);
            // Header positions take the full span count and every other position takes 1; in
            // landscape a header fills both columns while each zone fills one.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    return zoneAdapter.isPositionHeader(position) ? layoutManager.getSpanCount() : 1;
                }
            });
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(zoneAdapter);

            // Data is requested right after the adapter is attached, so the rows fill in as soon
            // as the reply arrives.
            GetZoneStatus();


        }

        //When each of the labels is clicked on it will pop up a dialog describing what that particular label means

        private void setUpLabelToolTips(View rootView){
            // Each column heading opens an info dialog whose title is the heading name and whose
            // text is a string resource; the ready heading uses the textView_active view.
            textViewZone = rootView.findViewById(R.id.textView_zone);
            textViewZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Zone", getResources().getString(R.string.rhino_zone_label_zone));
                }
            });

            textViewAlarmed = rootView.findViewById(R.id.textView_alarmed);
            textViewAlarmed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Alarmed", getResources().getString(R.string.rhino_zone_label_alarmed));
                }
            });

            textViewBypass = rootView.findViewById(R.id.textView_bypass);
            textViewBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Bypass", getResources().getString(R.string.rhino_zone_label_bypass));
                }
            });

            textViewReady = rootView.findViewById(R.id.textView_active);
            textViewReady.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Ready", getResources().getString(R.string.rhino_zone_label_ready));
                }
            });
        }








        /**
         * Asynchronously get zones statuses.
         */
        public void GetZoneStatus() {

            // The spinner is only turned on if it is not already on, since a swipe has already
            // started it. The change is posted to the view's queue, so it runs later on the UI
            // thread.
            if (isLoading == false) {

                isLoading = true;

                if (mSwipeRefreshLayout.isRefreshing() == false) {
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {

                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    });

                }

                getRhino68ZonesStatus();
            }

        }

        //Get the zone statuses from the server
        private void getRhino68ZonesStatus() {

            Network.get(
                    getContext(),
                    "Rhino68/ZoneStatus/" + bDevice.deviceId + "/" + bPanelCode,
                    null,
                    new AsyncErrorResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Log.i(TAG + " get68PanelStatus", "received ok response");

                            Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);

                            try {
                                Gson gson = new Gson();

                                // The body must be a JSON array; each element is turned back into
                                // its JSON text with getString and decoded by Gson into a
                                // Rhino68ZoneDisplayItem.
                                JSONArray array = new JSONArray(new String(responseBody));

                                ArrayList<Rhino68ZoneDisplayItem> zoneArrayList = new ArrayList<>();

                                // Arrays of up to 8 entries, matching the adapter's zone count,
                                // replace the adapter data and enable the rows; an array of 9 or
                                // more leaves the list as it was, with no message. An empty array
                                // sets an empty list.
                                if (array.length() <= 8){
                                    for (int i = 0; i < array.length(); ++i) {
                                        zoneArrayList.add(gson.fromJson(array.getString(i), Rhino68ZoneDisplayItem.class));
                                    }
                                    //add zones to the adapter
                                    zoneAdapter.SetAdapterData68(zoneArrayList);
                                    zoneAdapter.SetViewsEnabled(true);
                                }

                            } catch (JSONException e) {
                                // A body that is not a JSON array is only printed as a stack
                                // trace; the list stays as it was, and onFinish still clears the
                                // loading state.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {



                            if (errorResponse != null) {
                                Log.e(TAG + " get68PanelStatus", "received error response: " + new String(errorResponse));
                            }

                            Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);

                            // On failure the rows are disabled so no bypass can be started from
                            // stale data, and a toast reports the failure.
                            zoneAdapter.SetViewsEnabled(false);
                            Utils.ShowToast(getActivity(), "Zone Refresh Failed", Toast.LENGTH_SHORT);
                            return false;
                        }

                        @Override
                        public void onFinish() {
                            // Clears the shared flag and hides the spinner, again by posting to
                            // the view's queue.
                            isLoading = false;

                            mSwipeRefreshLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    mSwipeRefreshLayout.setRefreshing(false);

                                }
                            });

                        }

                    }
            );
        }

        private void BypassRhinoZone(final int zone, String zoneName, boolean currentState){

            // Shares isLoading with the zone fetch, so a bypass chosen while zones are loading is
            // ignored without a message.
            if (!isLoading) {
                isLoading = true;



                // currentState true means the zone is already bypassed, so a zone named "Back
                // Door" shows "Un-bypassing Back Door", and otherwise "Bypassing Back Door". The
                // same route is used both ways; only the dialog text differs.
                if (currentState)
                    util.showLoadingDialog("Un-bypassing " + zoneName, "");
                else
                    util.showLoadingDialog("Bypassing " + zoneName, "");


                // For zone 3 on device 12 with panel code "abc" the route is
                // "Rhino68/BypassZone/12/3/abc"; the zone number is also sent as the analytics
                // event value.
                String url = "Rhino68/BypassZone/" + bDevice.deviceId + "/" + zone + "/" + bPanelCode;

                fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneBypass").setAction("68Bypass").setValue(zone).build());
                Network.get(
                        getContext(),
                        url,
                        null,
                        new AsyncErrorResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                Log.i(TAG + " bypassZone", "received ok response");

                                Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);

                                // The flag is cleared here before onFinish runs, because
                                // GetZoneStatus skips its request while isLoading is still true;
                                // this lets the zone list reload with the new bypass state.
                                isLoading = false;
                                GetZoneStatus();

                            }

                            @Override
                            public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                                if (errorResponse != null) {
                                    Log.e(TAG + " bypassZone", "received error response: " + new String(errorResponse));
                                }

                                Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);

                                // A failed bypass disables the zone rows and shows a toast. The
                                // list is not re-fetched, so the rows stay disabled until the next
                                // successful zone fetch.
                                zoneAdapter.SetViewsEnabled(false);
                                Utils.ShowToast(getContext(), "Zone Bypass Failed", Toast.LENGTH_SHORT);
                                return false;
                            }

                            @Override
                            public void onFinish() {
                                isLoading = false;

                                // Closes the loading dialog opened in BypassRhinoZone, whatever
                                // the outcome.
                                util.dismissLoadingDialog();
                            }

                        }
                );
            }

        }



        @Override
        public void onFragmentDisplayed() {
            // Called when this page becomes the visible page, and starts a zone fetch through the
            // guarded GetZoneStatus.
            Log.i(TAG, "Start Displaying Zone Fragment");
            GetZoneStatus();
        }

        //ask whether to bypass or rename the zone that is clicked on
        @Override
        public void ZoneBypassClicked(final int zone, final String zoneName, boolean currentState) {
            String action;

            // The verb follows the current state: a bypassed zone offers "Un-bypass" and any other
            // zone "Bypass". For zone 3 not bypassed, the message reads "Are you sure you want to
            // Bypass zone 3?".
            if (currentState)
                action = "Un-bypass";
            else
                action = "Bypass";

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

            builder.setTitle(action + " Zone");
            builder.setMessage("Are you sure you want to " + action + " zone " + zone + "?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //bypass rhino
                    BypassRhinoZone(zone, zoneName, currentState);
                }
            });

            // Rename opens the zone rename dialog with the name shown in the row; the done
            // callback is empty, so the list shows the new name only after the recycler is
            // rebuilt, for example by a DevicesUpdatedEvent.
            builder.setNeutralButton("Rename", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //show rename dialog
                    RenameItemDialogFragment dialogFragment = RenameItemDialogFragment.newInstance(
                            bDevice.deviceId,
                            RenameTypeEnum.Zone,
                            "Zone",
                            zoneName,
                            zone
                    );
                    dialogFragment.SetOnDoneRenamingCallback(
                            new Runnable() {
                                @Override
                                public void run() {
                                }
                            }
                    );
                    dialogFragment.show(getFragmentManager(), null);
                }
            });
            // Cancel has no listener, so it only closes the dialog and nothing is sent.
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }
    }





    /**
     * Declared as an inner, non-static class so it can reach the activity's bDevice and the base
     * class's page count, title and partition lookup.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // The first page shows the zones, the others the controls of each partition.

            Fragment fragment;

            // Position 0 is always the zones page; any other position is shifted down by one, so
            // position 2 gives pageIndex 1 and the partition number the base class returns for
            // page index 1.
            if (position == 0)
                fragment = new ZonesSectionFragment();
            else{
                int pageIndex = position - 1;

                fragment = ControlsSectionFragment.newInstance(bDevice, getPartitionNumberForPosition(pageIndex), pageIndex);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // The page count and page titles come from the base activity through
            // Rhino68PanelActivity.super, so they must match the position mapping in getItem.
            return Rhino68PanelActivity.super.getSectionsPageAdapterCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Rhino68PanelActivity.super.getSectionsPageAdapterPageTitle(position);
        }
    }
}
