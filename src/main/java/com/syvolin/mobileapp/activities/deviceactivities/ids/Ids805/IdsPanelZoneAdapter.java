/*
 * Lists an IDS panel's zones in a RecyclerView, with an optional header row above them. The
 * constructor builds one display item per zone number, from 1 to zoneCount, each named from the
 * DeviceRepository. SetAdapterData then copies each zone's active and bypass state into those
 * items by list index. SetViewsEnabled stores whether row controls are live and rebinds every row.
 * getItemCount, getItem, getItemViewType and isPositionHeader share the headerEnabled flag to map
 * adapter positions to list indices, and a long click on a zone row reports its zone number, name
 * and bypass state to the parent ZonesSectionFragment.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids.Ids805;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.ids.IdsZoneItemViewHolder;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsZoneDisplayItem;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsZoneModel;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;

import java.util.ArrayList;
import java.util.List;

public class IdsPanelZoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Set in the constructor; each adapter keeps its own value. getItem, getItemCount, the view
     * types and the long-click zone number all depend on it.
     */
    private boolean headerEnabled;

    private IdsPanelActivity.ZonesSectionFragment mParent;
    private List<IdsZoneDisplayItem> mItemList;
    private Boolean isEnabled = false;

    public IdsPanelZoneAdapter(Context context, long deviceId, int zoneCount,
                               IdsPanelActivity.ZonesSectionFragment parent,
                               boolean headerRowDisplay) {

        mParent = parent;
        mItemList = new ArrayList<>();

        DeviceRepository repo = new DeviceRepository(context);

        //fill mItemList with one item per zone, named from the repository
        for (int i = 1; i <= zoneCount; i++) {
            // Zone numbers are 1-based, so list index 0 holds zone 1. With a zoneCount of 0 or
            // less the list stays empty and getItemCount returns 0.
            mItemList.add(new IdsZoneDisplayItem(i, repo.getDeviceZoneName(deviceId, i)));
        }
        headerEnabled = headerRowDisplay;
    }



    /**
     * Entry i of newData updates the item for zone i+1, and newData must not be longer than the
     * zone list or mItemList.get throws IndexOutOfBoundsException. Items past the end of newData
     * keep their earlier state. This method does not notify the RecyclerView itself, so rows show
     * the new state on their next bind.
     */
    public void SetAdapterData(ArrayList<IdsZoneModel> newData){
        //Sensor rows start from Zone1
        for (int i = 0; i < newData.size(); i++){
            IdsZoneModel savedStatus = newData.get(i);
            IdsZoneDisplayItem currentState = mItemList.get(i);
            currentState.UpdateZoneStatus(savedStatus.IsActive, savedStatus.Bypassed);
        }
    }

    public void SetViewsEnabled(Boolean enableControls){
        isEnabled = enableControls;
        // Rebinds every row, so each holder receives the new isEnabled flag through setViewValues.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view holder
        if(viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_item_ids, parent, false);
            return IdsZoneItemViewHolder.newInstance(view);
        }else if(headerEnabled && viewType == TYPE_HEADER){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_header_ids, parent, false);
            return IdsZoneItemViewHolder.newInstance(view);
        } else {
            throw new RuntimeException("there is no type that matches the type " +
                    viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // the header row has no zone item to bind
        if(holder instanceof IdsZoneItemViewHolder && !isPositionHeader(position)) {
            IdsZoneItemViewHolder zoneViewHolder = (IdsZoneItemViewHolder) holder;

            IdsZoneDisplayItem current = getItem(position);

            View.OnLongClickListener longClick = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // With the header on, the position equals the zone number: position 3 reads
                    // list index 2, which is zone 3. With the header off, position 2 reads index
                    // 2, which is also zone 3, so 1 is added.
                    if(headerEnabled){
                        mParent.ZoneBypassClicked(position, getItem(position).ZoneName,
                                getItem(position).Bypassed);
                    }else{
                        mParent.ZoneBypassClicked(position + 1, getItem(position).ZoneName,
                                getItem(position).Bypassed);
                    }
                    return true;
                }
            };

            zoneViewHolder.setViewValues(current, isEnabled, longClick, null);
        }
    }

    @Override
    public int getItemCount() {
        // An empty zone list yields no rows at all, not even the header.
        if(mItemList == null || mItemList.isEmpty()) return 0;
        if (headerEnabled) {
            return mItemList.size() + 1; // one more for the header
        }else {
            return mItemList.size();
        }
    }

    public IdsZoneDisplayItem getItem(int position) {
        // Callers must not pass header position 0 here, because that would call get(-1), which
        // throws.
        if (headerEnabled) return mItemList.get(position - 1); //-1 adjusts for header
        else return mItemList.get(position); //go straight to requested index
    }

    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    //checks to see which of the positions is the header position
    public boolean isPositionHeader(int position) {
        if (headerEnabled) return (position == 0);
        else return false;
    }


}
