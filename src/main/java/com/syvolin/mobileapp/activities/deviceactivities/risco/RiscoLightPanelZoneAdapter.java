/*
 * Feeds the Risco light panel's zone list to a RecyclerView, with an optional header row at
 * position 0. The constructor builds one display item per zone, numbered from 1, with names from
 * DeviceRepository. SetAdapterData later copies status models into those items by index, and
 * SetViewsEnabled stores the enabled flag and redraws. getItemCount, getItem, getItemViewType and
 * isPositionHeader all shift positions by one when the header is on. Long-pressing a row reports
 * its zone number, name and bypass state to the parent fragment.
 */
package com.syvolin.mobileapp.activities.deviceactivities.risco;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.risco.RiscoLightZoneDisplayItem;
import com.syvolin.mobileapp.models.deviceModels.risco.RiscoLightZoneModel;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;

import java.util.ArrayList;
import java.util.List;

public class RiscoLightPanelZoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //region 'Member Variables'---------------------------------------------------------------------------------------------------------------------------------
    static private final int TYPE_ITEM = 1;
    static private final int TYPE_HEADER = 0;
    private List<RiscoLightZoneDisplayItem> mItemList;
    private RiscoLightPanelActivity.ZonesSectionFragment mParent;
    private boolean headerEnabled;
    /**
     * Starts false, so rows draw with disabled colours and icons until SetViewsEnabled(true) is
     * called.
     */
    private Boolean isEnabled = false;
    //endregion

    //region 'Constructor'--------------------------------------------------------------------------------------------------------------------------------------
    public RiscoLightPanelZoneAdapter(Context context, long deviceId, int numberOfZones, RiscoLightPanelActivity.ZonesSectionFragment parent, boolean headerFlag) {

        mParent = parent;
        mItemList = new ArrayList<>();

        //creates list of zone status for each zone with zone name for the corresponding zone
        DeviceRepository deviceRepository = new DeviceRepository(context);
        // Zones are 1-based: numberOfZones 4 gives items for zones 1 to 4 at list indexes 0 to 3,
        // and 0 or less leaves the list empty.
        for(int i = 1; i <= numberOfZones; i++){
            mItemList.add(new RiscoLightZoneDisplayItem(i, deviceRepository.getDeviceZoneName(deviceId, i)));
        }
        headerEnabled = headerFlag;
    }
    //endregion

    //region 'SetAdapterData'-----------------------------------------------------------------------------------------------------------------------------------
    public void SetAdapterData(ArrayList<RiscoLightZoneModel> data) {
        // Status entry i updates item i, so data must hold no more entries than there are zones,
        // or get throws; fewer entries leave the remaining items unchanged. No notify is made
        // here, so rows show the new status on the next redraw, such as the one SetViewsEnabled
        // triggers.
        for(int i = 0; i < data.size(); i++){
            mItemList.get(i).UpdateZoneStatus(data.get(i));
        }
    }
    //endregion

    //region 'SetViewsEnabled'----------------------------------------------------------------------------------------------------------------------------------
    public void SetViewsEnabled(Boolean enabled){
        isEnabled = enabled;
        notifyDataSetChanged();
    }
    //endregion

    //region 'onCreateViewHolder'-------------------------------------------------------------------------------------------------------------------------------
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        // The header row also uses RiscoLightZoneItemViewHolder, over the header layout, and
        // onBindViewHolder never binds it. A header type with the header disabled, or any other
        // type, falls through to the exception.
        if (viewType == TYPE_ITEM){
            //inflate your layout and pass it to view holder
            return RiscoLightZoneItemViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_item_paradox, parent, false));
        } else if (headerEnabled && viewType == TYPE_HEADER){
            //inflate your layout and pass it to view holder
            return RiscoLightZoneItemViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_header_paradox, parent, false));
        }

        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }
    //endregion

    //region 'onBindViewHolder'---------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // the header has no zone item to bind
        if (holder instanceof RiscoLightZoneItemViewHolder && !isPositionHeader(position)){
            //cast holder to RiscoLightZoneItemViewHolder and set the content
            RiscoLightZoneItemViewHolder vh = (RiscoLightZoneItemViewHolder) holder;

            RiscoLightZoneDisplayItem item = getItem(position);
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(headerEnabled)
                    {
                        // With a header, position already equals the zone number (position 3 is
                        // list index 2, zone 3). Without one, position 2 is index 2, zone 3, hence
                        // the +1. The position used is the one captured when the row was bound.
                        mParent.ZoneBypassClicked(position, getItem(position).ZoneName, getItem(position).Bypassed);
                    }else {
                        mParent.ZoneBypassClicked(position + 1, getItem(position).ZoneName, getItem(position).Bypassed);
                    }
                    return true;
                }
            };
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            };
            vh.setViewValues(item, isEnabled, longClickListener, clickListener);
        }
    }
    //endregion

    //region 'getItemCount'-------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public int getItemCount() {
        // An empty list gives 0 rows even with the header on, so the header only appears alongside
        // zones; 8 zones with a header give 9 rows.
        if (mItemList == null || mItemList.isEmpty()) return 0;

        if (headerEnabled)
            return mItemList.size() + 1; // for header

        return mItemList.size();
    }

    public RiscoLightZoneDisplayItem getItem(int position) {
        if(headerEnabled){
            // Position 0 is the header, so position 1 maps to list index 0; callers must not pass
            // the header position, which would ask for index -1.
            return mItemList.get(position-1);
        }
        else{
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
        return (headerEnabled && position == 0);
    }

    //endregion
}
