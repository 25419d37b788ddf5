/*
 * Shows one Rhino alarm panel (816, 232 or 832) as swipeable pages: a remote output page, a zone
 * page and one arm/disarm page per partition. Each page reads its state from the server over HTTP
 * and sends commands back. SectionsPagerAdapter builds the pages in that order, so partition pages
 * start at pager position 2. Each page guards its requests with a loading flag that is set before
 * a request starts and cleared in that request's onFinish, so a repeat tap or refresh while one is
 * pending is skipped. After a command succeeds, the page reads status again, sometimes after a
 * delay. Renames go through RenameItemDialogFragment and are read back from DeviceRepository.
 */
package com.syvolin.mobileapp.activities.deviceactivities.rhino;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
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
import android.widget.LinearLayout;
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

import com.syvolin.mobileapp.Global;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.ABasePanelActivity;
import com.syvolin.mobileapp.activities.deviceactivities.base.BaseControlFragment;
import com.syvolin.mobileapp.activities.deviceactivities.base.BaseZoneFragment;
import com.syvolin.mobileapp.models.ButtonTypeEnum;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.models.RenameTypeEnum;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino232PanelStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino816PanelStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino816ZoneDisplayItem;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino832OutputStatusItem;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino832PanelStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino832ZoneDisplayItem;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.services.EventBus.events.DevicesUpdatedEvent;
import com.syvolin.mobileapp.utils.Utils;
import com.syvolin.mobileapp.utils.dialogs.RenameItemDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ng.max.slideview.SlideView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity builds the pager and handles the activity-level menu items. The nested fragments
 * read the current device and panel code through the names bDevice and bPanelCode and call the
 * activity's page helpers through SectionsPagerAdapter.
 */
public class RhinoPanelActivity extends ABasePanelActivity {

    /**
     * Log tag shared by the activity and every nested fragment. The fragments append their own
     * suffixes such as "Zones" or " get816PanelStatus", so log filters on this prefix catch all
     * pages of the panel screen.
     */
    static String TAG = "RhinoPanelActivity";
    /**
     * The steps keep their written order. The pager adapter is handed to the base class first,
     * then the base creation runs, then page 2 is made active. In SectionsPagerAdapter, page 0 is
     * Remote, page 1 is Zones and page 2 is the first partition control page, so the screen opens
     * on the arm/disarm controls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SetPageAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        super.onCreate(savedInstanceState);
        super.SetActivePage(2);

        // PagesAdded is a static field of ABasePanelActivity. Writing 1 here changes the value for
        // every reader of that field, not just for this screen instance.
        ABasePanelActivity.PagesAdded = 1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_panel_rhino, menu);
        // Returning true makes the inflated menu visible. Each page then adjusts or handles the
        // same items in its own onCreateOptionsMenu and onOptionsItemSelected.
        return true;
    }

    /**
     * Handles only the items that belong to the whole screen. Home navigates up and then, because
     * of the break, still falls through to the base handler. Disconnect asks the base class to
     * disconnect this device and closes the screen. The notification item opens the base dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.rhinoPanel_menu_disconnect:
                DisconnectDevice(bDevice.deviceId);
                finish();
                return true;
            case R.id.rhinoPanel_menu_notification:
                showNotificationDialog();
                return true;
            case R.id.rhinoPanel_menu_refresh:
                // Returning false leaves the refresh item unconsumed. The framework then passes it
                // on to the attached fragments, and each of them starts its own status read.
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads a per-device flag from private preferences. The key is the device id followed by a
     * fixed suffix, so device 42 reads "42SHOW_PARTITION_2_FOR_816_KEY". A device with no stored
     * value gets false, which makes getCount drop the last partition page for an 816.
     */
    private boolean getDoShow816Partition2() {
        SharedPreferences prefs = getSharedPreferences("COM.FSKNETWORKKS.PREFERENCE.KEY", Context.MODE_PRIVATE);
        return prefs.getBoolean(bDevice.deviceId + "SHOW_PARTITION_2_FOR_816_KEY", false);
    }


    /**
     * Arm, disarm and panic controls for a single partition.
     */
    public static class ControlsSectionFragment extends BaseControlFragment implements ViewPagerListener {
        /**
         * Arm buttons and their label views. The 816/832 layout binds all five pairs. The 232
         * layout binds only away, disarm and two stay-arm pairs, so stayArm3 and stayArm3TextView
         * stay null on a 232.
         */
        private CardView awayArm,disArm, stayArm1,stayArm2, stayArm3;
        /**
         * The panic slider and its row exist only in the 232 layout. On 816 and 832 both stay
         * null, and only the 232 setup and the 232 status reader touch them.
         */
        private SlideView slideViewPanic;
        private LinearLayout layoutPanic;
        private TextView awayArmTextView,disArmTextView, stayArm1TextView,stayArm2TextView, stayArm3TextView;

        /**
         * Status list adapter for this partition. It is created at the end of the device-specific
         * setup and filled by the GetPanelStatus callbacks, which call it without a null check, so
         * the setup must run before any status reply arrives.
         */
        private RhinoPanelStatusAdapter panelStatusRecyclerAdapter;

        /**
         * Counts consecutive failed panic sends. PanicButtonRestored resets it to 0 whenever a 232
         * status read shows no panic alarm.
         */
        private int panicAttempts = 0;
        /**
         * With a limit of 3, the first and second failures re-enable the slider. The third failure
         * leaves it disabled and shows the warning dialog: attempts go from 0 to 1, then 1 to 2,
         * then 2 to 3, which meets the limit.
         */
        private final int MaxPanicAttempts = 3;

        /**
         * Puts the device, partition number and page position into the arguments bundle instead of
         * fields. The framework can then rebuild the fragment with the same values, and onCreate
         * reads them back.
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
            // Opting into the options menu makes onCreateOptionsMenu and onOptionsItemSelected
            // below run for this page.
            setHasOptionsMenu(true);
            Bundle args = getArguments();
            // Passes the bundle values to the base Init. The page position is also stored in the
            // inherited position field inside the same call. A missing partition or position comes
            // through as -1.
            super.Init((MyDevice)args.getSerializable("device"),args.getInt("partition",-1),position = args.getInt("position",-1));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflates the shared control layout. The device-specific button layout is added later
            // through the stub found next.
            View rootView = inflater.inflate(R.layout.fragment_rhino_panel_control, container, false);
            // The stub must be bound before setUpFor816 or setUpFor232 runs, because both set its
            // layout resource and inflate it.
            controlButtonStub = rootView.findViewById(R.id.layout_stub_control_buttons);

            super.onCreateView(rootView);

            // Rhino 816 and 832 share one button layout with three stay-arm buttons. The 232 gets
            // its own layout with two stay-arm buttons and a panic slider.
            if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino816 ||
                    bDevice.deviceTypeId == Global.DeviceTypeId_Rhino832){
                setUpFor816(rootView);
            } else if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino232){
                setUpFor232(rootView);
            } else {
                // Any other device type closes the whole activity, and no view is returned for
                // this page.
                getActivity().finish();
                return null;
            }

            // Here position is the partition index that getItem passed in, not the pager position.
            // Only the first partition page reads status as soon as its view exists; the others
            // read when onFragmentDisplayed runs.
            if(position == 0) GetPanelStatus();
            return rootView;
        }
        @Override
        public void onFragmentDisplayed() {
            // Runs each time this page is shown. It reads fresh status and reloads the button
            // labels from the repository, so a rename made on another page or in an earlier visit
            // shows up.
            Log.i(TAG,"Start Displaying Control Fragment");
            GetPanelStatus();
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));

            // The second stay-arm label exists for all three supported types, so this check covers
            // each of them. The third label is set only for 816 and 832, because on a 232 that
            // field is null.
            if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino816 ||
                    bDevice.deviceTypeId == Global.DeviceTypeId_Rhino232 ||
                    bDevice.deviceTypeId == Global.DeviceTypeId_Rhino832){
                stayArm2TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm2));
            }
            if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino816 ||
                    bDevice.deviceTypeId == Global.DeviceTypeId_Rhino832){
                stayArm3TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm3));
            }
        }

        //region Menus
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Shows the rename item with the partition number in its title; partition 2 gives
            // "Rename Area 2". The refresh item is kept in the inherited refreshOption field
            // before the base menu setup runs.
            MenuItem renameOption = menu.findItem(R.id.rhino_panel_menu_rename);
            renameOption.setTitle("Rename Area " + partition);
            renameOption.setVisible(true);
            refreshOption = menu.findItem(R.id.rhinoPanel_menu_refresh);
            super.onCreateOptionsMenu(menu, inflater);
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Both handled items fall through to return false. This leaves the item unconsumed, so
            // other attached pages still receive the same refresh tap. Refresh reads status and
            // logs an analytics event; rename opens the partition rename dialog using the current
            // panel code.
            int id = item.getItemId();
            switch (id) {
                case R.id.rhinoPanel_menu_refresh:
                    GetPanelStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("PanelStatusRefresh")
                            .setAction("Menu")
                            .build());
                    break;
                case R.id.rhino_panel_menu_rename:
                    RenamePartition(bPanelCode);
                    break;
            }
            return false;
        }
        /**
         * Shows the refresh spinner while the rename dialog is open and prefills the dialog with
         * the stored partition name, read through a new DeviceRepository. When renaming finishes,
         * the callback stops the spinner and starts a fresh copy of this activity with the same
         * device extras and panel code, then finishes the current one. Every page and pager title
         * is therefore rebuilt with the new name.
         */
        protected void RenamePartition(final String panelCode){
            SetRefresh(true);
            RenameItemDialogFragment renameDialog = RenameItemDialogFragment.newInstance(device.deviceId, RenameTypeEnum.Partition, "Area", new DeviceRepository(getContext()).getPartitionName(device.deviceId,partition), partition);
            renameDialog.SetOnDoneRenamingCallback(new Runnable() {
                @Override
                public void run() {
                    // Restart the activity so the new partition name is shown
                    Intent intent = new Intent(getActivity(), RhinoPanelActivity.class);
                    // These extras repeat the device fields and the panel code under the keys the
                    // panel screen is started with, so the new instance opens on the same device
                    // and panel.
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
            // The dialog is shown on the fragment's manager with no tag; the restart above happens
            // only from its done callback.
            renameDialog.show(getFragmentManager(), null);
        }
        //endregion

        //region SetUp 816
        private View setUpFor816(View rootView) {
            // Used for both 816 and 832. It inflates the five-button layout into the stub, ties
            // swipe-to-refresh to a status read, binds the views, loads the stored button names
            // and attaches tap and rename handlers.
            controlButtonStub.setLayoutResource(R.layout.panel_controls_rhino_816);
            View inflatedView = controlButtonStub.inflate();
            // Pulling down the list starts GetPanelStatus. If a read is already pending, the guard
            // there makes the pull do nothing new.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    GetPanelStatus();
                }
            });
            awayArm = inflatedView.findViewById(R.id.rhino816_button_awayArm);
            disArm = inflatedView.findViewById(R.id.rhino816_button_disArm);
            stayArm1 = inflatedView.findViewById(R.id.rhino_panel_button_stayArm1);
            stayArm2 = inflatedView.findViewById(R.id.rhino_panel_button_stayArm2);
            stayArm3 = inflatedView.findViewById(R.id.rhino_panel_button_stayArm3);

            awayArmTextView = inflatedView.findViewById(R.id.rhino816_textView_awayArm);
            disArmTextView = inflatedView.findViewById(R.id.rhino816_textView_disArm);
            stayArm1TextView = inflatedView.findViewById(R.id.rhino816_textView_stayArm1);
            stayArm2TextView = inflatedView.findViewById(R.id.rhino816_textView_stayArm2);
            stayArm3TextView = inflatedView.findViewById(R.id.rhino816_textView_stayArm3);

            // The labels start from the names stored in DeviceRepository for this device and
            // button type. onFragmentDisplayed sets them again each time the page is shown.
            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
            stayArm2TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm2));
            stayArm3TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm3));

            // A tap sends the command by its name, and GetArmCommandTitle supplies the loading
            // dialog text. SendCommand drops the tap if another command is still waiting for its
            // reply.
            awayArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG,"awayArm Button Clicked - P1");
                    SendCommand("AwayArm",GetArmCommandTitle("AwayArm"));
                }
            });
            // On 816 and 832, the rename long-press sits on the label, not on the button. The done
            // callback reinitializes the repository before reading the name again, so the label
            // shows the value just saved. Returning true consumes the long-press.
            awayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Away Arm", ButtonTypeEnum.Arm);
                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
                        }
                    });
                    renameItemDialogFragment.show(getFragmentManager(),null);
                    return true;
                }
            });
            // Disarm follows the same pattern as the other buttons. Its success branch in the send
            // methods reads status at once instead of after a delay.
            disArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG,"disArm Button Clicked - P1");
                    SendCommand("DisArm",GetArmCommandTitle("DisArm"));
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
                    renameItemDialogFragment.show(getFragmentManager(),null);
                    return true;
                }
            });
            // The three stay-arm buttons send "StayArm1" to "StayArm3". The 832 sender turns these
            // into one "StayArm" call with a StayId, while the 816 sender puts the name straight
            // into the URL.
            stayArm1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG,"stayArm1 Button Clicked - P1");
                    SendCommand("StayArm1",GetArmCommandTitle("StayArm1"));
                }
            });
            stayArm1TextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Stay Arm 1", ButtonTypeEnum.StayArm1);
                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
                        }
                    });
                    renameItemDialogFragment.show(getFragmentManager(),null);
                    return true;
                }
            });
            stayArm2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG,"stayArm2 Button Clicked - P1");
                    SendCommand("StayArm2",GetArmCommandTitle("StayArm2"));
                }
            });
            stayArm2TextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Stay Arm 2", ButtonTypeEnum.StayArm2);
                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            stayArm2TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm2));
                        }
                    });
                    renameItemDialogFragment.show(getFragmentManager(),null);
                    return true;
                }
            });
            stayArm3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG,"stayArm3 Button Clicked - P1");
                    SendCommand("StayArm3",GetArmCommandTitle("StayArm3"));
                }
            });
            stayArm3TextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Stay Arm 3", ButtonTypeEnum.StayArm3);
                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            stayArm3TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm3));
                        }
                    });
                    renameItemDialogFragment.show(getFragmentManager(),null);
                    return true;
                }
            });

            // Creates the status adapter over the root view for this partition. It is handed,
            // together with a status-refresh action, to the base class receiver setup, so the
            // receiver can both update the list and trigger a new read.
            panelStatusRecyclerAdapter = new RhinoPanelStatusAdapter(getContext(), rootView, getFragmentManager(), bDevice.deviceId, partition, partitionName);
            super.SetupBroadcastReceiver(panelStatusRecyclerAdapter,new Runnable() {
                @Override
                public void run() {
                    GetPanelStatus();
                }
            });

            return rootView;
        }
        //endregion

        //region SetUp 232
        private View setUpFor232(View rootView) {
            // The 232 setup follows the 816 version, but with two stay-arm buttons and a panic
            // slider. Here the rename long-press sits on the buttons themselves rather than on the
            // labels.
            controlButtonStub.setLayoutResource(R.layout.panel_controls_rhino_232);
            View inflatedView = controlButtonStub.inflate();

            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    GetPanelStatus();
                }
            });

            layoutPanic = inflatedView.findViewById(R.id.layout_panic);
            // The panic row is made visible only when the device reports panic support; otherwise
            // it keeps the visibility set in the layout.
            if(bDevice.hasPanic) layoutPanic.setVisibility(View.VISIBLE);

            awayArm = inflatedView.findViewById(R.id.rhino232_button_awayArm);
            disArm = inflatedView.findViewById(R.id.rhino232_button_disArm);
            stayArm1 = inflatedView.findViewById(R.id.rhino_panel_button_stayArm1);
            stayArm2 = inflatedView.findViewById(R.id.rhino_panel_button_stayArm2);
            slideViewPanic = inflatedView.findViewById(R.id.slideView_panic);

            awayArmTextView = inflatedView.findViewById(R.id.rhino232_textView_awayArm);
            disArmTextView = inflatedView.findViewById(R.id.rhino232_textView_disArm);
            stayArm1TextView = inflatedView.findViewById(R.id.rhino232_textView_stayArm1);
            stayArm2TextView = inflatedView.findViewById(R.id.rhino232_textView_stayArm2);

            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
            disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
            stayArm2TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm2));

            awayArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG,"awayArm Button Clicked");
                    SendCommand("AwayArm",GetArmCommandTitle("AwayArm"));
                }
            });
            // Long-pressing a 232 button opens its rename dialog. Returning true consumes the
            // press, so it does not also count as a tap and send the arm command.
            awayArm.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Away Arm", ButtonTypeEnum.Arm);
                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
                        }
                    });
                    renameItemDialogFragment.show(getFragmentManager(),null);
                    return true;
                }
            });
            disArm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG,"disArm Button Clicked");
                    SendCommand("DisArm",GetArmCommandTitle("DisArm"));
                }
            });
            disArm.setOnLongClickListener(new View.OnLongClickListener() {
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
                    renameItemDialogFragment.show(getFragmentManager(),null);
                    return true;
                }
            });
            stayArm1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG,"stayArm1 Button Clicked");
                    SendCommand("StayArm1",GetArmCommandTitle("StayArm1"));
                }
            });
            stayArm1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Stay Arm 1", ButtonTypeEnum.StayArm1);
                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
                        }
                    });
                    renameItemDialogFragment.show(getFragmentManager(),null);
                    return true;
                }
            });
            stayArm2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG,"stayArm2 Button Clicked");
                    SendCommand("StayArm2",GetArmCommandTitle("StayArm2"));
                }
            });
            stayArm2.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Stay Arm 2", ButtonTypeEnum.StayArm2);
                    renameItemDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                            deviceRepository.reinitialize();
                            stayArm2TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm2));
                        }
                    });
                    renameItemDialogFragment.show(getFragmentManager(),null);
                    return true;
                }
            });
            // Completing the slide sends the panic request. SendPanicCommand disables the slider
            // at once through PanicButtonPending, so a second slide cannot start another request
            // while the first is pending.
            slideViewPanic.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                @Override
                public void onSlideComplete(SlideView slideView) {
                    Log.i(TAG,"Slide to panic triggered");
                    SendPanicCommand();
                }
            });

            // The status adapter is built the same way as for 816/832. The panic slider state is
            // driven from the 232 status reader, not from this adapter.
            panelStatusRecyclerAdapter = new RhinoPanelStatusAdapter(getContext(), rootView, getFragmentManager(), bDevice.deviceId, partition, partitionName);
            super.SetupBroadcastReceiver(panelStatusRecyclerAdapter,new Runnable() {
                @Override
                public void run() {
                    GetPanelStatus();
                }
            });
            return rootView;
        }

        /**
         * Sends a 232 panic as a GET to "Rhino232/RemotePanelPanic/<deviceId>/<panelCode>". On
         * success, the slider shows the triggered state with a vibration, and a status read
         * follows. That read's PAAlarm value then chooses between the alarmed and the restored
         * slider states. On failure, PanicButtonFailed counts the attempt.
         */
        public void SendPanicCommand(){
            PanicButtonPending();

            Network.get(getContext(),"Rhino232/RemotePanelPanic/" + bDevice.deviceId + "/" + bPanelCode, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Status is read right after the triggered look is set. If the reply has
                    // PAAlarm false, PanicButtonRestored makes the slider usable again straight
                    // away.
                    PanicButtonSent(false);
                    GetPanelStatus();
                    if(responseBody != null) Log.e(TAG,"Sent panic to panel:" + new String(responseBody));
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Only failures are counted; a success does not reset the count. The count
                    // goes back to 0 only through PanicButtonRestored.
                    PanicButtonFailed();
                    if(responseBody != null) Log.e(TAG,"Failed to send panic:" + new String(responseBody));
                    return false;
                }

                // Nothing needs clearing here, since panic sends use no loading flag. The disabled
                // slider alone blocks repeats.
                @Override
                public void onFinish() {
                }
            });


        }

        /**
         * Locks the slider in red. wasAlarmed false comes from a panic just sent: it shows the
         * triggered text and vibrates for 700 ms. wasAlarmed true comes from a status read showing
         * PAAlarm: it changes only the text, so repeated status reads do not vibrate again.
         */
        public void PanicButtonSent(boolean wasAlarmed){
            slideViewPanic.setEnabled(false);
            slideViewPanic.setButtonBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.falconRelayButtonRedPressed)));
            slideViewPanic.setSlideBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.falconInputLowRed)));
            if(!wasAlarmed){
                slideViewPanic.setText(getResources().getString(R.string.panic_triggered_text));
                vibrator.vibrate(700);
            }else{
                slideViewPanic.setText(getResources().getString(R.string.panic_alarmed_text));
            }
        }
        /**
         * In-flight state for a panic request: the slider is disabled and shows the triggering
         * text in the zone-display colours. It is left by PanicButtonSent or PanicButtonFailed.
         */
        public void PanicButtonPending(){
            slideViewPanic.setEnabled(false);
            slideViewPanic.setText(getResources().getString(R.string.panic_triggering_text));
            slideViewPanic.setButtonBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.zoneDisplayTextEnabled)));
            slideViewPanic.setSlideBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.zoneDisplayTextDisabled)));
        }
        /**
         * Counts the failure, then decides whether another slide is allowed. The yellow failed
         * look and text are applied in both cases, so after the third failure the slider stays
         * yellow and disabled.
         */
        public void PanicButtonFailed(){
            //Failure count
            panicAttempts++;
            if(panicAttempts >= MaxPanicAttempts){
                slideViewPanic.setEnabled(false);
                util.showErrorDialog("Panic Warning",getResources().getString(R.string.panic_failed_message));
            }else {
                slideViewPanic.setEnabled(true);
            }
            slideViewPanic.setText(getResources().getString(R.string.panic_failed_text));
            slideViewPanic.setButtonBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.panelStatusYellowDark)));
            slideViewPanic.setSlideBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.panelStatusYellowLight)));
        }


        /**
         * Returns the slider to its blue, ready state after a status read without PAAlarm. It also
         * clears the failure count, so a later panic again gets the full three attempts.
         */
        public void PanicButtonRestored(){
            panicAttempts = 0;
            slideViewPanic.setEnabled(true);
            slideViewPanic.setText(getResources().getString(R.string.panic_trigger_text));
            slideViewPanic.setButtonBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.panelStatusBlueDark)));
            slideViewPanic.setSlideBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.panelStatusBlueLight)));
        }
        //endregion

        //region Send Commands
        public void SendCommand(final String finalCommand, String mainDialogText){
            //Can Only Send a single Button Click
            if(!isCommandLoading) {
                // The flag is set before the request starts and cleared only in the send handler's
                // onFinish. A second tap during a pending command reaches the else branch below
                // and is only logged.
                isCommandLoading = true;
                //Start Loading Animation
                util.showLoadingDialog(mainDialogText, "");
                Log.i(TAG + "sendPanelCommand","Making request to server for command " + finalCommand);
                // Each panel type has its own request shape. The 816 uses a GET with the partition
                // in the path, the 232 a GET without a partition, and the 832 a POST with form
                // fields.
                if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino816){
                    Send816Command(finalCommand);
                }else if (bDevice.deviceTypeId == Global.DeviceTypeId_Rhino232){
                    Send232Command(finalCommand);
                }else if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino832){
                    Send832Command(finalCommand);
                }
            }
            else{
                Log.d(TAG,"Skipping loading dialog as its already loging something else.");
            }
        }
        private void Send816Command(final String finalCommand) {
            // Sends a GET to "Rhino816/<command>/<deviceId>/<panelCode>/<partition>", for example
            // "Rhino816/StayArm2/<id>/<code>/1" for stay arm 2 on partition 1. On success, the
            // pressed button is animated, an analytics event is logged and status is read again.
            // Any command name not matched below takes the away-arm branch.
            Network.get(getContext(), "Rhino816/" + finalCommand + "/" + bDevice.deviceId + "/" + bPanelCode + "/" + partition, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    Log.i(TAG + " send816PanelCommand", "received ok response to command: " + finalCommand);
                    // The handler binds to the looper of the thread running this callback, and the
                    // delayed status reads are posted to it.
                    Handler handler = new Handler();
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.tween);
                    // Disarm is the only branch that reads status immediately. Each arm branch
                    // posts the read 5075 ms later instead.
                    if (finalCommand.equals("DisArm")) {
                        disArm.startAnimation(anim);
                        GetPanelStatus();
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("816DeviceCommand")
                                .setAction("Disarm")
                                .build());
                    } else if (finalCommand.equals("StayArm1")) {
                        stayArm1.startAnimation(anim);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("816DeviceCommand")
                                .setAction("StayArm")
                                .setValue(1)
                                .build());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5075);
                    } else if (finalCommand.equals("StayArm2")) {
                        stayArm2.startAnimation(anim);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("816DeviceCommand")
                                .setAction("StayArm")
                                .setValue(2)
                                .build());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5075);
                    } else if (finalCommand.equals("StayArm3")) {
                        stayArm3.startAnimation(anim);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("816DeviceCommand")
                                .setAction("StayArm")
                                .setValue(3)
                                .build());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5075);

                    } else {
                        awayArm.startAnimation(anim);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("816DeviceCommand")
                                .setAction("AwayArm")
                                .build());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 5075);
                    }
                }

                // A failed command is only logged. The loading dialog and flag are cleared in
                // onFinish, and the panel status shown is left as it was.
                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e(TAG + " get816PanelStatus", "received error response to command: " + finalCommand);
                    if (responseBody != null) Log.e(TAG + " get816PanelStatus", "received error response:" + new String(responseBody));
                    return true;
                }

                // Runs when the request ends, after either success or failure. This releases the
                // command flag and closes the loading dialog, which lets the next button tap
                // through.
                @Override
                public void onFinish() {
                    isCommandLoading = false;
                    util.dismissLoadingDialog();
                }
            });
        }
        private void Send232Command(final String finalCommand) {
            // Same flow as Send816Command, but the path has no partition:
            // "Rhino232/<command>/<deviceId>/<panelCode>". Arm commands wait 575 ms before the
            // status read. There is no StayArm3 branch, matching the two stay-arm buttons of the
            // 232 layout.
            Network.get(getContext(), "Rhino232/" + finalCommand + "/" + bDevice.deviceId + "/" + bPanelCode, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    Log.i(TAG + " send232PanelCommand", "received ok response to command: " + finalCommand);
                    Handler handler = new Handler();
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.tween);
                    if (finalCommand.equals("DisArm")) {
                        disArm.startAnimation(anim);
                        GetPanelStatus();
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("232DeviceCommand")
                                .setAction("Disarm")
                                .build());
                    } else if (finalCommand.equals("StayArm1")) {
                        stayArm1.startAnimation(anim);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("232DeviceCommand")
                                .setAction("StayArm")
                                .setValue(1)
                                .build());
                        // The 232 wait of 575 ms is much shorter than the 816 wait of 5075 ms.
                        // Changing one does not affect the other.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 575);
                    } else if (finalCommand.equals("StayArm2")) {
                        stayArm2.startAnimation(anim);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("232DeviceCommand")
                                .setAction("StayArm")
                                .setValue(2)
                                .build());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 575);


                    } else {
                        awayArm.startAnimation(anim);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("816DeviceCommand")
                                .setAction("AwayArm")
                                .build());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 575);
                    }
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e(TAG + " get232PanelStatus", "received error response to command: " + finalCommand);
                    if (responseBody != null) Log.e(TAG + " get232PanelStatus", "received error response:" + new String(responseBody));
                    return true;
                }

                @Override
                public void onFinish() {
                    isCommandLoading = false;
                    util.dismissLoadingDialog();
                }
            });
        }
        private void Send832Command(String command) {
            RequestParams params = new RequestParams();
            // The 832 sends its fields as a form POST rather than in the path, including the
            // device type, so one endpoint family serves it. Source is always the fixed value
            // "android_national".
            params.add("DeviceTypeId",String.valueOf(bDevice.deviceTypeId));
            params.add("DeviceId",String.valueOf(bDevice.deviceId));
            params.add("PanelCode",String.valueOf(bPanelCode));
            params.add("Partition",String.valueOf(partition));
            params.add("Source","android_national");
            // Stay arm commands share one endpoint and are told apart by StayId
            final String finalCommand = command;
            if(command.equals("StayArm1")){
                params.add("StayId",String.valueOf(1));
                command = "StayArm";
            }if (command.equals("StayArm2")){
                params.add("StayId",String.valueOf(2));
                command = "StayArm";
            }if (command.equals("StayArm3")){
                params.add("StayId",String.valueOf(3));
                command = "StayArm";
            }

            // The path is the rewritten command name, so stay commands share "AlarmSystem/StayArm"
            // while away arm and disarm keep their own paths.
            Network.post(getContext(), "AlarmSystem/" + command,params, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // The success handling matches the 816 version, with a 1000 ms wait before the
                    // status read for arm commands.
                    Log.i(TAG + " send832PanelCommand", "received ok response to command: " + finalCommand);
                    Handler handler = new Handler();
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.tween);
                    if (finalCommand.equals("DisArm")) {
                        disArm.startAnimation(anim);
                        GetPanelStatus();
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("832DeviceCommand")
                                .setAction("Disarm")
                                .build());
                    } else if (finalCommand.equals("StayArm1")) {
                        stayArm1.startAnimation(anim);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("832DeviceCommand")
                                .setAction("StayArm")
                                .setValue(1)
                                .build());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 1000);
                    } else if (finalCommand.equals("StayArm2")) {
                        stayArm2.startAnimation(anim);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("832DeviceCommand")
                                .setAction("StayArm")
                                .setValue(2)
                                .build());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 1000);
                    } else if (finalCommand.equals("StayArm3")) {
                        stayArm3.startAnimation(anim);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("832DeviceCommand")
                                .setAction("StayArm")
                                .setValue(3)
                                .build());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 1000);
                    } else {
                        awayArm.startAnimation(anim);
                        fragTrack.send(new HitBuilders.EventBuilder()
                                .setCategory("832DeviceCommand")
                                .setAction("AwayArm")
                                .build());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetPanelStatus();
                            }
                        }, 1000);
                    }
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e(TAG + " get832PanelStatus", "received error response to command: " + finalCommand);
                    if (responseBody != null) Log.e(TAG + " get832PanelStatus", "received error response:" + new String(responseBody));
                    return true;
                }

                @Override
                public void onFinish() {
                    isCommandLoading = false;
                    util.dismissLoadingDialog();
                }
            });
        }

        //endregion

        //region Get Panel Status
        public void GetPanelStatus(){
            // Skips the request if a status read is already pending. The flag and the spinner
            // started by SetRefresh are both reset in the reader's onFinish, so a swipe, a menu
            // tap and onFragmentDisplayed arriving together cause only one request.
            if(!isStatusLoading){
                isStatusLoading = true;
                SetRefresh(true);
                // An unknown device type leaves the flag set and the spinner running, because no
                // reader runs to clear them. onCreateView has already closed the activity for such
                // types.
                if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino816){
                    get816PanelStatus();
                }else if (bDevice.deviceTypeId == Global.DeviceTypeId_Rhino232){
                    get232PanelStatus();
                }else if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino832){
                    get832PanelStatus();
                }
            }
        }
        private void get816PanelStatus() {
            // Reads partition status for an 816 from
            // "Rhino816/PanelStatus/<deviceId>/<panelCode>/<partition>". The parsed object goes to
            // the status adapter, and an affirm sound plays. On failure, the adapter is marked
            // failed, a deny sound plays and a toast shows.
            Network.get(getContext(), "Rhino816/PanelStatus/" + bDevice.deviceId + "/" + bPanelCode + "/" + partition, null, new AsyncErrorResponseHandler() {
                @Override
                 public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG + " get816PanelStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    // Gson parses the whole body into the 816 response type. SetAdapterData
                    // accepts each panel's own response type, so the three readers share one
                    // adapter call.
                    Rhino816PanelStatusResponseObject item = new Gson().fromJson(new String(responseBody),Rhino816PanelStatusResponseObject.class);
                    panelStatusRecyclerAdapter.SetAdapterData(item);
                }
                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(responseBody != null) Log.e(TAG + " getPanelStatus", "received error response: " + new String(responseBody));
                    Context context = getActivity();
                    // getActivity() returns null once the fragment has been detached, for example
                    // when the user left the screen before the reply came. The sound, adapter
                    // update and toast are then skipped.
                    if(context != null){
                        Utils.PlaySoundWithMediaPlayer(context, R.raw.note_deny);
                        panelStatusRecyclerAdapter.SetArmedStatusFailed();
                        Utils.ShowToast(context,"Status Update Failed",Toast.LENGTH_SHORT);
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
        private void get232PanelStatus() {
            // The 232 status path has no partition. Besides filling the adapter, this reader is
            // the only place that sets the panic slider from the panel state.
            Network.get(getContext(), "Rhino232/PanelStatus/" + bDevice.deviceId + "/" + bPanelCode,null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG + " get232PanelStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    Rhino232PanelStatusResponseObject item = new Gson().fromJson(new String(responseBody),Rhino232PanelStatusResponseObject.class);
                    // A true PAAlarm locks the slider with the alarmed text and no vibration.
                    // Otherwise, the slider is reset, which also clears the panic failure count.
                    // The slider is only updated after a successful status read.
                    if(item.PAAlarm) PanicButtonSent(true);
                    else PanicButtonRestored();
                    panelStatusRecyclerAdapter.SetAdapterData(item);
                }
                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(responseBody != null) Log.e(TAG + " get232PanelStatus", "received error response: " + new String(responseBody));
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    panelStatusRecyclerAdapter.SetArmedStatusFailed();
                    Utils.ShowToast(getActivity(),"Status Update Failed",Toast.LENGTH_SHORT);
                    return false;
                }

                @Override
                public void onFinish() {
                    isStatusLoading = false;
                    SetRefresh(false);
                }
            });
        }
        private void get832PanelStatus() {
            // The 832 status path also carries the device type:
            // "AlarmSystem/PartitionStatus/<deviceTypeId>/<deviceId>/<panelCode>/<partition>".
            // Failures are handled as for the 816.
            Network.get(getContext(), "AlarmSystem/PartitionStatus/" + bDevice.deviceTypeId + "/" + bDevice.deviceId + "/" + bPanelCode + "/" + partition, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG + " get816PanelStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    Rhino832PanelStatusResponseObject item = new Gson().fromJson(new String(responseBody),Rhino832PanelStatusResponseObject.class);
                    panelStatusRecyclerAdapter.SetAdapterData(item);
                }
                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(responseBody != null) Log.e(TAG + " getPanelStatus", "received error response: " + new String(responseBody));
                    Context context = getActivity();
                    if(context != null){
                        Utils.PlaySoundWithMediaPlayer(context, R.raw.note_deny);
                        panelStatusRecyclerAdapter.SetArmedStatusFailed();
                        Utils.ShowToast(context,"Status Update Failed",Toast.LENGTH_SHORT);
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
        //endregion

    }

    /**
     * Zone status list with bypass and rename actions.
     */
    public static class ZonesSectionFragment extends BaseZoneFragment implements ViewPagerListener, ZoneItemClickInterface {
        /**
         * Column header labels. Each shows an explanatory info dialog when tapped; the handlers
         * are attached in setUpLabelToolTips.
         */
        TextView textViewZone,textViewAlarmed,textViewBypass,textViewReady;
        /**
         * Both fields are replaced whenever InitRecyclerView runs, on view creation and on each
         * DevicesUpdatedEvent. Only the current adapter receives the data from the status readers.
         */
        private RecyclerView recyclerView;
        private RhinoPanelZoneAdapter zoneAdapter;

        public ZonesSectionFragment() {

        }
        @Override
        public void onResume() {
            super.onResume();
            Log.i(TAG + "Zones","Resume Auto Refresh");
            GetZoneStatus();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Opting into the options menu lets this page hide the partition rename item and
            // handle refresh.
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }
        /**
         * The activity context captured in onCreateView. The 832 bypass uses it for the request
         * and its failure toast.
         */
        private Context mContext;
        /**
         * The analytics tracker is assigned at the end of onCreateView. The swipe and menu
         * handlers use it only when the user acts, which is after that point.
         */
        private Tracker fragTrack;
        /**
         * One flag guards both zone status reads and bypass requests. A bypass tap during a
         * refresh is ignored, and a refresh during a bypass is skipped.
         */
        private Boolean isLoading = false;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds the zone page: a Utils helper for dialogs, the swipe-to-refresh layout with
            // its spinner end offset set to 35, and the list, whose setup also starts the first
            // status read.
            View rootView = inflater.inflate(R.layout.fragment_rhino_panel_zones, container, false);
            mContext = getActivity();
            util = new Utils(mContext,getFragmentManager());
            mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            Utils.SetUpSwipeRefreshView(getActivity(),mSwipeRefreshLayout);
            mSwipeRefreshLayout.setProgressViewOffset(true, 0, 35);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.i(TAG + "Zones","mSwipe Refresh");
                    // A swipe reads zone status and logs a "ZoneRefresh" swipe event. The event is
                    // sent even when the guard skips the read.
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("ZoneRefresh")
                            .setAction("Swipe")
                            .build());
                }
            });

            InitRecyclerView(rootView);
            fragTrack = Utils.getDefaultTracker(getActivity());
            setUpLabelToolTips(rootView);
            return rootView;
        }
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void DevicesUpdated(DevicesUpdatedEvent deviceInfo){
            // Rebuilds the list with new adapters and names when a DevicesUpdatedEvent is
            // delivered on the main thread. It uses getView() because the root view from
            // onCreateView is not kept in a field.
            InitRecyclerView(getView());
        }

        //Menu Items
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Only refresh is handled. Returning false leaves the item for the other pages too, so
            // one menu tap refreshes each attached page.
            int id = item.getItemId();
            switch (id){
                case R.id.rhinoPanel_menu_refresh:
                    GetZoneStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("ZoneRefresh")
                            .setAction("Menu")
                            .build());
                    break;
            }
            return false;
        }
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Hides the rename item, which applies only to partition pages. The base menu setup is
            // not called here.
            menu.findItem(R.id.rhino_panel_menu_rename).setVisible(false);
        }

        /**
         * Creates a new adapter sized per panel type: 32 zones for 232 and 832, and 16 for 816. It
         * sets a grid with one column in portrait and two in landscape, then ends with a status
         * read.
         */
        private void InitRecyclerView(View rootView){
            recyclerView = rootView.findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
            recyclerView.setHasFixedSize(true);

            if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino232)
                zoneAdapter = new RhinoPanelZoneAdapter(getActivity(), getFragmentManager(), bDevice.deviceId, 32, this, false);
            else if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino816)
                zoneAdapter = new RhinoPanelZoneAdapter(getActivity(), getFragmentManager(), bDevice.deviceId, 16, this, false);
            else if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino832)
                zoneAdapter = new RhinoPanelZoneAdapter(getActivity(), getFragmentManager(), bDevice.deviceId, 32, this, false);

            // Allow for a 2 column grid when in landscape mode
            int colSpan = 1;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                colSpan = 2;

            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), colSpan);
            // Header rows reported by the adapter fill a whole row. In landscape with 2 columns, a
            // header takes both cells and zones sit two per row; in portrait every item takes the
            // single column.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    return zoneAdapter.isPositionHeader(i) ? layoutManager.getSpanCount() : 1;
                }
            });

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(zoneAdapter);
            GetZoneStatus();
        }
        private void setUpLabelToolTips(View rootView){
            // Each header label opens an info dialog with the matching string resource. The dialog
            // titles are fixed English words.
            textViewZone = rootView.findViewById(R.id.textView_zone);
            textViewZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Zone",getResources().getString(R.string.rhino_zone_label_zone));
                }
            });
            textViewAlarmed = rootView.findViewById(R.id.textView_alarmed);
            textViewAlarmed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Alarmed",getResources().getString(R.string.rhino_zone_label_alarmed));
                }
            });
            textViewBypass = rootView.findViewById(R.id.textView_bypass);
            textViewBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Bypass",getResources().getString(R.string.rhino_zone_label_bypass));
                }
            });
            textViewReady = rootView.findViewById(R.id.textView_active);
            textViewReady.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    util.showInfoDialog("Ready",getResources().getString(R.string.rhino_zone_label_ready));
                }
            });
        }

        public void GetZoneStatus(){
            // Starts the spinner only if a user swipe has not already started it. The change is
            // posted so it runs on the view's queue, and the matching stop is posted in each
            // reader's onFinish.
            if(!isLoading){
                isLoading = true;
                if(!mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         mSwipeRefreshLayout.setRefreshing(true);
                                     }
                                 });
                // As with the control page, only the three Rhino types start a read. Any other
                // type leaves isLoading set.
                if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino816){
                    getRhino816ZoneStatus();
                }else if (bDevice.deviceTypeId == Global.DeviceTypeId_Rhino232){
                    getRhino232ZoneStatus();
                }else if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino832){
                    getRhino832ZoneStatus();
                }
            }
        }
        private void getRhino232ZoneStatus() {
            // Reads 232 zones from "Rhino232/ZoneStatus/<deviceId>/<panelCode>". Each array
            // element is parsed separately with Gson into the 816 zone item type, which the 232
            // shares, and the list goes to the 816 setter.
            Network.get(getContext(), "Rhino232/ZoneStatus/" + bDevice.deviceId + "/" + bPanelCode,null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG + " get232PanelStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    try {
                        Gson gson = new Gson();
                        // The body is first split with JSONArray, and each element is turned back
                        // into a string for Gson. A body that is not a JSON array throws
                        // JSONException and is caught below.
                        JSONArray array = new JSONArray(new String(responseBody));
                        ArrayList<Rhino816ZoneDisplayItem> zones = new ArrayList<>();
                        // A reply with more than 32 entries is dropped before parsing, and the
                        // list keeps its old contents. onFinish still clears the flag and the
                        // spinner.
                        if(array.length() > 32) return;
                        for(int i = 0; i < array.length(); i++) {
                            zones.add(gson.fromJson(array.getString(i),Rhino816ZoneDisplayItem.class));
                        }
                        // Views are enabled only after a successful parse. Failed reads and failed
                        // bypasses disable them, so this is how the list becomes usable again.
                        zoneAdapter.SetAdapterData816(zones);
                        zoneAdapter.SetViewsEnabled(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(responseBody != null) Log.e(TAG + " get232PanelStatus", "received error response: " + new String(responseBody));
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    zoneAdapter.SetViewsEnabled(false);
                    // The toast is shown only while the fragment is attached to an activity.
                    if(getActivity() != null) Utils.ShowToast(getContext(),"232 Zone Refresh Failed",Toast.LENGTH_SHORT);
                    return false;
                }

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
        private void getRhino816ZoneStatus() {
            // The 816 zone read has the same shape as the 232 one, but its size limit is 16. A
            // 17-entry reply is ignored and the old list stays.
            Network.get(getContext(), "Rhino816/ZoneStatus/" + bDevice.deviceId + "/" + bPanelCode, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG + " get816PanelStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    try {
                        Gson gson = new Gson();
                        JSONArray array = new JSONArray(new String(responseBody));
                        ArrayList<Rhino816ZoneDisplayItem> zones = new ArrayList<>();
                        if(array.length() > 16) return;
                        for(int i = 0; i < array.length(); i++) {
                            zones.add(gson.fromJson(array.getString(i),Rhino816ZoneDisplayItem.class));
                        }
                        zoneAdapter.SetAdapterData816(zones);
                        zoneAdapter.SetViewsEnabled(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(responseBody != null) Log.e(TAG + " get816PanelStatus", "received error response: " + new String(responseBody));
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    zoneAdapter.SetViewsEnabled(false);
                    Utils.ShowToast(getContext(),"Zone Refresh Failed",Toast.LENGTH_SHORT);
                    return false;
                }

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
        private void getRhino832ZoneStatus() {
             // The 832 zone status is read for partition 0, with the device type in the path. It
             // is parsed into the 832 item type and passed to the adapter's 832 setter, still
             // capped at 32 entries.
             Network.get(getContext(), "AlarmSystem/ZoneStatus/" + bDevice.deviceTypeId + "/" + bDevice.deviceId + "/" + bPanelCode + "/" + 0, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG + " get832PanelStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    try {
                        Gson gson = new Gson();
                        JSONArray array = new JSONArray(new String(responseBody));
                        ArrayList<Rhino832ZoneDisplayItem> zones = new ArrayList<>();
                        if(array.length() > 32) return;
                        for(int i = 0; i < array.length(); i++) {
                            zones.add(gson.fromJson(array.getString(i),Rhino832ZoneDisplayItem.class));
                        }
                        zoneAdapter.SetAdapterData832(zones);
                        zoneAdapter.SetViewsEnabled(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(responseBody != null) Log.e(TAG + " get816PanelStatus", "received error response: " + new String(responseBody));
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    zoneAdapter.SetViewsEnabled(false);
                    Utils.ShowToast(getContext(),"Zone Refresh Failed",Toast.LENGTH_SHORT);
                    return false;
                }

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
         * Sends a bypass toggle for one zone on an 816 or 232 as a GET to
         * "<type>/BypassZone/<deviceId>/<zone>/<panelCode>". The request carries no target state.
         * currentState only picks the dialog text: "Un-bypassing" when the zone is bypassed now,
         * and "Bypassing" otherwise.
         */
        private void BypassRhinoZone(final int zone, String name, final boolean currentState){
            //Can Only Send a single Button Click
            if(!isLoading) {
                isLoading = true;
                //Start Loading Animation
                if(currentState) util.showLoadingDialog("Un-bypassing " + name, "");
                else util.showLoadingDialog("Bypassing " + name, "");
                String finalUrl = null;
                if (bDevice.deviceTypeId == Global.DeviceTypeId_Rhino816){
                    finalUrl = "Rhino816/BypassZone/" + bDevice.deviceId + "/" + zone + "/" + bPanelCode;
                    // The analytics event is sent before the request, so it is logged whether or
                    // not the bypass then succeeds. The zone number is its value.
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("ZoneBypass")
                            .setAction("816Bypass")
                            .setValue(zone)
                            .build());

                }
                else if (bDevice.deviceTypeId == Global.DeviceTypeId_Rhino232){
                    finalUrl = "Rhino232/BypassZone/" + bDevice.deviceId + "/" + zone + "/" + bPanelCode;
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("ZoneBypass")
                            .setAction("232Bypass")
                            .setValue(zone)
                            .build());
                }
                else return;

                Network.get(getContext(), finalUrl, null, new AsyncErrorResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.i(TAG + " bypassZone", "received ok response");
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                        // The flag is cleared before GetZoneStatus so the follow-up read gets past
                        // this request's own guard and shows the new bypass state.
                        isLoading = false;
                        GetZoneStatus();
                    }
                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if(responseBody != null) Log.e(TAG + " bypassZone", "received error response: " + new String(responseBody));
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                        // A failed bypass disables the zone views. They stay disabled until a
                        // later successful status read enables them again.
                        zoneAdapter.SetViewsEnabled(false);
                        Utils.ShowToast(getContext(),"Zone Bypass Failed",Toast.LENGTH_SHORT);
                        return false;
                    }

                    @Override
                    public void onFinish() {
                        // Closes the loading dialog opened at the start, on success or failure.
                        isLoading = false;
                        util.dismissLoadingDialog();
                    }
                });
            }
        }
        /**
         * The 832 bypass is a form POST that states the wanted result. Partition is fixed at 0, as
         * in the 832 zone read.
         */
        private void BypassRhino832Zone(final int zone, String name, final boolean currentState){
            //Can Only Send a single Button Click
            if(!isLoading) {
                isLoading = true;
                //Start Loading Animation
                if(currentState) util.showLoadingDialog("Un-bypassing " + name, "");
                else util.showLoadingDialog("Bypassing " + name, "");


                RequestParams params = new RequestParams();
                // State is the opposite of currentState. A zone bypassed now sends "false" to
                // un-bypass it, and a normal zone sends "true".
                params.add("State",Boolean.toString(!currentState));
                params.add("ZoneId",String.valueOf(zone));
                params.add("DeviceTypeId",String.valueOf(bDevice.deviceTypeId));
                params.add("DeviceId",String.valueOf(bDevice.deviceId));
                params.add("PanelCode",String.valueOf(bPanelCode));
                params.add("Partition",String.valueOf(0));
                params.add("Source","android_national");


                fragTrack.send(new HitBuilders.EventBuilder()
                        .setCategory("ZoneBypass")
                        .setAction("832Bypass")
                        .setValue(zone)
                        .build());
                // The fixed path "AlarmSystem/ZoneBypass/" carries no ids; the zone, device and
                // panel code travel only as form fields.
                Network.post(mContext, "AlarmSystem/ZoneBypass/",params, new AsyncErrorResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.i(TAG + " bypassZone", "received ok response");
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                        // Same early clear as the 816/232 bypass, so the status read right after
                        // is not blocked.
                        isLoading = false;
                        GetZoneStatus();
                    }
                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if(responseBody != null) Log.e(TAG + " bypassZone", "received error response: " + new String(responseBody));
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                        zoneAdapter.SetViewsEnabled(false);
                        Utils.ShowToast(mContext,"Zone Bypass Failed",Toast.LENGTH_SHORT);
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

        //region Zone Item Interface Implementations
        @Override
        public void onFragmentDisplayed() {
            Log.i(TAG,"Start Displaying Zone Fragment");
            GetZoneStatus();
        }
        @Override
        public void ZoneBypassClicked(final int zone, final String zoneName, final boolean bypassState) {

            String action;
            if(bypassState) action = "Un-bypass";
            else action = "Bypass";

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alertDialogBuilder.setTitle(action + " Zone");
            alertDialogBuilder.setMessage("Are you sure you want to " + action + " zone " + zone + "?");
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 832 panels use the POST version, which needs the current state to build
                    // State. All other types go to BypassRhinoZone, which toggles.
                    if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino832) BypassRhino832Zone(zone, zoneName, bypassState);
                    else BypassRhinoZone(zone, zoneName, bypassState);
                }
            });
            alertDialogBuilder.setNeutralButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RenameItemDialogFragment renameDialog = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Zone, "Zone",zoneName, zone);
                    // The rename callback is empty, so no list refresh is started from here after
                    // a zone is renamed.
                    renameDialog.SetOnDoneRenamingCallback(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    renameDialog.show(getFragmentManager(), null);
                }
            });
            // Cancel has no listener; the dialog just closes and nothing is sent.
            alertDialogBuilder.setNegativeButton("Cancel", null);
            alertDialogBuilder.show();
        }
        //endregion
    }

    /**
     * Remote output status list and output commands.
     */
    public static class RemoteOutputSectionFragment extends Fragment implements RemoteOutputItemClickInterface, ViewPagerListener {
        /**
         * Unlike the other pages, this one extends plain Fragment. It keeps its own context,
         * dialog helper, loading flags and tracker instead of inheriting them.
         */
        private Context mContext;
        public Utils util;
        /**
         * isStatusLoading guards status and config-then-status reads, and isCommandLoading guards
         * output commands. Each is reset in the matching onFinish, or in the config failure branch
         * below.
         */
        Boolean isStatusLoading = false,isCommandLoading = false;
        private Tracker fragTrack;
        public RemoteOutputSectionFragment() {

        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        private SwipeRefreshLayout mSwipeRefreshLayout;
        private RecyclerView mRecyclerView;
        /**
         * The adapter is replaced each time InitRecyclerView runs. A 232 output config fetched
         * earlier by this fragment is reapplied to the new adapter from mRemoteOutputConfig.
         */
        private RhinoRemoteOutputAdapter recyclerAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds the output page. The swipe layout gets a 70-unit pull distance and a spinner
            // end offset of 30.
            mContext = getActivity();
            util = new Utils(mContext, getFragmentManager());

            View rootView = inflater.inflate(R.layout.fragment_rhino_panel_remote, container, false);
            mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            Utils.SetUpSwipeRefreshView(mContext,mSwipeRefreshLayout);
            mSwipeRefreshLayout.setProgressViewOffset(true, 0, 30);
            mSwipeRefreshLayout.setDistanceToTriggerSync(70);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.i(TAG + "RemoteOutput","mSwipe Refresh");
                    GetRemoteOutputStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("PanelRemoteOutputRefresh")
                            .setAction("Swipe")
                            .build());
                }
            });

            // Passing false skips the status read here. The first read comes from
            // onFragmentDisplayed, a swipe or the menu. A 232 without a stored config still starts
            // a config read.
            InitRecyclerView(rootView,false);

            Log.i(TAG + "Panel Remote","OnCreateView Refresh");
            // The tracker is assigned after the list is built. The handlers that log events only
            // run on user action, after this point.
            fragTrack = Utils.getDefaultTracker(getContext());
            return rootView;
        }

        //Menu Items
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            switch (id){
                case R.id.rhinoPanel_menu_refresh:
                    GetRemoteOutputStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("PanelRemoteOutputRefresh")
                            .setAction("Menu")
                            .build());
                    break;
            }
            return false;
        }

        /**
         * Registration runs from onStart to onStop, so device update events reach DevicesUpdated
         * only while the page is started. The two calls must stay paired: EventBus holds a
         * registered subscriber until it is unregistered.
         */
        @Override
        public void onStart() {
            super.onStart();
            EventBus.getDefault().register(this);
        }

        @Override
        public void onStop() {
            super.onStop();
            EventBus.getDefault().unregister(this);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void DevicesUpdated(DevicesUpdatedEvent deviceInfo){
            InitRecyclerView(getView(),true);
        }

        /**
         * Output counts are 5 for 816 and 32 for 832 and 232. A 232 also needs a per-output config
         * list: if this fragment already has one, it is applied at once; otherwise it is fetched
         * without a chained status read.
         */
        private void InitRecyclerView(View rootView, boolean getStatusAfterInitialize){
            mRecyclerView = rootView.findViewById(R.id.rhino_fragment_remote_recyclerView);
            if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino816)
                recyclerAdapter = new RhinoRemoteOutputAdapter(mContext, bDevice.deviceId, 5, this,false);
            else if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino832)
                recyclerAdapter = new RhinoRemoteOutputAdapter(mContext, bDevice.deviceId, 32, this,false);
            else if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino232) {
                recyclerAdapter = new RhinoRemoteOutputAdapter(mContext, bDevice.deviceId, 32, this,false);
                if (mHasGot232OutputConfig)
                    recyclerAdapter.SetAdapterItemConfig(mRemoteOutputConfig);
                else
                    get232RemoteOutputConfig(false);
            }


            int columns = 1;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                columns = 2;

            // One column in portrait and two in landscape. Unlike the zone list, no item spans the
            // whole row.
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);

            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(recyclerAdapter);
            // Only the event path asks for a status read here.
            if(getStatusAfterInitialize) GetRemoteOutputStatus();
        }

        @Override
        public void RemoteOutputCommandClicked(int outputNumber, String itemName, int command) {
            SendCommand(outputNumber, command);
        }
        /**
         * Long-pressing an output opens its rename dialog prefilled with the current name. No done
         * callback is set.
         */
        public void onOutputLongPressed(int outputNumber, String name, boolean status) {
            RenameItemDialogFragment renameItemDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Output, "Output",name, outputNumber);
            renameItemDialogFragment.show(getFragmentManager(),null);
        }


        //region Send Commands
        public void SendCommand(int outputNumber, int command){
            //Can Only Send a single Button Click
            if(!isCommandLoading) {
                // The flag blocks further taps, and the list views are disabled. Only a successful
                // status read enables them again, so after a failed command the list stays
                // disabled until a refresh succeeds.
                isCommandLoading = true;
                recyclerAdapter.SetViewsEnabled(false);
                // The loading dialog is opened with null title and message, unlike the arm
                // commands, which show a command title.
                util.showLoadingDialog(null, null);
                Log.i(TAG + "sendPanelCommand","Making request to server for command " + command);
                // Only the three Rhino types send; any other type leaves the flag set and the
                // dialog open.
                if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino816){
                    Send816Command(outputNumber, command);
                }else if (bDevice.deviceTypeId == Global.DeviceTypeId_Rhino232){
                    Send232Command(outputNumber, command);
                }else if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino832){
                    Send832Command(outputNumber, command);
                }
            }
        }

        /**
         * Sends a form POST to "Rhino816/RemoteOutput" with the device id, output number, panel
         * code and numeric command. Success reads status again and logs the command code as the
         * event action. Failure shows the code in a toast: command 1 gives "1 Failed.".
         */
        private void Send816Command(final int outputNumber, final int command) {
            RequestParams requestParams = new RequestParams();
            requestParams.add("Id",String.valueOf(bDevice.deviceId));
            requestParams.add("RemoteOutput",String.valueOf(outputNumber));
            requestParams.add("PanelCode",bPanelCode);
            requestParams.add("Command",String.valueOf(command));

            Network.post(mContext, "Rhino816/RemoteOutput",requestParams, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG + " 816RemoteOutputCommand", "received ok response to command: " + command);
                    GetRemoteOutputStatus();
                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("816RemoteOutputCommand")
                            .setAction(command + "")
                            .build());
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e(TAG + " 816RemoteCommand", "received error response to command: " + command);
                    if (responseBody != null) Log.e(TAG + " 816RemoteCommand", "received error response:" + new String(responseBody));
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    Utils.ShowToast(getActivity(),command + " Failed.",Toast.LENGTH_SHORT);
                    return false;
                }

                @Override
                public void onFinish() {
                    isCommandLoading = false;
                    util.dismissLoadingDialog();
                }
            });
        }
        /**
         * Same form fields and flow as the 816 version, sent to "Rhino232/RemoteOutput".
         */
        private void Send232Command(final int outputNumber, final int command) {
            RequestParams requestParams = new RequestParams();
            requestParams.add("Id",String.valueOf(bDevice.deviceId));
            requestParams.add("RemoteOutput",String.valueOf(outputNumber));
            requestParams.add("PanelCode",bPanelCode);
            requestParams.add("Command",String.valueOf(command));

            Network.post(mContext, "Rhino232/RemoteOutput",requestParams, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG, "send232RemoteOutputCommand received ok response to command: " + command);
                    GetRemoteOutputStatus();

                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("232DeviceCommand")
                            .setAction("Disarm")
                            .build());
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e(TAG + " 232RemoteOutput", "received error response to command: " + command);
                    if (responseBody != null) Log.e(TAG + " 232RemoteOutput", "received error response:" + new String(responseBody));
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    Utils.ShowToast(getActivity(),command + " Failed.",Toast.LENGTH_SHORT);
                    return false;
                }

                @Override
                public void onFinish() {
                    isCommandLoading = false;
                    util.dismissLoadingDialog();
                }
            });
        }
        /**
         * The 832 uses different field names: DeviceId, DeviceTypeId, OutputId, PanelCode and
         * CommandId. They are posted to "AlarmSystem/PanelOutputSet".
         */
        private void Send832Command(final int outputNumber, final int command) {
            RequestParams requestParams = new RequestParams();
            requestParams.add("DeviceId",String.valueOf(bDevice.deviceId));
            requestParams.add("DeviceTypeId",String.valueOf(bDevice.deviceTypeId));
            requestParams.add("OutputId",String.valueOf(outputNumber));
            requestParams.add("PanelCode",bPanelCode);
            requestParams.add("CommandId",String.valueOf(command));
            Network.post(mContext, "AlarmSystem/PanelOutputSet",requestParams, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG, "send832RemoteOutputCommand received ok response to command: " + command);
                    GetRemoteOutputStatus();

                    fragTrack.send(new HitBuilders.EventBuilder()
                            .setCategory("832DeviceCommand")
                            .setAction("Disarm")
                            .build());
                }

                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e(TAG + " 832RemoteOutput", "received error response to command: " + command);
                    if (responseBody != null) Log.e(TAG + " 832RemoteOutput", "received error response:" + new String(responseBody));
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    Utils.ShowToast(getActivity(),command + " Failed.",Toast.LENGTH_SHORT);
                    return false;
                }

                @Override
                public void onFinish() {
                    isCommandLoading = false;
                    util.dismissLoadingDialog();
                }
            });

        }
        //endregion


        //region Get Remote Output Status

        public void GetRemoteOutputStatus(){
            // Skips the request if a read is pending. The spinner is started only when a swipe has
            // not already started it, and is stopped in each reader's onFinish or in the 232
            // config failure branch.
            if(!isStatusLoading){
                isStatusLoading = true;
                if(!mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
                if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino816){
                    get816RemoteOutputStatus();
                }else if (bDevice.deviceTypeId == Global.DeviceTypeId_Rhino232){
                    get232RemoteOutputStatus();
                }else if(bDevice.deviceTypeId == Global.DeviceTypeId_Rhino832){
                    get832RemoteOutputStatus();
                }
            }
        }
        private void get816RemoteOutputStatus() {
            // The 816 reply is a JSON list of booleans, one per output, which Gson reads through a
            // TypeToken for List<Boolean>.
            Network.get(mContext, "Rhino816/RemoteOutputStatus/" + bDevice.deviceId + "/" + bPanelCode, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG + " get816PanelStatus", "received ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    Gson gson = new Gson();
                    String responseString = new String(responseBody);
                    Type listType = new TypeToken<List<Boolean>>() {}.getType();
                    List<Boolean> statuses = gson.fromJson(responseString, listType);

                    // Views are enabled before the data is set here. The 232 reader does it in the
                    // opposite order.
                    recyclerAdapter.SetViewsEnabled(true);
                    recyclerAdapter.SetAdapterData(statuses);
                }
                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(responseBody != null) Log.e(TAG + " getRemoteOutputStatus", "received error response: " + new String(responseBody));
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    recyclerAdapter.SetViewsEnabled(false);
                    Utils.ShowToast(getActivity(),"Status Update Failed",Toast.LENGTH_SHORT);
                    return false;
                }

                @Override
                public void onFinish() {
                    isStatusLoading = false;
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            });
        }
        private void get232RemoteOutputStatus() {
            // A 232 status is read only once the output config is known. Without it, the config
            // read runs first, with runGetStatus true, and comes back here on success.
            if(mHasGot232OutputConfig){
                Network.get(mContext, "Rhino232/RemoteOutputStatus/" + bDevice.deviceId + "/" + bPanelCode, null, new AsyncErrorResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.i(TAG, " get232PanelStatusReceived ok response");
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                        Gson gson = new Gson();

                        List<Boolean> statuses = gson.fromJson(new String(responseBody), new TypeToken<List<Boolean>>(){}.getType());
                        recyclerAdapter.SetAdapterData(statuses);
                        recyclerAdapter.SetViewsEnabled(true);
                    }
                    @Override
                    public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if(responseBody != null) Log.e(TAG , " get232RemoteOutputStatus received error response: " + new String(responseBody));
                        Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                        recyclerAdapter.SetViewsEnabled(false);
                        if(getActivity() != null) Utils.ShowToast(getActivity(),"Status Update Failed",Toast.LENGTH_SHORT);
                        return false;
                    }

                    @Override
                    public void onFinish() {
                        isStatusLoading = false;
                        mSwipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
            }
            else {
                get232RemoteOutputConfig(true); //run after, and then it will get the statuses
            }
        }
        private void get832RemoteOutputStatus() {
            //Gets whole panel at once and then sets values
            Network.get(mContext, "AlarmSystem/PanelOutputStatus/" + bDevice.deviceTypeId + "/" + bDevice.deviceId + "/" + bPanelCode, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG, " get832PanelStatusReceived ok response");
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
                    try {
                        Gson gson = new Gson();
                        JSONArray array = new JSONArray(new String(responseBody));

                        ArrayList<Rhino832OutputStatusItem> output832Items = new ArrayList<>();
                        for(int i = 0; i < array.length(); i++) {
                            output832Items.add(gson.fromJson(array.getString(i),Rhino832OutputStatusItem.class));
                        }

                        recyclerAdapter.SetAdapterData832(output832Items);
                        recyclerAdapter.SetViewsEnabled(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(responseBody != null) Log.e(TAG , " get832RemoteOutputStatus received error response: " + new String(responseBody));
                    Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
                    recyclerAdapter.SetViewsEnabled(false);
                    if(getActivity() != null) Utils.ShowToast(getActivity(),"Status Update Failed",Toast.LENGTH_SHORT);
                    return false;
                }

                @Override
                public void onFinish() {
                    isStatusLoading = false;
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            });
        }

        //endregion

        private boolean mHasGot232OutputConfig = false;
        /**
         * Per-output config booleans for a 232. They are kept so a rebuilt adapter can receive
         * them without another request. The value is null until the first successful config read
         * by this fragment.
         */
        private List<Boolean> mRemoteOutputConfig = null;
        /**
         * Reads the 232 output config, stores it, applies it to the current adapter and marks it
         * as fetched. With runGetStatus true, it then starts the status read that asked for it,
         * which now passes the config check. The handler has no onFinish, so isStatusLoading stays
         * set across the chain until that read finishes or the failure branch clears it.
         */
        private void get232RemoteOutputConfig(final boolean runGetStatus){
            Network.get(mContext, "Rhino232/RemoteOutputConfig/" + bDevice.deviceId + "/" + bPanelCode, null, new AsyncErrorResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG, " get232PanelConfig Received ok response");
                    Gson gson = new Gson();
                    String responseString = new String(responseBody);
                    Type listType = new TypeToken<List<Boolean>>() {}.getType();
                    mRemoteOutputConfig = gson.fromJson(responseString, listType);
                    recyclerAdapter.SetAdapterItemConfig(mRemoteOutputConfig);
                    mHasGot232OutputConfig = true;

                    if(runGetStatus) get232RemoteOutputStatus();
                }
                @Override
                public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The flag is cleared so the next 232 status read fetches the config again
                    // rather than using a stale or null list. A status read that asked for the
                    // config ends here, so it clears its loading flag and spinner.
                    mHasGot232OutputConfig = false;
                    if(runGetStatus) {
                        isStatusLoading = false;
                        mSwipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                    if(responseBody != null) Log.e(TAG , " get232RemoteOutputConfig received error response: " + new String(responseBody));
                    // The toast is shown on every config failure, including the read started from
                    // InitRecyclerView with no status read waiting.
                    Utils.ShowToast(getActivity(),"Failed To Get Output Config From Panel.",Toast.LENGTH_SHORT);
                    return false;
                }
            });
        }

        //region Interface Implementation

        @Override
        public void onFragmentDisplayed() {
            // Reads output status each time the page is shown. This is the first read, since
            // onCreateView does not start one.
            GetRemoteOutputStatus();
            Log.i(TAG,"Start Displaying Remote");
        }
        //endregion
    }

    /**
     * A {@link FragmentPagerAdapter} returning the remote output page, the zones page and one control page per partition.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            Fragment returnFragment;

            if(position == 0){
                returnFragment = new RemoteOutputSectionFragment();
            }else if (position == 1) {
                returnFragment = new ZonesSectionFragment();
            }else{
                // Partition control pages follow the remote output and zones pages
                int partitionPosition = position - 2;
                int currentPartition = getPartitionNumberForPosition(partitionPosition);
                // Each partition page gets the device, its partition number and its index through
                // the arguments bundle from newInstance.
                returnFragment = ControlsSectionFragment.newInstance(bDevice, currentPartition, partitionPosition);
            }
            return returnFragment;
        }
        @Override
        public int getCount() {
            // A Rhino 816 shows its partition 2 page only when its partition settings say so.
            if (bDevice.deviceTypeId == Global.DeviceTypeId_Rhino816 && !getDoShow816Partition2()
                    && getSectionsPageAdapterCount() > 2) {
                // For example, with getSectionsPageAdapterCount() returning 3, an 816 with the
                // flag unset shows 3 pages (positions 0 to 2). A count of 2 or less never takes
                // this shorter path.
                return getSectionsPageAdapterCount();
            }
            // Every other case adds one page to the base count. With a base count of 3, that gives
            // 4 pages, so a second partition page exists at position 3.
            return getSectionsPageAdapterCount() + 1;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            if(position == 0){
                return "Remote";
            } else if(position == 1) {
                return "Zones";
            } else{
                int actualPosition = position - 2;
                return new DeviceRepository(RhinoPanelActivity.this.getApplicationContext()).getPartitionName(bDevice.deviceId,getPartitionNumberForPosition(actualPosition));
            }
        }
    }
}
