/*
 * Shows a Texecom alarm panel as a pager in which page 0 lists zones and each later page controls
 * one area (partition). The zone page fetches zone status from the server and lets the user bypass
 * or rename a zone. Each area page sends arm, disarm and reset commands and polls partition
 * status, plus a whole-panel status that all area pages share through static fields and fetch at
 * most once a minute. Every request goes through Network.get with a callback handler, and the
 * isLoading, isStatusLoading and isCommandLoading flags stop overlapping requests until each
 * handler's onFinish clears them.
 */
package com.syvolin.mobileapp.activities.deviceactivities.texecom;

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
import com.syvolin.mobileapp.models.deviceModels.texecom.TexecomPanelStatus;
import com.syvolin.mobileapp.models.deviceModels.texecom.TexecomPartitionStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.texecom.TexecomZoneModel;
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
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class TexecomPanelActivity extends ABasePanelActivity {

	/**
	 * Used as the prefix of log tags in the activity and both nested fragments, which extend it
	 * with suffixes such as "Zones" or a method name.
	 */
	static String TAG = "TexecomPanelActivity";

	public TexecomPanelActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pager adapter is handed to the base class before the base onCreate runs.
		SetPageAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
		super.onCreate(savedInstanceState);
		// Each panel screen reads its own panel's status first.
		ControlsSectionFragment.panelStatus = null;
		ControlsSectionFragment.panelStatusLastUpdated = new Date(0);
		// Opens on page 1, which getItem maps to area index 0, so the first area's controls show
		// instead of the zone list.
		super.SetActivePage(1);
	}

	/**
	 * Maps pager positions to fragments, while the base activity supplies the page count and
	 * titles.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Position 0 is the zone list. Any other position is shifted down by one to an area
			// index, so page 2 becomes index 1 and takes its partition number from
			// getPartitionNumberForPosition(1).
			if (position == 0) {
				fragment = new ZonesSectionFragment();
			} else {
				position -= 1;
				fragment = ControlsSectionFragment.newInstance(bDevice, getPartitionNumberForPosition(position), position);
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return TexecomPanelActivity.super.getSectionsPageAdapterCount();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TexecomPanelActivity.super.getSectionsPageAdapterPageTitle(position);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_panel_texecom, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for refresh lets the visible fragment's onOptionsItemSelected handle it.
		// The home case has no return, so it falls through to the base handler as well.
		switch (item.getItemId()) {
			case R.id.texecom_panel_menu_notification:
				showNotificationDialog();
				return true;
			case R.id.texecom_panel_menu_disconnect:
				DisconnectDevice(bDevice.deviceId);
				finish();
				return true;
			case R.id.texecom_panel_menu_refresh:
				return false;
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Zone list page: it fills a grid of zone rows from the ZoneStatus endpoint and turns a row
	 * tap into a bypass or rename dialog.
	 */
	public static class ZonesSectionFragment extends BaseZoneFragment implements ViewPagerListener, ZoneItemClickInterface {
		private RecyclerView recyclerView;
		private TexecomPanelZoneAdapter zoneAdapter;
		private Tracker fragTrack;
		/**
		 * One flag is shared by zone fetches and bypass requests, so only one of them is in flight
		 * at a time. Taps made meanwhile are dropped without notice.
		 */
		private Boolean isLoading = false;

		TextView textViewZone, textViewAlarmed, textViewBypass, textViewReady;

		@Override
		public void onResume() {
			super.onResume();
			Log.i(TAG + "Zones", "Resume Auto Refresh");

			// Both onResume and onCreateView (through InitRecyclerView) request zone status, and
			// the isLoading guard stops the second call from sending a duplicate request.
			GetZoneStatus();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_texecom_panel_zones, container, false);
			util = new Utils(getContext(), getFragmentManager());
			mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);

			Utils.SetUpSwipeRefreshView(getActivity(), mSwipeRefreshLayout);
			mSwipeRefreshLayout.setProgressViewOffset(true, 0, 35);
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					Log.i(TAG + "Zones", "mSwipe Refresh");

					GetZoneStatus();
					// fragTrack is assigned further down in onCreateView, but this listener only
					// runs on a later swipe, after the assignment.
					fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneRefresh").setAction("Swipe").build());
				}
			});

			InitRecyclerView(rootView);

			fragTrack = Utils.getDefaultTracker(getActivity());

			setUpLabelToolTips(rootView);

			return rootView;
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void DevicesUpdated(DevicesUpdatedEvent devicesUpdatedEvent){
			InitRecyclerView(getView());
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.texecom_panel_menu_refresh:
					GetZoneStatus();
					fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneRefresh").setAction("Menu").build());
					break;
			}
			// Returns false even after handling refresh, as the activity does for other items it
			// does not consume.
			return false;
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// The rename item applies only to area pages, so it is hidden here and made visible
			// again by ControlsSectionFragment.
			MenuItem item = menu.findItem(R.id.texecom_panel_menu_rename);
			item.setVisible(false);
		}

		private void InitRecyclerView(View rootView) {
			recyclerView = rootView.findViewById(R.id.rhino68_fragment_zones_recyclerView_zones);
			recyclerView.setHasFixedSize(true);
			int zoneRows = 0;
			// The adapter is built only for the Texecom device type, with 32 zone rows, matching
			// the 32-entry cap applied to responses in getZoneStatus.
			if (bDevice.deviceTypeId == Global.DeviceTypeId_Texecom) {//Texecom 32 Zones
				zoneRows = 32;
				zoneAdapter = new TexecomPanelZoneAdapter(getActivity(), bDevice.deviceId, zoneRows, this, false);
			}

			final int orientation = getResources().getConfiguration().orientation;
			int numberColumns = 1;
			// Landscape uses two columns and portrait uses one.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				numberColumns = 2;
			}
			final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberColumns);
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// Header rows span the full width, for example 2 spans in landscape, while
					// zone rows take one span each.
					if (zoneAdapter.isPositionHeader(position))
						return layoutManager.getSpanCount();
					return 1;
				}
			});
			recyclerView.setLayoutManager(layoutManager);

			recyclerView.setAdapter(zoneAdapter);

			GetZoneStatus();
		}


		/**
		 * Each column label opens an info dialog that explains that column.
		 */
		private void setUpLabelToolTips(View rootView) {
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
		 * Public entry point for a zone refresh. It raises isLoading and shows the spinner, and
		 * getZoneStatus's onFinish undoes both. The spinner is switched on through a post to the
		 * view's queue, and only when it is not already spinning, as during a swipe.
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
			// The path carries the device id and the panel code held by the base fragment.
			String url = "devices/texecom/ZoneStatus/" + bDevice.deviceId + "/" + bPanelCode;

			Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
				@Override
				public void onFinish() {
					// Runs after both success and failure, so the flag and the spinner are always
					// reset.
					isLoading = false;
					mSwipeRefreshLayout.post(new Runnable() {
						@Override
						public void run() {
							mSwipeRefreshLayout.setRefreshing(false);
						}
					});
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					Log.i(TAG + " getTexecomPanelStatus", "received ok response");
					Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
					try {
						Gson gson = new Gson();
						JSONArray responseArray = new JSONArray(new String(response));
						ArrayList<TexecomZoneModel> zoneModels = new ArrayList<>();

						int zonesizeResponse = responseArray.length();

						// A response with more than 32 zones is dropped whole, and the adapter
						// keeps its previous rows. The same happens with malformed JSON, which is
						// only printed in the catch below.
						if(zonesizeResponse > 32) {
							return;
						}

						for (int i = 0; i < responseArray.length(); i++) {
							// getString(i) returns each array element's JSON text, which Gson then
							// maps to one TexecomZoneModel.
							TexecomZoneModel zone = gson.fromJson(responseArray.getString(i), TexecomZoneModel.class);
							zoneModels.add(zone);
						}
						zoneAdapter.SetAdapterData(zoneModels);
						// Re-enables rows that a failed fetch or bypass may have disabled.
						zoneAdapter.SetViewsEnabled(true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					if (errorResponse != null)
						Log.e(TAG + " getZoneStatus", "received error response: " + new String(errorResponse));
					Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
					// Rows stay disabled until a later zone fetch succeeds.
					zoneAdapter.SetViewsEnabled(false);
					Utils.ShowToast(getContext(), "Zone Refresh Failed", Toast.LENGTH_SHORT);
					return false;
				}
			});
		}

		/**
		 * Sends the bypass toggle for one zone, shows a loading dialog while it runs, and
		 * refreshes the zone list on success. The bypassed argument is the zone's current state as
		 * passed from ZoneBypassClicked.
		 */
		private void BypassZone(final int zoneNumber, final String zoneName, final boolean bypassed) {

			if (!isLoading) {
				isLoading = true;

				if (bypassed) {
					util.showLoadingDialog("Un-bypassing " + zoneName, "");

				} else {
					util.showLoadingDialog("Bypassing " + zoneName, "");
				}

				// The path sends the inverse of bypassed, which is the zone's current bypass
				// state: a bypassed zone (true) sends false to un-bypass it, and an active zone
				// sends true to bypass it.
				String url = "devices/texecom/BypassZone/" + bDevice.deviceId + "/" + zoneNumber + "/" + !bypassed + "/" + bPanelCode;
				// The zone number goes to analytics as the event value.
				fragTrack.send(new HitBuilders.EventBuilder().setCategory("ZoneBypass").setAction("Texecom").setValue(zoneNumber).build());

				Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
					@Override
					public void onFinish() {
						isLoading = false;
						util.dismissLoadingDialog();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						Log.i(TAG + " bypassZone", "received ok response");
						Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
						// Cleared here as well as in onFinish so that the GetZoneStatus call below
						// is not skipped by its own isLoading guard.
						isLoading = false;

						GetZoneStatus();
					}

					@Override
					public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
						if (errorResponse != null)
							Log.e(TAG + " bypassZone", "received error response: " + new String(errorResponse));
						Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.note_deny);
						zoneAdapter.SetViewsEnabled(false);
						Utils.ShowToast(getContext(), "Zone Bypass Failed", Toast.LENGTH_SHORT);
						return false;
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
			final String bypassText;
			if (currentState) {
				bypassText = "Un-bypass";
			} else {
				bypassText = "Bypass";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
			builder.setTitle(bypassText + " Zone");
			builder.setMessage("Are you sure you want to " + bypassText + " Zone " + zone + "?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BypassZone(zone, zoneName, currentState);
				}
			});
			builder.setNeutralButton("Rename", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RenameItemDialogFragment renameDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Zone, "Zone", zoneName, zone);
					// The rename callback is empty, so the zone list is not refreshed after a
					// rename.
					renameDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
						@Override
						public void run() { }
					});
					renameDialogFragment.show(getFragmentManager(), null);
				}
			});
			builder.setNegativeButton("Cancel", null);
			builder.show();
		}
	}

	/**
	 * Control page for one area: arm and disarm buttons, renamable button labels, and a status
	 * view fed by the partition and panel status endpoints.
	 */
	public static class
            ControlsSectionFragment extends BaseControlFragment implements ViewPagerListener {

		/**
		 * Both fields are static, so every area page shares one panel status and one fetch time.
		 * The Date(0) start, set again by each new screen, makes its first fetch always pass the
		 * one-minute limit.
		 */
		public static TexecomPanelStatus panelStatus;
		public static Date panelStatusLastUpdated = new Date(0);

		private CardView stayArm1;
		private CardView awayArm;
		private CardView disArm;
		private TextView awayArmTextView;
		private TextView stayArm1TextView;
		private TextView disArmTextView;

		private TexecomPartitionStatusAdapter panelStatusAdapter;

		/**
		 * Arguments travel in the fragment's Bundle and are read back in onCreate, where a missing
		 * partition or position reads as -1.
		 */
		public static ControlsSectionFragment newInstance(MyDevice device, int partitionNumber, int position) {
			ControlsSectionFragment fragment = new ControlsSectionFragment();
			Bundle args = new Bundle();
			args.putSerializable("device", device);
			args.putInt("partition", partitionNumber);
			args.putInt("position", position);


			fragment.setArguments(args);
			return fragment;
		}

		public ControlsSectionFragment() {
			super();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setHasOptionsMenu(true);

			Bundle args = getArguments();
			MyDevice device = (MyDevice) args.getSerializable("device");
			int partitionNumber = args.getInt("partition", -1);
			// position and partition are fields of the base fragment, filled in by Init.
			position = args.getInt("position", -1);
			super.Init(device, partitionNumber, position);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_texecom_panel_control, container, false);
			// setUpView inflates this stub, so it must be looked up before setUpView runs. A
			// ViewStub can be inflated only once per view.
			controlButtonStub = rootView.findViewById(R.id.layout_stub_control_buttons);
			super.onCreateView(rootView);
			setUpView(rootView);
			return rootView;
		}

		@Override
		public void onResume () {
			super.onResume();
			refreshFalconButtonNames();
		}

		private View setUpView(View rootView) {
			// The layout resource has to be set before inflate, because inflate replaces the stub
			// with that layout.
			controlButtonStub.setLayoutResource(R.layout.panel_controls_texecom);
			final View controlButtonsView = controlButtonStub.inflate();

			SetupFalconControlButtons(controlButtonsView);

			mSwipeRefreshLayout.setOnRefreshListener(
					new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							GetPanelStatus();
						}
					}
			);
			awayArm = controlButtonsView.findViewById(R.id.button_awayArm);
			disArm = controlButtonsView.findViewById(R.id.button_disArm);
			stayArm1 = controlButtonsView.findViewById(R.id.button_stayArm1);
			disArmTextView = controlButtonsView.findViewById(R.id.texecom_textView_disarm);
			awayArmTextView = controlButtonsView.findViewById(R.id.texecom_textView_awayArm);
			stayArm1TextView = controlButtonsView.findViewById(R.id.texecom_textView_stayArm1);
			// Button labels come from the device repository per device, so names the user has
			// changed show instead of the defaults.
			disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
			awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
			stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));

			awayArm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "awayArm Button Clicked");
					// Arm commands pass true to check for a pending reset, while disarm passes
					// false. The command string becomes the endpoint segment in SendPanelCommand.
					SendCommand("AwayArm", ControlsSectionFragment.super.GetArmCommandTitle("AwayArm"), true);
				}
			});

			disArm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "disArm Button Clicked");
					SendCommand("DisArm", ControlsSectionFragment.super.GetArmCommandTitle("DisArm"), false);
				}
			});

			stayArm1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "stayArm Button Clicked");
					SendCommand("StayArm", ControlsSectionFragment.super.GetArmCommandTitle("StayArm"), true);
				}
			});

			// A long press on a label opens the rename dialog. When it finishes, the repository is
			// reloaded and the label is read back from it.
			awayArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					RenameItemDialogFragment renameDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Away Arm", ButtonTypeEnum.Arm);
					renameDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
						@Override
						public void run() {
							deviceRepository.reinitialize();
							awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
						}
					});
					renameDialogFragment.show(getFragmentManager(), null);

					return false;
				}
			});
			disArmTextView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					RenameItemDialogFragment renameDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Disarm", ButtonTypeEnum.Disarm);
					renameDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
						@Override
						public void run() {
							deviceRepository.reinitialize();
							disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
						}
					});
					renameDialogFragment.show(getFragmentManager(), null);
					return false;
				}
			});
			stayArm1TextView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					RenameItemDialogFragment renameDialogFragment = RenameItemDialogFragment.newInstance(bDevice.deviceId, RenameTypeEnum.Button, "Stay Arm", ButtonTypeEnum.StayArm1);
					renameDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
						@Override
						public void run() {
							deviceRepository.reinitialize();
							stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
						}
					});
					renameDialogFragment.show(getFragmentManager(), null);
					return false;
				}
			});

			// The status adapter is created and stored in panelStatusAdapter inside this call.
			// SendCommand later asks it whether a reset is pending, and the status callbacks feed
			// it data. The runnable lets the base class's broadcast receiver trigger a status
			// refresh.
			super.SetupBroadcastReceiver(panelStatusAdapter = new TexecomPartitionStatusAdapter(getContext(), rootView, this, bDevice.deviceId, partition, partitionName), new Runnable() {
				@Override
				public void run() {
					GetPanelStatus();
				}
			});

			return rootView;
		}

		public void SendCommand(final String command, final String commandTitle, boolean checkReset) {
			// Only arm commands pass checkReset as true, so disarm is never held back by a pending
			// reset. Both dialog buttons re-enter with false so the prompt cannot repeat. Yes
			// resets first and sends the command once the reset has been answered, and Cancel sends
			// the command without a reset.
			if (checkReset && panelStatusAdapter.mustReset()){
				Utils.ShowToast(mContext, "You Must Reset The panel", Toast.LENGTH_SHORT);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
				alertDialogBuilder.setTitle("Reset Area");
				alertDialogBuilder.setMessage("Are you sure you want to Reset / Clear Area?");
				alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SendResetCommand(() -> SendCommand(command, commandTitle, false));
					}
				});
				alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SendCommand(command, commandTitle, false);
					}
				});
				alertDialogBuilder.show();
			}
			else if (!isCommandLoading) {
				isCommandLoading = true;
				util.showLoadingDialog(commandTitle, "");
				Log.i(TAG + "sendPanelCommand", "Making request to server for command " + command);
				SendPanelCommand(command);
			}
			else{
				Log.d(TAG, "Skipping loading dialog as its already loading something else.");
			}
		}


		private void SendPanelCommand(final String command) {
			// The command name is used as a path segment, for example
			// devices/texecom/StayArm/<deviceId>/<partition>/<panelCode>.
			String url = "devices/texecom/" + command +  "/" + bDevice.deviceId + "/" + partition + "/" + bPanelCode;

			Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
				@Override
				public void onFinish() {
					isCommandLoading = false;
					util.dismissLoadingDialog();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					Log.i(TAG + " send816PanelCommand", "received ok response to command: " + command);

					// The Handler delays the status refresh after an arm command, giving 5000 ms
					// for StayArm and AwayArm, while DisArm refreshes at once.
					final Handler handler = new Handler();
					Animation tween = AnimationUtils.loadAnimation(getContext(), R.anim.tween);

					if (command.equals("DisArm")) {
						disArm.startAnimation(tween);
						GetPanelStatus();
						fragTrack.send(new HitBuilders.EventBuilder().setCategory("TexecomMg5050DeviceCommand").setAction("Disarm").build());

					} else if (command.equals("StayArm")) {
						stayArm1.startAnimation(tween);
						fragTrack.send(new HitBuilders.EventBuilder().setCategory("TexecomMg5050DeviceCommand").setAction("StayArm").setValue(1).build());
						handler.postDelayed(new Runnable() {
							public void run() {
								GetPanelStatus();
							}
						}, 5000);
					} else {
						awayArm.startAnimation(tween);
						fragTrack.send(new HitBuilders.EventBuilder().setCategory("TexecomMg5050DeviceCommand").setAction("AwayArm").build());
						handler.postDelayed(new Runnable() {
							public void run() {
								GetPanelStatus();
							}
						}, 5000);
					}
				}

				@Override
				public Boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
					Log.e(TAG + " GetPanelStatusNetwork", "received error response to command: " + command);
					if (response != null)
						Log.e(TAG + " sendTexecomCommand", "received error response:" + new String(response));

					return true;
				}
			});
		}

		/**
		 * Clears the area, then runs then from onFinish, so the follow-up runs whether the reset
		 * succeeded or failed. When another command is already loading, only the dialog is skipped
		 * and the reset request is still sent.
		 */
		private void SendResetCommand(final Runnable then) {
			if (!isCommandLoading) {
				isCommandLoading = true;
				util.showLoadingDialog("Panel Reset", "");
				Log.i(TAG + "sendPanelCommand", "Making request to server for reset command.");
			}
			else{
				Log.d(TAG, "Skipping loading dialog as its already loading something else.");
			}

			String url = "devices/texecom/reset/" + bDevice.deviceId  + "/" + partition + "/" + bPanelCode;
			Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
				@Override
				public void onFinish() {
					isCommandLoading = false;
					util.dismissLoadingDialog();
					// isCommandLoading is cleared just before this, so a follow-up
					// SendCommand(..., false) passes its own loading check and sends the queued
					// command.
					then.run();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					Log.i(TAG + " sendResetCommand", "received ok response to reset command.");
					// Refreshes the status so the adapter can drop its pending-reset state once
					// the panel reports the area cleared.
					GetPanelStatus();
				}

				@Override
				public Boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
					Log.e(TAG + " sendResetCommand", "received error response to reset command.");
					if (response != null)
						Log.e(TAG + " sendResetCommand", "received error response:" + new String(response));

					return true;
				}
			});
		}


		/**
		 * Starts a two-step refresh. Partition status is requested at once and panel status 2000
		 * ms later, and isStatusLoading blocks a new cycle until the partition request finishes.
		 */
		public void GetPanelStatus() {
			if (!isStatusLoading) {
				isStatusLoading = true;
				SetRefresh(true);

				GetPartitionStatusNetwork();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						GetPanelStatusNetwork();
					}
				}, 2000);
			}
		}

		private void GetPanelStatusNetwork() {
			Date now = new Date();
			// Milliseconds since the last successful panel status fetch. For example, an update 30
			// s ago gives 30000, which is below 60000, so no request is made.
			long timeSinceUpdate = new Date(now.getTime() - panelStatusLastUpdated.getTime()).getTime();
			if (timeSinceUpdate < 60000) {//1 minute
				return;
			}

			String url = "devices/texecom/PanelStatus/" + bDevice.deviceId + "/" + bPanelCode;
			Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
				@Override
				public void onFinish() {
					isStatusLoading = false;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					Log.i(TAG + " getTexecomPStatus", "received ok response");

					Gson gson = new Gson();
					// Stored in the static field, so every area page sees it. The adapter receives
					// it only with the next partition status, so on the first cycle it still gets
					// the earlier value, which is null on a fresh screen.
					panelStatus = gson.fromJson(new String(response), TexecomPanelStatus.class);
					panelStatusLastUpdated = new Date();
				}

				@Override
				public Boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
					if (response != null)
						Log.e(TAG + " GetPanelStatusNetwork", "received error response: " + new String(response));

					// A failure clears the shared status but leaves panelStatusLastUpdated alone,
					// so the one-minute limit is still measured from the last success.
					panelStatus = null;
					return false;
				}
			});
		}

		private void GetPartitionStatusNetwork() {
			String url = "devices/texecom/PartitionStatus/" + bDevice.deviceId + "/" + bPanelCode + "/" + partition;

			Network.get(getContext(), url, null, new AsyncErrorResponseHandler() {
				@Override
				public void onFinish() {
					isStatusLoading = false;
					// SetRefresh(false) ends the spinner turned on by GetPanelStatus.
					// GetPanelStatus is then passed as the follow-up to the base class's
					// exit-delay check, which may run another cycle.
					SetRefresh(false);

					CheckExitDelayAndRefresh(new Runnable() {
						@Override
						public void run() {
							GetPanelStatus();
						}
					});
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					Log.i(TAG + " getTexecomPStatus", "received ok response");
					Utils.PlaySoundWithMediaPlayer(getActivity(), R.raw.echo_affirm1);
					Gson gson = new Gson();
					TexecomPartitionStatusResponseObject panelStatusResponse = gson.fromJson(new String(response), TexecomPartitionStatusResponseObject.class);

					// The request names one partition, and only the first entry's exit delay is
					// read into the base field mExitDelay.
					mExitDelay = panelStatusResponse.Partitions.get(0).ExitDelay;
					panelStatusAdapter.SetAdapterData(panelStatusResponse, panelStatus);
				}

				@Override
				public Boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
					if (response != null)
						Log.e(TAG + " GetPanelStatusNetwork", "received error response: " + new String(response));

					// The response can arrive after the fragment has detached, when getActivity
					// returns null, so the sound, the failure state and the toast are skipped
					// then.
					FragmentActivity activity = getActivity();
					if(activity != null) {
						Utils.PlaySoundWithMediaPlayer(activity, R.raw.note_deny);
						panelStatusAdapter.SetArmedStatusFailed();
						Utils.ShowToast(activity, "Status Update Failed", Toast.LENGTH_SHORT);
					}
					return false;
				}
			});
		}

		@Override
		public void onFragmentDisplayed() {
			Log.i(TAG, "Start Displaying Control Fragment.");
			GetPanelStatus();
			refreshFalconButtonNames();
			disArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Disarm));
			awayArmTextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.Arm));
			stayArm1TextView.setText(deviceRepository.getButtonName(bDevice.deviceId, ButtonTypeEnum.StayArm1));
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			MenuItem renameOption = menu.findItem(R.id.texecom_panel_menu_rename);
			// The title carries the area number, for example "Rename Area 2". refreshOption is
			// kept in the base fragment's field.
			renameOption.setTitle("Rename Area " + partition);
			renameOption.setVisible(true);

			refreshOption = menu.findItem(R.id.texecom_panel_menu_refresh);

			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.texecom_panel_menu_refresh:
					GetPanelStatus();
					fragTrack.send(new HitBuilders.EventBuilder().setCategory("PanelStatusRefresh").setAction("Menu").build());
					break;
				case R.id.texecom_panel_menu_rename:
					RenamePartition(bPanelCode);
					break;
			}
			return false;
		}

		/**
		 * Renames this area, then restarts the activity with the same device extras and the given
		 * panel code, and finishes the current one so every page is rebuilt with the new name. The
		 * spinner started here stops only in the rename callback, just before the restart.
		 */
		protected void RenamePartition(final String passedInUdl) {
			SetRefresh(true);
			RenameItemDialogFragment renameDialogFragment =
					RenameItemDialogFragment.newInstance(
							device.deviceId,
							RenameTypeEnum.Partition,
							"Area",
							new DeviceRepository(getContext()).getPartitionName(device.deviceId, partition),
							partition);
			renameDialogFragment.SetOnDoneRenamingCallback(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(getActivity(), TexecomPanelActivity.class);
					intent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", device.deviceId);
					intent.putExtra("CONNECTING_ACTIVITY_DEVICE_TYPE_ID", device.deviceTypeId);
					intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NAME", device.name);
					intent.putExtra("CONNECTING_ACTIVITY_DEVICE_NUMBER_PARTITIONS", device.maxNumberOfPartitions);
					intent.putExtra("CONNECTING_ACTIVITY_DEVICE_UDL_CODE", passedInUdl);
					intent.putExtra("CONNECTING_ACTIVITY_DEVICE", device);

					SetRefresh(false);
					getActivity().startActivity(intent);
					getActivity().finish();
				}
			});
			renameDialogFragment.show(getFragmentManager(), null);
		}
	}
}
