/*
 * Shows a DSC alarm panel as pages in a pager: page 0 lists the panel's zones, and each later page
 * controls one partition. The zones page fetches zone states, and each partition's zone
 * assignments, with HTTP GETs. It feeds the results to DscPanelZoneAdapter and offers bypass and
 * rename dialogs per zone. Each controls page sends arm and disarm commands and reads the
 * partition status, with loading flags that keep one request of each kind in flight. The activity
 * handles disconnect and notification menu items and passes refresh down to whichever fragment
 * shows, and a DevicesUpdatedEvent rebuilds the zone list.
 */
package com.syvolin.mobileapp.activities.deviceactivities.dsc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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
import com.syvolin.mobileapp.models.ButtonTypeEnum;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.models.RenameTypeEnum;
import com.syvolin.mobileapp.models.deviceModels.dsc.neo.DscParitionAssignementItem;
import com.syvolin.mobileapp.models.deviceModels.dsc.neo.DscPartitionStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.dsc.neo.DscZoneModel;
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

/**
 * Panel activity whose paging, device fields (bDevice, bPanelCode) and partition helpers come from
 * ABasePanelActivity; this class supplies the menu and the three page types.
 */
public class DscPanelActivity extends ABasePanelActivity {
    static String TAG = "DscPanelActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The pager adapter is handed to the base before super.onCreate runs, so the base has it
        // during its own setup.
        SetPageAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        super.onCreate(savedInstanceState);
        // Page 1 is the first controls page (getItem maps position 1 to partition index 0), so the
        // screen opens on the first partition's arm controls rather than on the zone list.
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
        // Disconnect and notification are handled here and end dispatch with true; home and
        // unknown items reach the base class.
        switch (item.getItemId()) {
            case R.id.menu_disconnect:
                // The device is disconnected before the activity is closed, so leaving by this
                // item always drops the connection first.
                DisconnectDevice(bDevice.deviceId);
                finish();
                return true;
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                // break rather than return, so after navigating up the item is still passed to the
                // base implementation.
                break;
            case R.id.menu_refresh:
                // Returning false leaves the refresh item unhandled at activity level, so the
                // framework offers it to the fragments, whose own onOptionsItemSelected reloads
                // zones or partition status.
                return false;
            case R.id.menu_notification:
                showNotificationDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fragment listing the panel's zones with their status.
     */
    public static class ZonesSectionFragment extends BaseZoneFragment implements ViewPagerListener, ZoneItemClickInterface {
        /**
         * Context captured in onCreateView and used for the network calls and toasts of this
         * fragment.
         */
        private Context mContext;
        TextView textViewZone;
        TextView textViewAlarmed;
        TextView textViewBypass;
        TextView textViewReady;
        /**
         * The recycler and its adapter are both replaced each time InitRecyclerView runs, so any
         * reference to the old adapter goes stale after a device update.
         */
        private RecyclerView recyclerView;
        private DscPanelZoneAdapter zoneAdapter;
        private Tracker fragTrack;
        /**
         * One flag shared by the zone status fetch, the assignment fetch and a bypass; while true,
         * GetZoneStatus and BypassZone return without doing anything.
         */
        private Boolean isLoading = false;
        /**
         * Upper bound on zones: it is given to the adapter and a status response with more entries
         * than this is ignored.
         */
        private int bZoneCount = 64;
        /**
         * Zone-to-partition assignments are fetched once per fragment instance, and again when a
         * device update rebuilds the adapter. A recreated view does not fetch them again.
         */
        public boolean HasGottenZoneAssociation = false;

        @Override
        public void onResume() {
            super.onResume();
            Log.i(TAG+"Zones","Resume Auto Refresh");
            // Each resume starts a fresh status fetch, unless one is already running.
            GetZoneStatus();
        }

        public ZonesSectionFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this the fragment would receive neither onCreateOptionsMenu nor
            // onOptionsItemSelected, so the rename hiding and menu refresh would not work.
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_dsc_panel_zones, container, false);
            mContext = getActivity();
            // util backs the info dialogs, the loading dialog and the bypass flow; it is rebuilt
            // with each new view.
            util = new Utils(mContext,getFragmentManager());

            //Set up swipe to refresh listener.
            mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            Utils.SetUpSwipeRefreshView(getActivity(), mSwipeRefreshLayout);
            // Moves the spinner 35 pixels down from the top so it stays visible over the header
            // labels.
            mSwipeRefreshLayout.setProgressViewOffset(true, 0, 35);
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            Log.i(TAG+"Zones","mSwipe Refresh");
                            GetZoneStatus();
                            // fragTrack is assigned further down in this method; the listener only
                            // reads it when a swipe happens, which is after onCreateView has
                            // returned.
                            fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneRefresh").setAction("Swipe").build());
                        }
                    }
            );

            //Set up recycler view for zone items
            InitRecyclerView(rootView);
            fragTrack = Utils.getDefaultTracker(getActivity());
            //Set tool tips for various labels.
            setUpLabelToolTips(rootView);

            // Starts the chained per-partition assignment fetch; the flag inside
            // GetZoneAssociation skips it when this fragment instance has already fetched.
            GetZoneAssociation();

            return rootView;
        }
        /**
         * Each device update replaces the recycler's adapter and layout manager, and reads the
         * zone states and their areas again into the new adapter.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void DevicesUpdated(DevicesUpdatedEvent event) {
            //Rebuild the zone list when the devices are updated.
            InitRecyclerView(getView());
            // The flag is cleared so that GetZoneAssociation fetches again and fills the adapter
            // just built, which holds no partition data yet.
            HasGottenZoneAssociation = false;
            GetZoneAssociation();
            // Runs after the assignment chain has started; both use isLoading, so this call is
            // skipped if the first assignment request is still marked as loading.
            GetZoneStatus();
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.menu_refresh:
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneRefresh").setAction("Menu").build());
            }
            // Always false, so the activity and other fragments still see the item after the
            // refresh is started here.
            return false;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The zone page has nothing to rename at area level, so the shared rename item is
            // hidden while it is shown.
            menu.findItem(R.id.menu_rename).setVisible(false);
        }
        private void InitRecyclerView(View view){
            // Called from onCreateView and from DevicesUpdated; the view passed in must contain
            // the zones recycler.
            recyclerView = view.findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
            recyclerView.setHasFixedSize(true);

            // A new adapter is created only when the device type matches the DSC NEO id; for any
            // other type the field keeps its previous value.
            if (bDevice.deviceTypeId == Global.DeviceTypeId_DSC_NEO) {
                zoneAdapter = new DscPanelZoneAdapter(getActivity(), bDevice.deviceId, bZoneCount,this,false);
            }

            int spanCount = 1;

            // Check for landscape
            int orientation = getResources().getConfiguration().orientation;
            // Landscape gives two columns of zones; portrait keeps a single column.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // is in landscape
                spanCount = 2;
            }

            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {

                    //Check to see if it is the header position.
                    //If it is the header position, use a Generic Span size equal to the number in use.
                    if (zoneAdapter.isPositionHeader(position)) {
                        // Header rows fill the whole row: span 2 in landscape, 1 in portrait,
                        // while zone rows always take one column.
                        return layoutManager.getSpanCount();
                    }

                    // Otherwise it is a normal item with span size 1.
                    return 1;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
            // Setting the adapter last means the span lookup above already reads the adapter
            // assigned in this call.
            recyclerView.setAdapter(zoneAdapter);
        }
        private void setUpLabelToolTips(View view) {
            textViewZone = view.findViewById(R.id.textView_zone);
            textViewZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each header label opens an info dialog whose text comes from string
                    // resources, explaining that column of the zone list.
                    util.showInfoDialog("Zone", getResources().getString(R.string.rhino_zone_label_zone));
                }
            });
            textViewAlarmed = view.findViewById(R.id.textView_alarmed);
            textViewAlarmed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Alarmed", getResources().getString(R.string.rhino_zone_label_alarmed));
                }
            });
            textViewBypass = view.findViewById(R.id.textView_bypass);
            textViewBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Bypass", getResources().getString(R.string.rhino_zone_label_bypass));
                }
            });
            textViewReady = view.findViewById(R.id.textView_active);
            textViewReady.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Ready", getResources().getString(R.string.rhino_zone_label_ready));
                }
            });
        }
        /**
         * Shows zones that are connected to the main device.
         */
        public void GetZoneStatus() {
            // If a fetch, assignment or bypass is already marked as loading, the call does
            // nothing, so repeated swipes or resumes do not stack requests.
            if (!isLoading) {
                isLoading = true;
                //Sets the refresh to loading type by simulating being "pulled down to refresh"
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    });
                }
                // The flag set above is cleared again in the network handler's onFinish.
                getZoneStatus();
            }
        }


        // Call to get list of all Zones with current status, Enabled and Alarm
        private void getZoneStatus() {
                // The device id and panel code go in the path, ending with the fixed segment 201.
                String url = "devices/dsc/ZoneStatus/" + bDevice.deviceId +"/"+bPanelCode+ "/201";

            Network.get(mContext, url, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int responseCode, Header[] headers, byte[] response) {
                    Log.i(TAG + " getDSCZoneStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(),R.raw.echo_affirm1);
                    try {
                        Gson gson = new Gson();
                        // The body must be a JSON array; each element is turned back into a string
                        // and parsed by Gson into a DscZoneModel.
                        JSONArray arrayResponse = new JSONArray(new String(response));
                        ArrayList<DscZoneModel> neoZoneModelList = new ArrayList<DscZoneModel>();
                        // With bZoneCount 64, a 40-item response replaces the adapter's data and
                        // enables its views, while a 65-item response leaves the old list showing.
                        if (arrayResponse.length() <= bZoneCount) {
                            for (int i = 0; i < arrayResponse.length(); i++) {
                                neoZoneModelList.add(gson.fromJson(arrayResponse.getString(i), DscZoneModel.class));
                            }
                            zoneAdapter.SetAdapterData(neoZoneModelList);
                            zoneAdapter.SetViewsEnabled(true);
                        }
                    } catch (JSONException e) {
                        // A malformed body only prints a stack trace; the adapter keeps its
                        // previous data and views.
                        e.printStackTrace();
                    }

                }

                @Override
                public Boolean onFailure(int responseCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    if (errorResponse != null) {
                        Log.e(TAG + " getZoneStatus", new String(errorResponse),e);
                    }
                    Utils.PlaySoundWithMediaPlayer(getActivity(),R.raw.note_deny);
                    // A failed fetch disables the zone views so stale states cannot be acted on
                    // until a later fetch succeeds.
                    zoneAdapter.SetViewsEnabled(false);
                    Utils.ShowToast(mContext,"Zone Refresh Failed",Toast.LENGTH_SHORT);
                    return false;
                }

                @Override
                public void onFinish() {
                    // Runs after success or failure, releasing the shared guard and stopping the
                    // spinner.
                    isLoading = false;
                    //Resets the refresh to being the arrow
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            });
        }
        public void GetZoneAssociation() {
            // The flag is set right after the chain starts, not when it ends, so a second call
            // while requests are in flight does not start a second chain.
            if(!HasGottenZoneAssociation) {
                MyDevice myDevice = (MyDevice) getArguments().getSerializable("device");
                // Partitions are numbered from 1 up to the device's maxNumberOfPartitions read
                // from the fragment arguments; a maximum of 0 sends no request at all.
                getZoneAssociation(1, myDevice.maxNumberOfPartitions);
                HasGottenZoneAssociation = true;
            }
        }

        private void getZoneAssociation(final int partitionNumber,final int maxPartitions) {
            // End of the chain: with a maximum of 2, calls go 1, 2, then 3, which only logs and
            // returns.
            if(partitionNumber > maxPartitions){
                Log.i(TAG + "_etZoneAssociation","done with all "+maxPartitions + " partitions");
                return;
            }
            // The path carries the fixed segment 201, the device id and the panel code, and then
            // the partition number.
            String url = "AlarmSystem/ZonePartitionStatus/201/" + bDevice.deviceId + "/" + bPanelCode+"/";
            url += partitionNumber;

            Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int responseCode, Header[] headers, byte[] response) {
                    Log.i(TAG + "_getZoneAssociation", "received ok response for partition:"+partitionNumber + " time " + SystemClock.elapsedRealtime());
                    // The next partition is requested before this response is parsed, so requests
                    // run one after another in partition order; a failure does not recurse, so it
                    // stops the chain at that partition.
                    getZoneAssociation(partitionNumber+1,maxPartitions);
                    try {
                        Gson gson = new Gson();
                        JSONArray arrayResponse = new JSONArray(new String(response));

                        ArrayList<DscParitionAssignementItem> assignmentList = new ArrayList<>();
                        for (int i = 0; i < arrayResponse.length(); i++) {
                            assignmentList.add(gson.fromJson(arrayResponse.getString(i), DscParitionAssignementItem.class));
                        }
                        // Assignments for each partition are stored under its number, so the
                        // adapter can show which areas a zone belongs to.
                        zoneAdapter.SetPartitionData(partitionNumber,assignmentList);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public Boolean onFailure(int responseCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    if (errorResponse != null) {
                        Log.e(TAG + "_getZoneAssociation", "received error response for partition: "+partitionNumber+" : " + new String(errorResponse));
                    }
                    // Only a toast names the failed partition; partitions after it are not
                    // requested until the chain starts again.
                    Utils.ShowToast(getContext(),"Zone assignment status for " + partitionNumber + " failed",Toast.LENGTH_SHORT);
                    return false;
                }

                @Override
                public void onFinish() {
                    // Clears the same isLoading flag used by the zone status fetch and stops the
                    // spinner after each partition's response.
                    isLoading = false;
                    //Resets the refresh to being the arrow
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            });
        }
        private void BypassZone(final int zoneNumber,final String zoneName, final boolean isBypassed, final int partition) {
            // Shares the guard with the status fetch, so a bypass is ignored while a fetch or
            // another bypass is running.
            if (!isLoading) {
                isLoading = true;
                String dialogText;
                if (isBypassed) {
                    dialogText = "Un-bypassing ";
                } else {
                    dialogText = "Bypassing ";
                }
                dialogText += zoneName;
                util.showLoadingDialog(dialogText,"");


                    // The path sends the desired state, not the current one: for a bypassed zone 5
                    // in partition 1, isBypassed is true and the path holds /5/false/1/.
                    String url = "devices/dsc/BypassZone/"+bDevice.deviceId+"/"+zoneNumber + "/" + !isBypassed + "/" + partition + "/" + bPanelCode;


                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneBypass").setAction("DSC").setValue(zoneNumber).build());
                    Network.get(mContext, url, null, new AsyncErrorResponseHandler() {
                        @Override
                        public void onSuccess(int responseCode, Header[] headers, byte[] response) {
                            Log.i(TAG + " bypassZone", "received ok response");
                            Utils.PlaySoundWithMediaPlayer(getActivity(),R.raw.echo_affirm1);
                            // The flag is cleared before GetZoneStatus so its guard lets the
                            // post-bypass refresh through.
                            isLoading = false;
                            GetZoneStatus();
                        }

                        @Override
                        public Boolean onFailure(int responseCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            if (errorResponse != null) {
                                Log.e(TAG + " bypassZone", "received error response: " + new String(errorResponse));
                            }
                            Utils.PlaySoundWithMediaPlayer(getActivity(),R.raw.note_deny);
                            // On failure the zone views are disabled, as with a failed status
                            // fetch.
                            zoneAdapter.SetViewsEnabled(false);
                            Utils.ShowToast(mContext,"Zone Bypass Failed",Toast.LENGTH_SHORT);
                            return false;
                        }

                        @Override
                        public void onFinish() {
                            // Runs after success or failure and closes the loading dialog opened
                            // above.
                            isLoading = false;
                            util.dismissLoadingDialog();
                        }
                    });
            }
        }

        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG,"Start Displaying Zone Fragment");
            // Called when the pager shows this page, so switching to the zones page reloads
            // states.
            GetZoneStatus();
        }

        @Override
        public void ZoneBypassClicked(final int zoneNumber, final String zoneName, final boolean isBypassed, List<Integer> partitions) {
            String bypassString = "Bypass";
            // The dialog wording follows the current state: a bypassed zone offers Un-bypass, any
            // other offers Bypass.
            if(isBypassed) {
                bypassString = "Un-bypass";
            }
            AlertDialog.Builder zoneCommandDialog = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
            zoneCommandDialog.setTitle(bypassString +" Zone");
            zoneCommandDialog.setMessage("Are you sure you want to "+bypassString+" Zone " + zoneNumber + "?");
            zoneCommandDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Only the first listed partition is used; it falls back to partition 1 when
                    // the list is empty or its first entry is null.
                    int partition = 1;
                    if(!partitions.isEmpty() && partitions.get(0) != null) {
                        partition = partitions.get(0);
                    }

                        BypassZone(zoneNumber,zoneName, isBypassed, partition);
                    }
            });
            zoneCommandDialog.setNeutralButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RenameItemDialogFragment renameDialog = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Zone,"Zone",zoneName,zoneNumber);
                    renameDialog.SetOnDoneRenamingCallback(new Runnable(){
                        // The rename dialog still needs a callback, but the zones page takes no
                        // action when renaming ends.
                        public void run(){
                            // DO NOTHING
                        }
                    });
                    renameDialog.show(getFragmentManager(),null);
                }
            });
            // Cancel has no listener and only closes the dialog.
            zoneCommandDialog.setNegativeButton("Cancel",null);
            zoneCommandDialog.show();
        }
    }

    /**
     * Fragment with the arm/disarm controls and status of one partition.
     */
    public static class ControlsSectionFragment extends BaseControlFragment implements ViewPagerListener{

        private CardView awayArm;
        private CardView disArm;
        private CardView stayArm1;
        private DscPartitionStatusAdapter panelStatusRecyclerAdapter;
        private TextView disArmTextView;
        private TextView awayArmTextView;
        private TextView stayArm1TextView;

        public ControlsSectionFragment() {
        }

        /**
         * Arguments carry the device, the partition number and the page index, read back in
         * onCreate.
         */
        public static ControlsSectionFragment newInstance(MyDevice device, int partition, int sectionNumber) {
            ControlsSectionFragment fragment = new ControlsSectionFragment();
            Bundle args = new Bundle();
            args.putSerializable("device", device);
            args.putInt("partition", partition);
            args.putInt("position", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            Bundle arguments = getArguments();
            MyDevice device = (MyDevice) arguments.getSerializable("device");
            // Missing arguments yield -1 for both partition and position, which is what the base
            // Init then receives.
            int partition = arguments.getInt("partition", -1);
            position = arguments.getInt("position", -1);
            super.Init(device,partition,position);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_dsc_panel_control, container, false);
            // The stub is stored before the base onCreateView runs, and setUpView inflates it
            // afterwards.
            controlButtonStub = rootView.findViewById(R.id.layout_stub_control_buttons);
            super.onCreateView(rootView);
            return setUpView(rootView);
            }

        @Override
        public void onResume() {
            super.onResume();
            // Button labels are reread on each resume so renames made elsewhere show up.
            this.refreshFalconButtonNames();
        }

        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG, "Start Displaying Control Fragment.");
            // Each time this page becomes visible it reloads the partition status and the button
            // labels.
            GetPanelStatus();
            this.refreshFalconButtonNames();

            //Update Disarm, Away Arm, and Stay Arm 1 text views in case button was renamed.
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId,ButtonTypeEnum.Disarm));
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId,ButtonTypeEnum.Arm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId,ButtonTypeEnum.StayArm1));
        }

        //region SETUP VIEWS
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The rename item is titled with this page's partition, for example Rename Area 2 on
            // partition 2's page.
            MenuItem renameItem = menu.findItem(R.id.menu_rename);
            renameItem.setTitle("Rename Area " + partition);
            renameItem.setVisible(true);
            // The refresh item is kept in refreshOption, a field this fragment does not declare.
            refreshOption = menu.findItem(R.id.menu_refresh);
            super.onCreateOptionsMenu(menu,inflater);
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                // Refresh reloads status but returns false, so the item is not marked as consumed
                // here.
                case R.id.menu_refresh:
                    GetPanelStatus();
                    fragTrack.send(new HitBuilders.EventBuilder().setCategory("PanelStatusRefresh").setAction("Menu").build());
                    return false;
                case R.id.menu_rename:
                    // The panel code is passed through so it can travel in the restart intent.
                    RenamePartition(bPanelCode);
                    return true;
                default:
                    return false;
            }
        }

        protected void RenamePartition(final String panelCode) {
            // The spinner shows while the rename dialog is up; the completion callback below turns
            // it off.
            SetRefresh(true);
            DeviceRepository devRepo = new DeviceRepository(getContext());
            // The current area name is read from a new repository instance and prefilled into the
            // dialog.
            String partitionName = devRepo.getPartitionName(device.deviceId,partition);
            RenameItemDialogFragment renameDialog = RenameItemDialogFragment.newInstance(device.deviceId,RenameTypeEnum.Partition,"Area",partitionName,partition);
            renameDialog.SetOnDoneRenamingCallback(new Runnable(){
                public void run(){
                    // Restart the activity so the new area name is shown.
                    Intent intent = new Intent(getActivity(), DscPanelActivity.class);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", device.deviceId);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_TYPE_ID", device.deviceTypeId);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NAME",device.name);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NUMBER_PARTITIONS",device.maxNumberOfPartitions);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE_UDL_CODE",panelCode);
                    intent.putExtra("CONNECTING_ACTIVITY_DEVICE",device);
                    // The spinner is stopped before the new activity starts and this one finishes.
                    SetRefresh(false);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });
            renameDialog.show(getFragmentManager(),null);
        }

        private View setUpView(View rootView) {

            // The stub is given its layout and then inflated; a ViewStub can be inflated only
            // once, so setUpView must run once per view.
            controlButtonStub.setLayoutResource(R.layout.panel_controls_dsc);
            View inflated = controlButtonStub.inflate();
            SetupFalconControlButtons(inflated);
            //Set up swipe to refresh listener.

            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            GetPanelStatus();
                        }
                    }
            );
            awayArm = inflated.findViewById(R.id.button_awayArm);
            disArm = inflated.findViewById(R.id.button_disArm);
            stayArm1 = inflated.findViewById(R.id.button_stayArm1);
            disArmTextView = inflated.findViewById(R.id.dsc_textView_disarm);
            awayArmTextView =  inflated.findViewById(R.id.dsc_textView_awayArm);
            stayArm1TextView =  inflated.findViewById(R.id.dsc_textView_stayarm);


            // Labels come from the device repository, so custom button names replace the defaults.
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId,ButtonTypeEnum.Disarm));
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId,ButtonTypeEnum.Arm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId,ButtonTypeEnum.StayArm1));


            awayArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "awayArm Button Clicked");
                    // Each command string here also forms the first path segment of the request,
                    // and the second argument is the text of the loading dialog.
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

            awayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long-pressing a label opens the rename dialog for that button type.
                    RenameItemDialogFragment renameDialog = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button,"Away Arm",ButtonTypeEnum.Arm);
                    renameDialog.SetOnDoneRenamingCallback(new Runnable(){
                        public void run(){
                            // The repository is reinitialized before the label is reread, so it
                            // returns the name just saved.
                            deviceRepository.reinitialize();
                            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId,ButtonTypeEnum.Arm));
                        }
                    });
                    renameDialog.show(getFragmentManager(),null);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            disArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenameItemDialogFragment renameDialog = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button,"Disarm",ButtonTypeEnum.Disarm);
                    renameDialog.SetOnDoneRenamingCallback(new Runnable(){
                        public void run(){
                            deviceRepository.reinitialize();
                            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId,ButtonTypeEnum.Disarm));
                        }
                    });
                    renameDialog.show(getFragmentManager(),null);
                    return false;
                }
            });

            stayArm1TextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenameItemDialogFragment renameDialog = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button,"Stay Arm",ButtonTypeEnum.StayArm1);
                    renameDialog.SetOnDoneRenamingCallback(new Runnable(){
                        public void run(){
                            deviceRepository.reinitialize();
                            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId,ButtonTypeEnum.StayArm1));
                        }
                    });
                    renameDialog.show(getFragmentManager(),null);
                    return false;
                }
            });

            //Call to setup alert card recycler view.
            panelStatusRecyclerAdapter = new DscPartitionStatusAdapter(getContext(), rootView,this, bDevice.deviceId, partition,partitionName);
            // The broadcast receiver is given the status adapter and a runnable that reloads the
            // partition status.
            SetupBroadcastReceiver(panelStatusRecyclerAdapter,new Runnable(){
                @Override
                public void run() {
                    GetPanelStatus();
                }
            });

            return rootView;
        }

        public void SendCommand(String command, String commandReadable) {

            // Only one command may be in flight; a second tap while loading is logged and dropped
            // without a dialog.
            if(!isCommandLoading) {
                isCommandLoading = true;
                util.showLoadingDialog(commandReadable,"");

                Log.i(TAG + "sendPanelCommand", "Making request to server for command " + command);
                // The overload below sends the request; its onFinish clears isCommandLoading and
                // closes the dialog.
                SendCommand(command);
            }else{
                Log.d(TAG,"Skipping loading dialog as its already loading something else.");
            }
        }

        private void SendCommand(final String command) {

            String urlFormat = "devices/dsc/%s/%s/%s/%s";
            // For command AwayArm, device 7 and partition 2 the path is devices/dsc/AwayArm/7/2/
            // followed by the panel code.
            String url = String.format(urlFormat, command,bDevice.deviceId,partition,bPanelCode);

            Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int responseCode, Header[] headers, byte[] response) {
                    Log.i(TAG + " sendDscPanelCommand", "received ok response to command: " + command);
                    // Handler created inside the response callback, used to delay the status
                    // reload after arming.
                    final Handler delayHandler = new Handler();
                    Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.tween);

                    // Disarm reloads status at once, with no delay.
                    if (command.equals("DisArm")) {

                        disArm.startAnimation(an);

                        GetPanelStatus();
                        fragTrack.send(new HitBuilders.EventBuilder().setCategory("DscDeviceCommand").setAction("Disarm").build());

                    } else if (command.equals("StayArm")) {

                        stayArm1.startAnimation(an);

                        //Give the server time to respond.
                        fragTrack.send(new HitBuilders.EventBuilder().setCategory("DscDeviceCommand").setAction("StayArm").setValue(1).build());
                        // Arm commands wait 4000 ms before reloading, so the status read reflects
                        // the new state.
                        delayHandler.postDelayed(new Runnable() {
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 4000);

                    } else {
                        awayArm.startAnimation(an);

                        fragTrack.send(new HitBuilders.EventBuilder().setCategory("DscDeviceCommand").setAction("AwayArm").build());

                        //Refresh status after command
                        delayHandler.postDelayed(new Runnable() {
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 4000);

                    }
                }

                @Override
                public Boolean onFailure(int responseCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Log.e(TAG + " getPanelStatus", "received error response to command: " + command);
                    if (errorResponse != null) {
                        Log.e(TAG + " sendDscCommand", "received error response:" + new String(errorResponse));
                    }
                    // Returns true, unlike the failure handlers elsewhere in this file.
                    return true;
                }

                @Override
                public void onFinish() {
                    // Runs after success or failure, so the next button press is accepted once
                    // this request ends.
                    isCommandLoading = false;
                    util.dismissLoadingDialog();
                }
            });
        }


        public void GetPanelStatus() {

            // One status request at a time; SetRefresh shows the spinner until onFinish clears
            // both.
            if (!isStatusLoading) {
                isStatusLoading = true;
                SetRefresh(true);
                getPartitionStatus();
            }
        }

        private void getPartitionStatus() {

            // The path holds the device id, the panel code and this page's partition number.
            String url = "devices/dsc/PartitionStatus/"+bDevice.deviceId+"/"+bPanelCode+"/"+partition;
            Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int responseCode, Header[] headers, byte[] response) {
                    Log.i(TAG + "_GetDscPStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(),R.raw.echo_affirm1);
                        Gson gson = new Gson();
                        DscPartitionStatusResponseObject statusResponse = gson.fromJson(new String(response), DscPartitionStatusResponseObject.class);
                        // The exit delay is flagged when either a quick exit or a normal exit
                        // delay is in progress; the flag is read by the base when onFinish runs.
                        mExitDelay = (statusResponse.QuickExitInProgress || statusResponse.ExitDelayInprogress);
                        // Parsed with Gson straight from the body into one status object, which
                        // replaces the adapter's data.
                        panelStatusRecyclerAdapter.SetAdapterData(statusResponse);
                }

                @Override
                public Boolean onFailure(int responseCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    if (errorResponse != null) {
                        Log.e(TAG + " getPartitionStatus", "received error response: " + new String(errorResponse));
                    }
                    FragmentActivity currentActivity = getActivity();

                    // getActivity returns null once the fragment is detached; the sound, the
                    // failed status and the toast are then skipped.
                    if(currentActivity != null) {
                        Utils.PlaySoundWithMediaPlayer(currentActivity,R.raw.note_deny);
                        panelStatusRecyclerAdapter.SetArmedStatusFailed();
                        Utils.ShowToast(currentActivity, "Status Update Failed", Toast.LENGTH_SHORT);
                    }
                    return false;
                }

                @Override
                public void onFinish() {
                    // The flag is cleared before CheckExitDelayAndRefresh, so the runnable's
                    // GetPanelStatus is not blocked by the guard.
                    isStatusLoading = false;
                    SetRefresh(false);
                    //Tells UI, if exit delay is in progress that data will be refreshing.
                    CheckExitDelayAndRefresh(new Runnable(){
                        @Override
                        public void run() {
                            GetPanelStatus();
                        }
                    });
                }
            });
        }
        //endregion
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment;
            // Page 0 is always the zone list; it receives the device under the "device" key that
            // GetZoneAssociation reads.
            if(position == 0){
                Bundle bundle = new Bundle();
                bundle.putSerializable("device",bDevice);
                //Its the zones page in the ViewPager, lets create the new fragment and pass it the device data.
                fragment = new ZonesSectionFragment();
                fragment.setArguments(bundle);
            } else {
                // Page index minus one selects the partition: position 3 asks the base for the
                // partition at index 2 and passes 2 as its section number.
                int partition = getPartitionNumberForPosition(position-1);
                fragment = ControlsSectionFragment.newInstance(bDevice,partition,position -1);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // The page count and titles come from the base class, so the zone page and the
            // partition pages must both be counted there.
            return getSectionsPageAdapterCount();
        }

        @Override
       public CharSequence getPageTitle(int position) {
            return getSectionsPageAdapterPageTitle(position);
        }
    }
}
