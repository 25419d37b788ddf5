/*
 * Turns one partition of a Texecom status response into a list of status tiles for a RecyclerView.
 * SetAdapterData rebuilds a list of ZoneItemConfig entries, each holding drawables, colours and
 * texts already resolved from the Context. onBindViewHolder hands these to
 * PanelStatusItemViewHolder, which draws the normal or grey variant according to the flag set by
 * setEnabled. A long press on a tile opens an info dialog through ControlsSectionFragment with the
 * tile's name and description.
 */
package com.syvolin.mobileapp.activities.deviceactivities.texecom;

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
import com.syvolin.mobileapp.models.deviceModels.texecom.TexecomPartitionStatusResponseObject;

import java.util.ArrayList;
import java.util.List;

public class TexecomPartitionStatusRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ZoneItemConfig> mItemList;
    private Context mContext;
    /**
     * Starts true, so tiles draw in colour until setEnabled(false) is called.
     */
    private Boolean isEnabled;
    private TexecomPanelActivity.ControlsSectionFragment  mParent;
    /**
     * A value of 2 selects the second partition of the response; any other value selects the
     * first.
     */
    private int  mPartition;

    public TexecomPartitionStatusRecyclerAdapter(Context context, TexecomPanelActivity.ControlsSectionFragment parent, int partition)  {

        mContext = context;
        mParent = parent;
        isEnabled = true;
        mItemList = new ArrayList<>();
        mPartition = partition;
    }

    /**
     * Clears and rebuilds the tiles but does not notify the RecyclerView; a later
     * notifyDataSetChanged, such as the one in setEnabled, redraws them. tempData and its
     * Partitions list must be non-null, with at least two entries when mPartition is 2.
     */
    public void SetAdapterData(TexecomPartitionStatusResponseObject tempData)
    {
        mItemList.clear();

        TexecomPartitionStatusResponseObject.PartitionStatus partitionStatus = tempData.Partitions.get(0);

        if (mPartition == 2)
        {
            partitionStatus = tempData.Partitions.get(1);
        }

        // Each alarm flag adds its own tile, so several alarms can appear at once, in the order
        // Panic, Burglar, Duress, Medical.
        if (partitionStatus.PanicAlarm)
        {
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_alarmed,R.drawable.panel_status_alarmed_grey, R.color.panelStatusOrangeLight,"Panic Alarm", R.string.rhino_panel_status_label_systemalarmed));
        }

        if (partitionStatus.BurglarAlarm)
        {
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_alarmed,R.drawable.panel_status_alarmed_grey, R.color.panelStatusOrangeLight,"Burglar Alarm", R.string.rhino_panel_status_label_systemalarmed));
        }

        if (partitionStatus.DuressAlarm)
        {
            // A duress alarm is labelled Silent Alarm.
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_alarmed,R.drawable.panel_status_alarmed_grey, R.color.panelStatusOrangeLight,"Silent Alarm", R.string.rhino_panel_status_label_systemalarmed));
        }

        if (partitionStatus.MedicalAlarm)
        {
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_alarmed,R.drawable.panel_status_alarmed_grey, R.color.panelStatusOrangeLight,"Medical Alarm", R.string.rhino_panel_status_label_systemalarmed));
        }

        // Exactly one arming tile is added, and Stay is checked before Away, so both flags set
        // shows System Stay Armed. After each call the list therefore holds between one and seven
        // tiles.
        if (partitionStatus.StayArmed)
        {
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked,R.drawable.panel_status_locked_grey, R.color.panelStatusOrangeLight, "System Stay Armed", R.string.rhino_panel_status_label_stayarm));
        }
        else if (partitionStatus.AwayArmed)
        {
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked,R.drawable.panel_status_locked_grey, R.color.fullArmRed, "System Away Armed", R.string.rhino_panel_status_label_fullarmed));
        }
        else
        {
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_unlocked,R.drawable.panel_status_unlocked_grey,R.color.panelStatusGreenLight, "System Disarmed", R.string.rhino_panel_status_label_disarmed));
        }

        if (partitionStatus.ExitDelay)
        {
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_error,R.drawable.panel_status_error_grey, R.color.panelStatusOrangeLight, "Exit Delay Active", R.string.paradox_partition_status_exitDelay));
        }

        if (partitionStatus.EntryDelay)
        {
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_error,R.drawable.panel_status_error_grey, R.color.panelStatusOrangeLight,"Entry Delay Active", R.string.paradox_partition_status_entryDelay));

        }

    }

    public void setEnabled(boolean isEnabled)
    {
        this.isEnabled = isEnabled;

        this.notifyDataSetChanged();
    }

    /**
     *
     * @return true only if there are no view to display for this feature.
     */
    public boolean isEmpty()
    {
        // After any SetAdapterData call the arming tile keeps this false, so it is true only
        // before the first call.
        return mItemList.isEmpty();
    }

    public ZoneItemConfig getItem(int position)
    {
        return  mItemList.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.panel_status_item, parent, false);

        if (item!=null)
        {
            return PanelStatusItemViewHolder.newInstance(item);
        }
        else
        {
            throw new NullPointerException("View was no found");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        PanelStatusItemViewHolder itemHolder = (PanelStatusItemViewHolder)holder;
        final ZoneItemConfig item = getItem(position);

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The dialog shows the tile label and the description text that was resolved from
                // its string resource when the tile was built.
                mParent.util.showInfoDialog(item.DisplayName,item.Description);

                return true;
            }
        };

        // No click listener is passed, so only a long press acts on a tile.
        itemHolder.setViewValues(item,isEnabled,null,longClickListener);

    }

    @Override
    public int getItemCount() {
        return mItemList == null? 0: mItemList.size();
    }

    /**
     * Holds the card, icon and label of one tile, each looked up once in the constructor.
     */
    public static class PanelStatusItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView txtName;
        private CardView card;

        public PanelStatusItemViewHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.panel_status_item_card);
            imageView = itemView.findViewById(R.id.imageView_panelStatus);
            txtName = itemView.findViewById(R.id.textView_name);

        }

        public static PanelStatusItemViewHolder newInstance(View itemView) {
            return new PanelStatusItemViewHolder(itemView);
        }

        public void setViewValues(ZoneItemConfig item, boolean isEnabled, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {

            // Only the icon and the label colour depend on isEnabled; the card background is set
            // from the config in both cases.
            if (isEnabled) {
                imageView.setImageDrawable(item.ImageDrawable);
                txtName.setTextColor(item.TextWhite);
            }
            else
            {
                imageView.setImageDrawable(item.ImageDrawableDisabled);
                txtName.setTextColor(item.TextGrey);
            }

            txtName.setText(item.DisplayName);

            card.setCardBackgroundColor(item.BackgroundColorResourceId);


            card.setOnClickListener(clickListener);
            card.setOnLongClickListener(longClickListener);
        }

    }

    /**
     * An inner (non-static) class, so it can use the adapter's mContext to resolve every resource
     * once, when the tile is built, rather than at bind time.
     */
    public class ZoneItemConfig
    {
        public Drawable ImageDrawable;
        public Drawable ImageDrawableDisabled;
        public String DisplayName;
        /**
         * Holds the colour value returned by getColor rather than a resource id, which is the form
         * setCardBackgroundColor takes.
         */
        public int BackgroundColorResourceId;
        public String Description;
        /**
         * Resolved separately for every instance, so each tile carries its own copy of both text
         * colours.
         */
        public int TextWhite = mContext.getResources().getColor(R.color.textColorWhite);
        public int TextGrey = mContext.getResources().getColor(R.color.textColorGrey);

        public ZoneItemConfig(int drawableResId, int drawbleResIdDisabled, int backgroundColorResourceId, String displayName, int descriptionResId)
        {
            ImageDrawable = mContext.getResources().getDrawable(drawableResId);
            ImageDrawableDisabled = mContext.getResources().getDrawable(drawbleResIdDisabled);
            BackgroundColorResourceId = mContext.getResources().getColor(backgroundColorResourceId);
            DisplayName = displayName;
            Description = mContext.getResources().getString(descriptionResId);
        }
    }

}
