/*
 * Binds one zone display item to a card in a RecyclerView list. The constructor looks up the card,
 * the two texts and the three status icons once, and setViewValues fills them on each bind. Every
 * visual choice combines the item's flags with the isEnabled argument, so each icon picks from
 * four drawables and the texts from two colors.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsFkbZoneDisplayItem;

public class IdsFkbZoneItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Static, so all holders share these two colors; each constructor reloads them from its own
     * view's resources, and the most recent construction sets the values every holder uses.
     */
    private static int textColorDisabled;
    private static int textColorEnabled;

    private CardView cardView;
    private TextView zoneName;
    private TextView zoneNumber;
    private ImageView zoneAlarmed;
    private ImageView bypassed;
    private ImageView active;

    public IdsFkbZoneItemViewHolder(View itemView) {
        super(itemView);

        textColorDisabled = itemView.getResources().getColor(R.color.zoneDisplayTextDisabled);
        textColorEnabled = itemView.getResources().getColor(R.color.zoneDisplayTextEnabled);

        cardView = itemView.findViewById(R.id.rhinoZoneDisplayItem_card_view);
        zoneNumber = itemView.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneNumber);
        zoneName = itemView.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneName);
        zoneAlarmed = itemView.findViewById(R.id.rhinoZoneDisplayItem_radioButton_zoneAlarmed);
        bypassed = itemView.findViewById(R.id.rhinoZoneDisplayItem_radioButton_bypassed);
        active = itemView.findViewById(R.id.rhinoZoneDisplayItem_button_active);
    }

    /**
     * Wraps an already inflated row view; despite the parameter name, it becomes the holder's item
     * view.
     */
    public static IdsFkbZoneItemViewHolder newInstance(View parent) {
        return new IdsFkbZoneItemViewHolder(parent);
    }

    /**
     * Note the listener order: long-click first, then click. Example: an item with Alarmed true
     * bound with isEnabled false shows zone_alarmed_red_disabled, and both texts take the disabled
     * color.
     */
    public void setViewValues(IdsFkbZoneDisplayItem item, boolean isEnabled, View.OnLongClickListener listener, View.OnClickListener clickListener) {
        if(isEnabled) {
            zoneName.setTextColor(textColorEnabled);
            zoneNumber.setTextColor(textColorEnabled);
        } else {
            zoneName.setTextColor(textColorDisabled);
            zoneNumber.setTextColor(textColorDisabled);
        }
        // Concatenating with an empty string gives the text form of ZoneNumber; an int passed
        // straight to setText would be treated as a string resource ID.
        zoneNumber.setText("" + item.ZoneNumber);
        zoneName.setText(item.ZoneName);
        if(item.Alarmed) {
            if (isEnabled)
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red);
            else
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_red_disabled);
        } else {
            if (isEnabled)
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green);
            else
                zoneAlarmed.setImageResource(R.drawable.zone_alarmed_green_disabled);
        }

        //Set onLongClickListener
        cardView.setOnLongClickListener(listener);
        // Both listeners are replaced on every bind, so a recycled card never keeps the handlers
        // of the row it showed before; a null argument leaves that gesture with no handler.
        cardView.setOnClickListener(clickListener);

        //Set Image for "Bypassed"
        if (item.Bypassed) {
            if (isEnabled)
                bypassed.setImageResource(R.drawable.zone_bypassed_blue);
            else
                bypassed.setImageResource(R.drawable.zone_bypassed_blue_disabled);
        } else {
            if (isEnabled)
                bypassed.setImageResource(R.drawable.zone_bypassed_grey);
            else
                bypassed.setImageResource(R.drawable.zone_bypassed_grey_disabled);
        }

        //Set Image for "Active"
        if (item.IsActive) {
            if (isEnabled)
                active.setImageResource(R.drawable.zone_ready_red);
            else
                active.setImageResource(R.drawable.zone_ready_red_disabled);
        } else {
            if (isEnabled)
                active.setImageResource(R.drawable.zone_ready_green);
            else
                active.setImageResource(R.drawable.zone_ready_green_disabled);
        }
    }
}
