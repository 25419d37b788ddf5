/*
 * Lists a panel's zones in a RecyclerView, with an optional header row above them. The constructor
 * builds one display item per zone, numbered 1 to zoneCount, and reads each name from
 * DeviceRepository. SetAdapterData and SetPartitionData then update those items in place by list
 * index. SetViewsEnabled switches every row between enabled and disabled styling. When the header
 * is enabled, adapter position p maps to list index p - 1, and getItemCount, getItem,
 * getItemViewType and isPositionHeader all apply that offset together. Long-pressing a row reports
 * its zone to the parent fragment, and tapping a faulted row shows an error dialog.
 */
package com.syvolin.mobileapp.activities.deviceactivities.dsc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.dsc.DscZoneDisplayItem;
import com.syvolin.mobileapp.models.deviceModels.dsc.neo.DscParitionAssignementItem;
import com.syvolin.mobileapp.models.deviceModels.dsc.neo.DscZoneModel;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;

import java.util.ArrayList;
import java.util.List;

public class DscPanelZoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<DscZoneDisplayItem> mItemList;
    private DscPanelActivity.ZonesSectionFragment mParent;
    /**
     * Starts false in the constructor, so rows draw with disabled colors and icons until
     * SetViewsEnabled(true) is called.
     */
    private Boolean isEnabled;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Set in the constructor; each adapter keeps its own value.
     */
    private boolean headerEnabled;

    public DscPanelZoneAdapter(Context context, long deviceId, int zoneCount, DscPanelActivity.ZonesSectionFragment parent, boolean headerEnabled) {
        isEnabled = false;
        mParent = parent;
        mItemList = new ArrayList<>();

        DeviceRepository deviceRepository = new DeviceRepository(context);
        for (int count = 1; count <= zoneCount; count++) {
            mItemList.add(new DscZoneDisplayItem(count, deviceRepository.getDeviceZoneName(deviceId, count)));
        }
        this.headerEnabled = headerEnabled;
    }

    /**
     * Entry i of Zones updates list index i, which holds zone i + 1, so Zones must be ordered by
     * zone number starting at zone 1; an entry past the end of the item list makes get throw
     * IndexOutOfBoundsException.
     */
    public void SetAdapterData(ArrayList<DscZoneModel> Zones) {
        for (int i = 0; i < Zones.size(); i++) {
            DscZoneModel zone = Zones.get(i);
            mItemList.get(i).UpdateZoneStatus(zone.IsActive, zone.Bypassed, zone.Alarmed, zone.LowBattery, zone.IsInFault);
        }
    }

    /**
     * For each index i, looks up zone i + 1 by its Zone field, so entries may come in any order. A
     * zone with no entry is removed from the partition.
     */
    public void SetPartitionData(int partition, ArrayList<DscParitionAssignementItem> Zones) {
        for (int i = 0; i < mItemList.size(); i++) {
            if (GetZoneValue(i + 1, Zones))
                mItemList.get(i).AddPartitionToZone(partition);
            else
                mItemList.get(i).RemovePartitionFromZone(partition);
        }
    }

    /**
     * Returns IsInPartition of the first entry whose Zone matches, so later duplicates are
     * ignored; a zone with no entry counts as not in the partition.
     */
    private boolean GetZoneValue(int zone, List<DscParitionAssignementItem> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).Zone == zone)
                return list.get(i).IsInPartition;
        }
        return false;
    }

    /**
     * notifyDataSetChanged rebinds every visible row so the new state reaches
     * DscZoneItemViewHolder.setViewValues.
     */
    public void SetViewsEnabled(Boolean state) {
        isEnabled = state;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and zone rows both use DscZoneItemViewHolder and differ only in the inflated
        // layout; onBindViewHolder leaves the header unbound.
        switch (viewType) {
            case TYPE_ITEM: {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_item_paradox, parent, false);
                return DscZoneItemViewHolder.newInstance(itemView);
            }
            default: {
                // getItemViewType returns TYPE_HEADER only when headerEnabled, so the exception is
                // reached only by a view type this adapter never produces.
                if (headerEnabled && viewType == TYPE_HEADER) {
                    final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_header_paradox, parent, false);
                    return DscZoneItemViewHolder.newInstance(itemView);
                } else
                    throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // the header row has no zone item to bind
        if (holder instanceof DscZoneItemViewHolder && !isPositionHeader(position)) {
            final DscZoneItemViewHolder itemViewHolder = (DscZoneItemViewHolder) holder;
            final DscZoneDisplayItem item = getItem(position);

            final View.OnLongClickListener longClick = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // With the header on, the adapter position already equals the zone number:
                    // position 3 is list index 2, which is zone 3. Without the header, position 2
                    // is list index 2, which is also zone 3, so one is added.
                    final DscZoneDisplayItem item = getItem(position);
                    if(headerEnabled)
                        mParent.ZoneBypassClicked(position, item.ZoneName, item.Bypassed, item.Paritions);
                    else
                        mParent.ZoneBypassClicked(position + 1, item.ZoneName, item.Bypassed, item.Paritions);
                    return true;
                }
            };

            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The supervision fault is checked first, so a zone with both faults shows
                    // only the supervision dialog; the card gets this listener only when one of
                    // the two faults is set.
                    if(getItem(position).ZoneSupervisionFault)
                        mParent.util.showErrorDialog("Supervision Fault", "Zone " + getItem(position).ZoneNumber + " has lost communication with the alarm system.");
                    else if(getItem(position).ZoneBatteryLow)
                        mParent.util.showErrorDialog("Low Battery Fault", "Zone " + getItem(position).ZoneNumber + " has reported a low battery. Please replace the detector's battery.");
                }
            };

            itemViewHolder.setViewValues(item, this.isEnabled, longClick, click);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list yields 0 even with the header enabled, so the header never appears when
        // there are no zones.
        if (mItemList == null || mItemList.isEmpty())
            return 0;

        if (headerEnabled)
            return mItemList.size() + 1;

        return mItemList.size();
    }

    /**
     * Takes an adapter position, not a list index; with the header on, position 0 would give index
     * -1 and throw, so callers must skip header positions first.
     */
    public DscZoneDisplayItem getItem(int position) {
        if (headerEnabled)
            return mItemList.get(position - 1);

        return mItemList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    public boolean isPositionHeader(int position) {
        return (headerEnabled && position == 0);
    }
}
