/*
 * Binds one zone display item to a card row: number and name text, three state icons, a fault
 * background tint, and the listeners the adapter supplies. Each icon has an enabled and a disabled
 * drawable, chosen by the isEnabled flag. setViewValues assigns every view on each call, so a
 * recycled row keeps nothing from its previous item.
 */
package com.syvolin.mobileapp.activities.deviceactivities.dscPower;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.dsc.DscZoneDisplayItem;

public class DscPowerZoneItemViewHolder extends RecyclerView.ViewHolder{

    private CardView cardView;
    private TextView zoneNumber;
    private TextView zoneName;
    private ImageView zoneAlarmed;
    private ImageView bypassed;
    private ImageView active;

    /**
     * These are static, so all holders share one set of colours, and each new holder reloads them
     * from resources.
     */
    private static int textColorEnabled;
    private static int textColorDisabled;
    private static int cardColorBatteryFault;
    private static int cardColorSupervisionFault;
    private static int cardColorDefault;

    public DscPowerZoneItemViewHolder(View itemView) {
        super(itemView);
        textColorDisabled = itemView.getResources().getColor(R.color.zoneDisplayTextDisabled);
        textColorEnabled = itemView.getResources().getColor(R.color.zoneDisplayTextEnabled);
        cardColorBatteryFault = itemView.getResources().getColor(R.color.zoneDisplaylowBatBackGround);
        cardColorSupervisionFault = itemView.getResources().getColor(R.color.zoneDisplaySupervisionBackGround);
        cardColorDefault = itemView.getResources().getColor(R.color.cardview_light_background);

        // When this class wraps the header layout these lookups may find nothing, which matters
        // only if a header holder were bound.
        cardView = itemView.findViewById(R.id.rhinoZoneDisplayItem_card_view);
        zoneNumber = itemView.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneNumber);
        zoneName = itemView.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneName);
        zoneAlarmed = itemView.findViewById(R.id.rhinoZoneDisplayItem_radioButton_zoneAlarmed);
        bypassed = itemView.findViewById(R.id.rhinoZoneDisplayItem_radioButton_bypassed);
        active = itemView.findViewById(R.id.rhinoZoneDisplayItem_button_active);
    }

    public static DscPowerZoneItemViewHolder newInstance(View parent) {
        return new DscPowerZoneItemViewHolder(parent);
    }

    public void setViewValues (final DscZoneDisplayItem item, boolean isEnabled, View.OnLongClickListener longListener, View.OnClickListener clickListener) {
        if (isEnabled) {
            zoneName.setTextColor(textColorEnabled);
            zoneNumber.setTextColor(textColorEnabled);
        } else {
            zoneName.setTextColor(textColorDisabled);
            zoneNumber.setTextColor(textColorDisabled);
        }

        // Concatenating with an empty string turns the int into text, because setText with a bare
        // int would be read as a string resource id.
        zoneNumber.setText("" + item.ZoneNumber);
        zoneName.setText(item.ZoneName);

        if (item.ZoneAlarmed) {
            if (isEnabled) zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red);
            else zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red_disabled);
        } else {
            if (isEnabled) zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green);
            else zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green_disabled);
        }

        // Set on every bind, so a long press reaches the bypass callback whatever the fault state.
        cardView.setOnLongClickListener(longListener);

        if (item.Bypassed) {
            if (isEnabled) bypassed.setImageResource(R.drawable.zone_bypassed_blue);
            else bypassed.setImageResource(R.drawable.zone_bypassed_blue_disabled);
        } else {
            if (isEnabled) bypassed.setImageResource(R.drawable.zone_bypassed_grey);
            else bypassed.setImageResource(R.drawable.zone_bypassed_grey_disabled);
        }

        // An active zone shows the red ready icon, and an inactive one shows green.
        if (item.IsActive) {
            if (isEnabled) active.setImageResource(R.drawable.zone_ready_red);
            else active.setImageResource(R.drawable.zone_ready_red_disabled);
        } else {
            if (isEnabled) active.setImageResource(R.drawable.zone_ready_green);
            else active.setImageResource(R.drawable.zone_ready_green_disabled);
        }

        // A supervision fault takes priority over low battery when both are set, in the same order
        // the adapter's click dialog checks them.
        if (item.ZoneSupervisionFault) {
            cardView.setCardBackgroundColor(cardColorSupervisionFault);
        } else if (item.ZoneBatteryLow) {
            cardView.setCardBackgroundColor(cardColorBatteryFault);
        } else {
            cardView.setCardBackgroundColor(cardColorDefault);
        }

        // Clearing the listener on rows without a fault stops a recycled card from keeping a fault
        // dialog from its previous item.
        if (item.ZoneBatteryLow || item.ZoneSupervisionFault) {
            cardView.setOnClickListener(clickListener);
        } else cardView.setOnClickListener(null);
    }
}
