/*
 * Draws one zone row: its number, its name and three state icons for alarmed, bypassed and active.
 * setViewValues picks each icon from four drawables, by the zone's state and by the isEnabled
 * flag, and sets the text colour by the same flag. The zone adapter creates it through newInstance
 * for both zone rows and its header row, but binds only zone rows.
 */
package com.syvolin.mobileapp.activities.deviceactivities.texecom;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.texecom.TexecomZoneDisplayItem;

public class TexecomZoneItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * The colour fields are static and shared by every holder; each constructor call resolves them
     * again from its own view's resources, so the most recent holder's values win.
     */
    private static int textColorEnabled;
    private static int textColorDisabled;
    private static int cardColorBatteryFault;
    private static int cardColorSupervisionFault;
    private static int cardColorDefault;
    private CardView cardView;
    private ImageView bypassed;
    private ImageView zoneAlarmed;
    private ImageView active;

    private TextView zoneName;
    private TextView zoneNumber;

    public TexecomZoneItemViewHolder(View itemView)
    {
        super(itemView);



        textColorDisabled = itemView.getResources().getColor(R.color.zoneDisplayTextDisabled);
        textColorEnabled = itemView.getResources().getColor(R.color.zoneDisplayTextEnabled);
        cardColorBatteryFault = itemView.getResources().getColor(R.color.zoneDisplaylowBatBackGround);
        cardColorSupervisionFault = itemView.getResources().getColor(R.color.zoneDisplaySupervisionBackGround);
        cardColorDefault = itemView.getResources().getColor(R.color.cardview_light_background);


        cardView = itemView.findViewById(R.id.rhinoZoneDisplayItem_card_view);
        zoneNumber = itemView.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneNumber);
        zoneName = itemView.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneName);
        zoneAlarmed = itemView.findViewById(R.id.rhinoZoneDisplayItem_radioButton_zoneAlarmed);
        bypassed = itemView.findViewById(R.id.rhinoZoneDisplayItem_radioButton_bypassed);
        active = itemView.findViewById(R.id.rhinoZoneDisplayItem_button_active);
    }

    public static TexecomZoneItemViewHolder newInstance(View itemView)
    {
        return new TexecomZoneItemViewHolder(itemView);
    }

    public void setViewValues(TexecomZoneDisplayItem item, boolean isEnabled, View.OnLongClickListener longClickListener, View.OnClickListener clickListener )
    {
        if (isEnabled)
        {
            zoneName.setTextColor(textColorEnabled);
            zoneNumber.setTextColor(textColorEnabled);
        }
        else
        {
            zoneName.setTextColor(textColorDisabled);
            zoneNumber.setTextColor(textColorDisabled);
        }

        // Concatenating with an empty string turns the int zone number into text, because
        // setText(int) would read the number as a string resource id.
        zoneNumber.setText(""+item.ZoneNumber);
        zoneName.setText(item.ZoneName);



        // Each of the three icons has four variants: red or green for alarmed, blue or grey for
        // bypassed, red or green for active, each in a normal or disabled version.
        if (item.ZoneAlarmed)
        {
            if (isEnabled)
            {
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red);
            }
            else
            {
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red_disabled);
            }
        }
        else
            {
                if (isEnabled)
                {
                    zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green);
                }
                else
                {
                    zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green_disabled);
                }
            }

        // The long-press listener set here lets the adapter start the bypass action for this zone,
        // with the zone number, name and bypass state.
        cardView.setOnLongClickListener(longClickListener);

        if (item.Bypassed)
        {
            if (isEnabled)
            {
                bypassed.setImageResource(R.drawable.zone_bypassed_blue);
            }
            else
            {
                bypassed.setImageResource(R.drawable.zone_bypassed_blue_disabled);
            }
        }
        else
        {
            if (isEnabled)
            {
                bypassed.setImageResource(R.drawable.zone_bypassed_grey);
            }
            else
            {
                bypassed.setImageResource(R.drawable.zone_bypassed_grey_disabled);
            }
        }


        if (item.IsActive)
        {
            if (isEnabled)
            {
                active.setImageResource(R.drawable.zone_ready_red);
            }
            else
            {
                active.setImageResource(R.drawable.zone_ready_red_disabled);
            }
        }
        else
        {
            if (isEnabled)
            {
                active.setImageResource(R.drawable.zone_ready_green);
            }
            else
            {
                active.setImageResource(R.drawable.zone_ready_green_disabled);
            }
        }
    }

}
