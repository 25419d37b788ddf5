/*
 * Backs a RecyclerView list of alarm zones, optionally led by a header row. The constructor builds
 * one display item per zone, numbered from 1 and named through the device repository. Status and
 * partition updates then change those items in place by index. Binding hands each row to
 * DscPowerZoneItemViewHolder along with long-click and click listeners that call back into the
 * zones fragment, and every position lookup shifts by one when the header is on.
 */
package com.syvolin.mobileapp.activities.deviceactivities.dscPower;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.dsc.DscZoneDisplayItem;
import com.syvolin.mobileapp.models.deviceModels.dsc.neo.DscParitionAssignementItem;
import com.syvolin.mobileapp.models.deviceModels.dsc.power.DscPowerZoneModel;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;

import java.util.ArrayList;
import java.util.List;

public class DscPowerPanelZoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index i holds zone i + 1, and in the code shown the list only grows in the constructor.
     */
    private List<DscZoneDisplayItem> mItemList;
    /**
     * Set in the constructor; each adapter keeps its own flag.
     */
    private boolean headerEnabled;
    private DscPowerPanelActivity.ZonesSectionFragment mParent;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Rows render greyed out while this is false, so they start disabled until
     * SetViewsEnabled(true) is called.
     */
    private Boolean isEnabled = false;

    public DscPowerPanelZoneAdapter(Context context, long deviceId, int zones, DscPowerPanelActivity.ZonesSectionFragment parent, boolean header) {
        mParent = parent;
        mItemList = new ArrayList<>();

        DeviceRepository repo = new DeviceRepository(context);

        // Zones are 1-based, so zones = 3 creates items for zones 1, 2 and 3. Zero or a negative
        // count leaves the list empty, and getItemCount then returns 0.
        for (int i = 1; i <= zones; i++) {
            mItemList.add(new DscZoneDisplayItem(i, repo.getDeviceZoneName(deviceId, i)));
        }
        headerEnabled = header;
    }

    public void SetAdapterData(ArrayList<DscPowerZoneModel> data){
        // Matches by position, so data[0] updates zone 1. Data longer than the zone list makes get
        // throw IndexOutOfBoundsException, and a shorter list leaves the remaining zones
        // unchanged. No notify call is made here.
        for (int i = 0; i < data.size(); i++) {
            mItemList.get(i).UpdateZoneStatus(data.get(i));
        }
    }

    /**
     * Entries are matched by their Zone field, not position; a zone with no entry is removed from
     * the partition.
     */
    public void SetPartitionData(int partition, ArrayList<DscParitionAssignementItem> data){
        for (int i = 0; i < mItemList.size(); i++) {
            if (GetZoneValue(i + 1, data))
                mItemList.get(i).AddPartitionToZone(partition);
            else
                mItemList.get(i).RemovePartitionFromZone(partition);
        }
    }

    /**
     * Linear search that returns the first entry whose Zone matches, so later duplicates are
     * ignored. A zone with no entry counts as not in the partition.
     */
    private boolean GetZoneValue(int zoneNumber, List<DscParitionAssignementItem> data){
        for(int i = 0; i < data.size(); i++){
            if (data.get(i).Zone == zoneNumber){
                return data.get(i).IsInPartition;
            }
        }
        return false;
    }

    public void SetViewsEnabled(Boolean enabled){
        this.isEnabled = enabled;
        // Rebinds every row so the new enabled state reaches all visible holders.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            return DscPowerZoneItemViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_item_paradox, parent, false));
        } else if (headerEnabled && viewType == TYPE_HEADER) {
            // The header layout is wrapped in the zone holder class only as a container, and
            // onBindViewHolder never binds it.
            return DscPowerZoneItemViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_header_paradox, parent, false));
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // the header row has no zone item to bind
        if (viewHolder instanceof DscPowerZoneItemViewHolder && !isPositionHeader(position)) {
            DscPowerZoneItemViewHolder holder = (DscPowerZoneItemViewHolder) viewHolder;
            DscZoneDisplayItem item = getItem(position);

            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DscZoneDisplayItem item = getItem(position);
                    // With the header at position 0, the position already equals the zone number;
                    // without it, one is added. For example, with the header on, position 3 reads
                    // list index 2 and reports zone 3.
                    if (headerEnabled) {
                        mParent.ZoneBypassClicked(position, item.ZoneName, item.Bypassed, item.Paritions);
                    } else mParent.ZoneBypassClicked(position + 1, item.ZoneName, item.Bypassed, item.Paritions);
                    return true;
                }
            };

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same position-to-zone mapping as the long click, so the dialog names the
                    // zone shown in the row.
                    int zoneNumber = headerEnabled ? position : position + 1;
                    if(getItem(position).ZoneSupervisionFault){
                        mParent.util.showErrorDialog("Supervision Fault", "Zone " + zoneNumber + " has lost communication with the alarm system.");
                    } else if (getItem(position).ZoneBatteryLow){
                        mParent.util.showErrorDialog("Low Battery Fault", "Zone " + zoneNumber + " has reported a low battery. Please replace the detector's battery.");
                    }
                }
            };

            holder.setViewValues(item, isEnabled, longClickListener, clickListener);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list yields 0 even with the header on, so a header never shows alone.
        return (mItemList == null || mItemList.isEmpty()) ? 0 : (headerEnabled ? mItemList.size() + 1 : mItemList.size());
    }

    public DscZoneDisplayItem getItem(int position) {
        // With the header on, position 0 would read index -1 and throw, so callers must not pass
        // the header position.
        return headerEnabled ? mItemList.get(position - 1) : mItemList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    public boolean isPositionHeader(int position) {
        return headerEnabled && position == 0;
    }
}
