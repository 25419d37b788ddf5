/*
 * Shows two device status cards in a RecyclerView built from a TxcStatusResponse: AC power on or
 * off, and the system voltage. SetAdapterData replaces the list with exactly these two
 * ZoneItemConfig rows and colors each card green or red. The view holder draws each card in normal
 * or greyed style depending on the adapter-wide enabled flag, which setEnabled changes for all
 * rows at once.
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
import com.syvolin.mobileapp.models.deviceModels.rhino.TxcStatusResponse;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FalconStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Context mContext;
    private List<ZoneItemConfig> mItemList;
    private Boolean isEnabled;

    /**
     * Non-static inner class that resolves its colors and drawables from the adapter's mContext at
     * construction; TextWhite and TextGrey are color values, and BackgroundColorResourceId holds a
     * resolved color, not an id.
     */
    public class ZoneItemConfig
    {
        public int TextWhite;
        public int TextGrey;
        public Drawable ImageDrawable;
        public Drawable ImageDrawableDisabled;
        public  int BackgroundColorResourceId;
        public String Message;

        public ZoneItemConfig(int drawableId, int drawableIdDisabled, int backgroundColorResourceId, String message){
            TextWhite = mContext.getResources().getColor(R.color.textColorWhite);
            TextGrey = mContext.getResources().getColor(R.color.textColorGrey);
            ImageDrawable = mContext.getResources().getDrawable(drawableId);
            ImageDrawableDisabled = mContext.getResources().getDrawable(drawableIdDisabled);
            BackgroundColorResourceId = mContext.getResources().getColor(backgroundColorResourceId);
            Message = message;
        }
    }

    public FalconStatusAdapter(Context context)
    {
        mContext = context;
        isEnabled = true;
        mItemList = new ArrayList<>();
    }

    /**
     * Position 0 is always the AC card and position 1 the battery card. The caller must notify the
     * adapter afterwards, since nothing here does.
     */
    public void SetAdapterData(TxcStatusResponse response){
        mItemList.clear();
        // Both AC states use the same power drawables; only the card color and message differ.
        if(response.AC) {
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_power, R.drawable.panel_status_power_grey, R.color.panelStatusGreenLight, "AC Power ON"));
        } else {
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_power, R.drawable.panel_status_power_grey, R.color.falconInputLowRed, "AC Power OFF"));
        }

        // A missing or empty SystemVoltage counts as 0.0; otherwise the last character is dropped
        // before parsing. A one-character value leaves an empty string and a non-numeric one
        // fails, and in both cases parseDouble throws NumberFormatException.
        String voltageValue =  (response.SystemVoltage == null || response.SystemVoltage.length() == 0)? "0.0" : response.SystemVoltage.substring(0, response.SystemVoltage.length()-1);
        Double voltage = Double.parseDouble(voltageValue);
        // Formats to one decimal place with HALF_UP rounding and no forced integer digit; for
        // example 12.26 becomes "12.3" and the card reads "12.3v".
        DecimalFormat voltageFormat = new DecimalFormat("#.0");
        voltageFormat.setRoundingMode(RoundingMode.HALF_UP);

        // A value strictly greater than 10.9 is green; exactly 10.9 or less, including the 0.0
        // fallback, is red. The parsed value, not the rounded text, is compared, so 10.94 shows
        // "10.9v" on a green card.
        if(voltage  > 10.9){
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_battery, R.drawable.panel_status_battery_grey, R.color.panelStatusGreenLight, voltageFormat.format(voltage) + "v"));
        } else {
            mItemList.add(new ZoneItemConfig(R.drawable.panel_status_battery, R.drawable.panel_status_battery_grey, R.color.falconInputLowRed, voltageFormat.format(voltage) + "v"));
        }
    }

    public void setEnabled(boolean value){
        isEnabled = value;
        notifyDataSetChanged();
    }

    public boolean isEmpty(){
        return  mItemList.isEmpty();
    }

    public ZoneItemConfig getItem(int position){
        return  mItemList.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.falcon_device_status_item, parent, false);

        if(view == null) {
            throw new NullPointerException("View was no found");
        }

        return FalconStatusItemViewHolder.newInstance(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        FalconStatusItemViewHolder itemViewHolder = (FalconStatusItemViewHolder) holder;
        final ZoneItemConfig model = getItem(position);
        itemViewHolder.setViewValues(model, isEnabled);
    }

    @Override
    public int getItemCount()
    {
        return mItemList == null ? 0 : mItemList.size();
    }

    public static class FalconStatusItemViewHolder  extends RecyclerView.ViewHolder
    {
        private CardView card;
        private ImageView imageView;
        private TextView txtName;

        public FalconStatusItemViewHolder(View view){
            super(view);
            card = view.findViewById(R.id.panel_status_item_card);
            imageView = view.findViewById(R.id.imageView_panelStatus);
            txtName = view.findViewById(R.id.textView_name);
        }

        public static FalconStatusItemViewHolder newInstance(View parent)
        {
            return new FalconStatusItemViewHolder(parent);
        }

        /**
         * Disabled cards swap to the grey drawable and grey text but keep their green or red
         * background; the text is always the row's Message.
         */
        public void setViewValues(ZoneItemConfig model, boolean isEnabled) {
            if(isEnabled){
                imageView.setImageDrawable(model.ImageDrawable);
                txtName.setTextColor(model.TextWhite);
            } else {
                imageView.setImageDrawable(model.ImageDrawableDisabled);
                txtName.setTextColor(model.TextGrey);
            }
            card.setCardBackgroundColor(model.BackgroundColorResourceId);
            txtName.setText(model.Message);
        }
    }
}
