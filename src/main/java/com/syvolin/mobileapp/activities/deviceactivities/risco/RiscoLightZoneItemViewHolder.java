/*
 * Binds one Risco light zone row in a RecyclerView; RiscoLightPanelZoneAdapter uses it for both
 * zone rows and the header row. The constructor looks up views by the rhinoZoneDisplayItem ids and
 * loads the colours. setViewValues sets the text colours, zone number and name, and three icons.
 * Each icon has an enabled and a disabled drawable, and viewsEnabled picks between them. The
 * long-click listener is attached to the card.
 */
package com.syvolin.mobileapp.activities.deviceactivities.risco;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.risco.RiscoLightZoneDisplayItem;

public class RiscoLightZoneItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * The static colours are shared by all holders and reloaded by each constructor, so they hold
     * the values from the last holder built.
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


    public RiscoLightZoneItemViewHolder(View itemView){
        super(itemView);

        textColorDisabled = itemView.getResources().getColor(R.color.zoneDisplayTextDisabled);
        textColorEnabled = itemView.getResources().getColor(R.color.zoneDisplayTextEnabled);
        cardColorBatteryFault = itemView.getResources().getColor(R.color.zoneDisplaylowBatBackGround);
        cardColorSupervisionFault = itemView.getResources().getColor(R.color.zoneDisplaySupervisionBackGround);
        cardColorDefault = itemView.getResources().getColor(R.color.cardview_light_background);

        // The ids are those of the Rhino zone layout, so the inflated layouts must define them;
        // for a layout without an id, findViewById returns null.
        cardView = itemView.findViewById(R.id.rhinoZoneDisplayItem_card_view);
        zoneNumber = itemView.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneNumber);
        zoneName = itemView.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneName);
        zoneAlarmed = itemView.findViewById(R.id.rhinoZoneDisplayItem_radioButton_zoneAlarmed);
        bypassed = itemView.findViewById(R.id.rhinoZoneDisplayItem_radioButton_bypassed);
        active =  itemView.findViewById(R.id.rhinoZoneDisplayItem_button_active);
    }

    public static RiscoLightZoneItemViewHolder newInstance(View itemView){ return new RiscoLightZoneItemViewHolder(itemView); }

    //region 'setViewValues'---------------------------------------------------------------------------------------------------------------------------------
    public void setViewValues(RiscoLightZoneDisplayItem data, boolean viewsEnabled, View.OnLongClickListener onLongClickListener, View.OnClickListener onClickListener)
    {
        if(viewsEnabled)
        {
            zoneName.setTextColor(textColorEnabled);
            zoneNumber.setTextColor(textColorEnabled);
        }
        else{
            zoneName.setTextColor(textColorDisabled);
            zoneNumber.setTextColor(textColorDisabled);
        }

        // String concatenation turns the int zone number into its decimal text, so 12 shows as
        // "12".
        zoneNumber.setText(data.ZoneNumber + "");
        zoneName.setText(data.ZoneName);

        if(data.ZoneAlarmed){
            if(viewsEnabled){ zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red); }
            else{ zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red_disabled); }
        } else {
            if(viewsEnabled){ zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green); }
            else{ zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green_disabled); }
        }

        // Set on every bind, so a recycled row always carries the listener for its current zone.
        cardView.setOnLongClickListener(onLongClickListener);

        if(data.Bypassed){
            if(viewsEnabled){ bypassed.setImageResource(R.drawable.zone_bypassed_blue); }
            else{ bypassed.setImageResource(R.drawable.zone_bypassed_blue_disabled); }
        } else {
            if(viewsEnabled){ bypassed.setImageResource(R.drawable.zone_bypassed_grey); }
            else{ bypassed.setImageResource(R.drawable.zone_bypassed_grey_disabled); }
        }

        // IsActive true gives the red ready icon and false gives the green one, in the same way as
        // Rhino's Status "1" check.
        if(data.IsActive){
            if(viewsEnabled){ active.setImageResource(R.drawable.zone_ready_red); }
            else{ active.setImageResource(R.drawable.zone_ready_red_disabled); }
        } else {
            if(viewsEnabled){ active.setImageResource(R.drawable.zone_ready_green); }
            else{ active.setImageResource(R.drawable.zone_ready_green_disabled); }
        }

    }
    //endregion
}
