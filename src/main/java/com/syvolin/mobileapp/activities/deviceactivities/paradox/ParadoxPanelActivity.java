/*
 * Presents a Paradox alarm panel as swipeable pages: position 0 lists zones with bypass and rename
 * actions, and each later position controls one partition through arm and disarm buttons plus a
 * status list. The activity only supplies the pager adapter and menu handling, while both fragment
 * types read the device and panel code from base-class fields and talk to the server through
 * Network.get on relative URLs. Each request's handler updates an adapter, plays an affirm or deny
 * sound and reports an analytics event. Loading flags (isLoading, isCommandLoading,
 * isStatusLoading) drop a new request while one of the same kind is still in flight.
 */
package com.syvolin.mobileapp.activities.deviceactivities.paradox;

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
import com.syvolin.mobileapp.models.deviceModels.paradox.ParadoxCompactStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.paradox.ParadoxZoneModel;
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

/**
 * Holds the pager of zone and partition pages for one Paradox device; the page count, titles and
 * partition numbers come from the base class.
 */
public class ParadoxPanelActivity extends ABasePanelActivity {
       /**
        * Prefix for every log tag in this activity and its nested fragments; suffixes such as
        * "Zones" or " getZoneStatus" show which request logged.
        */
       static String TAG = "ParadoxPanelActivity";

    /**
     * The adapter is handed to the base class before super.onCreate runs, and only then is page 1
     * made active. Position 0 is the zones page, so the first controls page is what the user sees
     * on opening.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SetPageAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        super.onCreate(savedInstanceState);

        super.SetActivePage(1);
    }

    /**
     * Inflates the shared Paradox menu; each fragment later shows or hides the rename item for its
     * own page.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_panel_paradox, menu);
        return true;
    }

    /**
     * The refresh case returns false, so the activity does not consume it and the visible
     * fragment's own onOptionsItemSelected gets the item. The home case uses break rather than
     * return, so after navigating up it still falls through to the base handler. Disconnect
     * finishes the activity straight after asking for the disconnect.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId())
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.paradox_Panel_menu_refresh:
                return false;

            case R.id.paradox_Panel_menu_notification:
                showNotificationDialog();
                return true;

            case R.id.paradox_Panel_menu_disconnect:
                DisconnectDevice(bDevice.deviceId);
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps pager positions to fragments: position 0 is the zone list and every higher position is
     * a partition control page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * For position p above 0, the page number is p - 1; for example, position 2 gives page
         * number 1, and the partition comes from getPartitionNumberForPosition(1). The page number
         * is passed on as the fragment's "position", so the first controls page sees position 0.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment;

            if (position == 0) {
                 fragment = new ZonesSectionFragment();
            }
            else
            {
                int pageNumber = position -1;
                fragment = ControlsSectionFragment.newInstance(bDevice, getPartitionNumberForPosition(pageNumber), pageNumber);
            }

            return fragment;
        }

        /**
         * The Outer.super form reaches the activity's base-class methods from this inner class, so
         * the count and titles stay in step with the base class's partition bookkeeping.
         */
        @Override
        public int getCount() {
            return  ParadoxPanelActivity.super.getSectionsPageAdapterCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ParadoxPanelActivity.super.getSectionsPageAdapterPageTitle(position);
        }
    }

    /**
     * Zone list page: fetches a compact zone status array and lets the user bypass, un-bypass or
     * rename a zone. One isLoading flag is shared by the status fetch and the bypass request, so
     * only one of them runs at a time.
     */
    public static class ZonesSectionFragment extends BaseZoneFragment implements ViewPagerListener, ZoneItemClickInterface {

        /**
         * Analytics tracker. It is assigned in onCreateView after the swipe listener is
         * registered, but the listener cannot fire before the view is returned.
         */
        private Tracker fragTrack;
        TextView textViewZone, textViewAlarmed, textViewBypass, textViewReady;
        private RecyclerView recyclerView;
        private ParadoxPanelZoneAdapter zoneAdapter;
        private SwipeRefreshLayout mSwipeRefreshLayout;
        /**
         * Guard shared by GetZoneStatus and BypassZone. It is set when a request starts and
         * cleared in onFinish, or earlier in BypassZone's success path.
         */
        private Boolean isLoading = false;

        /**
         * Reloads zones each time the fragment resumes. If the fetch started from onCreateView is
         * still running, the guard in GetZoneStatus skips this one.
         */
        @Override
        public void onResume() {
            super.onResume();
            Log.i(ParadoxPanelActivity.TAG +"Zones", "Resume Auto Refresh");
            GetZoneStatus();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {

            // Inflate the layout for this fragment

            final View view = inflater.inflate(R.layout.fragment_rhino_panel_zones, container, false);

            // Helper built with this fragment's context and manager. The tooltip, loading and
            // dialog calls below go through it.
            util = new Utils(getContext(), getFragmentManager());

            //-----------Swipe to Refresh View----------------//

            mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

            Utils.SetUpSwipeRefreshView(getActivity(), mSwipeRefreshLayout);

            // Moves the spinner's end position to 35 px from the top, with scaling enabled.
            mSwipeRefreshLayout.setProgressViewOffset(true, 0,35);

            // A pull-to-refresh fetches zones and logs a "Swipe" refresh event. If a fetch is
            // already running, only the analytics event is new.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.i(ParadoxPanelActivity.TAG +"Zones", "mSwipe Refresh");
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("ZoneRefresh")
                            .setAction("Swipe")
                            .build());
                }
            });

            // Builds the list and starts the first zone fetch before the tracker and tooltips are
            // set up. InitRecyclerView does not use the tracker.
            InitRecyclerView(view);

            fragTrack = Utils.getDefaultTracker(getActivity());

            setUpLabelToolTips(view);

            return view;
        }

        /**
         * EventBus subscriber run on the main thread. A device update rebuilds the adapter and
         * layout from scratch and then re-fetches, so edits such as renamed zones appear.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void DevicesUpdated(DevicesUpdatedEvent event){

            InitRecyclerView(getView());
        }

        /**
         * Handles the refresh that the activity passed on. It returns false even after handling
         * it, so the item is not marked consumed.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch(item.getItemId()){
                case R.id.paradox_Panel_menu_refresh:
                    GetZoneStatus();

                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("ZoneRefresh")
                            .setAction("Menu")
                            .build());

                    return false;
            }

            return false;
        }

        /**
         * Rename on this page would target a partition, so the item is hidden; the controls
         * fragment shows it again when its menu is built.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

            menu.findItem(R.id.paradox_panel_menu_rename).setVisible(false);
        }

        /**
         * Creates the zone adapter only for the MG5050 device type, with a capacity of 32 zones,
         * matching the 32-entry check in getZoneStatus. It then sets up the grid and fetches
         * status.
         */
        private void InitRecyclerView(View view){

            recyclerView = view.findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
            recyclerView.setHasFixedSize(true);

            if(bDevice.deviceTypeId == Global.DeviceTypeId_ParadoxMG50505) {

                zoneAdapter = new ParadoxPanelZoneAdapter(getActivity(), bDevice.deviceId, 32, this, false);
            }

            // Landscape gives two columns and portrait one, so zone rows sit side by side only
            // when the screen is wide.
            int span;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                 span = 2;
            }
            else{
                span = 1;
            }

            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), span);

            // Header rows take the full span count and zone rows take one cell. In landscape (span
            // 2), a header fills a row and zones then pair up two per row; in portrait, every row
            // is one item.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return zoneAdapter.isPositionHeader(position) ? layoutManager.getSpanCount() : 1;
                }
            });

            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(zoneAdapter);

            GetZoneStatus();
        }

        /**
         * Each column label opens an info dialog whose title is the label and whose text comes
         * from the string resources.
         */
        private void setUpLabelToolTips(View view){

            textViewZone = view.findViewById(R.id.textView_zone);
            textViewZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Zone", getResources().getString(R.string.rhino_zone_label_zone));
                }
            });

            textViewAlarmed = view.findViewById(R.id.textView_alarmed);
            textViewAlarmed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Alarmed", getResources().getString(R.string.rhino_zone_label_alarmed));
                }
            });

            textViewBypass = view.findViewById(R.id.textView_bypass);
            textViewBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Bypass", getResources().getString(R.string.rhino_zone_label_bypass));
                }
            });

            textViewReady = view.findViewById(R.id.textView_active);
            textViewReady.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.showInfoDialog("Ready", getResources().getString(R.string.rhino_zone_label_ready));
                }
            });
        }

        /**
         * Public entry for a zone refresh. It sets the guard and turns the spinner on, and does
         * nothing if a zone or bypass request is already running.
         */
        public void GetZoneStatus(){

            if (isLoading == false) {

                isLoading = true;

                // Turns the spinner on only when a swipe has not already done so. The call is
                // posted to the view's message queue, so it runs on the UI thread after the
                // current work.
                if(!mSwipeRefreshLayout.isRefreshing()) {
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
         * Requests the compact zone status for this device and panel code. On success the zones
         * are parsed and shown; on failure the rows are disabled; onFinish always releases the
         * guard and stops the spinner.
         */
        private void getZoneStatus(){

            String url = "devices/paradox/ZoneStatusCompact/" + bDevice.deviceId + "/" + bPanelCode;

           Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(ParadoxPanelActivity.TAG + " getParadoxPanelStatus", "received ok response");

                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);

                    //convert response to a list of ParadoxZoneModel objects
                    try
                    {
                        Gson gson = new Gson();
                        // The body is a JSON array whose entries are read back as strings and
                        // parsed one by one into zone models with Gson.
                        JSONArray jsonArray = new JSONArray(new String(responseBody));

                        ArrayList<ParadoxZoneModel> paradoxZones = new ArrayList<ParadoxZoneModel>();

                        // Only arrays of up to 32 entries are applied, the same capacity the
                        // adapter was built with. A longer array leaves the list and its enabled
                        // state unchanged with no message.
                        if(jsonArray.length() <= 32) {

                            for (int i = 0; i < jsonArray.length(); i++) {

                                String jsonObj = jsonArray.getString(i);
                                ParadoxZoneModel zone = gson.fromJson(jsonObj, ParadoxZoneModel.class);

                                paradoxZones.add(zone);
                            }

                            zoneAdapter.SetAdapterData(paradoxZones);

                            // Re-enables the rows, which a failed zone or bypass request may have
                            // disabled.
                            zoneAdapter.SetViewsEnabled(true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    if (responseBody != null) {
                        Log.e(ParadoxPanelActivity.TAG + " getZoneStatus", "received error response: " + new String(responseBody));
                    }

                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);

                    zoneAdapter.SetViewsEnabled(false);

                    final FragmentActivity activity = getActivity();
                    if(activity != null){

                        Utils.ShowToast(activity, "Zone Refresh Failed", Toast.LENGTH_SHORT);
                    }

                    return false;
                }

                @Override
               public void  onFinish(){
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
         * Sends the bypass request for one zone. Bypassed is the zone's current state, so true
         * asks to un-bypass, and the dialog text follows that state. The call is dropped when
         * another zone request holds the guard.
         */
        private void BypassZone(final int zoneNumber, final String name, final boolean bypassed) {

            if (isLoading == false) {
                isLoading = true;

                if(bypassed){
                    util.showLoadingDialog("Un-bypassing "+ name, "");
                }
                else{
                    util.showLoadingDialog("Bypassing "+ name, "");
                }

                // The URL carries the zone number and the current bypassed flag as "true" or
                // "false". For example, device 7, zone 3, currently bypassed, ends in "/7/3/true/"
                // followed by the panel code.
                String url = "devices/Paradox/BypassZone/" + bDevice.deviceId + "/" + zoneNumber + "/" + bypassed + "/" + bPanelCode;

                 // The zone number is sent as the analytics event value.
                 fragTrack.send(new HitBuilders.EventBuilder()
                        .setCategory("ZoneBypass")
                        .setAction("Paradox")
                        .setValue(zoneNumber)
                       .build());

                Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.i(ParadoxPanelActivity.TAG + " bypassZone", "received ok response");

                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);

                        // The guard is cleared before GetZoneStatus, because otherwise the refresh
                        // would see isLoading still true and skip the reload that shows the new
                        // bypass state.
                        isLoading = false;

                        GetZoneStatus();
                    }

                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        if (responseBody != null) {
                            Log.e(ParadoxPanelActivity.TAG + " bypassZone", "received error response: " + new String(responseBody));
                        }

                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);

                        // Failure disables the zone rows, as a failed status fetch does, until a
                        // later fetch succeeds.
                        zoneAdapter.SetViewsEnabled(false);

                        Utils.ShowToast(getContext(), "Zone Bypass Failed", Toast.LENGTH_SHORT);

                        return false;
                    }

                    @Override
                    public void  onFinish(){
                        isLoading = false;
                        util.dismissLoadingDialog();
                    }

                });
            }
        }

        /**
         * Called by the pager when this page becomes visible; it fetches zones unless a request is
         * already running.
         */
        @Override
        public void onFragmentDisplayed() {

           Log.i(ParadoxPanelActivity.TAG, "Start Displaying Zone Fragment");
            GetZoneStatus();
        }

        /**
         * Asks for confirmation before changing a zone's bypass state. The wording follows the
         * current state: a bypassed zone shows "Un-bypass".
         */
        @Override
        public void ZoneBypassClicked(final int zoneNumber, final String name, final boolean bypassed) {

            final String bypassText;

            if(bypassed){
                bypassText = "Un-bypass";
            }
            else{
                bypassText = "Bypass";
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

            alertDialogBuilder.setTitle(bypassText + " Zone");
            alertDialogBuilder.setMessage("Are you sure you want to " + bypassText + " zone " + zoneNumber + "?");

            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    BypassZone(zoneNumber, name, bypassed);
                }
            });

            // The neutral button opens a rename dialog for the zone instead. Its done-callback is
            // empty, so the new name shows only after a later list rebuild, such as the one
            // DevicesUpdated performs.
            alertDialogBuilder.setNeutralButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {

                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Zone, "Zone", name, zoneNumber);

                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    renameItemDialogFragment.show(getFragmentManager(), null);
                }
            });

            // Cancel has no listener and just closes the dialog.
            alertDialogBuilder.setNegativeButton("Cancel", null);

            alertDialogBuilder.show();
        }
    }

    /**
     * Control page for one partition. It sends arm and disarm commands, renames buttons and the
     * partition, and refreshes partition status. Commands and status fetches use separate guards,
     * isCommandLoading and isStatusLoading, so a status refresh can run while a command is
     * pending.
     */
    public static class ControlsSectionFragment extends BaseControlFragment implements ViewPagerListener{

        private ParadoxPartitionStatusAdapter panelStatusRecyclerAdapter;
        /**
         * The four command buttons. Each one's label sits in a separate TextView, which is also
         * the long-press target for renaming.
         */
        private CardView awayArm, disArm, stayArm1, sleepArm;

        private TextView disArmTextView, awayArmTextView, sleepArmTextView, stayArm1TextView;

        /**
         * Packs the device, partition and page position into the arguments bundle, so the fragment
         * can be rebuilt with them by the framework.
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

            // Reads back what newInstance stored. A missing partition or position falls back to -1
            // before the base Init receives them.
            final Bundle args = getArguments();
            MyDevice device = (MyDevice) args.getSerializable("device");
            int partition = args.getInt("partition", -1);
            position = args.getInt("position", -1);

            super.Init(device, partition, position);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // controlButtonStub is assigned before super.onCreateView, and setUpView runs after
            // it, because setUpView inflates that stub.
            final View view = inflater.inflate(R.layout.fragment_paradox_panel_control, container, false);

            controlButtonStub = view.findViewById(R.id.layout_stub_control_buttons);

            super.onCreateView(view);

            setUpView(view);

            // Only the first controls page loads status as soon as its view exists; other pages
            // wait until onFragmentDisplayed.
            if(position ==0) {
                GetPanelStatus();
            }

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            refreshFalconButtonNames();

        }

        /**
         * Each time the page is shown, it refreshes the status and the button names, then rewrites
         * the four labels from the repository. A name changed on another page is then picked up
         * here.
         */
        @Override
        public void onFragmentDisplayed() {
            // Do stuff when this fragment is visible
            Log.i(ParadoxPanelActivity.TAG, "Start Displaying Control Fragment.");
            GetPanelStatus();

            refreshFalconButtonNames();

            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
            sleepArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm2));
        }

        /**
         * Shows the rename item that the zones page hides and titles it with this page's partition
         * number, for example "Rename Area 2". It stores the refresh item in refreshOption before
         * calling the base.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

            MenuItem renameItem = menu.findItem(R.id.paradox_panel_menu_rename);
            renameItem.setTitle("Rename Area " + partition);
            renameItem.setVisible(true);

            refreshOption = menu.findItem(R.id.paradox_Panel_menu_refresh);

            super.onCreateOptionsMenu(menu, inflater);
        }

        /**
         * Refresh returns false even after fetching status, matching the zones page. Rename uses
         * the activity's static panel code.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId()){

                case R.id.paradox_Panel_menu_refresh:
                    GetPanelStatus();

                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("PanelStatusRefresh")
                            .setAction("Menu")
                            .build());

                    return false;

                case R.id.paradox_panel_menu_rename:

                    RenamePartition(ParadoxPanelActivity.bPanelCode);

                    return true;
            }

            return false;
        }

        /**
         * Shows the refresh state while the rename dialog is open. After a rename, the callback
         * starts a new ParadoxPanelActivity with the same device extras and finishes this one, so
         * the pages and titles are rebuilt with the new area name.
         */
        protected void RenamePartition(final String panelCode){

            SetRefresh(true);

            RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(device.deviceId,
                    RenameTypeEnum.Partition, "Area", new DeviceRepository(getContext()).getPartitionName(device.deviceId, partition), partition);

            renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), ParadoxPanelActivity.class);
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

            renameItemDialogFragment.show(getFragmentManager(), null);
        }

        /**
         * Inflates the MG5050 control layout into the stub, wires the swipe refresh, the four
         * buttons and their rename long-presses, and creates the status adapter. A ViewStub can
         * only be inflated once, so this must run only once per view.
         */
        private View setUpView(final View view)
        {
            controlButtonStub.setLayoutResource(R.layout.panel_controls_paradox_mg5050);
            View panel_controls = controlButtonStub.inflate();

            SetupFalconControlButtons(panel_controls);

            // A pull-to-refresh here fetches partition status, replacing any listener the base set
            // on mSwipeRefreshLayout.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

                @Override
                public void onRefresh() {
                    GetPanelStatus();
                }
            });

            awayArm =  panel_controls.findViewById(R.id.button_awayArm);
            disArm =  panel_controls.findViewById(R.id.button_disArm);
            stayArm1 =  panel_controls.findViewById(R.id.button_stayArm1);
            sleepArm =  panel_controls.findViewById(R.id.button_sleepArm);

            disArmTextView = panel_controls.findViewById(R.id.paradox_textView_disarm);
            awayArmTextView = panel_controls.findViewById(R.id.paradox__textView_awayArm);
            stayArm1TextView = panel_controls.findViewById(R.id.paradox__textView_stayArm);
            sleepArmTextView = panel_controls.findViewById(R.id.paradox__textView_sleepArm);

            // The labels start from names saved in the repository, keyed by device and button
            // type. Sleep arm uses the StayArm2 button type.
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
            sleepArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm2));

            //set up button click listeners
            awayArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(ParadoxPanelActivity.TAG, "awayArm Button Clicked");
                    SendCommand("AwayArm", GetArmCommandTitle("AwayArm"));
                }
            });

            disArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(ParadoxPanelActivity.TAG, "disArm Button Clicked");
                    SendCommand("DisArm", GetArmCommandTitle("DisArm"));
                }
            });

            stayArm1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(ParadoxPanelActivity.TAG, "stayArm Button Clicked");
                    SendCommand("StayArm", GetArmCommandTitle("StayArm"));
                }
            });

            sleepArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(ParadoxPanelActivity.TAG, "SleepArm Button Clicked");
                    SendCommand("SleepArm", GetArmCommandTitle("SleepArm"));
                }
            });

            // A long press opens a rename dialog for that button type. When it finishes, the
            // repository is reinitialized before the name is re-read, so the label shows the saved
            // value. Returning false leaves the long-press unconsumed.
            awayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId,
                            RenameTypeEnum.Button, "Away Arm", ButtonTypeEnum.Arm);

                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {

                            deviceRepository.reinitialize();
                            // This label is read through a new DeviceRepository instead of the
                            // field the other three buttons use.
                            awayArmTextView.setText(new DeviceRepository(getContext()).getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
                        }
                    });

                    renameItemDialogFragment.show(getFragmentManager(), null);

                    return false;
                }
            });

            disArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Disarm", ButtonTypeEnum.Disarm);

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

            stayArm1TextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Stay Arm", ButtonTypeEnum.StayArm1);

                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {

                            deviceRepository.reinitialize();
                            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
                        }
                    });

                    renameItemDialogFragment.show(getFragmentManager(), null);

                    return false;
                }
            });

            sleepArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Sleep Arm", ButtonTypeEnum.StayArm2);

                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {

                            deviceRepository.reinitialize();

                            sleepArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm2));
                        }
                    });

                    renameItemDialogFragment.show(getFragmentManager(), null);

                    return false;
                }
            });

            // The status adapter is built from the whole view with this partition and its name.
            // getPartitionStatus fills it and the broadcast receiver below also uses it.
            panelStatusRecyclerAdapter = new ParadoxPartitionStatusAdapter(getContext(), view, this, bDevice.deviceId, partition, partitionName);

            // Registers the adapter with a broadcast receiver through the base class, passing a
            // callback that fetches partition status.
            SetupBroadcastReceiver(panelStatusRecyclerAdapter, new Runnable() {
                @Override
                public void run() {
                    GetPanelStatus();
                }
            });

            return view;
        }

        /**
         * Opens the loading dialog and sends the command, unless another command is still pending;
         * in that case the click is only logged and dropped.
         */
        public void SendCommand(String command, final String commandTitle)
        {
            if(isCommandLoading == false) {

                isCommandLoading = true;

                util.showLoadingDialog(commandTitle, "");

                Log.i(ParadoxPanelActivity.TAG + "sendPanelCommand", "Making request to server for command " + command);

                SendMg5050Command(command);
            }
            else
            {
                Log.d(TAG,"Skipping loading dialog as its already loading something else.");
            }
        }

        /**
         * Sends one panel command for this partition. The URL is "devices/paradox/" + command +
         * device, partition and panel code; for example, "StayArm" for device 7, partition 1 gives
         * "devices/paradox/StayArm/7/1/" followed by the code. onFinish clears the command guard
         * and closes the dialog after either outcome.
         */
        private void SendMg5050Command(final String command)
        {
            String url = "devices/paradox/" + command + "/" + bDevice.deviceId + "/" + partition + "/" + bPanelCode;

            Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    Log.i(ParadoxPanelActivity.TAG + " send816PanelCommand", "received ok response to command: " + command);

                    // The handler schedules the delayed status refreshes below, and the tween
                    // animation plays on whichever button matches the command.
                    final Handler handler = new Handler();
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.tween);

                    // Disarm refreshes status straight away. The arm commands wait 5000 ms before
                    // refreshing.
                    if(command.equals("DisArm")){
                        disArm.startAnimation(animation);
                        GetPanelStatus();

                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("ParadoxMg5050DeviceCommand")
                                .setAction("Disarm")
                                .build());
                    }
                    else if(command.equals("StayArm"))
                    {
                        stayArm1.startAnimation(animation);


                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("ParadoxMg5050DeviceCommand")
                                .setAction("StayArm")
                                .setValue(1)
                                .build());

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5000);

                    }
                    else if(command.equals("SleepArm"))
                    {
                        sleepArm.startAnimation(animation);

                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("ParadoxMg5050DeviceCommand")
                                .setAction("SleepArm")
                                .build());

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5000);
                    }
                    else
                    {
                        awayArm.startAnimation(animation);

                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("ParadoxMg5050DeviceCommand")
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

                    Log.e(ParadoxPanelActivity.TAG + " getPanelStatus", "received error response to command: " + command);

                    if (responseBody != null) {
                        Log.e(ParadoxPanelActivity.TAG + " sendParadoxCommand", "received error response:" + new String(responseBody));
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
         * Public entry for a status refresh. It sets the status guard and turns refresh on, or
         * does nothing if a status fetch is already running.
         */
        public void GetPanelStatus(){

            if (isStatusLoading == false) {

                isStatusLoading = true;

                SetRefresh(true);

                getPartitionStatus();
            }
        }

        /**
         * Fetches the compact status for the whole device, which holds both partitions, then
         * selects this page's partition. onFinish releases the guard and asks the base class to
         * check the exit delay.
         */
        private void getPartitionStatus(){

            String url = "devices/paradox/PartitionStatusCompact/" + bDevice.deviceId + "/" + bPanelCode;

            Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(ParadoxPanelActivity.TAG + " getParadoxPStatus", "received ok response");

                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);

                    //convert response to ParadoxCompactStatusResponseObject
                    Gson gson = new Gson();
                    String jsonPartitonString = new String(responseBody);
                    // Gson maps the body onto the response object. The partition fields read next
                    // must be present in it.
                    ParadoxCompactStatusResponseObject partitions = gson.fromJson(jsonPartitonString, ParadoxCompactStatusResponseObject.class);

                    //Set exit delay equal to current partitions exit delay
                    mExitDelay = (partition == 1) ? partitions.Partition1Status.ExitDelay : partitions.Partition2Status.ExitDelay;

                    // The adapter gets the full response plus the partition number and selects the
                    // partition's data itself.
                    panelStatusRecyclerAdapter.SetAdapterData(partitions, partition);
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    if (responseBody != null) {
                        Log.e(ParadoxPanelActivity.TAG + " getPanelStatus", "received error response: " + new String(responseBody));
                    }

                    // The sound, failed-status display and toast happen only while the fragment is
                    // attached to an activity. Otherwise the error is only logged.
                    final FragmentActivity activity = getActivity();
                    if(activity != null){
                        Utils.PlaySoundWithMediaPlayer(activity, R.raw.note_deny);

                        panelStatusRecyclerAdapter.SetArmedStatusFailed();

                        Utils.ShowToast(activity, "Status Update Failed", Toast.LENGTH_SHORT);
                    }

                    return false;
                }

                @Override
                public void  onFinish(){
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
}
