/*
 * Holds the views of one zone row and draws a zone's state onto them. The constructor looks up the
 * row's views and the colours from resources. setViewValues then sets text colours, the alarmed,
 * bypassed and active icons and the card background. Each icon has a normal and a greyed variant,
 * chosen by the enabled flag. Fault states also decide whether tapping the card does anything.
 */
package com.syvolin.mobileapp.activities.deviceactivities.paradox;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.paradox.ParadoxZoneDisplayItem;

public class ParadoxZoneItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * These colours are static, so all holders share them and each new holder reloads them from
     * its own view's resources.
     */
    private static int textColorEnabled;
    private static int textColorDisabled;
    private static int cardColorBatteryFault;
    private static int cardColorSupervisionFault;
    private static int cardColorDefault;
    private CardView cardView;
    private TextView zoneNumber;
    private TextView zoneName;
    private ImageView zoneAlarmed;
    private ImageView bypassed;
    private ImageView active;
    public ParadoxZoneItemViewHolder(View view) {
        super(view);
        textColorDisabled = view.getResources().getColor(R.color.zoneDisplayTextDisabled);
        textColorEnabled = view.getResources().getColor(R.color.zoneDisplayTextEnabled);
        cardColorBatteryFault = view.getResources().getColor(R.color.zoneDisplaylowBatBackGround);
        cardColorSupervisionFault = view.getResources().getColor(R.color.zoneDisplaySupervisionBackGround);
        cardColorDefault = view.getResources().getColor(R.color.cardview_light_background);

        this.cardView = view.findViewById(R.id.rhinoZoneDisplayItem_card_view);
        this.zoneNumber = view.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneNumber);
        this.zoneName = view.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneName);
        this.zoneAlarmed = view.findViewById(R.id.rhinoZoneDisplayItem_radioButton_zoneAlarmed);
        this.bypassed = view.findViewById(R.id.rhinoZoneDisplayItem_radioButton_bypassed);
        this.active = view.findViewById(R.id.rhinoZoneDisplayItem_button_active);
    }
    public static ParadoxZoneItemViewHolder newInstance(View v) {
        return new ParadoxZoneItemViewHolder(v);
    }
    /**
     * Every view is set on each call, including clearing the click listener, because recycled
     * holders would otherwise keep the previous zone's state.
     */
    public void setViewValues (ParadoxZoneDisplayItem zone, boolean enabled,
                               View.OnLongClickListener onLongClickListener, View.OnClickListener onClickListener) {

        if (enabled) {
            zoneName.setTextColor(textColorEnabled);
            zoneNumber.setTextColor(textColorEnabled);
        } else {
            zoneName.setTextColor(textColorDisabled);
            zoneNumber.setTextColor(textColorDisabled);
        }

        // Define textView text for zone number and zone name
        zoneNumber.setText("" + zone.ZoneNumber);
        zoneName.setText(zone.ZoneName);

        // set zone alarmed correct color ("zone standby") according alarmed/restored
        if (zone.ZoneAlarmed) {
            if (enabled)
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red);
            else
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red_disabled);
        } else {
            if (enabled)
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green);
            else
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green_disabled);
        }

        cardView.setOnLongClickListener(onLongClickListener);

        // set correct coloured bypass button according to bypass and enabled state
        if (zone.Bypassed) {
            if (enabled)
                bypassed.setImageResource(R.drawable.zone_bypassed_blue);
            else
                bypassed.setImageResource(R.drawable.zone_bypassed_blue_disabled);
        } else {
            if (enabled)
                bypassed.setImageResource(R.drawable.zone_bypassed_grey);
            else
                bypassed.setImageResource(R.drawable.zone_bypassed_grey_disabled);
        }

        // An active zone gets the red ready icon and an idle one the green.
        if (zone.IsActive) {
            if (enabled)
                active.setImageResource(R.drawable.zone_ready_red);
            else
                active.setImageResource(R.drawable.zone_ready_red_disabled);
        } else {
            if (enabled)
                active.setImageResource(R.drawable.zone_ready_green);
            else
                active.setImageResource(R.drawable.zone_ready_green_disabled);
        }

        // A supervision fault colours the card ahead of a low battery, so a zone with both faults
        // shows only the supervision colour.
        if (zone.ZoneSupervisionFault){
            cardView.setCardBackgroundColor(cardColorSupervisionFault);
        }else if (zone.ZoneBatteryLow){
            cardView.setCardBackgroundColor(cardColorBatteryFault);
        }else {
            cardView.setCardBackgroundColor(cardColorDefault);
        }

        // The card only responds to a tap when there is a fault to explain. Otherwise the listener
        // is removed, so a recycled card cannot open a dialog for a zone with no fault.
        if (zone.ZoneBatteryLow || zone.ZoneSupervisionFault) {
            cardView.setOnClickListener(onClickListener);
        } else {
            cardView.setOnClickListener(null);
        }
    }
}
