/*
 * Shows an alarm panel as a set of swipeable pages: page 0 lists zone statuses and every later
 * page controls one partition. The activity hands a SectionsPagerAdapter to its base class, and
 * the adapter maps each page position to a ZonesSectionFragment or to a ControlsSectionFragment
 * built for one partition. Both fragments talk to the server through Network, using URL paths and
 * form parameters built from the device and the panel code. Each fragment guards its requests with
 * loading flags, so a second request of the same kind is dropped while one is still pending.
 * Bypass and arm commands are posted, and then status is fetched again to redraw the adapters.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids.Ids805fkb;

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

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.ABasePanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.base.BaseControlFragment;
import com.syvolin.mobileapp.activities.deviceactivities.base.BaseZoneFragment;
import com.syvolin.mobileapp.activities.deviceactivities.rhino.ViewPagerListener;
import com.syvolin.mobileapp.activities.deviceactivities.rhino.ZoneItemClickInterface;
import com.syvolin.mobileapp.models.ButtonTypeEnum;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.models.RenameTypeEnum;
import com.syvolin.mobileapp.models.deviceModels.ids.Ids805FkbPartitionStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsFkbZoneModel;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class IdsFkbPanelActivity extends ABasePanelActivity {

    /**
     * Shared by the activity and its nested static fragments. The fragments append suffixes such
     * as "Zones" or a method name to it in their log calls.
     */
    static String TAG = "IdsPanelActivity";


    //set up sectionpages pager adapter and program structure
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pager adapter is handed to the base class before super.onCreate runs, and the active
        // page is chosen only afterwards. Page 1 is the first partition control page, because
        // getItem reserves position 0 for the zones list.
        SetPageAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        super.onCreate(savedInstanceState);
        super.SetActivePage(1);
    }

    //set up menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_panel_ids, menu);
        // Returning true keeps the inflated items in the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The notification item opens the dialog provided by the base class and reports the
            // item as handled.
            case R.id.ids_Panel_menu_notification: {
                showNotificationDialog();
                return true;
            }
        // The disconnect call is followed at once by finish, so the screen closes as soon as
        // DisconnectDevice returns.
        case R.id.ids_Panel_menu_disconnect:
                DisconnectDevice(bDevice.deviceId);
                finish();
                return true;
            // Returning false leaves refresh unhandled at the activity level. FragmentActivity
            // then passes the item on to the fragments' onOptionsItemSelected, where the zone page
            // and the control pages each start their own status request.
            case R.id.ids_Panel_menu_refresh:
                return false;

            // Up navigation leaves the switch with break rather than return, so the base handler
            // still runs for the home item.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Zone list page, always at pager position 0. It is handed to its adapter as the
     * ZoneItemClickInterface, so a zone click comes back to ZoneBypassClicked. A single isLoading
     * flag covers both zone status fetches and zone bypass posts, so only one of those requests
     * runs at a time, and a call made while one is pending is dropped rather than queued.
     */
    public static class ZonesSectionFragment extends BaseZoneFragment implements ViewPagerListener, ZoneItemClickInterface {

        private Tracker fragTrack;
        /**
         * Set to true when a zone status or bypass request starts. It is reset in that request's
         * onFinish, and also in the bypass onSuccess before its follow-up refresh.
         */
        private Boolean isLoading = false;
        private RecyclerView recyclerView;
        private IdsFkbPanelZoneAdapter zoneAdapter;

        private Context mContext;

        TextView textViewZone;
        TextView textViewAlarmed;
        TextView textViewBypass;
        TextView textViewReady;

        public ZonesSectionFragment() {
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.i(TAG + "Zones", "Resume Auto Refresh");
            // The call in InitRecyclerView can also fire during the first display; the isLoading
            // guard drops whichever call arrives while the first request is still pending.
            GetZoneStatus();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_ids_fkb_panel_zones, container, false);
            // mContext and util are assigned before InitRecyclerView and the tooltip setup,
            // because the status request reads mContext and the tooltip click handlers use util.
            mContext = getActivity();
            util = new Utils(mContext, getFragmentManager());
            mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            Utils.SetUpSwipeRefreshView(getActivity(), mSwipeRefreshLayout);

            // Moves the refresh spinner's start and end positions, so it appears 35 pixels down
            // from the top of the layout.
            mSwipeRefreshLayout.setProgressViewOffset(true, 0, 35);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.i(TAG + "Zones", "mSwipe Refresh");
                    GetZoneStatus();
                    // fragTrack is only assigned further down in this method, but the listener
                    // reads it when the user swipes, and by then it is set.
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("ZoneRefresh")
                            .setAction("Swipe")
                            .build());
                }
            });
            // Builds the list and starts the first zone status request. It needs
            // mSwipeRefreshLayout from above, because GetZoneStatus shows the spinner on it.
            InitRecyclerView(rootView);

            fragTrack = Utils.getDefaultTracker(getActivity());

            setUpLabelToolTips(rootView);

            return rootView;
        }

        /**
         * EventBus calls this on the main thread for every DevicesUpdatedEvent posted to a bus
         * this fragment is registered with. It rebuilds the adapter from scratch, which also
         * starts a fresh zone status request.
         */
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

        //If the user selects the refresh option in the option menu call status
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Both branches return false, so the item is reported as unhandled. Other fragments
            // that also handle refresh, such as the control pages, still receive it.
            if (id == R.id.ids_Panel_menu_refresh) {
                GetZoneStatus();
                fragTrack.send(new HitBuilders.EventBuilder()
                        .setCategory("ZoneRefresh")
                        .setAction("Menu")
                        .build());
            } else {
                return false;
            }
            return false;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // All pages share the activity's menu. The zone page hides the rename entry, and the
            // control pages make it visible again with a partition title.
            MenuItem rename = menu.findItem(R.id.ids_panel_menu_rename);
            rename.setVisible(false);

        }


        //Initialise the recycle view to show the zone statuses
        private void InitRecyclerView(View rootView) {

            // Each call creates a new adapter, so zone data from earlier requests is thrown away
            // until the status request at the end of this method fills it again.
            recyclerView = rootView.findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
            //Set fixed sized on for more efficiency
            recyclerView.setHasFixedSize(true);
            zoneAdapter = new IdsFkbPanelZoneAdapter(getActivity(),bDevice.deviceId, 8, this, false);
            // One column in portrait and two in landscape.
            int numCols = 1;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                numCols = 2;
            }
            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numCols);
            // Header rows take the whole row. In landscape the span count is 2, so a header
            // position returns 2 and fills the width, while each zone row returns 1 and two zones
            // sit side by side. In portrait both cases take the single column.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (zoneAdapter.isPositionHeader(position)) ? layoutManager.getSpanCount() : 1;
                }
            });

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(zoneAdapter);

            // zoneAdapter must already be assigned above, because the response handlers of this
            // request read it.
            GetZoneStatus();
        }

        /**
         * Each column heading is made clickable and opens an info dialog explaining that column.
         * The "Ready" heading is bound to the textView_active view.
         */
        private void setUpLabelToolTips(View rootView){
            textViewZone = rootView.findViewById(R.id.textView_zone);
            textViewAlarmed = rootView.findViewById(R.id.textView_alarmed);
            textViewBypass = rootView.findViewById(R.id.textView_bypass);
            textViewReady = rootView.findViewById(R.id.textView_active);

            textViewZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Zone", getResources().getString(R.string.rhino_zone_label_zone));
                }
            });

            textViewAlarmed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Alarmed", getResources().getString(R.string.rhino_zone_label_alarmed));
                }
            });

            textViewBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Bypass", getResources().getString(R.string.rhino_zone_label_bypass));

                }
            });

            textViewReady.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Ready", getResources().getString(R.string.rhino_zone_label_ready));

                }
            });

        }

        /**
         * Public entry point for a zone refresh. It returns at once if a zone status or bypass
         * request is pending. Otherwise it marks the page as loading, shows the spinner and sends
         * the request.
         */
        public void GetZoneStatus() {
            if (isLoading) {
                return;
            } else {
                isLoading = true;
            }

            if (!mSwipeRefreshLayout.isRefreshing()) {
                // setRefreshing is posted to the view's message queue rather than called directly.
                // It therefore runs after the current work on the main thread, for example after
                // onCreateView has returned.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
            }

            getZoneStatus();
        }

        private void getZoneStatus() {
            // The path ends in a fixed partition value of 0. The control pages put their own
            // partition number in that position instead.
            Network.get(mContext, "AlarmSystem/ZoneStatus/" + bDevice.deviceTypeId + "/" + bDevice.deviceId + "/" + bPanelCode + "/" + 0, null, new AsyncErrorResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    //If the response is successful set state from server
                    Log.i(TAG + " getIds805fkbZoneStatus", "received ok response");
                    // The confirmation sound plays on every successful response, even if the body
                    // is rejected or fails to parse below.
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    JSONArray jsonArray;
                    try {
                        Gson gson = new Gson();
                        // The body is read as a JSON array. Each element is taken back out as a
                        // string and mapped to an IdsFkbZoneModel with Gson.
                        jsonArray = new JSONArray(new String(responseBody));
                        ArrayList<IdsFkbZoneModel> zones = new ArrayList<IdsFkbZoneModel>();
                        // Data is applied only when the array is no longer than the adapter's item
                        // count. For example, 10 entries against an adapter that reports 9 items
                        // update nothing and show no error, although onFinish still stops the
                        // spinner.
                        if (jsonArray.length() <= zoneAdapter.getItemCount()) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String zoneJson = jsonArray.getString(i);
                                IdsFkbZoneModel zone = gson.fromJson(zoneJson, IdsFkbZoneModel.class);
                                zones.add(zone);
                            }

                            // Views are enabled again here because a failed fetch or bypass
                            // disables them.
                            zoneAdapter.SetAdapterData(zones);
                            zoneAdapter.SetViewsEnabled(true);
                        }
                    } catch (JSONException e) {
                        // A malformed body is only printed as a stack trace, and the adapter keeps
                        // its previous data.
                        e.printStackTrace();
                    }
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // error handling
                    if (responseBody != null) {
                        // The error body is logged only when one was received. The zone views stay
                        // disabled until a later successful refresh enables them again.
                        Log.e(TAG + " getIds805fkbZoneStatus", "received error response: " + new String(responseBody));
                    }
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    zoneAdapter.SetViewsEnabled(false);
                    Utils.ShowToast(mContext, "Zone Refresh Failed", Toast.LENGTH_SHORT);
                    return false;
                }

                @Override
                public void onFinish() {
                    //Stop refreshing zones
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
         * Toggles the bypass state of one zone. currentState is the zone's present bypass state,
         * and the State parameter sends its opposite: currentState true sends "false" and shows
         * "Un-bypassing <name>". This shares the isLoading guard with the zone status fetch.
         */
        private void BypassZone(final int zone, final String zoneName, final boolean currentState) {
            if (isLoading) {
                return;
            } else {
                isLoading = true;
            }

            if(currentState){
                util.showLoadingDialog("Un-bypassing " + zoneName, "");
            }
            else{
                util.showLoadingDialog("Bypassing " + zoneName, "");
            }

            RequestParams params = new RequestParams();
            params.add("State", Boolean.toString(!currentState));
            params.add("ZoneId", String.valueOf(zone));
            params.add("DeviceTypeId", String.valueOf(bDevice.deviceTypeId));
            params.add("DeviceId", String.valueOf(bDevice.deviceId));
            params.add("PanelCode", String.valueOf(bPanelCode));
            // The partition is fixed at 0 here as well, matching the zone status path.
            params.add("Partition", String.valueOf(0));
            params.add("Source", "android_national");
            // The analytics event carries the zone number as its value.
            fragTrack.send(new HitBuilders.EventBuilder()
                    .setCategory("ZoneBypass")
                    .setAction("Ids")
                    .setValue(zone)
                    .build());
            Network.post(mContext, "AlarmSystem/ZoneBypass/", params, new AsyncErrorResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    //If the response is successful set state from server
                    Log.i(TAG + " bypassZone", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    // isLoading is cleared before GetZoneStatus. Otherwise the guard would still
                    // see the bypass request as in progress and drop the refresh.
                    isLoading = false;
                    GetZoneStatus();
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // error handling
                    if (responseBody != null) {
                        Log.e(TAG + " bypassZone", "received error response: " + new String(responseBody));
                    }
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    // A failed bypass disables the zone views, just as a failed status fetch does.
                    zoneAdapter.SetViewsEnabled(false);
                    Utils.ShowToast(mContext, "Zone Bypass Failed", Toast.LENGTH_SHORT);
                    return false;
                }

                @Override
                public void onFinish() {
                    isLoading = false;
                    // The loading dialog opened at the start of BypassZone is dismissed here,
                    // whatever the outcome.
                    util.dismissLoadingDialog();
                }
            });
        }

        /**
         * ViewPagerListener hook. Each call fetches the zone list again, subject to the isLoading
         * guard.
         */
        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG, "Start Displaying Zone Fragment");
            GetZoneStatus();
        }

        @Override
        public void ZoneBypassClicked(final int zone, final String zoneName, final boolean currentState) {
            String action;
            if (currentState){
                action = "Un-bypass";
            }
            else{
                action = "Bypass";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(action + " Zone")
                    .setMessage("Are you sure you want to " + action + " zone " + zone + "?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BypassZone(zone, zoneName, currentState);
                }
            });
            builder.setNeutralButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RenameItemDialogFragment dialogFrag = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Zone, "Zone", zoneName, zone);
                    // The done-renaming callback is empty, so this page does not refresh itself
                    // after a zone is renamed.
                    dialogFrag.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    dialogFrag.show(getFragmentManager(), null);
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }
    }

    /**
     * One page per partition, which shows the partition status through
     * IdsFkbPartitionStatusAdapter and sends arm, stay and disarm commands. The base fields
     * isCommandLoading and isStatusLoading act as separate guards. A command and a status fetch
     * can therefore overlap, but two requests of the same kind cannot.
     */
    public static class ControlsSectionFragment extends BaseControlFragment implements ViewPagerListener {
        // Panel status Recycler Views
        private IdsFkbPartitionStatusAdapter panelStatusRecyclerAdapter;

        // Control Buttons
        private CardView disArm;
        private CardView awayArm;
        private CardView stayArm;
        private TextView disArmTextView;
        private TextView awayArmTextView;
        private TextView stayArmTextView;

        /**
         * The device, partition and pager position travel as fragment arguments rather than
         * constructor parameters, so the system can recreate the fragment through the empty
         * constructor. onCreate reads them back.
         */
        public static ControlsSectionFragment newInstance(MyDevice bDevice, int partition,
                                                          int position) {
            ControlsSectionFragment frag = new ControlsSectionFragment();

            Bundle args = new Bundle();
            args.putSerializable("device", bDevice);
            args.putInt("partition", partition);
            args.putInt("position", position);
            frag.setArguments(args);

            return frag;
        }

        public ControlsSectionFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            // The fragment must be created through newInstance. The arguments bundle is read
            // without a null check, and a missing partition or position falls back to -1.
            Bundle args = this.getArguments();
            MyDevice bDevice = (MyDevice) args.getSerializable("device");
            int partition = args.getInt("partition", -1);
            position = args.getInt("position", -1);
            super.Init(bDevice, partition, position);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_ids_panel_control, container, false);
            // setUpView inflates this stub, so it must be found before that call. A ViewStub can
            // be inflated only once, so setUpView may run only once for each created view.
            controlButtonStub = rootView.findViewById(R.id.layout_stub_control_buttons);
            super.onCreateView(rootView);
            setUpView(rootView);
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Resuming re-reads the names of the base class's extra control buttons.
            refreshFalconButtonNames();
        }

        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG, "Start Displaying Control Fragment.");
            // Each time the page is shown, status is fetched again and the disarm and away labels
            // are re-read from deviceRepository.
            GetPanelStatus();
            refreshFalconButtonNames();
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            MenuItem rename = menu.findItem(R.id.ids_panel_menu_rename);
            // Shows the rename entry labelled with this page's partition, for example "Rename Area
            // 2". The refresh item is kept in refreshOption for the base class.
            rename.setTitle("Rename Area " + partition);
            rename.setVisible(true);
            refreshOption = menu.findItem(R.id.ids_Panel_menu_refresh);
            super.onCreateOptionsMenu(menu, inflater);
        }

        //If the user selects the refresh option in the option menu call status
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Refresh returns false so that other fragments also receive it. Rename returns true,
            // which ends the dispatch.
            switch (item.getItemId()){
                case R.id.ids_Panel_menu_refresh:
                    GetPanelStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("PanelStatusRefresh")
                            .setAction("Menu")
                            .build());
                    return false;
                case R.id.ids_panel_menu_rename:
                    RenamePartition(bPanelCode);
                    return true;
                default:
                    return false;
            }

        }
        /**
         * Opens the rename dialog pre-filled with the stored partition name. When renaming is
         * done, the callback starts this activity again with the same device extras and finishes
         * the current one, so every page is rebuilt. SetRefresh(true) is set while the dialog is
         * open and cleared just before the restart.
         */
        protected void RenamePartition(final String panelCode) {
            SetRefresh(true);
            RenameItemDialogFragment dialogFrag = RenameItemDialogFragment.newInstance(device.deviceId, RenameTypeEnum.Partition, "Area", new DeviceRepository(getContext()).getPartitionName(device.deviceId, partition), partition);
            dialogFrag.SetOnDoneRenamingCallback(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), IdsFkbPanelActivity.class);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", device.deviceId);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_TYPE_ID", device.deviceTypeId);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NAME", device.name);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NUMBER_PARTITIONS", device.maxNumberOfPartitions);
                    // The panelCode argument is sent as the UDL code extra. The menu path passes
                    // bPanelCode.
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_UDL_CODE", panelCode);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE", device);
                    SetRefresh(false);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });
            dialogFrag.show(getFragmentManager(), null);
        }

        private View setUpView(View rootView) {
            // The layout resource must be set before inflate. The stub is replaced in the
            // hierarchy by the inflated view.
            controlButtonStub.setLayoutResource(R.layout.panel_controls_ids_fkb);
            View inflated = controlButtonStub.inflate();

            // The base class wires its own extra control buttons inside the inflated layout.
            SetupFalconControlButtons(inflated);

            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    GetPanelStatus();
                }
            });
            // Get the action buttons views
            awayArm = inflated.findViewById(R.id.button_awayArm);
            disArm = inflated.findViewById(R.id.button_disArm);
            stayArm = inflated.findViewById(R.id.button_stayArm1);
            awayArmTextView = inflated.findViewById(R.id.textView_awayArm);
            disArmTextView = inflated.findViewById(R.id.textView_disArm);
            stayArmTextView = inflated.findViewById(R.id.textView_stayArm1);
            // Labels are looked up by ButtonTypeEnum. The away button uses the Arm type and the
            // stay button uses StayArm1.
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            stayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
            // Set Up button click events
            awayArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "awayArm Button Clicked");
                    // The command name given here becomes the URL path segment in the private
                    // SendCommand. GetArmCommandTitle supplies the title of the loading dialog.
                    SendCommand("AwayArm", GetArmCommandTitle("AwayArm"));
                }
            });
            disArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "disArm Button Clicked");
                    SendCommand("DisArm", GetArmCommandTitle("DisArm"));
                }
            });
            stayArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "disArm Button Clicked");
                    SendCommand("StayArm", GetArmCommandTitle("StayArm"));
                }
            });

            // A long press on a label opens the rename dialog for that button. After renaming, the
            // repository is reinitialised so that getButtonName returns the new name, and the
            // label is set again. Returning false reports the long press as not consumed.
            awayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenameItemDialogFragment dialogFrag = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm), ButtonTypeEnum.Arm);
                    dialogFrag.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
                        }
                    });
                    dialogFrag.show(getFragmentManager(), null);
                    return false;
                }
            });

            // Same rename flow for the disarm label, keyed by ButtonTypeEnum.Disarm.
            disArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenameItemDialogFragment dialogFrag = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm), ButtonTypeEnum.Disarm);
                    dialogFrag.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
                        }
                    });
                    dialogFrag.show(getFragmentManager(), null);
                    return false;
                }
            });

            // Same rename flow for the stay label, keyed by ButtonTypeEnum.StayArm1.
            stayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenameItemDialogFragment dialogFrag = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1), ButtonTypeEnum.StayArm1);
                    dialogFrag.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            stayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
                        }
                    });
                    dialogFrag.show(getFragmentManager(), null);
                    return false;
                }
            });

            // The adapter takes partition and partitionName from the fields that Init set in
            // onCreate. SetupBroadcastReceiver is given the adapter and a runnable that fetches
            // status again.
            panelStatusRecyclerAdapter = new IdsFkbPartitionStatusAdapter(this.getContext(), rootView, this, bDevice.deviceId, this.partition, this.partitionName);
            super.SetupBroadcastReceiver(panelStatusRecyclerAdapter, new Runnable() {
                @Override
                public void run() {
                    GetPanelStatus();
                }
            });
            // Returns the fragment's root view, not the view inflated from the stub.
            return rootView;
        }

        /**
         * If another command is pending, the new one is dropped with no dialog and no request.
         * Otherwise the flag is set, the loading dialog is shown and the private overload is
         * called. The flag is cleared only in that request's onFinish.
         */
        public void SendCommand(final String commandName, String title) {
            if (isCommandLoading) {
                Log.d(TAG, "Skipping loading dialog as its already loading something else.");
                return;
            } else {
                isCommandLoading = true;
                util.showLoadingDialog(title, "");
            }
            Log.i(TAG + "sendPanelCommand", "Making request to server for command " + commandName);
            SendCommand(commandName);
        }

        /**
         * Posts to "AlarmSystem/<command>" with the device, panel code and partition. For example,
         * "StayArm" posts to AlarmSystem/StayArm and also adds StayId 1.
         */
        private void SendCommand(final String command) {
            RequestParams params = new RequestParams();
            params.add("DeviceTypeId", String.valueOf(bDevice.deviceTypeId));
            params.add("DeviceId", String.valueOf(bDevice.deviceId));
            params.add("PanelCode", String.valueOf(bPanelCode));
            params.add("Partition", String.valueOf(partition));
            params.add("Source", "android_national");
            if (command.equals("StayArm")) {
                params.add("StayId", String.valueOf(1));
            }
            Network.post(this.getContext(), "AlarmSystem/" + command, params, new AsyncErrorResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    //If the response is successful set state from server
                    Log.i(TAG + " sendPanelCommand", "received ok response to command: " + command);

                    // The Handler binds to the looper of the thread running onSuccess and is used
                    // only for the delayed status fetch.
                    final Handler handler = new Handler();
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.tween);
                    // Disarm fetches status at once, while stay and away wait 5000 ms before
                    // fetching. The final else branch takes every command other than DisArm and
                    // StayArm, so any such command animates the away button and is logged as
                    // AwayArm.
                    if (command.equals("DisArm")) {
                        disArm.startAnimation(animation);
                        GetPanelStatus();
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("Ids805FkbCommand")
                                .setAction("Disarm")
                                .build());
                    } else if (command.equals("StayArm")) {
                        stayArm.startAnimation(animation);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("Ids805FkbCommand")
                                .setAction("StayArm")
                                .build());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5000);
                    } else {
                        awayArm.startAnimation(animation);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("Ids805FkbCommand")
                                .setAction("AwayArm")
                                .build());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5000);
                    }

                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e(TAG + " getPanelStatus", "received error response to command: " + command);
                    // error handling
                    if (responseBody != null) {
                        Log.e(TAG + " sendIds805FkbCommand", "received error response:" + new String(responseBody));
                    }

                    return true;
                }

                @Override
                public void onFinish() {
                    // Runs on success and on failure, freeing the command guard and closing the
                    // loading dialog.
                    isCommandLoading = false;
                    util.dismissLoadingDialog();
                }
            });
        }

        /**
         * Public entry point for a status refresh. isStatusLoading drops overlapping calls, and
         * SetRefresh(true) shows the refresh state until onFinish clears it.
         */
        public void GetPanelStatus() {
            if (isStatusLoading) {
                return;
            } else {
                isStatusLoading = true;
            }
            SetRefresh(true);
            getPanelStatus();
        }

        private void getPanelStatus() {
            // The last path segment carries this page's partition.
            Network.get(getContext(), "AlarmSystem/PartitionStatus/" + bDevice.deviceTypeId + "/" + bDevice.deviceId + "/" + bPanelCode + "/" + partition, null, new AsyncErrorResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    //If the response is successful set state from server
                    Log.i(TAG + " getIdsFkbPStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    Gson gson = new Gson();
                    // The whole body is parsed into one response object. ExitDelay is stored in
                    // mExitDelay before onFinish runs CheckExitDelayAndRefresh.
                    Ids805FkbPartitionStatusResponseObject partitionStatus = gson.fromJson(new String(responseBody), Ids805FkbPartitionStatusResponseObject.class);
                    mExitDelay = partitionStatus.ExitDelay;
                    panelStatusRecyclerAdapter.SetAdapterData(partitionStatus, partition);
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // error handling
                    if (responseBody != null) {
                        Log.e(TAG + " getPanelStatus", "received error response: " + new String(responseBody));
                    }
                    // getActivity can be null if the fragment is detached when the response
                    // arrives. In that case the failure is only logged.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Utils.PlaySoundWithMediaPlayer(activity, R.raw.note_deny);
                        panelStatusRecyclerAdapter.SetArmedStatusFailed();
                        Utils.ShowToast(activity, "Status Update Failed", Toast.LENGTH_SHORT);
                    }
                    return false;
                }

                @Override
                public void onFinish() {
                    //Stop refreshing status
                    isStatusLoading = false;
                    SetRefresh(false);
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


    //Pager Adapter handles the creation of the sectional fragments.
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        /**
         * Position 0 is the zones page. Any other position n maps to partition slot n-1, which is
         * passed to getPartitionNumberForPosition and used as the fragment's stored position. For
         * example, position 2 gives slot 1.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 0) {
                fragment = new IdsFkbPanelActivity.ZonesSectionFragment();
            } else {
                int partitionPos = position - 1;
                int partition = getPartitionNumberForPosition(partitionPos);
                fragment = IdsFkbPanelActivity.ControlsSectionFragment.newInstance(bDevice, partition, partitionPos);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Page count and titles are delegated to the base class through the qualified super
            // call, so the pager's pages match what the base class reports.
            return IdsFkbPanelActivity.super.getSectionsPageAdapterCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return IdsFkbPanelActivity.super.getSectionsPageAdapterPageTitle(position);
        }
    }
}
