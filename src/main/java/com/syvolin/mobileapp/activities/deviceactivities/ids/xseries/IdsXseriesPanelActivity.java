/*
 * Shows an alarm panel screen in a view pager. Page 0 lists zones with their bypass state, and
 * each later page holds arm, disarm and status controls for one partition. The activity registers
 * SectionsPagerAdapter before base setup and opens on page 1. The adapter builds
 * ZonesSectionFragment for page 0 and ControlsSectionFragment for every later page. Both fragments
 * combine the inherited bDevice and bPanelCode into REST paths under devices/ids/, send them
 * through Network.get and feed the parsed JSON into their adapters. Each fragment guards its
 * requests with a loading flag that the handler's onFinish clears, so a refresh asked for while
 * one is running is skipped, not queued.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids.xseries;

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

public class IdsXseriesPanelActivity extends ABasePanelActivity {

    /**
     * Shared log tag. The nested static fragments also use it, mostly with a suffix such as
     * "Zones" or a method name appended.
     */
    static String TAG = "IdsPanelActivity";

    /**
     * Registers the pager adapter, then runs the base setup, then selects page 1. In getItem, page
     * 1 is the first partition's controls page, so the screen opens on arming controls rather than
     * on the zone list at page 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SetPageAdapter(new IdsXseriesPanelActivity.SectionsPagerAdapter(getSupportFragmentManager()));
        super.onCreate(savedInstanceState);
        super.SetActivePage(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_panel_ids, menu);
        return true;
    }

    /**
     * Home navigates up and then still falls through to the base handler. Disconnect tells the
     * base to drop the device and closes the screen. Refresh returns false so the menu event keeps
     * being dispatched to the fragments, which run the actual refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.ids_Panel_menu_refresh:
                return false;
            case R.id.ids_Panel_menu_disconnect:
                DisconnectDevice(bDevice.deviceId);
                finish();
                return true;
            case R.id.ids_Panel_menu_notification:
                showNotificationDialog();
                return true;


        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Zone list page. It loads zone states into an IdsXseriesZoneAdapter and lets the user bypass,
     * un-bypass or rename a zone from a dialog opened by the adapter's click callback. The
     * isLoading flag is shared by the zone refresh and the bypass request, so only one of them can
     * be in flight at a time.
     */
    public static class ZonesSectionFragment extends BaseZoneFragment implements ViewPagerListener, ZoneItemClickInterface {
        /**
         * Set from getActivity in onCreateView. Network calls and toasts in this fragment use it.
         */
        private Context mContext;
        /**
         * Rebuilt on every InitRecyclerView. Its size (16 or 64) comes from the device type, and
         * its item count limits which status responses are applied.
         */
        private IdsXseriesZoneAdapter zoneAdapter;
        /**
         * Set when a zone refresh or a bypass starts, and cleared in the handlers. While it is
         * true, GetZoneStatus and BypassZone do nothing.
         */
        private Boolean isLoading = false;
        private RecyclerView recyclerView;
        /**
         * Analytics tracker. It is assigned near the end of onCreateView and is used by the swipe,
         * menu and bypass events.
         */
        private Tracker fragTrack;

        TextView
                textViewBypass,
                textViewZone,
                textViewReady;

        /**
         * Refreshes zone states each time the fragment resumes. If the load started from
         * onCreateView is still running, the isLoading guard makes this call a no-op.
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
            setHasOptionsMenu(true);
        }

        /**
         * Inflates the zone layout and sets up the swipe-to-refresh indicator. The last two
         * arguments of setProgressViewOffset put the spinner's start at 0 and its end at 35
         * pixels. The method then wires a swipe to a zone refresh with an analytics event, and
         * builds the recycler, which also starts the first zone request.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_ids_panel_zones, container, false);
            mContext = getActivity();
            util = new Utils(mContext, getFragmentManager());
            mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            Utils.SetUpSwipeRefreshView(getActivity(), mSwipeRefreshLayout);
            mSwipeRefreshLayout.setProgressViewOffset(true, 0, 35);

            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            Log.i(TAG + "Zones", "mSwipe Refresh");
                            GetZoneStatus();
                            fragTrack.send(new HitBuilders.EventBuilder()
                                    .setCategory("ZoneRefresh")
                                    .setAction("Swipe")
                                    .build()
                            );
                        }
                    }
            );


            InitRecyclerView(rootView);
            fragTrack = Utils.getDefaultTracker( getActivity() );
            setUpLabelToolTips(rootView);
            return rootView;
        }

        /**
         * Runs on the main thread when a DevicesUpdatedEvent reaches this subscriber. It rebuilds
         * the adapter from the current bDevice, so a changed device type or zone count is picked
         * up, and it reloads the zone states.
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

        /**
         * Handles the refresh item passed on by the activity. It always returns false, so the same
         * event can still reach other fragments in the pager.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.ids_Panel_menu_refresh:
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("ZoneRefresh")
                            .setAction("Menu")
                            .build()
                    );
                    break;
            }

            return false;
        }

        /**
         * Hides the rename item, because renaming applies to partitions on the control pages, not
         * to the zone list.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            menu.findItem(R.id.ids_panel_menu_rename).setVisible(false);
        }

        /**
         * Builds the adapter for 16 zones on an X16 device or 64 zones on an X64 device. It lays
         * the zones out in one column in portrait or two in landscape, then fetches states.
         */
        private void InitRecyclerView(View rootView) {
            recyclerView = rootView.findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
            recyclerView.setHasFixedSize(true);

            if (bDevice.deviceTypeId == Global.DeviceTypeId_IDS_X16) {
                zoneAdapter = new IdsXseriesZoneAdapter(getActivity(), bDevice.deviceId,16, this, false);
            } else if (bDevice.deviceTypeId == Global.DeviceTypeId_IDS_X64) {
                zoneAdapter = new IdsXseriesZoneAdapter(getActivity(), bDevice.deviceId,64, this, false);
            }

            int spanCount = 1;


            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                spanCount = 2; // 2 columns
            }

            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
            // Header rows span the full width, and zone rows take one span. In landscape with
            // spanCount 2, a header returns 2 and fills its row, while zones return 1 and pair up
            // two per row. In portrait every row returns 1.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    boolean isHeaderPosition = zoneAdapter.isPositionHeader(position);
                    return isHeaderPosition
                            ? layoutManager.getSpanCount() // HEADER OCCUPIES FULL WIDTH
                            : 1;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(zoneAdapter);
            GetZoneStatus();

        }

        /**
         * Makes each column label tappable to show an explanatory info dialog. The "Ready"
         * explanation is bound to the view with the id textView_active.
         */
        private void setUpLabelToolTips(final View rootView) {
            textViewZone = rootView.findViewById(R.id.textView_zone);
            textViewZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Zone",
                            getResources().getString(R.string.rhino_zone_label_zone));
                }
            });

            textViewBypass = rootView.findViewById(R.id.textView_bypass);
            textViewBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Bypass",
                            getResources().getString(R.string.rhino_zone_label_bypass));
                }
            });

            textViewReady = rootView.findViewById(R.id.textView_active);
            textViewReady.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Ready",
                            getResources().getString(R.string.rhino_zone_label_ready));
                }
            });

        }

        /**
         * Public entry for a zone refresh. It sets isLoading and shows the spinner if a swipe has
         * not already shown it. The post defers setRefreshing onto the view's message queue
         * instead of changing the indicator inline.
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
                                             }
                    );
                }
                getZoneStatus();

            }

        }

        /**
         * Requests devices/ids/ZoneStatus/<deviceId>/<panelCode>/<deviceTypeId>. On success, each
         * array element is parsed with Gson into an IdsZoneModel and the whole list replaces the
         * adapter data. A JSONException is only printed, and the adapter keeps its old data.
         */
        private void getZoneStatus() {

            Network.get(mContext, "devices/ids/ZoneStatus/"
                            + bDevice.deviceId + "/"
                            + bPanelCode + "/"
                            + bDevice.deviceTypeId,
                    null, new AsyncErrorResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Log.i(TAG + " getIdsPanelStatus", "received ok response");
                            Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                            try {
                                Gson gson = new Gson();

                                JSONArray responseJsonArray = new JSONArray(new String(responseBody));
                                ArrayList<IdsZoneModel> zoneModels = new ArrayList<>();

                                // ignore responses holding more zones than the adapter currently shows
                                if (responseJsonArray.length() <= zoneAdapter.getItemCount()) {

                                    for (int i = 0; i < responseJsonArray.length(); i++) {
                                        zoneModels.add(gson.fromJson(responseJsonArray.getString(i), IdsZoneModel.class));

                                    }
                                    zoneAdapter.SetAdapterData(zoneModels);
                                    zoneAdapter.SetViewsEnabled(true);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // A failed refresh plays the deny sound, disables the zone controls
                        // through SetViewsEnabled(false) and shows a toast. The views are enabled
                        // again only by a later successful refresh.
                        @Override
                        public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if (responseBody != null) {
                                Log.e(TAG + " getZoneStatus", "received error response: " + new String(responseBody));
                            }
                            Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                            zoneAdapter.SetViewsEnabled(false);
                            Utils.ShowToast(mContext, "Zone Refresh Failed", Toast.LENGTH_SHORT);
                            return false;
                        }

                        // Clears the guard and hides the spinner; this is the only place in the
                        // refresh path that does either. The hide is posted to the view's queue,
                        // like the show.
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
         * Sends the bypass toggle for one zone. The path carries the requested new state, the
         * negation of currentState. For example, zone 5 that is bypassed now (true) produces
         * devices/ids/BypassZone/<deviceId>/5/false/<panelCode>. The request uses the shared
         * isLoading guard, so it is ignored while a zone refresh is running.
         */
        private void BypassZone(final int zone, final String zoneName, final boolean currentState) {
            if (!isLoading) {
                isLoading = true;
                if (currentState) {
                    util.showLoadingDialog("Un-bypassing " + zoneName, "");
                } else {
                    util.showLoadingDialog("Bypassing " + zoneName, "");
                }
                String url = "devices/ids/BypassZone/"
                        + bDevice.deviceId + "/"
                        + zone + "/"
                        + !currentState + "/"
                        + bPanelCode;
                fragTrack.send(new HitBuilders.EventBuilder()
                        .setCategory("ZoneBypass")
                        .setAction("Ids")
                        .setValue(zone)
                        .build()
                );
                // The loading dialog opened above is dismissed in onFinish. A failure also
                // disables the zone controls until a later successful refresh.
                Network.get(mContext, url,
                        null, new AsyncErrorResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                Log.i(TAG + " bypassZone", "received ok response");
                                Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                                // The shared flag is cleared before GetZoneStatus because that
                                // method does nothing while isLoading is true. Without this line
                                // the follow-up refresh after a bypass would be skipped.
                                isLoading = false;
                                GetZoneStatus();
                            }

                            @Override
                            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                if (responseBody != null) {
                                    Log.e(TAG + " bypassZone", "received error response: " + new String(responseBody));
                                }
                                Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                                zoneAdapter.SetViewsEnabled(false);
                                Utils.ShowToast(mContext, "Zone Bypass Failed", Toast.LENGTH_SHORT);
                                return false;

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
         * Called by the pager through ViewPagerListener when this page is shown, so the zone
         * states are fresh whenever the user swipes to the list.
         */
        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG, "Start Displaying Zone Fragment");
            GetZoneStatus();
        }

        /**
         * Opens a confirm dialog for a tapped zone. The wording follows the current state: true
         * reads "Un-bypass" and false reads "Bypass". "Yes" sends the toggle, and "Rename" opens a
         * rename dialog seeded with the zone's current name and number.
         */
        @Override
        public void ZoneBypassClicked(final int zone, final String zoneName, final boolean currentState) {

            final String bypassUnbypass = currentState ? "Un-bypass" : "Bypass";

            AlertDialog.Builder bypassZoneDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            bypassZoneDialog.setTitle(bypassUnbypass + " Zone");
            bypassZoneDialog.setMessage("Are you sure you want to " + bypassUnbypass + " zone " + zone + "?");
            bypassZoneDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    BypassZone(zone, zoneName, currentState);
                }
            });

            bypassZoneDialog.setNeutralButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {

                    RenameItemDialogFragment renameFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Zone, "Zone", zoneName, zone);

                    renameFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    renameFragment.show(getFragmentManager(), null);
                }
            });

            bypassZoneDialog.setNegativeButton("Cancel", null);
            bypassZoneDialog.show();
        }
    }

    /**
     * Control page for one partition. It has away, stay and disarm buttons whose labels come from
     * DeviceRepository, a status view driven by IdsXseriesPartitionStatusAdapter, and a rename
     * option for the partition. Commands and status reads use separate guards, isCommandLoading
     * and isStatusLoading, so a status refresh can run while a command is pending.
     */
    public static class ControlsSectionFragment extends BaseControlFragment implements ViewPagerListener {

        private IdsXseriesPartitionStatusAdapter panelStatusRecyclerAdapter;
        private CardView awayArm, disArm, stayArm1;
        private TextView
                awayArmTextView, disArmTextView, stayArm1TextView;

        /**
         * Returns a new instance of this fragment for the given device
         * partition and page position.
         */
        public static ControlsSectionFragment newInstance(MyDevice device, int partitionNumber, int position) {
            // The device, partition and page index go into the arguments bundle, which the
            // framework keeps when it recreates the fragment, so onCreate can rebuild its state
            // from them.
            ControlsSectionFragment fragment = new ControlsSectionFragment();
            Bundle args = new Bundle();
            args.putSerializable("device", device);
            args.putInt("partition", partitionNumber);
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Reads the arguments back, with -1 as the default for a missing partition or position.
         * The position argument is also written into the inherited position field in the same
         * expression before Init receives it.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            Bundle fragBundle = getArguments();
            super.Init((MyDevice) fragBundle.getSerializable("device"),
                    fragBundle.getInt("partition", -1),
                    position = fragBundle.getInt("position", -1));
        }

        /**
         * Inflates the page and lets the base set up its shared views before setUpView fills the
         * control stub. Only the fragment with index 0, which is pager page 1 and the page the
         * activity opens on, loads status right away. The others wait for onFragmentDisplayed.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_ids_panel_control, container, false);
            controlButtonStub = rootView.findViewById(R.id.layout_stub_control_buttons);
            super.onCreateView(rootView);
            setUpView(rootView);
            if (position == 0)
                GetPanelStatus();
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            refreshFalconButtonNames();
        }

        /**
         * Runs when the page is shown. It reloads status and re-reads the three button labels, so
         * a rename made on another partition page shows up here too.
         */
        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG, "Start Displaying Control Fragment.");
            GetPanelStatus();
            refreshFalconButtonNames();
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
        }

        /**
         * Shows the rename item titled with this page's partition, for example "Rename Area 2". It
         * also keeps the refresh item in the inherited refreshOption field before the base adds
         * its own handling.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            MenuItem renameItem = menu.findItem(R.id.ids_panel_menu_rename);
            renameItem.setTitle("Rename Area " + partition);
            renameItem.setVisible(true);
            refreshOption = menu.findItem(R.id.ids_Panel_menu_refresh);

            super.onCreateOptionsMenu(menu, inflater);
        }

        /**
         * Refresh returns false after starting the status load, so the event goes on to other
         * fragments such as the zone page. Rename returns true and consumes it. Any other item is
         * left unhandled.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.ids_Panel_menu_refresh:
                    GetPanelStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("PanelStatusRefresh")
                            .setAction("Menu")
                            .build()
                    );
                    return false;
                case R.id.ids_panel_menu_rename:
                    RenamePartition(bPanelCode);
                    break;

                default:
                    return false;
            }
            return true;
        }

        /**
         * Opens the rename dialog prefilled with the stored partition name, with the refresh
         * indicator on. When renaming is done, the callback restarts this activity with the same
         * device, panel code and partition count, so every page is rebuilt with the new name.
         */
        protected void RenamePartition(final String panelCode) {
            SetRefresh(true);
            DeviceRepository deviceRepository = new DeviceRepository(getContext());
            RenameItemDialogFragment renamePartitionFragment = RenameItemDialogFragment.newInstance(
                    device.deviceId,
                    RenameTypeEnum.Partition,
                    "Area",
                    deviceRepository.getPartitionName(device.deviceId, partition),
                    partition);

            renamePartitionFragment.SetOnDoneRenamingCallback(new Runnable() {
                @Override
                public void run() {
                    // relaunch the activity for the same device
                    Intent intent = new Intent(getActivity(), IdsXseriesPanelActivity.class);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", device.deviceId);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_TYPE_ID", device.deviceTypeId);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NAME", device.name);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NUMBER_PARTITIONS", device.maxNumberOfPartitions);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_UDL_CODE", panelCode);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE", device);
                    SetRefresh(false);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });
            renamePartitionFragment.show(getFragmentManager(), null);

        }

        /**
         * A ViewStub can be inflated only once, so this method must run once per created view. It
         * fills the stub with the IDS control layout, binds the three buttons and their labels,
         * and wires taps to commands and long presses on labels to button renames.
         */
        private View setUpView(View rootView) {
            //set up view stub
            controlButtonStub.setLayoutResource(R.layout.panel_controls_ids);
            View controlButtonView = controlButtonStub.inflate();
            SetupFalconControlButtons(controlButtonView);

            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            GetPanelStatus();
                        }
                    }
            );

            awayArm = controlButtonView.findViewById(R.id.button_awayArm);
            disArm = controlButtonView.findViewById(R.id.button_disArm);
            stayArm1 = controlButtonView.findViewById(R.id.button_stayArm1);

            awayArmTextView = controlButtonView.findViewById(R.id.textView_awayArm);
            disArmTextView = controlButtonView.findViewById(R.id.textView_disArm);
            stayArm1TextView = controlButtonView.findViewById(R.id.textView_stayArm1);
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));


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

            // A long press renames the button. After renaming, the repository is reinitialized so
            // getButtonName returns the new name. Returning false leaves the long press
            // unconsumed.
            awayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenameItemDialogFragment renameFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm), ButtonTypeEnum.Arm);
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
                    RenameItemDialogFragment renameFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm), ButtonTypeEnum.Disarm);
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
                    RenameItemDialogFragment renameFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1), ButtonTypeEnum.StayArm1);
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


            // The status adapter is created last, after the views it needs are inflated. The
            // runnable handed to SetupBroadcastReceiver lets the base trigger a status reload
            // through GetPanelStatus.
            panelStatusRecyclerAdapter = new IdsXseriesPartitionStatusAdapter(getContext(), rootView, this, bDevice.deviceId, partition, partitionName);

            SetupBroadcastReceiver(panelStatusRecyclerAdapter, new Runnable() {
                @Override
                public void run() {
                    GetPanelStatus();
                }
            });

            return rootView;
        }

        /**
         * Shows a loading dialog with the given title and sends the command. A second tap while a
         * command is pending is logged and dropped; the pending request's onFinish clears the flag
         * and closes the dialog.
         */
        public void SendCommand(final String command, String commandTitle) {

            if (!isCommandLoading) {
                isCommandLoading = true;
                util.showLoadingDialog(commandTitle, "");
                Log.i(TAG + "sendPanelCommand", "Making request to server for command " + command);

                sendPanelCommand(command);
            } else {
                Log.d(TAG, "Skipping loading dialog as its already loading something else.");
            }
        }

        /**
         * Requests devices/ids/<command>/<deviceId>/<partition>/<panelCode>, for example
         * devices/ids/StayArm/<deviceId>/2/<panelCode>. On success, the matching button plays the
         * tween animation and an analytics event is sent.
         */
        private void sendPanelCommand(final String command) {


            Network.get(getContext(), "devices/ids/" +
                            command + "/"
                            + bDevice.deviceId + "/"
                            + partition + "/"
                            + bPanelCode
                    , null, new AsyncErrorResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Log.i(TAG + " sendPanelCommand", "received ok response to command: " + command);
                            final Handler handler = new Handler();
                            Animation animFade;
                            animFade = AnimationUtils.loadAnimation(getContext(), R.anim.tween);
                            // Disarm reloads status at once. Stay arm and any other command, which
                            // from these buttons means AwayArm, schedule the reload 5000 ms later
                            // on a Handler bound to the current thread.
                            if (command.equals("DisArm")) {
                                disArm.startAnimation(animFade);
                                GetPanelStatus();
                                fragTrack.send(new HitBuilders.EventBuilder()
                                        .setCategory("IdsCommand")
                                        .setAction("Disarm")
                                        .build()
                                );

                            } else if (command.equals("StayArm")) {
                                stayArm1.startAnimation(animFade);
                                fragTrack.send(new HitBuilders.EventBuilder()
                                        .setCategory("IdsCommand")
                                        .setAction("StayArm")
                                        .setValue(1)
                                        .build()
                                );
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        GetPanelStatus();
                                    }
                                }, 5000);

                            } else {
                                awayArm.startAnimation(animFade);
                                fragTrack.send(new HitBuilders.EventBuilder()
                                        .setCategory("IdsCommand")
                                        .setAction("AwayArm")
                                        .build()
                                );
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        GetPanelStatus();
                                    }
                                }, 5000);
                            }
                        }

                        // A failed command is only logged here; unlike the status and zone
                        // handlers, it plays no sound and shows no toast. The dialog is closed in
                        // onFinish.
                        @Override
                        public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e(TAG + " getPanelStatus", "received error response to command: " + command);
                            if (responseBody != null) {
                                Log.e(TAG + " sendIdsCommand", "received error response:" + new String(responseBody));
                            }
                            return true;

                        }

                        @Override
                        public void onFinish() {
                            isCommandLoading = false;
                            util.dismissLoadingDialog();

                        }
                    });

        }

        /**
         * Skips the request if a status load is already in flight. Otherwise it turns on the
         * refresh indicator, which onFinish turns off together with clearing the flag.
         */
        public void GetPanelStatus() {
            if (!isStatusLoading) {
                isStatusLoading = true;
                SetRefresh(true);
                getPanelStatus();
            }
        }


        /**
         * Requests devices/ids/PanelStatus/<deviceId>/<panelCode>/<deviceTypeId>. The body is
         * parsed with Gson as one IdsPanelStatusResponseObject, and the adapter receives it along
         * with this page's partition.
         */
        private void getPanelStatus() {
            // The device type segment is the device's own (402 or 403), as in the zone request.
            Network.get(getContext(), "devices/ids/PanelStatus/"
                            + bDevice.deviceId + "/"
                            + bPanelCode + "/" + bDevice.deviceTypeId
                    , null, new AsyncErrorResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Log.i(TAG + " getIdsPStatus", "received ok response");
                            Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);

                            Gson gson = new Gson();
                            IdsPanelStatusResponseObject panelStatusResponseObject = gson.fromJson(new String(responseBody), IdsPanelStatusResponseObject.class);
                            panelStatusRecyclerAdapter.SetAdapterData(panelStatusResponseObject, partition);
                        }

                        @Override
                        public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if (responseBody != null) {
                                Log.e(TAG + " getPanelStatus", "received error response: " + new String(responseBody));
                            }
                            // getActivity returns null once the fragment is detached, which can
                            // happen before a slow response arrives. In that case the sound, the
                            // failed-status display and the toast are all skipped.
                            FragmentActivity context = getActivity();
                            if (context != null) {
                                Utils.PlaySoundWithMediaPlayer(context, R.raw.note_deny);
                                panelStatusRecyclerAdapter.SetArmedStatusFailed();
                                Utils.ShowToast(context,
                                        "Status Update Failed",
                                        Toast.LENGTH_SHORT);
                            }
                            return false;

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
     * Non-static inner class, because it reads the activity's bDevice and base helpers. Page
     * titles and count come from the base; only getItem decides which fragment fills a page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // page 0 shows the zones, the following pages one partition each
            if (position == 0) {
                fragment = new IdsXseriesPanelActivity.ZonesSectionFragment();
            } else {
                // Control pages are indexed from 0 after the zone page. For example, pager
                // position 2 gives pos 1, which selects the partition mapped to index 1 and makes
                // a fragment that waits until it is displayed to load status.
                int pos = position - 1;
                fragment = IdsXseriesPanelActivity.ControlsSectionFragment.newInstance(bDevice, getPartitionNumberForPosition(pos), pos  );
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return getSectionsPageAdapterCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getSectionsPageAdapterPageTitle(position);
        }
    }
}
