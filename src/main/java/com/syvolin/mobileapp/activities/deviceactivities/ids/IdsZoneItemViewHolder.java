/*
 * Binds one zone display item to a RecyclerView card showing its number, name, bypass icon and
 * active icon. The constructor looks up the views once; setViewValues then chooses text colors and
 * icon drawables from the item's Bypassed and IsActive flags crossed with the isEnabled argument,
 * four drawables per icon.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsZoneDisplayItem;

public class IdsZoneItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Shared by all holders of this class and reloaded by every constructor, so the most recently
     * constructed holder's resources decide the colors.
     */
    private static int textColorDisabled;
    private static int textColorEnabled;

    private CardView cardView;
    private TextView zoneName;
    private TextView zoneNumber;
    private ImageView bypassed;
    private ImageView active;

    public IdsZoneItemViewHolder(View itemView) {
        super(itemView);

        textColorDisabled = itemView.getResources().getColor(R.color.zoneDisplayTextDisabled);
        textColorEnabled = itemView.getResources().getColor(R.color.zoneDisplayTextEnabled);

        cardView = itemView.findViewById(R.id.rhinoZoneDisplayItem_card_view);
        zoneNumber = itemView.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneNumber);
        zoneName = itemView.findViewById(R.id.rhinoZoneDisplayItem_textView_zoneName);
        bypassed = itemView.findViewById(R.id.rhinoZoneDisplayItem_radioButton_bypassed);
        active = itemView.findViewById(R.id.rhinoZoneDisplayItem_button_active);
    }

    public static IdsZoneItemViewHolder newInstance(View parent) {
        return new IdsZoneItemViewHolder(parent);
    }

    /**
     * Takes the long-click listener before the click listener. Example: Bypassed true and IsActive
     * false with isEnabled true gives zone_bypassed_blue and zone_ready_green.
     */
    public void setViewValues(IdsZoneDisplayItem item, boolean isEnabled, View.OnLongClickListener listener, View.OnClickListener clickListener) {
        if(isEnabled) {
            zoneName.setTextColor(textColorEnabled);
            zoneNumber.setTextColor(textColorEnabled);
        } else {
            zoneName.setTextColor(textColorDisabled);
            zoneNumber.setTextColor(textColorDisabled);
        }
        // Empty-string concatenation turns ZoneNumber into its text form, avoiding the setText
        // overload that treats an int as a resource ID.
        zoneNumber.setText("" + item.ZoneNumber);
        zoneName.setText(item.ZoneName);
        //Set onLongClickListener
        cardView.setOnLongClickListener(listener);
        // Listeners are replaced on every bind so a recycled card never runs the handlers of a
        // previous row; null removes that gesture's handler.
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
