/*
 * Shows one row per alarm zone of a panel in a RecyclerView, with an optional header row first.
 * The constructor builds display items numbered 1 to zoneCount, with names read from
 * DeviceRepository. SetAdapterData then overwrites their status in index order, and
 * SetViewsEnabled switches all rows between the normal and greyed look. With a header, every list
 * position is shifted by one, so getItem, getItemViewType and getItemCount all apply the same
 * offset, and the long-press handler reports the zone number to ZonesSectionFragment.
 */
package com.syvolin.mobileapp.activities.deviceactivities.texecom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.texecom.TexecomZoneDisplayItem;
import com.syvolin.mobileapp.models.deviceModels.texecom.TexecomZoneModel;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;

import java.util.ArrayList;
import java.util.List;

public class TexecomPanelZoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private List<TexecomZoneDisplayItem> mItemList;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Set in the constructor; each adapter keeps its own header mode.
     */
    private boolean headerEnabled;
    private TexecomPanelActivity.ZonesSectionFragment mParent;

    /**
     * Starts false, so rows draw greyed until SetViewsEnabled(true) is called.
     */
    private Boolean isEnabled;

    public TexecomPanelZoneAdapter(final Context context, long deviceId, int zoneCount, TexecomPanelActivity.ZonesSectionFragment parent, boolean hasHeader)  {

        isEnabled = false;

        mParent =  parent;
        mItemList =  new ArrayList<TexecomZoneDisplayItem>();

        DeviceRepository repo = new DeviceRepository(context);

        // Zone numbers are 1-based, so list index i holds zone i + 1; for example, a zoneCount of
        // 3 gives items for zones 1, 2 and 3 at indexes 0 to 2.
        for (int i = 1; i<=zoneCount ; i++)
        {
            mItemList.add(new TexecomZoneDisplayItem(i,repo.getDeviceZoneName(deviceId,i)));
        }

        headerEnabled = hasHeader;
    }

    /**
     * Entry i of zone_states updates zone i + 1, so zone_states must have no more entries than
     * zoneCount or mItemList.get(i) throws. No notify call is made here, so rows redraw only at
     * the next rebind, such as the one triggered by notifyDataSetChanged in SetViewsEnabled.
     */
    public void SetAdapterData(ArrayList<TexecomZoneModel> zone_states)
    {
        for (int i= 0 ; i < zone_states.size();i++) {
            mItemList.get(i)
                    .UpdateZoneStatus(zone_states.get(i));
        }
    }

    public void SetViewsEnabled(Boolean enabled)
    {
        isEnabled = enabled;

        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Header and zone rows both use TexecomZoneItemViewHolder, only with different layouts; a
        // TYPE_HEADER request while headerEnabled is false falls through to the exception.
        if (viewType == TYPE_ITEM) {
            return TexecomZoneItemViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_item_paradox, parent, false));
        } else if (headerEnabled && viewType == TYPE_HEADER) {
            return TexecomZoneItemViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_header_paradox, parent, false));
        } else
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // the header row has no zone item to bind
        if (holder instanceof TexecomZoneItemViewHolder && !isPositionHeader(position)) {

            final TexecomZoneItemViewHolder itemHolder = (TexecomZoneItemViewHolder) holder;

            TexecomZoneDisplayItem item = getItem(position);

            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // With a header row the adapter position already equals the zone number
                    if (headerEnabled)
                    {
                        mParent.ZoneBypassClicked(position,getItem(position).ZoneName,getItem(position).Bypassed);
                    }
                    else
                    {
                        // Without a header, position 0 is zone 1, hence the + 1.
                        mParent.ZoneBypassClicked(position + 1,getItem(position).ZoneName,getItem(position).Bypassed);
                    }


                    return true;
                }
            };

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only reacts for a zone with a supervision fault; taps on other zones
                    // do nothing.
                    if(getItem(position).ZoneSupervisionFault)
                    {
                        mParent.util.showErrorDialog("Supervision Fault", "Zone " + getItem(position).ZoneNumber + " has lost communication with the alarm system.");
                    }
                }
            };

            itemHolder.setViewValues(item,isEnabled,longClickListener,clickListener);
        }

    }

    @Override
    public int getItemCount() {
        // An empty list yields 0 even with a header, so no lone header row is shown; for example,
        // 8 zones with a header give 9 rows.
        if(mItemList == null || mItemList.isEmpty()) return 0;

        if (headerEnabled) {
            return mItemList.size() + 1;
        } else {
            return mItemList.size();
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
        return headerEnabled && position == 0;
    }

    /**
     * Maps an adapter position to its list entry: with a header, position 1 is index 0 and
     * position 0 would throw, which is why onBindViewHolder checks isPositionHeader before calling
     * this.
     */
    public TexecomZoneDisplayItem getItem(int position) {
        if (headerEnabled) {
            return mItemList.get(position-1);
        } else {
            return mItemList.get(position);
        }
    }
}
