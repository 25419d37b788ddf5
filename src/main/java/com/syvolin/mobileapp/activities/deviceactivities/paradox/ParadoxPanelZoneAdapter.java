/*
 * Shows a panel's zones as a list with an optional header row, and sends zone taps back to the
 * zones fragment. The constructor builds one display item per zone, numbered from 1, with its name
 * from the device repository. SetAdapterData then updates those items in place by index, and
 * SetViewsEnabled redraws every row in the enabled or greyed style. When the header is on, every
 * list position is one past its zone's index. getItem, getItemCount and the long-click handler all
 * correct for that offset.
 */
package com.syvolin.mobileapp.activities.deviceactivities.paradox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.paradox.ParadoxZoneDisplayItem;
import com.syvolin.mobileapp.models.deviceModels.paradox.ParadoxZoneModel;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;

import java.util.ArrayList;
import java.util.List;

public class ParadoxPanelZoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * One display item per zone, created once in the constructor and updated in place afterwards,
     * so the list length never changes after construction.
     */
    private List<ParadoxZoneDisplayItem> mItemList;
    private ParadoxPanelActivity.ZonesSectionFragment mParent;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private boolean headerEnabled;
    private Boolean isEnabled = false;

    public ParadoxPanelZoneAdapter(Context context, long deviceId, int zones, ParadoxPanelActivity.ZonesSectionFragment parent, boolean withHeader) {
        mParent = parent;
        mItemList = new ArrayList<>();

        DeviceRepository zoneRepository = new DeviceRepository(context);
        for (int index = 0; index < zones; index++) {
            // Zone numbers are 1-based, so list index 0 holds zone 1.
            String name = zoneRepository.getDeviceZoneName(deviceId, index+1);
            mItemList.add(new ParadoxZoneDisplayItem(index+1, name));
        }

        // Each adapter keeps its own header mode.
        headerEnabled = withHeader;
    }

    /**
     * Entries are matched to zones by index, so zoneList must not be longer than the zone count
     * given to the constructor. This only changes the items and does not notify the list, so rows
     * redraw on the next notify, such as from SetViewsEnabled.
     */
    public void SetAdapterData(ArrayList<ParadoxZoneModel> zoneList) {
        for (int index = 0; index < zoneList.size(); index++) {
            ParadoxZoneModel dataItem = zoneList.get(index);
            ParadoxZoneDisplayItem adapterItem = mItemList.get(index);
            adapterItem.UpdateZoneStatus(dataItem.IsActive, dataItem.Bypassed,
                    dataItem.Alarmed, dataItem.BatLow, dataItem.SupervisionFault);
        }
    }

    /**
     * Redraws every row so that text and icons switch to the enabled or disabled style.
     */
    public void SetViewsEnabled(Boolean enabled) {
        isEnabled = enabled;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == TYPE_ITEM) {
            viewHolder = ParadoxZoneItemViewHolder.newInstance(LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.zone_display_item_paradox, parent, false));
        } else if (headerEnabled && (viewType == TYPE_HEADER)) {
            viewHolder = ParadoxZoneItemViewHolder.newInstance(LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.zone_display_header_paradox, parent, false));
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // the header row has no zone item to bind
        if (holder instanceof ParadoxZoneItemViewHolder && !isPositionHeader(position)) {
            // The listeners below capture the bound position and call getItem again when clicked,
            // so they read the item's state at the time of the click.
            ParadoxZoneItemViewHolder zoneHolder = (ParadoxZoneItemViewHolder) holder;

            final ParadoxZoneDisplayItem item = getItem(position);

            View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Both branches pass the 1-based zone number. With a header, position 1 is
                    // zone 1, so position is passed as is. Without one, position 0 is zone 1, so 1
                    // is added.
                    if (headerEnabled) {
                        mParent.ZoneBypassClicked(position, getItem(position).ZoneName,
                                getItem(position).Bypassed);
                    } else {
                        mParent.ZoneBypassClicked(position+1, getItem(position).ZoneName,
                                getItem(position).Bypassed);
                    }
                    return true;
                }
            };

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A supervision fault takes precedence over a low battery, which matches the
                    // card colour chosen in the holder.
                    if (getItem(position).ZoneSupervisionFault) {
                        mParent.util.showErrorDialog("Supervision Fault", "Zone " + getItem(position).ZoneNumber +
                                " has lost communication with the alarm system.");
                    } else if (getItem(position).ZoneBatteryLow) {
                        mParent.util.showErrorDialog("Low Battery Fault", "Zone " + getItem(position).ZoneNumber +
                                " has reported a low battery. Please replace the detector's battery.");
                    }
                }
            };

            zoneHolder.setViewValues(item, isEnabled, onLongClickListener, onClickListener);
        }
    }

    @Override
    public int getItemCount() {
        // An empty zone list gives no rows at all, so no header is shown either.
        if ((mItemList == null) || mItemList.isEmpty()) {
            return 0;
        } else {
            if (headerEnabled) {
                return mItemList.size()+1; // add 1 for header
            } else {
                return mItemList.size();
            }
        }
    }

    public ParadoxZoneDisplayItem getItem(int position) {
        if (headerEnabled) {
            // With a header, position 1 maps to list index 0. Position 0 is the header and must
            // not be passed here.
            return mItemList.get(position - 1); // -1 to cater for header
        } else {
            return mItemList.get(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    public boolean isPositionHeader(int position) {
        return headerEnabled && (position == 0); // header if enabled and at position 0
    }


}
