/*
 * Binds one Rhino zone row in a RecyclerView. The constructor looks up the row's views and loads
 * the shared colours. setViewValues then paints the text colours, three state icons and the card
 * background from a RhinoZoneDisplayItem. Every icon has an enabled and a disabled drawable, and
 * the viewsEnabled flag picks between them. The caller supplies both listeners: the long-click one
 * is always attached, and the click one only when the zone reports a supervision or low-battery
 * fault.
 */
package com.syvolin.mobileapp.activities.deviceactivities.rhino;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.rhino.RhinoZoneDisplayItem;

public class RhinoZoneItemViewHolder  extends RecyclerView.ViewHolder {
    /**
     * The colours are static, so all holders share them; each constructor reloads them from its
     * own view's resources, so they keep the values of the last holder built.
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


    public RhinoZoneItemViewHolder(View itemView){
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
        active =  itemView.findViewById(R.id.rhinoZoneDisplayItem_button_active);
    }

    public static RhinoZoneItemViewHolder newInstance(View parent){ return new RhinoZoneItemViewHolder(parent); }

    //region 'setViewValues'---------------------------------------------------------------------------------------------------------------------------------
    public void setViewValues(RhinoZoneDisplayItem data, boolean viewsEnabled, View.OnLongClickListener onLongClickListener, View.OnClickListener onClickListener)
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

        // String concatenation turns the int zone number into its decimal text, so zone 7 shows as
        // "7".
        zoneNumber.setText(data.ZoneNumber + "");
        zoneName.setText(data.ZoneName);

        if(data.ZoneAlarmed){
            if(viewsEnabled){ zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red); }
            else{ zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red_disabled); }
        } else {
            if(viewsEnabled){ zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green); }
            else{ zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green_disabled); }
        }

        // The long-click listener is set on every bind, which replaces whatever listener a
        // recycled row carried.
        cardView.setOnLongClickListener(onLongClickListener);

        if(data.Bypassed){
            if(viewsEnabled){ bypassed.setImageResource(R.drawable.zone_bypassed_blue); }
            else{ bypassed.setImageResource(R.drawable.zone_bypassed_blue_disabled); }
        } else {
            if(viewsEnabled){ bypassed.setImageResource(R.drawable.zone_bypassed_grey); }
            else{ bypassed.setImageResource(R.drawable.zone_bypassed_grey_disabled); }
        }

        // Status is compared as a string, so it must not be null; "1" gives the red ready icon,
        // and any other value, such as "0", gives the green one.
        if(data.Status.equals("1")){
            if(viewsEnabled){ active.setImageResource(R.drawable.zone_ready_red); }
            else{ active.setImageResource(R.drawable.zone_ready_red_disabled); }
        } else {
            if(viewsEnabled){ active.setImageResource(R.drawable.zone_ready_green); }
            else{ active.setImageResource(R.drawable.zone_ready_green_disabled); }
        }

        //set background colour
        if(data.ZoneSupervisionFault){
            // A supervision fault takes precedence: a zone with both faults gets the supervision
            // colour, and only a low battery on its own gets the battery colour.
            cardView.setCardBackgroundColor(cardColorSupervisionFault);
        } else if(data.ZoneBatteryLow){
            cardView.setCardBackgroundColor(cardColorBatteryFault);
        }else{
            cardView.setCardBackgroundColor(cardColorDefault);
        }

        // Clearing the click listener when neither fault is set stops a recycled row from keeping
        // the listener of a faulty zone it showed before.
        if(data.ZoneBatteryLow || data.ZoneSupervisionFault){
            cardView.setOnClickListener(onClickListener);
        } else{
            cardView.setOnClickListener(null);
        }
    }
    //endregion
}
