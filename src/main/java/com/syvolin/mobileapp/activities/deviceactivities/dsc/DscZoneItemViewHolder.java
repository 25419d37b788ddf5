/*
 * Holds the views of one zone row and styles them from a DscZoneDisplayItem. Each status flag
 * picks one of two icons, and each icon has an enabled and a disabled drawable chosen by the
 * viewsEnabled argument. The card background and the tap listener depend on the zone's fault
 * flags. Colors are kept in static fields that are loaded from resources each time a holder is
 * created.
 */
package com.syvolin.mobileapp.activities.deviceactivities.dsc;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.dsc.DscZoneDisplayItem;

public class DscZoneItemViewHolder extends RecyclerView.ViewHolder {

    // Used to set color in setViewValues
    private static int textColorDisabled;
    private static int textColorEnabled;
    private static int cardColorBatteryFault;
    private static int cardColorSupervisionFault;
    private static int cardColorDefault;

    // Ui Elements
    private CardView cardView;
    private TextView zoneNumber;
    private TextView zoneName;
    private ImageView zoneAlarmed;
    private ImageView bypassed;
    private ImageView active;

    /**
     * The zone adapter calls this factory for both the zone row layout and the header layout.
     */
    public static DscZoneItemViewHolder newInstance(View layout) {
        return new DscZoneItemViewHolder(layout);
    }

    public DscZoneItemViewHolder(View layout) {
        // Each new holder re-reads the shared static colors below from its own layout's resources,
        // so every holder uses whichever values were loaded last.
        super(layout);

        // set colors
        textColorDisabled = layout.getResources().getColor(R.color.zoneDisplayTextDisabled);
        textColorEnabled = layout.getResources().getColor(R.color.zoneDisplayTextEnabled);
        cardColorBatteryFault = layout.getResources().getColor(R.color.zoneDisplaylowBatBackGround);
        cardColorSupervisionFault = layout.getResources().getColor(R.color.zoneDisplaySupervisionBackGround);
        cardColorDefault = layout.getResources().getColor(R.color.cardview_light_background);

        // Find views
        cardView = layout.findViewById(R.id.rhinoZoneDisplayItem_card_view);
        zoneNumber = layout.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneNumber);
        zoneName = layout.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneName);
        zoneAlarmed = layout.findViewById(R.id.rhinoZoneDisplayItem_radioButton_zoneAlarmed);
        bypassed = layout.findViewById(R.id.rhinoZoneDisplayItem_radioButton_bypassed);
        active = layout.findViewById(R.id.rhinoZoneDisplayItem_button_active);
    }

    /**
     * Every view is set on every call, in both branches, because RecyclerView reuses holders and
     * any value left unset would still show the previously bound zone's state.
     */
    public void setViewValues(DscZoneDisplayItem item, boolean viewsEnabled, View.OnLongClickListener longClick, View.OnClickListener click) {
        // Set text colour to enabled or disabled text color
        if (viewsEnabled) {
            zoneName.setTextColor(textColorEnabled);
            zoneNumber.setTextColor(textColorEnabled);
        } else {
            zoneName.setTextColor(textColorDisabled);
            zoneNumber.setTextColor(textColorDisabled);
        }

        // Set name and number
        zoneNumber.setText("" + item.ZoneNumber);
        zoneName.setText(item.ZoneName);

        // Set alarmed status
        if (item.ZoneAlarmed) {
            if (viewsEnabled)
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red);
            else
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red_disabled);
        } else {
            if (viewsEnabled)
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green);
            else
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green_disabled);
        }

        // Set bypass status
        cardView.setOnLongClickListener(longClick);
        if (item.Bypassed) { // Bypass on
            if (viewsEnabled)
                bypassed.setImageResource(R.drawable.zone_bypassed_blue);
            else
                bypassed.setImageResource(R.drawable.zone_bypassed_blue_disabled);
        } else { // Bypass off
            if (viewsEnabled)
                bypassed.setImageResource(R.drawable.zone_bypassed_grey);
            else
                bypassed.setImageResource(R.drawable.zone_bypassed_grey_disabled);
        }

        // set active status
        if (item.IsActive) {
            if (viewsEnabled)
                active.setImageResource(R.drawable.zone_ready_red);
            else
                active.setImageResource(R.drawable.zone_ready_red_disabled);
        } else {
            if (viewsEnabled)
                active.setImageResource(R.drawable.zone_ready_green);
            else
                active.setImageResource(R.drawable.zone_ready_green_disabled);
        }

        // Check for low bat and supervision and set card bg
        if (item.ZoneSupervisionFault)
            cardView.setCardBackgroundColor(cardColorSupervisionFault);
        else if (item.ZoneBatteryLow)
            cardView.setCardBackgroundColor(cardColorBatteryFault);
        else
            cardView.setCardBackgroundColor(cardColorDefault);

        // Register click listener if zone has a low battery or a supervision fault
        if(item.ZoneBatteryLow || item.ZoneSupervisionFault)
            cardView.setOnClickListener(click);
        else
            cardView.setOnClickListener(null);
    }
}
