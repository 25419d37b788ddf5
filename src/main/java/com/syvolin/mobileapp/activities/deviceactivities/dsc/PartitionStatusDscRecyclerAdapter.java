/*
 * Turns one partition status response into a list of status tiles. Each tile pairs an icon, its
 * grey disabled version, a background color, a label and a longer description. SetAdapterData
 * clears and rebuilds the list: the arm state tile and the AC power tile are always added. After
 * them come one tile each for exit delay, entry delay and alarms in memory when those flags are
 * set, so the list holds two to five items in that order. setEnabled switches all tiles between
 * normal and greyed styling, and long-pressing a tile opens an info dialog with its description.
 */
package com.syvolin.mobileapp.activities.deviceactivities.dsc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.dsc.neo.DscPartitionStatusResponseObject;
import com.syvolin.mobileapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PartitionStatusDscRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ZoneItemConfig> mItemList;
    private Context mContext;
    /**
     * Starts true, so tiles draw in their normal colors until setEnabled(false) is called.
     */
    private Boolean isEnabled;
    private int mPartition;
    private Utils utils;

    public PartitionStatusDscRecyclerAdapter(Context context, int partition) {
        mContext = context;
        utils = new Utils(context);
        isEnabled = true;
        mItemList = new ArrayList<>();
        mPartition = partition;
    }

    /**
     * partitionStatus must not be null, since its flags are read directly. For example, stay armed
     * with no power trouble and an exit delay in progress yields three tiles: "System Stay Armed",
     * "AC Power On" and "Exit Delay Active".
     */
    public void SetAdapterData(DscPartitionStatusResponseObject partitionStatus){
        // Clear list
        mItemList.clear();

        // Arm Status
        if(partitionStatus.StayArmed) {
            // Stay armed wins over away armed when both flags are set; with neither set, the
            // unlocked disarmed tile is used.
            mItemList.add(
                new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey,
                                   R.color.panelStatusOrangeLight, "System Stay Armed", R.string.rhino_panel_status_label_stayarm));
        } else if(partitionStatus.AwayArmed) {
            mItemList.add(
            new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey,
                               R.color.fullArmRed, "System Full Armed", R.string.rhino_panel_status_label_fullarmed));
        } else {
            mItemList.add(
            new ZoneItemConfig(R.drawable.panel_status_unlocked, R.drawable.panel_status_unlocked_grey,
                               R.color.panelStatusGreenLight, "System Disarmed", R.string.rhino_panel_status_label_disarmed));
        }

        // AC Power
        if(partitionStatus.PowerTrouble) {
            mItemList.add(
                new ZoneItemConfig(R.drawable.panel_status_power, R.drawable.panel_status_power_grey,
                        R.color.fullArmRed, "AC Power Off", R.string.rhino_panel_status_label_ac_off));
        } else {
            mItemList.add(
                new ZoneItemConfig(R.drawable.panel_status_power, R.drawable.panel_status_power_grey,
                        R.color.panelStatusGreenLight, "AC Power On", R.string.rhino_panel_status_label_ac_on));
        }

        // Delay
        if(partitionStatus.ExitDelayInprogress)
            mItemList.add(
                new ZoneItemConfig(R.drawable.panel_status_error, R.drawable.panel_status_error_grey,
                                   R.color.panelStatusOrangeLight, "Exit Delay Active", R.string.Dsc_partition_status_exitDelay));

        if(partitionStatus.EntryDelayInProgress)
            mItemList.add(
                new ZoneItemConfig(R.drawable.panel_status_error, R.drawable.panel_status_error_grey,
                                   R.color.panelStatusOrangeLight, "Entry Delay Active", R.string.Dsc_partition_status_entryDelay));

        // Alarm in mem
        if(partitionStatus.AlarmsInMemory)
            mItemList.add(
                new ZoneItemConfig(R.drawable.panel_status_alarmed, R.drawable.panel_status_alarmed_grey,
                                   R.color.panelStatusOrangeLight, "Alarms In Memory", R.string.Dsc_partition_status_alarmsInMemory));
    }

    /**
     * notifyDataSetChanged rebinds each tile so it picks up its normal or grey drawable and text
     * color.
     */
    public void setEnabled(boolean state){
        isEnabled = state;
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return mItemList.isEmpty();
    }

    public ZoneItemConfig getItem(int position) {
        return mItemList.get(position);
    }

    public static class PanelStatusItemViewHolder extends RecyclerView.ViewHolder {
        private CardView card;
        private ImageView imageView;
        private TextView txtName;

        public static PanelStatusItemViewHolder newInstance(View layout)
        {
            return new PanelStatusItemViewHolder(layout);
        }

        public PanelStatusItemViewHolder(View layout)
        {
            super(layout);

            // Find views
            card = layout.findViewById(R.id.panel_status_item_card);
            imageView = layout.findViewById(R.id.imageView_panelStatus);
            txtName = layout.findViewById(R.id.textView_name);
        }

        /**
         * Only the icon and the text color follow viewsEnabled; the background color and the
         * listeners are applied the same way in both states.
         */
        public void setViewValues(ZoneItemConfig item, boolean viewsEnabled, View.OnClickListener clickListener, View.OnLongClickListener longClickListener)
        {
            // Check if views are enabled or not
            if (viewsEnabled) {
                // Set icon and text
                imageView.setImageDrawable(item.ImageDrawable);
                txtName.setTextColor(item.TextWhite);
            }
            else {
                // Set icon and text to disabled versions
                imageView.setImageDrawable(item.ImageDrawableDisabled);
                txtName.setTextColor(item.TextGrey);
            }

            txtName.setText(item.DisplayName);

            //Add responsive backgrounds
            card.setCardBackgroundColor(item.BackgroundColorResourceId);
            // A null listener clears any listener from an earlier binding; onBindViewHolder always
            // passes null for clicks, so tiles respond only to long presses.
            card.setOnClickListener(clickListener);
            card.setOnLongClickListener(longClickListener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The adapter has only one view type, so every position uses the panel_status_item layout.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.panel_status_item, parent, false);
        if (itemView == null) {
            throw new NullPointerException("View was no found");
        }
        return PanelStatusItemViewHolder.newInstance(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PanelStatusItemViewHolder item = (PanelStatusItemViewHolder) viewHolder;
        final ZoneItemConfig itemConfig = getItem(position);

        // On long click show the item's description
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                utils.showInfoDialog(itemConfig.DisplayName, itemConfig.Description);
                return true;
            }
        };

        item.setViewValues(itemConfig, this.isEnabled, null, longClick);
    }

    @Override
    public int getItemCount() {
        if (mItemList == null)
            return 0;
        return mItemList.size();
    }

    // Configuration of the RecyclerView items
    public class ZoneItemConfig {
        /**
         * Field initializers run before the constructor body, so the white and grey text colors
         * are resolved for every tile along with its own resources.
         */
        public int TextWhite = mContext.getResources().getColor(R.color.textColorWhite);
        public int TextGrey = mContext.getResources().getColor(R.color.textColorGrey);
        public Drawable ImageDrawable;
        public Drawable ImageDrawableDisabled;
        /**
         * Holds the color value resolved by getColor, not a resource id, and is passed straight to
         * setCardBackgroundColor.
         */
        public int BackgroundColorResourceId;
        public String DisplayName;
        public String Description;

        public ZoneItemConfig(int resId, int resIdGrey, int bgColorId, String displayName, int description) {
            ImageDrawable = mContext.getResources().getDrawable(resId);
            ImageDrawableDisabled = mContext.getResources().getDrawable(resIdGrey);
            BackgroundColorResourceId = mContext.getResources().getColor(bgColorId);
            DisplayName = displayName;
            // description is a string resource id that is resolved to text here, while displayName
            // is stored as given.
            Description = mContext.getResources().getString(description);
        }
    }
}
