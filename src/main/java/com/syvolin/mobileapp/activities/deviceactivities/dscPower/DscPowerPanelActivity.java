/*
 * Shows a DSC power alarm panel as a swipeable pager. Page 0 lists zone states and lets the user
 * bypass or rename zones, and every later page arms, disarms and shows status for one partition.
 * The activity builds the pager adapter, which creates the zone fragment and one control fragment
 * per remaining page, giving each control page its partition number and index. Each fragment
 * fetches state with Network.get against devices/dscpow endpoints. Each keeps a loading flag, set
 * before a request and cleared in onFinish, so a second tap or refresh while a call is in flight
 * is dropped.
 */
package com.syvolin.mobileapp.activities.deviceactivities.dscPower;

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
import com.syvolin.mobileapp.models.ButtonTypeEnum;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.models.RenameTypeEnum;
import com.syvolin.mobileapp.models.deviceModels.dsc.power.DscPowerPartitionStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.dsc.power.DscPowerZoneModel;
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
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class DscPowerPanelActivity extends ABasePanelActivity {
    /**
     * Shared log tag. The nested fragments append their own suffix to it, such as "Zones" or "
     * getDSCZoneStatus".
     */
    static String TAG = "DscPowerPanelActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The pager adapter is handed over before the base onCreate runs, so it is already set
        // during the base class's setup. Moving this line below super.onCreate changes that order.
        SetPageAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        super.onCreate(savedInstanceState);
        // Opens on page 1 rather than the zone list at page 0, because getItem maps pager position
        // 1 to control index 0, the first partition's page.
        super.SetActivePage(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_panel_dsc, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // Disconnects the current device and closes the screen. Returning true stops further
            // dispatch of this item.
            case R.id.menu_disconnect:
                DisconnectDevice(bDevice.deviceId);
                finish();
                return true;
            case R.id.menu_notification:
                showNotificationDialog();
                return true;
            // Breaks instead of returning, so the base handler still receives the item after
            // navigating up.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            // Returning false leaves the click unconsumed, so Android passes it on to the
            // fragments' onOptionsItemSelected, where each page reloads its own data.
            case R.id.menu_refresh:
                // handled by the fragments
                return false;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Zone list page. It shows up to 64 zones in a grid and reloads them on resume, when the page
     * is displayed, on swipe and from the menu. A clicked zone opens a bypass/rename dialog.
     */
    public static class ZonesSectionFragment extends BaseZoneFragment implements
            ViewPagerListener,
            ZoneItemClickInterface {

        private SwipeRefreshLayout mSwipeRefreshLayout;
        private RecyclerView recyclerView;
        private DscPowerPanelZoneAdapter zoneAdapter;
        private Tracker fragTrack;
        /**
         * Guards both the zone-status request and the bypass request. While true, GetZoneStatus
         * and BypassZone do nothing. It is cleared in each request's onFinish.
         */
        private Boolean isLoading = false;
        public Utils util;
        /**
         * Column header labels; tapping one shows an explanatory dialog.
         */
        TextView textViewZone, textViewAlarmed,
                textViewBypass, textViewReady;

        /**
         * Public no-argument constructor so Android can recreate the fragment.
         */
        public ZonesSectionFragment() {
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.i(TAG + "Zones", "Resume Auto Refresh");
            // Reloads zone states each time the fragment returns to the foreground.
            GetZoneStatus();
        }

        @Override
        public void onCreate(Bundle savedInstance) {
            super.onCreate(savedInstance);
            // Needed so this fragment takes part in the activity's options menu and gets
            // onCreateOptionsMenu and onOptionsItemSelected.
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_dsc_panel_zones,
                    container, false);

            // Utils wraps the info and loading dialogs used by the label tooltips and by
            // BypassZone.
            util = new Utils(getContext(), getFragmentManager());
            // Swipe refresh layout
            mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
            Utils.SetUpSwipeRefreshView(getActivity(), mSwipeRefreshLayout);
            mSwipeRefreshLayout.setProgressViewOffset(true, 0, 35);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.i(TAG + "Zones", "mSwipe Refresh");
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneRefresh")
                            .setAction("Swipe").build());
                }
            });

            // The swipe layout must be assigned before this call, because InitRecyclerView ends by
            // calling GetZoneStatus, which reads mSwipeRefreshLayout.
            InitRecyclerView(view);

            // Assigned after the first status request. That request does not use the tracker; only
            // the later swipe and menu handlers do.
            fragTrack = Utils.getDefaultTracker(getActivity());
            setUpLabelToolTips(view);

            return view;
        }

        /**
         * Rebuilds the list whenever a device update event arrives, which also starts a fresh
         * zone-status request. It runs on the main thread because it touches views.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void DevicesUpdated(DevicesUpdatedEvent event) {
            InitRecyclerView(getView());
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_refresh:
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneRefresh")
                            .setAction("Menu").build());
                    break;
            }

            // Always returns false, so the click stays unconsumed and can still reach other
            // handlers, such as a control page's refresh.
            return false;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
            // Zones are renamed through the bypass dialog instead, so the menu's rename entry is
            // hidden here.
            menu.findItem(R.id.menu_rename).setVisible(false);
        }

        /**
         * Creates a fresh adapter on every call, so earlier zone data is dropped until the status
         * request started at the end returns.
         */
        private void InitRecyclerView(View rootView) {

            recyclerView =
                    rootView.findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
            recyclerView.setHasFixedSize(true);

            // The 64 passed here matches the largest list size that getZoneStatus accepts from the
            // server.
            zoneAdapter =
                    new DscPowerPanelZoneAdapter(getActivity(), bDevice.deviceId, 64, this
                            , false);

            int orientation = getResources().getConfiguration().orientation;
            // Two columns in landscape, one otherwise.
            final int spanCount = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1;
            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);


            // Header rows take the full row and other items take one column. In landscape a header
            // spans 2 and the zones under it sit two per row; in portrait every item spans 1.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return zoneAdapter.isPositionHeader(position) ? layoutManager.getSpanCount() : 1;
                }
            });

            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(zoneAdapter);

            //  starts GetZoneStatus on fragment create
            GetZoneStatus();
        }

        private void setUpLabelToolTips(View rootView) {
            textViewZone = rootView.findViewById(R.id.textView_zone);
            textViewZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Zone",
                            getResources().getString(R.string.rhino_zone_label_zone));
                }
            });

            textViewAlarmed = rootView.findViewById(R.id.textView_alarmed);
            textViewAlarmed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Alarmed",
                            getResources().getString(R.string.rhino_zone_label_alarmed));
                }
            });

            textViewBypass = rootView.findViewById(R.id.textView_bypass);
            textViewBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Bypass",
                            getResources().getString(R.string.rhino_zone_label_bypass));
                }
            });

            textViewReady = rootView.findViewById(R.id.textView_active);
            textViewReady.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Ready",
                            getResources().getString(R.string.rhino_zone_label_ready));
                }
            });
        }

        /**
         * Public entry for refreshing zones. It skips the call entirely while a request is in
         * flight, so rapid swipes or a resume during loading start only one request.
         */
        public void GetZoneStatus() {
            if (!isLoading) {
                isLoading = true;
                /* show the SwipeRefreshLayout progress */
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    // The spinner is turned on through post, which queues it on the view's UI
                    // message queue. This lets it work even when called during view creation.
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
            // Requests devices/dscpow/ZoneStatus/{deviceId}/{panelCode}/1 and expects a JSON array
            // of zone objects.
            Network.get(getContext(),
                    "devices/dscpow/ZoneStatus/"
                            + bDevice.deviceId + "/" + bPanelCode + "/" + 1,
                    null,
                    new AsyncErrorResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            Log.i(TAG + " getDSCZoneStatus", "received ok response");

                            // The success sound plays before parsing, so it sounds even if the
                            // body then fails to parse.
                            Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);

                            try {
                                Gson gson = new Gson();

                                JSONArray jsonArray = new JSONArray(new String(response));

                                ArrayList<DscPowerZoneModel> listModel = new ArrayList<>();

                                // Arrays longer than 64 entries are ignored whole, and the adapter
                                // keeps its previous data and enabled state. For example, 10
                                // elements give 10 models, while 65 give no update at all.
                                if (jsonArray.length() <= 64) {

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // getString returns each element's JSON text, which Gson
                                        // then maps onto DscPowerZoneModel.
                                        listModel.add(gson.fromJson(
                                                jsonArray.getString(i), DscPowerZoneModel.class));
                                    }

                                    // Replaces the whole list and re-enables rows that an earlier
                                    // failure disabled.
                                    zoneAdapter.SetAdapterData(listModel);
                                    zoneAdapter.SetViewsEnabled(true);
                                }
                            } catch (JSONException e) {
                                // A malformed body is only logged; onFinish still clears isLoading
                                // and the spinner.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public Boolean onFailure(int statusCode, Header[] headers, byte[] erBytes,
                                                 Throwable error) {
                            if (erBytes != null) {
                                Log.e(TAG + " getDSCZoneStatus", "received error response: " + new String(erBytes));
                            }

                            Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                            // After a failure the zone rows stay disabled until a later successful
                            // fetch re-enables them.
                            zoneAdapter.SetViewsEnabled(false);

                            Utils.ShowToast(getContext(), "Zone Refresh Failed", Toast.LENGTH_SHORT);

                            return false;
                        }

                        @Override
                        public void onFinish() {
                            // Resets the guard and hides the spinner once the request ends,
                            // whichever outcome callback ran.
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

        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG, "Start Displaying Zone Fragment");
            GetZoneStatus();
        }

        /**
         * Asks the user to confirm a bypass change for one zone. When currentState is true, zone 5
         * gets the title "Un-bypass Zone" and the message "Are you sure you want to Un-bypass zone
         * 5?"; when false, it reads "Bypass". The neutral button opens a rename dialog instead.
         */
        @Override
        public void ZoneBypassClicked(final int zone, final String zoneName, final boolean currentState,
                                      List<Integer> activePartitions) {
            String title;
            if (currentState) {
                title = "Un-bypass";
            } else {
                title = "Bypass";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);
            builder.setTitle(title + " Zone");
            builder.setMessage("Are you sure you want to " + title + " zone " + zone + "?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Continue with bypass procedure
                    BypassZone(zone, zoneName, currentState);
                }
            });
            builder.setNeutralButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RenameItemDialogFragment renameFragment = RenameItemDialogFragment.newInstance(
                            bDevice.deviceId, RenameTypeEnum.Zone, "Zone", zoneName, zone);
                    // The done callback is empty, so this page takes no action of its own after a
                    // zone rename.
                    renameFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });

                    renameFragment.show(getFragmentManager(), null);
                }
            });
            builder.setNegativeButton("Cancel", null);

            builder.show();
        }

        /**
         * Sends the inverted bypass state and then reloads zones. It shares isLoading with
         * GetZoneStatus, so a bypass tapped during a zone refresh is ignored.
         */
        private void BypassZone(final int zone, final String zoneName, final boolean currentState) {
            if (!isLoading) {
                isLoading = true;

                if (currentState) {
                    util.showLoadingDialog("Un-bypassing " + zoneName, "");
                } else {
                    util.showLoadingDialog("Bypassing " + zoneName, "");
                }

                // The path carries the target state. For zone 5 with currentState true, it ends
                // .../BypassZone/{deviceId}/5/false/{panelCode}.
                String url = "devices/dscpow/BypassZone/"
                        + bDevice.deviceId + "/" + zone + "/" + (!currentState) + "/" + bPanelCode;

                // The analytics event records the zone number as its value.
                fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneBypass")
                        .setAction("DSC").setValue(zone).build());

                Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        Log.i(TAG + " bypassZone", "received ok response");

                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);

                        // Cleared here, ahead of onFinish, because GetZoneStatus checks this same
                        // flag and would otherwise skip the follow-up refresh.
                        isLoading = false;

                        GetZoneStatus();
                    }

                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody
                            , Throwable error) {
                        if (responseBody != null) {
                            Log.e(TAG + " bypassZone",
                                    "received error response: " + new String(responseBody));
                        }

                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                        // A failed bypass disables the zone rows just as a failed refresh does.
                        zoneAdapter.SetViewsEnabled(false);

                        Utils.ShowToast(getContext(), "Zone Bypass Failed", Toast.LENGTH_SHORT);

                        return false;
                    }

                    @Override
                    public void onFinish() {
                        isLoading = false;
                        // Closes the dialog opened at the start of BypassZone once the call ends.
                        util.dismissLoadingDialog();
                    }
                });
            }
        }
    }

    /**
     * Control page for one partition. It holds arm and disarm buttons with renamable labels and a
     * partition status list. Its status poll follows commands and rechecks after onFinish. The
     * position, partition, loading flags and helpers come from BaseControlFragment.
     */
    public static class ControlsSectionFragment extends BaseControlFragment implements ViewPagerListener {


        private TextView stayArm1TextView;
        private TextView disArmTextView;
        private TextView awayArmTextView;
        private CardView stayArm1;
        private CardView disArm;
        private CardView awayArm;

        /**
         * Shows partition status. getPartitionStatus fills it, and it is also passed to
         * SetupBroadcastReceiver in setUpView.
         */
        private DscPowerPartitionStatusAdapter panelStatusRecyclerAdapter;

        /**
         * Public no-argument constructor so Android can recreate the fragment; arguments arrive
         * through newInstance.
         */
        public ControlsSectionFragment() {
        }

        /**
         * Builds a page for one partition. Here position is the index among control pages, which
         * is the pager position minus one, not the pager position itself.
         */
        public static ControlsSectionFragment newInstance(MyDevice device, int partition,
                                                          int position) {
            ControlsSectionFragment fragment = new ControlsSectionFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("device", device);
            bundle.putInt("partition", partition);
            bundle.putInt("position", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setHasOptionsMenu(true);

            Bundle bundle = getArguments();
            MyDevice device = (MyDevice) bundle.getSerializable("device");
            // A missing argument reads as -1, for both position and partition.
            position = bundle.getInt("position", -1);
            int partition = bundle.getInt("partition", -1);

            // Hands the device, partition and position to the base class before any view is built.
            super.Init(device, partition, position);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_dsc_panel_control, container, false);

            // The stub must be assigned before setUpView, which sets its layout and inflates it.
            controlButtonStub = rootView.findViewById(R.id.layout_stub_control_buttons);

            super.onCreateView(rootView);

            rootView = setUpView(rootView);

            // Only the first control page fetches status at creation. Other pages the pager builds
            // ahead of time load when onFragmentDisplayed runs.
            if (position == 0) {
                GetPanelStatus();
            }

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            refreshFalconButtonNames();
        }

        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG, "Start Displaying Control Fragment.");
            GetPanelStatus();

            refreshFalconButtonNames();

            // Re-reads the three arm labels from the repository each time the page is shown.
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
            MenuItem item = menu.findItem(R.id.menu_rename);
            // The rename entry names this page's partition, for example "Rename Area 2" for
            // partition 2.
            item.setTitle("Rename Area " + partition);
            item.setVisible(true);

            // Stored in the base-class field refreshOption before the base menu setup runs.
            refreshOption = menu.findItem(R.id.menu_refresh);

            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_refresh:
                    GetPanelStatus();
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("PanelStatusRefresh").setAction("Menu").build());
                    // Returns false after refreshing, so other pages' handlers can still receive
                    // the same click.
                    return false;
                case R.id.menu_rename:
                    RenamePartition(bPanelCode);
                    return true;
            }

            return false;
        }

        /**
         * Opens the area rename dialog filled in with the stored partition name. The refresh
         * indicator is switched on here and turned off only in the done callback, just before the
         * restart.
         */
        protected void RenamePartition(final String panelCode){
            SetRefresh(true);
            RenameItemDialogFragment renameFragment = RenameItemDialogFragment.newInstance(
                    device.deviceId, RenameTypeEnum.Partition, "Area",
                    new DeviceRepository(getContext()).getPartitionName(device.deviceId, partition), partition);
            renameFragment.SetOnDoneRenamingCallback(new Runnable() {
                @Override
                public void run() {
                    // restart the activity so the new area name is shown
                    Intent nextScreenIntent = new Intent(getActivity(),
                            DscPowerPanelActivity.class);

                    // Copies the device fields and the passed panelCode into the extras of the new
                    // instance, which starts before this one finishes.
                    nextScreenIntent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", device.deviceId);
                    nextScreenIntent.putExtra("CONNECTING_ACTIVITY_DEVICE_TYPE_ID", device.deviceTypeId);
                    nextScreenIntent.putExtra("CONNECTING_ACTIVITY_DEVICE_NAME", device.name);
                    nextScreenIntent.putExtra("CONNECTING_ACTIVITY_DEVICE_NUMBER_PARTITIONS", device.maxNumberOfPartitions);
                    nextScreenIntent.putExtra("CONNECTING_ACTIVITY_DEVICE_UDL_CODE", panelCode);
                    nextScreenIntent.putExtra("CONNECTING_ACTIVITY_DEVICE", device);

                    SetRefresh(false);
                    getActivity().startActivity(nextScreenIntent);
                    getActivity().finish();
                }
            });
            renameFragment.show(getFragmentManager(), null);
        }

        private View setUpView(final View rootView) {

            // Chooses the DSC button layout before inflating. A ViewStub can be inflated only
            // once, so this method must run only once per view.
            controlButtonStub.setLayoutResource(R.layout.panel_controls_dsc);

            final View controlsView = controlButtonStub.inflate();

            SetupFalconControlButtons(controlsView);

            // mSwipeRefreshLayout is expected from the base onCreateView; here a swipe reloads
            // partition status.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    GetPanelStatus();
                }
            });

            awayArm = controlsView.findViewById(R.id.button_awayArm);
            disArm = controlsView.findViewById(R.id.button_disArm);
            stayArm1 = controlsView.findViewById(R.id.button_stayArm1);
            disArmTextView = controlsView.findViewById(R.id.dsc_textView_disarm);
            awayArmTextView = controlsView.findViewById(R.id.dsc_textView_awayArm);
            stayArm1TextView = controlsView.findViewById(R.id.dsc_textView_stayarm);

            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));

            // Each button sends a server command name with a dialog title from GetArmCommandTitle.
            // "DisArm" and "StayArm" must match the names tested in SendCommand(String)'s success
            // handler.
            awayArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "awayArm Button Clicked");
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

            stayArm1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "stayArm Button Clicked");
                    SendCommand("StayArm", GetArmCommandTitle("StayArm"));
                }
            });



            // Long-pressing a label renames that button. After the rename, the repository is
            // reinitialized and the label re-read. Returning false leaves the long press
            // unconsumed.
            awayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenameItemDialogFragment renameFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Away Arm", ButtonTypeEnum.Arm);
                    renameFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
                        }
                    });
                    renameFragment.show(getFragmentManager(), null);
                    return false;
                }
            });

            disArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenameItemDialogFragment renameFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Disarm", ButtonTypeEnum.Disarm);
                    renameFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
                        }
                    });
                    renameFragment.show(getFragmentManager(), null);
                    return false;
                }
            });

            stayArm1TextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenameItemDialogFragment renameFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Stay Arm", ButtonTypeEnum.StayArm1);
                    renameFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
                        }
                    });
                    renameFragment.show(getFragmentManager(), null);
                    return false;
                }
            });

            // Built last, after the views above are wired up. partitionName comes from the base
            // class.
            panelStatusRecyclerAdapter = new DscPowerPartitionStatusAdapter(getContext(), rootView, this, bDevice.deviceId, partition, partitionName);

            // Hands the adapter to the base broadcast setup, with a status reload as its runnable.
            SetupBroadcastReceiver(panelStatusRecyclerAdapter, new Runnable() {
                @Override
                public void run() {
                    GetPanelStatus();
                }
            });

            return rootView;
        }

        /**
         * Public command entry. It drops the request if another command is in flight; otherwise it
         * shows the loading dialog and calls the private overload.
         */
        public void SendCommand(String command, String loadingTitle) {
            if (!isCommandLoading) {
                isCommandLoading = true;

                util.showLoadingDialog(loadingTitle, "");

                Log.i(TAG + "sendPanelCommand", "Making request to server for command " + command);
                SendCommand(command);
                //  isCommandLoading set to false onFinish of request
            } else {
                Log.d(TAG, "Skipping loading dialog as its already loading something else.");
            }
        }

        /**
         * Calls devices/dscpow/{command}/{deviceId}/{partition}/{panelCode}. For example, AwayArm
         * on partition 1 gives .../AwayArm/{deviceId}/1/{panelCode}.
         */
        private void SendCommand(final String command) {
            Network.get(getContext(),
                    "devices/dscpow/" + command + "/"
                            + bDevice.deviceId + "/" + partition + "/" + bPanelCode,
                    null,
                    new AsyncErrorResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            Log.i(TAG + " sendDscPanelCommand", "received ok response to command: " + command);
                            final Handler handler = new Handler();

                            final Animation myAnim = AnimationUtils.loadAnimation(getContext(),
                                    R.anim.tween);

                            // DisArm refreshes status at once. StayArm and every other command,
                            // which from the buttons means AwayArm, animate their card and wait
                            // 4000 ms before polling status.
                            if (command.equals("DisArm")) {
                                disArm.startAnimation(myAnim);
                                GetPanelStatus();
                                fragTrack.send(new HitBuilders.EventBuilder().setCategory("DscDeviceCommand").setAction("Disarm").build());
                            } else if (command.equals("StayArm")) {
                                stayArm1.startAnimation(myAnim);

                                fragTrack.send(new HitBuilders.EventBuilder().setCategory("DscDeviceCommand").setAction("StayArm").setValue(1).build());

                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        GetPanelStatus();
                                    }
                                }, 4000);
                            } else {
                                awayArm.startAnimation(myAnim);

                                fragTrack.send(new HitBuilders.EventBuilder().setCategory("DscDeviceCommand").setAction("AwayArm").build());

                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        GetPanelStatus();
                                    }
                                }, 4000);
                            }
                        }

                        @Override
                        public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable
                                error) {
                            Log.e(TAG + " getPanelStatus", "received error response to command: "
                                    + command);
                            if (responseBody != null) {
                                Log.e(TAG + " sendDscCommand", "received error response:" + new String(responseBody));
                            }

                            return true;
                        }

                        @Override
                        public void onFinish() {
                            // Clears the command guard and closes the dialog opened in
                            // SendCommand(String, String), whatever the outcome.
                            isCommandLoading = false;
                            util.dismissLoadingDialog();
                        }
                    }
            );
        }

        /**
         * Starts a partition status fetch unless one is running, and shows the refresh indicator
         * until onFinish.
         */
        public void GetPanelStatus() {
            if (!isStatusLoading) {
                isStatusLoading = true;

                SetRefresh(true);

                getPartitionStatus();
            }
        }

        private void getPartitionStatus() {
            // Requests devices/dscpow/PartitionStatus/{deviceId}/{panelCode}/{partition} and
            // parses the body as one status object.
            Network.get(getContext(),
                    "devices/dscpow/PartitionStatus/"
                            + bDevice.deviceId + "/" + bPanelCode + "/" + partition,
                    null,
                    new AsyncErrorResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            Log.i(TAG + "_GetDscPStatus", "received ok response");

                            Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);


                            Gson gson = new Gson();
                            DscPowerPartitionStatusResponseObject partitionStatusResponse = gson.fromJson(new String(response), DscPowerPartitionStatusResponseObject.class);

                            // Only the first entry of Partitions is read. Its IsBusy is stored as
                            // mExitDelay before the adapter receives the response.
                            mExitDelay = partitionStatusResponse.Partitions.get(0).IsBusy;
                            panelStatusRecyclerAdapter.SetAdapterData(partitionStatusResponse, partition);
                        }

                        @Override
                        public Boolean onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            if (bytes != null) {
                                Log.e(TAG + " getPartitionStatus", "received error response: " + new String(bytes));
                            }

                            // The fragment may already be detached when the reply arrives, so the
                            // sound, status update and toast run only while an activity exists.
                            FragmentActivity activity = getActivity();

                            if(activity != null) {
                                Utils.PlaySoundWithMediaPlayer(activity, R.raw.note_deny);
                                panelStatusRecyclerAdapter.SetArmedStatusFailed();
                                Utils.ShowToast(activity, "Status Update Failed", Toast.LENGTH_SHORT);
                            }

                            return false;
                        }

                        @Override
                        public void onFinish() {
                            // The guard is cleared before CheckExitDelayAndRefresh, so a
                            // GetPanelStatus it runs is not skipped by isStatusLoading.
                            isStatusLoading = false;
                            SetRefresh(false);

                            CheckExitDelayAndRefresh(new Runnable() {
                                @Override
                                public void run() {
                                    GetPanelStatus();
                                }
                            });
                        }
                    }
            );
        }
    }

    /**
     * Non-static, so it can read the activity's bDevice and the base activity's page helpers.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;

            if(position == 0){
                fragment = new ZonesSectionFragment();
            }

            else{
                // Control pages are offset by one. For example, pager position 2 becomes control
                // index 1, whose partition number comes from getPartitionNumberForPosition(1).
                fragment = ControlsSectionFragment.newInstance(bDevice, getPartitionNumberForPosition(position - 1), position - 1);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // The page count and titles come from the base activity, so they must agree with
            // getItem's layout of one zone page followed by control pages.
            return getSectionsPageAdapterCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getSectionsPageAdapterPageTitle(position);
        }
    }
}
