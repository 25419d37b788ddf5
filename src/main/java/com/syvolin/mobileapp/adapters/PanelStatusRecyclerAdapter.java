/*
 * Turns a panel status response from one of three Rhino panel models into a short ordered list of
 * status tiles and shows them as cards. Each SetAdapterData overload rebuilds the list from the
 * response flags: exactly one arming tile, exactly one AC power tile, then optional battery-low,
 * arming-failed and alarmed tiles, so a list holds between two and five tiles. Each tile is a
 * ZoneItemConfig that resolves its icons, colors and description from the adapter's context when
 * it is built. Binding picks the colored or grey look from the shared isEnabled flag, and a long
 * press on a card asks the parent fragment's util to show the tile's name and description.
 */
package com.syvolin.mobileapp.adapters;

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
import com.syvolin.mobileapp.activities.deviceactivities.rhino.RhinoPanelActivity;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino232PanelStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino68PanelStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino816PanelStatusResponseObject;

import java.util.ArrayList;
import java.util.List;

public class PanelStatusRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rebuilt from scratch by each SetAdapterData call; tile order is always arming, AC, battery,
     * arming failure, alarm.
     */
    private List<ZoneItemConfig> mItemList;
    /**
     * Its util field supplies the info dialog shown on a long press.
     */
    private RhinoPanelActivity.ControlsSectionFragment mParent;
    private Context mContext;
    /**
     * Shared by every tile; starts true and is changed only through setEnabled.
     */
    private Boolean isEnabled;

    public PanelStatusRecyclerAdapter(Context context, RhinoPanelActivity.ControlsSectionFragment parent){
        this.mContext = context;
        this.mParent = parent;
        this.isEnabled = true;
        mItemList = new ArrayList<>();
    }

    /**
     * SystemArmed is checked first, so a response with both SystemArmed and SystemPartArmed set
     * yields the Full Armed tile. Example: armed with AcFault and IntruderAlarm set gives three
     * tiles in order: System Full Armed, AC Power Off, System Alarmed.
     */
    public void SetAdapterData(Rhino68PanelStatusResponseObject panelStatus){
        this.mItemList.clear();

        if(panelStatus.SystemArmed){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey, R.color.fullArmRed, "System Full Armed", R.string.rhino_panel_status_label_fullarmed));
        }
        else if(panelStatus.SystemPartArmed){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey, R.color.panelStatusOrangeLight, "System Stay Armed", R.string.rhino_panel_status_label_stayarm));
        }
        else{
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_unlocked, R.drawable.panel_status_unlocked_grey, R.color.panelStatusGreenLight, "System Disarmed", R.string.rhino_panel_status_label_disarmed));
        }

        // Exactly one power tile is added whatever the AC state: red when AcFault is set, green
        // otherwise.
        if(panelStatus.AcFault){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_power, R.drawable.panel_status_power_grey, R.color.fullArmRed, "AC Power Off", R.string.rhino_panel_status_label_ac_off));
        }
        else{
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_power, R.drawable.panel_status_power_grey, R.color.panelStatusGreenLight, "AC Power On", R.string.rhino_panel_status_label_ac_on));
        }

        if(panelStatus.SystemLowVolts){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_battery, R.drawable.panel_status_battery_grey, R.color.fullArmRed, "Battery Low", R.string.rhino_panel_status_label_battery_low));
        }

        if(panelStatus.ArmingFailed){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_error, R.drawable.panel_status_error_grey, R.color.panelStatusOrangeLight, "System Failed To Arm", R.string.rhino_panel_status_label_armingfailed));
        }

        // Only these four alarm flags count for this model; the other two overloads also count
        // fire, duress and medical alarms.
        if(panelStatus.hrAlarm || panelStatus.IntruderAlarm || panelStatus.PAAlarm || panelStatus.TamperAlarm){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_alarmed, R.drawable.panel_status_alarmed_grey, R.color.panelStatusOrangeLight, "System Alarmed", R.string.rhino_panel_status_label_systemalarmed));
        }
    }
    /**
     * Full arm needs SystemArmed without SystemPartArmed. With SystemPartArmed set, StayArm1,
     * StayArm2 and StayArm3 are tried in that order, so StayArm2 and StayArm3 both set shows Stay
     * Armed 2. Part armed with none of the three stay flags falls through to the Disarmed tile.
     */
    public void SetAdapterData(Rhino816PanelStatusResponseObject panelStatus){
        this.mItemList.clear();

        if(panelStatus.SystemArmed && !panelStatus.SystemPartArmed){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey, R.color.fullArmRed, "System Full Armed", R.string.rhino_panel_status_label_fullarmed));
        }
        else if(panelStatus.SystemPartArmed && panelStatus.StayArm1){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey, R.color.panelStatusOrangeLight, "System Stay Armed 1", R.string.rhino_panel_status_label_stayarm1));
        }
        else if(panelStatus.SystemPartArmed && panelStatus.StayArm2){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey, R.color.panelStatusOrangeLight, "System Stay Armed 2", R.string.rhino_panel_status_label_stayarm2));
        }
        else if(panelStatus.SystemPartArmed && panelStatus.StayArm3){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey, R.color.panelStatusOrangeLight, "System Stay Armed 3", R.string.rhino_panel_status_label_stayarm3));
        }
        else{
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_unlocked, R.drawable.panel_status_unlocked_grey, R.color.panelStatusGreenLight, "System Disarmed", R.string.rhino_panel_status_label_disarmed));
        }

        if(panelStatus.AcFault){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_power, R.drawable.panel_status_power_grey, R.color.fullArmRed, "AC Power Off", R.string.rhino_panel_status_label_ac_off));
        }
        else{
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_power, R.drawable.panel_status_power_grey, R.color.panelStatusGreenLight, "AC Power On", R.string.rhino_panel_status_label_ac_on));
        }

        if(panelStatus.SystemLowVolts){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_battery, R.drawable.panel_status_battery_grey, R.color.fullArmRed, "Battery Low", R.string.rhino_panel_status_label_battery_low));
        }

        if(panelStatus.ArmingFailed){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_error, R.drawable.panel_status_error_grey, R.color.panelStatusOrangeLight, "System Failed To Arm", R.string.rhino_panel_status_label_armingfailed));
        }

        if(panelStatus.hrAlarm || panelStatus.IntruderAlarm || panelStatus.PAAlarm || panelStatus.TamperAlarm || panelStatus.FireAlarm || panelStatus.DuressAlarm || panelStatus.MedicalAlarm){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_alarmed, R.drawable.panel_status_alarmed_grey, R.color.panelStatusOrangeLight, "System Alarmed", R.string.rhino_panel_status_label_systemalarmed));
        }
    }
    /**
     * Matches the Rhino816 version up to StayArm2, but has no StayArm3 check: part armed with
     * neither StayArm1 nor StayArm2 gets a System Partial Armed tile instead of Disarmed.
     */
    public void SetAdapterData(Rhino232PanelStatusResponseObject panelStatus){
        mItemList.clear();

        if(panelStatus.SystemArmed && !panelStatus.SystemPartArmed){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey, R.color.fullArmRed, "System Full Armed", R.string.rhino_panel_status_label_fullarmed));
        }
        else if(panelStatus.SystemPartArmed && panelStatus.StayArm1){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey, R.color.panelStatusOrangeLight, "System Stay Armed 1", R.string.rhino_panel_status_label_stayarm1));
        }
        else if(panelStatus.SystemPartArmed && panelStatus.StayArm2){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey, R.color.panelStatusOrangeLight, "System Stay Armed 2", R.string.rhino_panel_status_label_stayarm2));
        }
        else if(panelStatus.SystemPartArmed){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_locked, R.drawable.panel_status_locked_grey, R.color.panelStatusOrangeLight, "System Partial Armed", R.string.rhino_panel_status_label_staypartarm));
        }
        else{
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_unlocked, R.drawable.panel_status_unlocked_grey, R.color.panelStatusGreenLight, "System Disarmed", R.string.rhino_panel_status_label_disarmed));
        }

        if(panelStatus.AcFault){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_power, R.drawable.panel_status_power_grey, R.color.fullArmRed, "AC Power Off", R.string.rhino_panel_status_label_ac_off));
        }
        else{
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_power, R.drawable.panel_status_power_grey, R.color.panelStatusGreenLight, "AC Power On", R.string.rhino_panel_status_label_ac_on));
        }

        if(panelStatus.SystemLowVolts){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_battery, R.drawable.panel_status_battery_grey, R.color.fullArmRed, "Battery Low", R.string.rhino_panel_status_label_battery_low));
        }

        if(panelStatus.ArmingFailed){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_error, R.drawable.panel_status_error_grey, R.color.panelStatusOrangeLight, "System Failed To Arm", R.string.rhino_panel_status_label_armingfailed));
        }

        if(panelStatus.hrAlarm || panelStatus.IntruderAlarm || panelStatus.PAAlarm || panelStatus.TamperAlarm || panelStatus.FireAlarm || panelStatus.DuressAlarm || panelStatus.MedicalAlarm){
            this.mItemList.add(new ZoneItemConfig(R.drawable.panel_status_alarmed, R.drawable.panel_status_alarmed_grey, R.color.panelStatusOrangeLight, "System Alarmed", R.string.rhino_panel_status_label_systemalarmed));
        }
    }

    public void setEnabled(boolean enabled){
        this.isEnabled = enabled;
        // Rebinding every row is what swaps each card between its colored and grey icon and text.
        this.notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return mItemList.isEmpty();
    }
    /**
     * No bounds check: an out-of-range position throws IndexOutOfBoundsException from the list.
     */
    public ZoneItemConfig getItem(int position)
    {
        return this.mItemList.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every tile uses the same panel_status_item layout, so viewType is not consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.panel_status_item, parent, false);
        if(view == null) {
            throw new NullPointerException("View was no found");
        }
        return PanelStatusItemViewHolder.newInstance(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates PanelStatusItemViewHolder.
        PanelStatusItemViewHolder viewHolder = (PanelStatusItemViewHolder) holder;

        final ZoneItemConfig item = this.getItem(position);
        // A new listener is built on each bind and captures this position's tile, so a recycled
        // card always reports the tile it currently shows.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mParent.util.showInfoDialog(item.DisplayName, item.Description);
                // Returning true consumes the long press.
                return true;
            }
        };
        // Passing a null click listener replaces any click listener left on a recycled card, so a
        // tap runs no listener.
        viewHolder.setViewValues(item, isEnabled, null, longClickListener);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * Static, so it holds no adapter reference; everything it shows arrives through setViewValues.
     */
    public static class PanelStatusItemViewHolder extends RecyclerView.ViewHolder{
        private CardView card;
        private ImageView imageView;
        private TextView txtName;

        public PanelStatusItemViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.panel_status_item_card);
            imageView = itemView.findViewById(R.id.imageView_panelStatus);
            txtName = itemView.findViewById(R.id.textView_name);
        }

        public static PanelStatusItemViewHolder newInstance(View itemView) {
            return new PanelStatusItemViewHolder(itemView);
        }

        /**
         * Disabled tiles switch to the grey icon and grey text, while the name and the background
         * color are applied the same either way.
         */
        public void setViewValues(ZoneItemConfig item, boolean isEnabled, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
            if(isEnabled){
                imageView.setImageDrawable(item.ImageDrawable);
                txtName.setTextColor(item.TextWhite);
            }
            else{
                imageView.setImageDrawable(item.ImageDrawableDisabled);
                txtName.setTextColor(item.TextGrey);
            }
            txtName.setText(item.DisplayName);
            // BackgroundColorResourceId already holds a color value resolved in the ZoneItemConfig
            // constructor, which is what setCardBackgroundColor takes.
            card.setCardBackgroundColor(item.BackgroundColorResourceId);
            card.setOnClickListener(clickListener);
            card.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * An inner class rather than static because its field initializers and constructor read the
     * enclosing adapter's mContext, so tiles can only be made through an adapter instance.
     */
    public class ZoneItemConfig{
        public Drawable ImageDrawable;
        public Drawable ImageDrawableDisabled;
        /**
         * These initializers run before the constructor body, so every tile resolves both text
         * colors when it is created.
         */
        public int TextWhite = mContext.getResources().getColor(R.color.textColorWhite);
        public int TextGrey = mContext.getResources().getColor(R.color.textColorGrey);
        public int BackgroundColorResourceId;
        public String DisplayName;
        public String Description;

        /**
         * description is a string resource id turned into text here, while displayName is kept as
         * the literal string passed in, and backgroundColorResourceId is resolved into a color
         * value.
         */
        public ZoneItemConfig(int imageResourceId, int imageResourceGrey, int backgroundColorResourceId, String displayName, int description){
            this.ImageDrawable = mContext.getResources().getDrawable(imageResourceId);
            this.ImageDrawableDisabled = mContext.getResources().getDrawable(imageResourceGrey);
            this.BackgroundColorResourceId = mContext.getResources().getColor(backgroundColorResourceId);
            this.DisplayName = displayName;
            this.Description = mContext.getResources().getString(description);
        }
    }
}
