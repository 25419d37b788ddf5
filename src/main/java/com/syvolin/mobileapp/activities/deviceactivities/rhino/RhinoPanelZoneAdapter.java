/*
 * Shows a fixed list of panel zones in a RecyclerView, with an optional header row at position 0.
 * The constructor creates one display item per zone, numbered from 1, with the name looked up in
 * DeviceRepository. Three model-specific setters copy status into those items by index, and
 * SetViewsEnabled forces a full rebind. Row clicks show a fault dialog and long presses report a
 * bypass request to ZoneItemClickInterface. With the header on, adapter position p maps to list
 * index p-1 and zone number p; without it, to index p and zone p+1.
 */
package com.syvolin.mobileapp.activities.deviceactivities.rhino;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.adapters.ZoneHeaderViewHolder;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino68ZoneDisplayItem;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino816ZoneDisplayItem;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino832ZoneDisplayItem;
import com.syvolin.mobileapp.models.deviceModels.rhino.RhinoZoneDisplayItem;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RhinoPanelZoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Index i holds zone i+1. The list is filled once in the constructor and never resized.
     */
    private List<RhinoZoneDisplayItem> mItemList;
    /**
     * Passed to every zone row on bind and changed only through SetViewsEnabled.
     */
    private Boolean isEnabled = false;
    private ZoneItemClickInterface mParent;
    private Utils utils;

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Set in the constructor; each adapter keeps its own value.
     */
    private boolean headerEnabled = false;

    /**
     * A maxNumberOfZones of zero or less leaves the list empty, so getItemCount returns 0. Each
     * zone name is read with one repository call during construction.
     */
    public RhinoPanelZoneAdapter(
            Context context,
            FragmentManager fragmentManager,
            long deviceId,
            int maxNumberOfZones,
            ZoneItemClickInterface clickListener,
            boolean hasPaddedHeader){
        mParent = clickListener;
        mItemList = new ArrayList<>();
        utils = new Utils(context, fragmentManager);

        DeviceRepository devRepo = new DeviceRepository(context);

        for(int i = 1; i <= maxNumberOfZones; ++i){
            String zoneName = devRepo.getDeviceZoneName(deviceId, i);
            mItemList.add(new RhinoZoneDisplayItem(i, zoneName));
        }

        headerEnabled = hasPaddedHeader;
    }

    /**
     * Updates by index only. A zoneList longer than the zone count throws
     * IndexOutOfBoundsException, and a shorter one leaves the remaining zones unchanged. No change
     * notification is sent here, so rows redraw on the next rebind.
     */
    public void SetAdapterData68(ArrayList<Rhino68ZoneDisplayItem> zoneList){
        for(int i = 0; i < zoneList.size(); ++i){
            Rhino68ZoneDisplayItem newItem = zoneList.get(i);
            mItemList.get(i).UpdateZoneStatus
                    (
                    newItem.Status,
                    newItem.Bypassed,
                    newItem.Alarmed,
                    newItem.BatLow,
                    newItem.Supervision
                    );
        }
    }

    public void SetAdapterData816(ArrayList<Rhino816ZoneDisplayItem> zoneList){
        for(int i = 0; i < zoneList.size(); ++i){
            Rhino816ZoneDisplayItem newItem = zoneList.get(i);
            // A zone counts as bypassed if either bypass flag is set; for example, AutoBypassed
            // false and ManuallyBypassed true give true. The non-short-circuit | evaluates both
            // flags.
            mItemList.get(i).UpdateZoneStatus
                    (
                            newItem.Status,
                            newItem.AutoBypassed | newItem.ManuallyBypassed,
                            newItem.Alarmed,
                            newItem.BatLow,
                            newItem.Supervision
                    );
        }
    }

    public void SetAdapterData832(ArrayList<Rhino832ZoneDisplayItem> zoneList){
        for(int i = 0; i < zoneList.size(); ++i){
            Rhino832ZoneDisplayItem newItem = zoneList.get(i);
            // The boolean IsActive is turned into the "1"/"0" string form that UpdateZoneStatus
            // takes for its status argument.
            mItemList.get(i).UpdateZoneStatus
                    (
                            newItem.IsActive ? "1" : "0",
                            newItem.AutoBypassed | newItem.Bypassed,
                            newItem.Alarmed,
                            newItem.BattLow,
                            newItem.SupervisionFault
                    );
        }
    }

    /**
     * Rebinds every row so each holder receives the new enabled state.
     */
    public void SetViewsEnabled(Boolean enable){
        isEnabled = enable;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            //inflate your layout and pass it to view holder
            return RhinoZoneItemViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_item_rhino, parent, false));
        } else if (headerEnabled && viewType == TYPE_HEADER) {
            //inflate your layout and pass it to view holder
            return ZoneHeaderViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_header_rhino, parent, false));
        }
        // Reached for TYPE_HEADER when the header is off, or for any unknown type.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Header holders are not bound; only zone rows get data and listeners.
        if (holder instanceof RhinoZoneItemViewHolder) {
            final RhinoZoneItemViewHolder zoneHolder = (RhinoZoneItemViewHolder) holder;
            final RhinoZoneDisplayItem thisItem = getItem(position);

            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(headerEnabled) {
                        // The position is captured at bind time. With the header on, position 3
                        // reports zone 3 and reads list index 2; with it off, position 3 reports
                        // zone 4.
                        mParent.ZoneBypassClicked(position, getItem(position).ZoneName, getItem(position).Bypassed);
                    } else {
                        mParent.ZoneBypassClicked((position + 1), getItem(position).ZoneName, getItem(position).Bypassed);
                    }

                    return true;
                }
            };

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a header row the adapter position already equals the zone number
                    int zoneNumber = headerEnabled ? position : position + 1;
                    RhinoZoneDisplayItem thisItem = getItem(position);

                    // Supervision fault takes priority over low battery. A click on a zone with
                    // neither fault does nothing.
                    if(thisItem.ZoneSupervisionFault){
                        utils.showErrorDialog("Supervision Fault", "Zone " + zoneNumber + " has lost communication with the alarm system.");
                    } else if (thisItem.ZoneBatteryLow){
                        utils.showErrorDialog("Low Battery Fault", "Zone " + zoneNumber + " has reported a low battery. Please replace the detector's battery.");
                    }
                }
            };

            zoneHolder.setViewValues(thisItem, isEnabled, longClickListener, clickListener);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list gives 0 even with the header on, so the header never shows without zones.
        if(mItemList == null || mItemList.isEmpty()) return 0;
        else if(headerEnabled){
            return mItemList.size() + 1;
        } else {
            return mItemList.size();
        }
    }

    /**
     * With the header on, position 0 would read index -1 and throw, so this is only valid for item
     * rows.
     */
    public RhinoZoneDisplayItem getItem(int position) {
        if(headerEnabled){
            return mItemList.get(position - 1);
        } else {
            return mItemList.get(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    public boolean isPositionHeader(int position) {
        return headerEnabled && position == 0;
    }
}
