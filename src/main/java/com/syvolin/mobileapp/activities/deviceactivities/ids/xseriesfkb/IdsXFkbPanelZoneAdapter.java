/*
 * Feeds a RecyclerView of zones for an X-series Fkb panel, optionally preceded by a header row at
 * position 0. The constructor creates one display item per zone, numbered from 1 and named from
 * the device repository. SetAdapterData then writes active, bypassed and alarmed status into those
 * items by list order, and SetViewsEnabled toggles row interactivity and triggers a full rebind.
 * The header shifts zone rows down one position. A long press on a zone row sends its 1-based zone
 * number, name and bypass state to the parent fragment.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids.xseriesfkb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.ids.IdsFkbZoneItemViewHolder;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsFkbZoneDisplayItem;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsFkbZoneModel;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;

import java.util.ArrayList;
import java.util.List;

public class IdsXFkbPanelZoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Handed to each row on bind; only SetViewsEnabled changes it.
     */
    private Boolean isEnabled = false;
    private List<IdsFkbZoneDisplayItem> mItemList;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;
    /**
     * Set in the constructor; each adapter keeps its own value.
     */
    private boolean headerEnabled;
    private IdsXFkbPanelActivity.ZonesSectionFragment mParent;

    public IdsXFkbPanelZoneAdapter(Context context, long deviceId, int totalZoneCount,
                                   IdsXFkbPanelActivity.ZonesSectionFragment parent, boolean headerRowDisplay)
    {
        mParent = parent;

        mItemList = new ArrayList<IdsFkbZoneDisplayItem>();

        DeviceRepository repo = new DeviceRepository(context);
        
        // Item i gets zone number i and the name stored for that zone; a non-positive
        // totalZoneCount gives an empty list and therefore no rows at all.
        for (int i = 1; i <= totalZoneCount; i++)
            mItemList.add(new IdsFkbZoneDisplayItem(i, repo.getDeviceZoneName(deviceId, i)));

        headerEnabled = headerRowDisplay;
    }

    public void SetAdapterData(ArrayList<IdsFkbZoneModel> response)
    {
        // Status is matched by order, not by zone number: entry 0 updates zone 1. More entries
        // than zones throws IndexOutOfBoundsException, fewer leaves the remaining zones as they
        // were, and rows show the change when next bound.
        for (int i = 0; i < response.size(); i++) {
            IdsFkbZoneModel zoneStatus = response.get(i);
            mItemList.get(i).UpdateZoneStatus(zoneStatus.IsActive, zoneStatus.Bypassed, zoneStatus.Alarmed);
        }
    }

    public void SetViewsEnabled(Boolean isEnabled)
    {
        this.isEnabled = isEnabled;
        // A full rebind is needed because every row reads isEnabled when it is bound.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM)
        {
            return IdsFkbZoneItemViewHolder.newInstance(LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.zone_display_item_ids_fkb,
                                    parent,
                                    false));
        }
        else if (headerEnabled && viewType == TYPE_HEADER)
        {
            return IdsFkbZoneItemViewHolder.newInstance(LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.zone_display_header_ids_fkb,
                                    parent,
                                    false));
        }
        // Thrown when the header type is requested while headerEnabled is false, or for an unknown
        // type.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // the header row has no zone item to bind
        if (holder instanceof IdsFkbZoneItemViewHolder && !isPositionHeader(position)) {
            IdsFkbZoneItemViewHolder viewHolder = (IdsFkbZoneItemViewHolder) holder;

            // With the header on, position 1 maps to list index 0.
            IdsFkbZoneDisplayItem currentItem = getItem(position);

            View.OnLongClickListener longClick = new View.OnLongClickListener() {
                public boolean onLongClick(View v) {

                    // Zone numbers are 1-based; with a header the position already matches
                    if (headerEnabled)
                        mParent.ZoneBypassClicked(position,
                                getItem(position).ZoneName,
                                getItem(position).Bypassed);
                    else
                        mParent.ZoneBypassClicked(position + 1,
                                getItem(position).ZoneName,
                                getItem(position).Bypassed);
                    return true;
                }
            };

            viewHolder.setViewValues(currentItem, isEnabled, longClick, null);
        }

    }

    @Override
    public int getItemCount() {
        if (mItemList == null || mItemList.isEmpty())
            return 0;
        if (headerEnabled) {
            // Adds the header row ahead of the zones.
            return mItemList.size() + 1;
        } else {
            return mItemList.size();
        }
    }

    public IdsFkbZoneDisplayItem getItem(int position) {
        if (headerEnabled) {
            return mItemList.get(position - 1);
        } else {
            return mItemList.get(position);
        }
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
