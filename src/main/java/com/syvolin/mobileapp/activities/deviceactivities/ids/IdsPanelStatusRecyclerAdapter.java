/*
 * Shows the arm state of one alarm panel partition as a short list of cards. SetAdapterData takes
 * a panel status response, picks the partition this adapter was built for and rebuilds the
 * ZoneItemConfig entries, each resolving its drawables, colors and description from the adapter's
 * context when created. onBindViewHolder hands each entry to PanelStatusItemViewHolder with the
 * shared enabled flag, and a long press on a card opens an info dialog through the owning
 * fragment. setEnabled switches every card between its normal and grey look.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids;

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
import com.syvolin.mobileapp.activities.deviceactivities.ids.Ids805.IdsPanelActivity;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsPanelStatusResponseObject;

import java.util.ArrayList;
import java.util.List;

public class IdsPanelStatusRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private IdsPanelActivity.ControlsSectionFragment mParent;
    private Boolean isEnabled;
    private List<ZoneItemConfig> mItemList;
    /**
     * One-based partition number chosen by the caller; SetAdapterData subtracts one to index the
     * partition list.
     */
    private int mPartition;

    /**
     * Inner, non-static class: its constructor reads mContext from the enclosing adapter, so
     * entries can only be made through an adapter instance.
     */
    public class ZoneItemConfig
    {
        public Drawable ImageDrawable;
        public Drawable ImageDrawableDisabled;
        public int BackgroundColorResourceId;
        public String DisplayName;
        public String Description;
        public int TextWhite;
        public int TextGrey;

        public ZoneItemConfig(int imageDrawableResourceId, int imageDrawableDisabledResourceId, int backgroundColorResourceId, String name, int descriptionResourceId) {
            TextWhite = mContext.getResources().getColor(R.color.textColorWhite);
            TextGrey = mContext.getResources().getColor(R.color.textColorGrey);
            ImageDrawable = mContext.getResources().getDrawable(imageDrawableResourceId);
            ImageDrawableDisabled = mContext.getResources().getDrawable(imageDrawableDisabledResourceId);
            // Despite its name, this field holds the resolved color value, not the resource ID,
            // and that value goes straight to setCardBackgroundColor.
            BackgroundColorResourceId = mContext.getResources().getColor(backgroundColorResourceId);
            DisplayName = name;
            Description = mContext.getResources().getString(descriptionResourceId);
        }
    }

    public static class PanelStatusItemViewHolder extends RecyclerView.ViewHolder
    {
        private CardView card;
        private ImageView imageView;
        private TextView txtName;

        public PanelStatusItemViewHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.panel_status_item_card);
            imageView = itemView.findViewById(R.id.imageView_panelStatus);
            txtName = itemView.findViewById(R.id.textView_name);
        }

        public static PanelStatusItemViewHolder newInstance(View parent){
            return new PanelStatusItemViewHolder(parent);
        }

        public void setViewValues(ZoneItemConfig item, boolean isEnabled, View.OnClickListener clickListener, View.OnLongClickListener onLongClickListener)
        {
            if (isEnabled) {
                imageView.setImageDrawable(item.ImageDrawable);
                txtName.setTextColor(item.TextWhite);
            } else {
                imageView.setImageDrawable(item.ImageDrawableDisabled);
                txtName.setTextColor(item.TextGrey);
            }
            txtName.setText(item.DisplayName);

            card.setCardBackgroundColor(item.BackgroundColorResourceId);
            card.setOnClickListener(clickListener);
            card.setOnLongClickListener(onLongClickListener);
        }
    }

    public IdsPanelStatusRecyclerAdapter(Context context, IdsPanelActivity.ControlsSectionFragment parent, int partition)
    {
        mContext = context;
        mParent = parent;
        isEnabled = true;

        mItemList = new ArrayList<>();
        mPartition = partition;
    }


    /**
     * Yields one or two entries: an optional alarm card, then exactly one arm-state card, where
     * stay armed wins over full armed. Example: IsAlarmed true with both arm flags true gives Area
     * Alarmed followed by System Stay Armed.
     */
    public void SetAdapterData(IdsPanelStatusResponseObject status)
    {
        // Cleared first so a new status replaces, rather than appends to, the previous cards;
        // mPartition must lie between 1 and the number of partitions in the response or the lookup
        // below fails.
        mItemList.clear();

        // Partition numbers start at 1
        IdsPanelStatusResponseObject.PartitionStatus partitionStatus = status.Partitions.get(mPartition - 1);
        if (partitionStatus.IsAlarmed)
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_alarmed, R.drawable.panel_status_alarmed_grey, R.color.panelStatusOrangeLight, "Area Alarmed", R.string.paradox_partition_status_alarmsInMemory));

        if (partitionStatus.IsStayArmed)
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey, R.color.panelStatusOrangeLight, "System Stay Armed", R.string.rhino_panel_status_label_stayarm));
        else if (partitionStatus.IsFullArmed)
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey, R.color.fullArmRed, "System Full Armed", R.string.rhino_panel_status_label_fullarmed));
        else
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_unlocked, R.drawable.panel_status_unlocked_grey, R.color.panelStatusGreenLight, "System Disarmed", R.string.rhino_panel_status_label_disarmed));

    }

    /**
     * Stores the flag and rebinds every card, so each one swaps to its grey drawable and text
     * color or back.
     */
    public void setEnabled(boolean isEnabled)
    {
        this.isEnabled = isEnabled;
        notifyDataSetChanged();
    }

    public boolean isEmpty()
    {
        return mItemList.isEmpty();
    }

    public ZoneItemConfig getItem(int position) {
        return mItemList.get(position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout parameters.
        View view = inflater.inflate(R.layout.panel_status_item, parent, false);

        if (view != null)
            return PanelStatusItemViewHolder.newInstance(view);

        throw new NullPointerException("View was no found");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only ever creates PanelStatusItemViewHolder.
        PanelStatusItemViewHolder viewHolder = (PanelStatusItemViewHolder)holder;
        ZoneItemConfig item = getItem(position);

        // A long press shows the entry's name and description in an info dialog; returning true
        // consumes the event so no click follows.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mParent.util.showInfoDialog(item.DisplayName, item.Description);
                return true;
            }
        };

        // No tap action: passing null clears any click handler the recycled card had.
        View.OnClickListener clickListener = null;

        viewHolder.setViewValues(item, isEnabled, clickListener, longClickListener);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }




}
