/*
 * Shows a security panel screen as a swipeable pager: the first page lists zone status and each
 * later page controls one partition (area). The activity gives the base class a pager adapter and
 * then opens page 1. The zones fragment pulls a JSON array of zones into a grid and lets the user
 * bypass, un-bypass or rename a zone. Each controls fragment sends arm and disarm commands as form
 * posts and polls that partition's status, polling again after arming and through the exit-delay
 * check. Both fragments read the selected device and panel code from bDevice and bPanelCode, and
 * each uses a boolean flag so that only one request of a kind runs at a time.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids.xseriesfkb;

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
import com.syvolin.mobileapp.models.deviceModels.ids.IdsFkbZoneModel;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsXFkbPartitionStatusResponseObject;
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

public class IdsXFkbPanelActivity extends ABasePanelActivity {

    /**
     * Base log tag for the activity and both nested fragments; the zone fragment appends "Zones"
     * or a method name, so its entries share this prefix.
     */
    static String TAG = "IdsPanelActivity";


    /**
     * The adapter is set before super.onCreate, so it is already in place while the base creation
     * runs. SetActivePage(1) then opens the first partition's controls page, because position 0 in
     * SectionsPagerAdapter is the zones page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SetPageAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        super.onCreate(savedInstanceState);
        super.SetActivePage(1);
    }

    /*****
     * Panel Activity Menu Handling
     *****/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both fragments edit this shared menu in their own onCreateOptionsMenu: the zones page
        // hides the rename item and the controls page shows it with an area title.
        getMenuInflater().inflate(R.menu.menu_panel_ids, menu);
        return true;
    }

    /**
     * Only home, disconnect and notification are handled here. Refresh returns false so the item
     * stays unconsumed and reaches the visible fragment's onOptionsItemSelected, which runs the
     * refresh for its page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // After going up, the switch breaks and control still falls through to the base
                // handler at the end.
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.ids_Panel_menu_refresh:
                return false; // we do this on viewpager
            case R.id.ids_Panel_menu_disconnect:
                // The disconnect request is sent for the current device id before the screen
                // closes, so no page can issue another request afterwards.
                DisconnectDevice(bDevice.deviceId);
                finish();
                return true;
            case R.id.ids_Panel_menu_notification:
                showNotificationDialog();
                return true;

        }



        // Home and any item not matched above are handed to the base activity.
        return super.onOptionsItemSelected(item);
    }


    /*****
     * Zones
     *****/

    public static class ZonesSectionFragment extends BaseZoneFragment implements ViewPagerListener, ZoneItemClickInterface {

        /**
         * Analytics tracker for refresh and bypass events. It is assigned at the end of
         * onCreateView, after the swipe listener is attached but before any swipe can fire.
         */
        private Tracker fragTrack;
        /**
         * Rebuilt on each InitRecyclerView call, with 16 or 64 zones depending on the device type.
         */
        private IdsXFkbPanelZoneAdapter zoneAdapter;
        private Context mContext;
        private RecyclerView recyclerView;
        /**
         * One flag guards both the zone status fetch and the bypass post, so a bypass tap is
         * ignored while a status fetch is running and the reverse.
         */
        private Boolean isLoading = false;

        /**
         * Each resume asks for fresh zone status; if onCreateView's fetch is still in flight, the
         * isLoading flag turns this call into a no-op.
         */
        @Override
        public void onResume() {
            super.onResume();

            Log.i(TAG + "Zones", "Resume Auto Refresh");
            GetZoneStatus();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Needed so this fragment's onCreateOptionsMenu and onOptionsItemSelected are called
            // for the activity's menu.
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(
                    R.layout.fragment_ids_fkb_panel_zones, container, false);

            // Kept for network calls and toasts made from the callbacks later on.
            mContext = getActivity();
            util = new Utils(mContext, getFragmentManager());

            // Setup Swipe Refresh Layout
            mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            Utils.SetUpSwipeRefreshView(getActivity(), mSwipeRefreshLayout);
            // Moves the spinner's start position down by 35 pixels, scaled, so it shows below the
            // zone header labels instead of at the very top.
            mSwipeRefreshLayout.setProgressViewOffset(true, 0, 35);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.i(TAG + "Zones", "mSwipe Refresh");
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("ZoneRefresh")
                            .setAction("Swipe")
                            .build());
                }
            });

            // Builds the adapter and also starts the first zone fetch, which runs before fragTrack
            // is assigned; that fetch path does not use the tracker.
            InitRecyclerView(rootView);

            fragTrack = Utils.getDefaultTracker(getActivity());

            setUpLabelToolTips(rootView);

            return rootView;
        }

        /**
         * Runs on the main thread for each DevicesUpdatedEvent. It rebuilds the adapter against
         * the current view, which picks up changed device data such as zone names, and asks for a
         * fresh fetch.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void DevicesUpdated(final DevicesUpdatedEvent event)
        {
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

        /**
         * Only refresh is acted on here. It always returns false, so the item is never reported as
         * consumed.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.ids_Panel_menu_refresh:
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("ZoneRefresh")
                            .setAction("Menu")
                            .build());
                    break;
            }
            return false;
        }

        /**
         * The rename item is only for partitions, so it is hidden while the zones page is shown.
         */
        @Override
        public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
            // Hide rename button for this tab
            MenuItem renameItem = menu.findItem(R.id.ids_panel_menu_rename);
            renameItem.setVisible(false);
        }

        /**
         * Header labels of the zone grid; each is tapped to open an info dialog explaining that
         * column.
         */
        TextView textViewZone;
        TextView textViewAlarmed;
        TextView textViewBypass;
        TextView textViewReady;

        /**
         * The zone count passed to the adapter comes from the device type: 16 for the X16 model
         * and 64 for the X64.
         */
        private void InitRecyclerView(View rootView) {
            //Setup list
            recyclerView = rootView.findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
            recyclerView.setHasFixedSize(true);
            
            // Init Data
            if(bDevice.deviceTypeId == Global.DeviceTypeId_IDS_FKB_X16)
            {
                zoneAdapter = new IdsXFkbPanelZoneAdapter(getActivity(), bDevice.deviceId, 16, this, false);
            }
            else if (bDevice.deviceTypeId == Global.DeviceTypeId_IDS_FKB_X64)
            {
                zoneAdapter = new IdsXFkbPanelZoneAdapter(getActivity(), bDevice.deviceId, 64, this, false);
            }

            // Span count
            int spanCount = 1;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                spanCount = 2;
            }

            // Init Layout
            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
            // Header rows take the full row width: with 2 columns a header position returns 2 and
            // fills its row, while each zone returns 1, so two zones sit side by side.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return zoneAdapter.isPositionHeader(position) ? layoutManager.getSpanCount() : 1;
                }
            });

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(zoneAdapter);

            // Each rebuild is followed by a fetch so the new adapter receives data.
            GetZoneStatus();
        }

        /**
         * Each click shows a dialog whose title is the label and whose text comes from a string
         * resource.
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
         * Public entry point for all zone refreshes. The flag drops repeated calls until onFinish
         * clears it. The spinner is switched on by posting to the view only when a swipe has not
         * already shown it.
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

        /**
         * Retrieves Zone Status
         */
        private void getZoneStatus() {
            // The last path segment is the partition, fixed at 0. For example, type 5, device 42
            // and panel code 1234 give "AlarmSystem/ZoneStatus/5/42/1234/0".
            String url = "AlarmSystem/ZoneStatus/" + bDevice.deviceTypeId + "/" + bDevice.deviceId + "/" + bPanelCode + "/0";

            Network.get(mContext, url, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    Log.i(TAG + " getIdsXfkbZoneStatus", "received ok response");
                    // A success sound plays on every good response, even when the data is then
                    // rejected by the size check below.
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);

                    try {
                        Gson gson = new Gson();
                        JSONArray jsonResponseArray = new JSONArray(new String(responseBody));
                        ArrayList<IdsFkbZoneModel> zoneArray = new ArrayList<>();

                        // A response with more entries than the adapter's item count is dropped as
                        // a whole, and the grid keeps its previous data. Each array element is
                        // read back as JSON text and mapped by Gson to one zone model, in server
                        // order.
                        if(jsonResponseArray.length() <= zoneAdapter.getItemCount()) {
                            for (int i = 0; i < jsonResponseArray.length(); i++) {
                                IdsFkbZoneModel zoneModel = gson.fromJson(jsonResponseArray.getString(i), IdsFkbZoneModel.class);
                                zoneArray.add(zoneModel);
                            }

                            //set zone adapter
                            zoneAdapter.SetAdapterData(zoneArray);
                            // Zone rows are enabled again here after a failed request had disabled
                            // them.
                            zoneAdapter.SetViewsEnabled(true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // On failure the sound, the disabled rows and the toast tell the user the shown
                // zone data may be stale.
                @Override
                public Boolean onFailure(int statusCode, Header[] headers,
                                         byte[] responseBody, Throwable error) {
                    if(responseBody != null) {
                        Log.e(TAG + " getIdsXfkbZoneStatus", "received error response: " + new String(responseBody));
                    }
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    zoneAdapter.SetViewsEnabled(false);
                    Utils.ShowToast(mContext, "Zone Refresh Failed", Toast.LENGTH_SHORT);
                    return false;
                }

                // Runs after success or failure, so the flag and the spinner are always reset.
                @Override
                public void onFinish() {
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
         * The state parameter is the zone's current bypass state, and the request asks for its
         * opposite. For example, a bypassed zone (state true) shows "Un-bypassing ..." and posts
         * State=false. Partition is fixed at 0, as in the status URL.
         */
        private void BypassZone(final int zoneNumber, String zoneName, final boolean state) {
            if (!isLoading) {
                isLoading = true;

                if (state)
                    util.showLoadingDialog("Un-bypassing " + zoneName, "");
                else
                    util.showLoadingDialog("Bypassing " + zoneName, "");

                RequestParams params = new RequestParams();
                params.add("State", Boolean.toString(!state));
                params.add("ZoneId", String.valueOf(zoneNumber));
                params.add("DeviceTypeId", String.valueOf(bDevice.deviceTypeId));
                params.add("DeviceId", String.valueOf(bDevice.deviceId));
                params.add("PanelCode", String.valueOf(bPanelCode));
                params.add("Partition", String.valueOf(0));
                params.add("Source", "android_national");

                fragTrack.send(new HitBuilders.EventBuilder()
                        .setCategory("ZoneBypass")
                        .setAction("Ids")
                        .setValue(zoneNumber)
                        .build());

                Network.post(mContext, "AlarmSystem/ZoneBypass/", params, new AsyncErrorResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        Log.i(TAG + " bypassZone", "received ok response");
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                        // The flag is cleared before GetZoneStatus, because otherwise the refresh
                        // would see this bypass still loading and do nothing.
                        isLoading = false;
                        GetZoneStatus(); // Refresh Status after bypassing
                    }

                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers,
                                             byte[] responseBody, Throwable error) {
                        if(responseBody != null) {
                            Log.e(TAG + " bypassZone", "received error response: " + new String(responseBody));
                        }
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                        // A failed bypass disables the zone rows in the same way as a failed
                        // status fetch.
                        zoneAdapter.SetViewsEnabled(false);
                        Utils.ShowToast(mContext, "Zone Bypass Failed", Toast.LENGTH_SHORT);
                        return false;
                    }

                    @Override
                    public void onFinish() {
                        // Runs after success or failure and closes the loading dialog opened at
                        // the start of the bypass.
                        isLoading = false;
                        util.dismissLoadingDialog();
                    }
                });
            }
        }

        /**
         * Called through ViewPagerListener when the pager brings the zones page into view, so each
         * visit shows current data.
         */
        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG, "Start Displaying Zone Fragment");
            GetZoneStatus();
        };

        /**
         * Zone Item Click Interface
         */
        @Override
        public void ZoneBypassClicked(final int zoneNumber, final String zoneName, final boolean state) {

            String title = state  ? "Un-bypass" : "Bypass";

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
            alertDialogBuilder.setTitle(title + " Zone");
            alertDialogBuilder.setMessage("Are you sure you want to " + title + " zone " + zoneNumber + "?");
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BypassZone(zoneNumber, zoneName, state);
                }
            });

            alertDialogBuilder.setNeutralButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The rename is keyed by device id, rename type, zone name and zone number.
                    // The callback is empty, so the grid is not redrawn here.
                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(IdsXFkbPanelActivity.bDevice.deviceId, RenameTypeEnum.Zone, "Zone", zoneName, zoneNumber);
                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing
                        }
                    });
                    renameItemDialogFragment.show(getFragmentManager(), null);
                }
            });

            alertDialogBuilder.setNegativeButton("Cancel", null);

            alertDialogBuilder.show();
        }
    }



    /*****
     * Controls
     *****/

    public static class ControlsSectionFragment extends BaseControlFragment implements ViewPagerListener  {

        /**
         * Created in setUpView and bound to the root view; it shows the armed state from each
         * partition status response.
         */
        private IdsXFkbPartitionStatusAdapter panelStatusRecyclerAdapter;
        private TextView disArmTextView;
        private TextView awayArmTextView;
        private TextView stayArmTextView;
        private CardView disArm;
        private CardView awayArm;
        private CardView stayArm;

        /**
         * Packs the device, partition number and pager position into the arguments so they survive
         * recreation; onCreate reads them back.
         */
        public static ControlsSectionFragment newInstance(MyDevice device, int partition, int position) {
            ControlsSectionFragment fragment = new ControlsSectionFragment();
            Bundle args = new Bundle();
            args.putSerializable("device", device);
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
            // Missing values fall back to -1. The position argument is also assigned to the
            // inherited position field inside the call.
            super.Init((MyDevice) args.getSerializable("device"), args.getInt("partition", -1), position = args.getInt("position", -1));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_ids_panel_control, container, false);

            // The stub is found before super.onCreateView runs and is inflated later in setUpView
            // with the keypad button layout.
            controlButtonStub = rootView.findViewById(R.id.layout_stub_control_buttons);
            super.onCreateView(rootView);

            setUpView(rootView);
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Button names are read again on each resume so a rename done elsewhere shows up.
            refreshFalconButtonNames();
        }

        /**
         * Called when the pager shows this page. It refreshes status and re-reads the three button
         * labels from the repository, since another page may have renamed them.
         */
        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG, "Start Displaying Control Fragment.");
            GetPanelStatus();
            refreshFalconButtonNames();
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            stayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
        }

        /*****
         * Panel Activity Menu Handling
         *****/

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Shows rename with this page's partition number, for example "Rename Area 2".
            // refreshOption keeps the refresh item for the base class.
            MenuItem renameItem = menu.findItem(R.id.ids_panel_menu_rename);
            renameItem.setTitle("Rename Area " + partition);
            renameItem.setVisible(true);
            refreshOption = menu.findItem(R.id.ids_Panel_menu_refresh);
            super.onCreateOptionsMenu(menu, inflater);
        }

        /**
         * Refresh returns false, so the item is not consumed. Rename is handled and reported as
         * consumed.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.ids_Panel_menu_refresh:
                    GetPanelStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("PanelStatusRefresh")
                            .setAction("Menu")
                            .build());
                    return false;

                case R.id.ids_panel_menu_rename:
                    RenamePartition(bPanelCode);
                    return  true;

                default:
                    return  false;
            }
        }

        /**
         * Turns the refresh spinner on while the dialog is open. When renaming is done, it
         * restarts this activity with the same device extras and finishes the current one, so
         * every page title is rebuilt with the new area name.
         */
        protected void RenamePartition(final String panelCode)
        {
            SetRefresh(true);

            // The current name is read from a new repository instance, not the inherited
            // deviceRepository.
            String partitionName = new DeviceRepository(getContext()).getPartitionName(device.deviceId, partition);
            RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(device.deviceId, RenameTypeEnum.Partition, "Area", partitionName, partition);
            renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), IdsXFkbPanelActivity.class);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", device.deviceId);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_TYPE_ID", device.deviceTypeId);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NAME", device.name);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NUMBER_PARTITIONS", device.maxNumberOfPartitions);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_UDL_CODE", panelCode);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE", device);

                    // The spinner is turned off before the activity is replaced.
                    SetRefresh(false);

                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });
            renameItemDialogFragment.show(getFragmentManager(), null);
        }

        /********************************************
         * Message Receiver and Feedback Animations *
         ********************************************/

        /**
         * Sets up Controls for Display
         */
        private View setUpView(View rootView) {
            // The stub can be inflated only once, so setUpView must run exactly once per created
            // view.
            controlButtonStub.setLayoutResource(R.layout.panel_controls_ids_fkb);
            View panelControls = controlButtonStub.inflate();
            SetupFalconControlButtons(panelControls);

            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    GetPanelStatus();
                }
            });

            // These cards and labels are used later by the command success animations and the
            // label refreshes in onFragmentDisplayed.
            awayArm = panelControls.findViewById(R.id.button_awayArm);
            disArm = panelControls.findViewById(R.id.button_disArm);
            stayArm = panelControls.findViewById(R.id.button_stayArm1);
            awayArmTextView = panelControls.findViewById(R.id.textView_awayArm);
            disArmTextView = panelControls.findViewById(R.id.textView_disArm);
            stayArmTextView = panelControls.findViewById(R.id.textView_stayArm1);

            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            stayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));

            // Each card sends a fixed command string, which becomes the last segment of the
            // command URL; GetArmCommandTitle supplies the text for the loading dialog.
            awayArm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i(TAG, "awayArm Button Clicked");
                    SendCommand("AwayArm", GetArmCommandTitle("AwayArm"));
                }
            });
            disArm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i(TAG, "disArm Button Clicked");
                    SendCommand("DisArm", GetArmCommandTitle("DisArm"));
                }
            });
            stayArm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i(TAG, "disArm Button Clicked");
                    SendCommand("StayArm", GetArmCommandTitle("StayArm"));
                }
            });

            // A long press on a label opens the rename dialog for that button. The repository is
            // reinitialized before the name is read back, so the label shows the new name.
            // Returning false leaves the long click unconsumed.
            awayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm), ButtonTypeEnum.Arm);
                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
                        }
                    });
                    renameItemDialogFragment.show(getFragmentManager(), null);

                    return false;
                }
            });

            disArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm), ButtonTypeEnum.Disarm);
                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
                        }
                    });
                    renameItemDialogFragment.show(getFragmentManager(), null);

                    return false;
                }
            });

            stayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1), ButtonTypeEnum.StayArm1);
                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            stayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
                        }
                    });
                    renameItemDialogFragment.show(getFragmentManager(), null);

                    return false;
                }
            });

            // Setup Broadcast Receiver for Status Notifications
            panelStatusRecyclerAdapter = new IdsXFkbPartitionStatusAdapter(getContext(), rootView, this, bDevice.deviceId, partition, partitionName);
            super.SetupBroadcastReceiver(panelStatusRecyclerAdapter, new Runnable() {
                @Override
                public void run() {
                    GetPanelStatus();
                }
            });

            return rootView;
        }

        /*****************************
         * Command Message Sending *
         *****************************/

        /**
         * Sends command to the server. Command strings are std i.e. AwayArm, DisArm...
         */
        public void SendCommand(String command, String title) {
            // isCommandLoading allows one command at a time; a tap while a command is in flight is
            // only logged and skipped.
            if (!isCommandLoading) {
                isCommandLoading = true;
                util.showLoadingDialog(title, "");
                Log.i(TAG + "sendPanelCommand", "Making request to server for command " + command);
                SendCommand(command);
            } else {
                Log.d(TAG, "Skipping loading dialog as its already loading something else.");
            }
        }

        /**
         * Posts to "AlarmSystem/" plus the command, for example "AlarmSystem/StayArm" with this
         * fragment's partition. Only StayArm adds StayId=1.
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

            Network.post(getContext(), "AlarmSystem/" + command, params, new AsyncErrorResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    Log.i(TAG + " sendPanelCommand", "received ok response to command: " + command);
                    // Disarm refreshes status at once. Both arm paths wait 5000 ms before
                    // refreshing so the panel has time to change state. The final else covers any
                    // command other than DisArm and StayArm, which here means AwayArm.
                    Handler handler = new Handler();
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.tween);

                    if (command.equals("DisArm")) {
                        // Animate
                        disArm.startAnimation(animation);

                        GetPanelStatus();

                        // Send To Analytics
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("IdsXFkbCommand")
                                .setAction("Disarm")
                                .build());
                    } else if (command.equals("StayArm")) {
                        // Animate
                        stayArm.startAnimation(animation);

                        // Send To Analytics
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("IdsXFkbCommand")
                                .setAction("StayArm")
                                .build());

                        // Delay Refresh to Allow Arm Time to Take Effect
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5000);
                    } else {
                        // Animate
                        awayArm.startAnimation(animation);

                        // Send To Analytics
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("IdsXFkbCommand")
                                .setAction("AwayArm")
                                .build());

                        // Delay Refresh to Allow Arm Time to Take Effect
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5000);
                    }
                }

                // A failed command is only logged; unlike the status calls, no sound or toast is
                // played here, and it returns true.
                @Override
                public Boolean onFailure(int statusCode, Header[] headers,
                                         byte[] responseBody, Throwable error) {
                    Log.e(TAG + " getPanelStatus", "received error response to command: " + command);

                    if(responseBody != null) {
                        Log.e(TAG + " sendIdsXFkbCommand", "received error response:" + new String(responseBody));
                    }

                    return true;
                }

                // Runs after success or failure, so the next command tap is accepted and the
                // loading dialog is closed.
                @Override
                public void onFinish() {
                    isCommandLoading = false;
                    util.dismissLoadingDialog();
                }

            });
        }


        /***********************************
         * Status Message Sending + Update *
         ***********************************/

        public void GetPanelStatus() {
            // isStatusLoading drops repeated status requests from the swipe, the menu, the delayed
            // posts and the broadcast receiver while one is in flight.
            if (!isStatusLoading) {
                isStatusLoading = true;

                SetRefresh(true);
                getPanelStatus();
            }
        }

        private void getPanelStatus() {
            // Same shape as the zone URL but ends with this fragment's partition, for example
            // "AlarmSystem/PartitionStatus/5/42/1234/2".
            String url = "AlarmSystem/PartitionStatus/" + bDevice.deviceTypeId + "/" + bDevice.deviceId + "/" + bPanelCode + "/" + partition;

            Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    Log.i(TAG + " getIdsFkbPStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);

                    Gson gson = new Gson();
                    IdsXFkbPartitionStatusResponseObject partitionStatus = gson.fromJson(new String(responseBody), IdsXFkbPartitionStatusResponseObject.class);

                    // The exit delay is stored for CheckExitDelayAndRefresh in onFinish, which
                    // decides whether to poll again.
                    mExitDelay = partitionStatus.ExitDelay;
                    panelStatusRecyclerAdapter.SetAdapterData(partitionStatus, partition);
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(responseBody != null) {
                        Log.e(TAG + " getPanelStatus", "received error response: " + new String(responseBody));
                    }

                    // getActivity returns null once the fragment is detached, so the sound, the
                    // failed-status display and the toast are skipped in that case.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Utils.PlaySoundWithMediaPlayer(activity, R.raw.note_deny);
                        panelStatusRecyclerAdapter.SetArmedStatusFailed();

                        Utils.ShowToast(activity, "Status Update Failed", Toast.LENGTH_SHORT);
                    }

                    return false;
                }

                // The flag is cleared before CheckExitDelayAndRefresh so that the GetPanelStatus
                // it may call is not dropped by the guard.
                @Override
                public void onFinish() {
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


    /**
     * A {@link FragmentPagerAdapter} that returns fragments corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is always the zones page. Later positions are shifted down by one before
         * mapping to a partition: page 1 becomes index 0 and uses
         * getPartitionNumberForPosition(0). Because this class is not static, it can call the
         * activity's partition helpers and read bDevice.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            Fragment fragment;
            if (position == 0) // Zones Section
            {
                fragment = new ZonesSectionFragment();
            } else // Controls Section
            {
                position--;
                fragment = ControlsSectionFragment.newInstance(bDevice, getPartitionNumberForPosition(position), position);
            }

            return fragment;
        }

        /**
         * The page count and titles come from the base activity, which must include the zones page
         * in its count.
         */
        @Override
        public int getCount() {
            // Show total pages.
            return getSectionsPageAdapterCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getSectionsPageAdapterPageTitle(position);
        }
    }
}
