/*
 * Shows the high or low state of seven numbered device inputs as cards in a RecyclerView and lets
 * a long-press rename an input. SetAdapterData turns a TxcStatusResponse into seven ZoneItemConfig
 * rows in input order, each with green drawables for a high input and red ones for a low input;
 * binding hands each row, the shared enabled flag and a long-click listener to
 * FalconStatusItemViewHolder. Input names come from a DeviceRepository keyed by deviceId, which
 * setDeviceId must set before data is loaded, and they are read again at every bind, so a rename
 * shows up on the next redraw.
 */
package com.syvolin.mobileapp.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.RenameTypeEnum;
import com.syvolin.mobileapp.models.deviceModels.rhino.TxcStatusResponse;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.utils.dialogs.RenameItemDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class FalconInputAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Stays 0 until setDeviceId is called; every name lookup and rename dialog uses this value.
     */
    private long deviceId;
    private Context mContext;
    private List<ZoneItemConfig> mItemList;
    /**
     * Shared by all rows: true shows the normal drawable and text color, false the disabled ones;
     * starts as true.
     */
    private Boolean isEnabled;
    private DeviceRepository deviceRepo;
    private FragmentManager mFragmentManager;

    /**
     * Non-static inner class: its constructor and getName read the enclosing adapter's mContext,
     * deviceRepo and deviceId, so it can only be created through an adapter instance.
     */
    public class ZoneItemConfig
    {
        public int InputNumber;
        /**
         * TextEnabled and TextDisabled hold resolved color values, not resource ids, taken from
         * the adapter's context when the row is built.
         */
        public int TextEnabled;
        public int TextDisabled;
        public Drawable ImageDrawable;
        public Drawable ImageDrawableDisabled;
        /**
         * Despite the name, this holds the color value resolved from the resource id the
         * constructor received.
         */
        public  int BackgroundColorResourceId;
        public String Message;

        /**
         * Looks the name up in the repository on each call, so the holder sees renames without the
         * list being rebuilt; an empty stored name falls back to the generic label, for example
         * input 3 becomes "Input 3".
         */
        public String getName(int inputNumber){
            String name = deviceRepo.getInputName(deviceId, inputNumber);
            if(name.equals("")) {
                name = "Input " + inputNumber;
            }
            return name;
        }

        public ZoneItemConfig(int inputNumber, int drawableId, int drawableIdDisabled, int backgroundColorResourceId, String message){
            InputNumber = inputNumber;
            TextEnabled = mContext.getResources().getColor(R.color.zoneDisplayTextEnabled);
            TextDisabled = mContext.getResources().getColor(R.color.textColorGrey);
            ImageDrawable = mContext.getResources().getDrawable(drawableId);
            ImageDrawableDisabled = mContext.getResources().getDrawable(drawableIdDisabled);
            BackgroundColorResourceId = mContext.getResources().getColor(backgroundColorResourceId);
            Message = message;
        }
    }

    public FalconInputAdapter(Context context, FragmentManager fragmentManager)
    {
        mContext = context;
        isEnabled = true;
        mItemList = new ArrayList<>();
        deviceRepo = new DeviceRepository(mContext);
        mFragmentManager = fragmentManager;
    }

    /**
     * Rebuilds the list as exactly seven rows, input 1 at position 0 through input 7 at position
     * 6, so position p always shows input p + 1. Nothing here notifies the adapter, so the caller
     * has to. Each Message is fixed at this moment, for example "Input 1 - High" when input 1 is
     * true and has no stored name.
     */
    public void SetAdapterData(TxcStatusResponse response){
        mItemList.clear();
        // A true input uses the green drawables and a "High" suffix, a false one the red drawables
        // and "Low"; the card background is the same light color either way.
        if(response.Input1) {
            mItemList.add(new ZoneItemConfig(1, R.drawable.zone_ready_green, R.drawable.zone_ready_green_disabled, R.color.cardview_light_background, getName(1) + " - High"));
        } else {
            mItemList.add(new ZoneItemConfig(1, R.drawable.zone_ready_red, R.drawable.zone_ready_red_disabled, R.color.cardview_light_background, getName(1) + " - Low"));
        }
        if(response.Input2) {
            mItemList.add(new ZoneItemConfig(2, R.drawable.zone_ready_green, R.drawable.zone_ready_green_disabled, R.color.cardview_light_background, getName(2) + " - High"));
        } else {
            mItemList.add(new ZoneItemConfig(2, R.drawable.zone_ready_red, R.drawable.zone_ready_red_disabled, R.color.cardview_light_background, getName(2) + " - Low"));
        }
        if(response.Input3) {
            mItemList.add(new ZoneItemConfig(3, R.drawable.zone_ready_green, R.drawable.zone_ready_green_disabled, R.color.cardview_light_background, getName(3) + " - High"));
        } else {
            mItemList.add(new ZoneItemConfig(3, R.drawable.zone_ready_red, R.drawable.zone_ready_red_disabled, R.color.cardview_light_background, getName(3) + " - Low"));
        }
        if(response.Input4) {
            mItemList.add(new ZoneItemConfig(4, R.drawable.zone_ready_green, R.drawable.zone_ready_green_disabled, R.color.cardview_light_background, getName(4) + " - High"));
        } else {
            mItemList.add(new ZoneItemConfig(4, R.drawable.zone_ready_red, R.drawable.zone_ready_red_disabled, R.color.cardview_light_background, getName(4) + " - Low"));
        }
        if(response.Input5) {
            mItemList.add(new ZoneItemConfig(5, R.drawable.zone_ready_green, R.drawable.zone_ready_green_disabled, R.color.cardview_light_background, getName(5) + " - High"));
        } else {
            mItemList.add(new ZoneItemConfig(5, R.drawable.zone_ready_red, R.drawable.zone_ready_red_disabled, R.color.cardview_light_background, getName(5) + " - Low"));
        }
        if(response.Input6) {
            mItemList.add(new ZoneItemConfig(6, R.drawable.zone_ready_green, R.drawable.zone_ready_green_disabled, R.color.cardview_light_background, getName(6) + " - High"));
        } else {
            mItemList.add(new ZoneItemConfig(6, R.drawable.zone_ready_red, R.drawable.zone_ready_red_disabled, R.color.cardview_light_background, getName(6) + " - Low"));
        }
        if(response.Input7) {
            mItemList.add(new ZoneItemConfig(7, R.drawable.zone_ready_green, R.drawable.zone_ready_green_disabled, R.color.cardview_light_background, getName(7) + " - High"));
        } else {
            mItemList.add(new ZoneItemConfig(7, R.drawable.zone_ready_red, R.drawable.zone_ready_red_disabled, R.color.cardview_light_background, getName(7) + " - Low"));
        }
    }

    /**
     * Same lookup and fallback as ZoneItemConfig.getName, used here to build each row's Message.
     */
    private String getName(int inputNumber){
        String name = deviceRepo.getInputName(deviceId, inputNumber);
        if(name.equals("")) {
            return "Input " + inputNumber;
        }
        return name;
    }

    /**
     * Rebinds every row so all cards switch between normal and disabled drawables and text colors
     * at once.
     */
    public void setEnabled(boolean value){
        isEnabled = value;
        notifyDataSetChanged();
    }

    public void setDeviceId(long id){
        deviceId = id;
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.falcon_input_status_item, parent, false);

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

        // A new listener is built on every bind and captures this row's model, so a recycled
        // holder always renames the input it currently shows.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The dialog gets the generic label "Input N", the current stored name (which may
                // be empty) and the input number to rename.
                RenameItemDialogFragment dialog = RenameItemDialogFragment.newInstance(deviceId, RenameTypeEnum.Input,"Input " + model.InputNumber, deviceRepo.getInputName(deviceId, model.InputNumber), model.InputNumber);
                dialog.SetOnDoneRenamingCallback(new Runnable() {
                    @Override public void run() {
                        // Redraws right away so the locally saved name shows, then after a 100 ms
                        // delay syncs devices with the server and redraws again once the sync's
                        // callback runs.
                        notifyDataSetChanged();
                        // The no-argument Handler posts to the looper of the thread running this
                        // callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {
                                deviceRepo.SyncDevicesWithServer(new Runnable() {
                                    @Override public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }}, 100);
                    }});
                dialog.show(mFragmentManager, null);
                // Returning false reports the long click as not consumed.
                return false;
            }
        };

        itemViewHolder.setViewValues(model, isEnabled, onLongClickListener);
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
         * The name text comes from getName at bind time, not from Message, so it reflects the
         * latest stored name; the background and long-click listener are set the same way in both
         * states.
         */
        public void setViewValues(ZoneItemConfig model, boolean isEnabled, View.OnLongClickListener onLongClickListener) {
            if(isEnabled){
                imageView.setImageDrawable(model.ImageDrawable);
                txtName.setTextColor(model.TextEnabled);
            } else {
                imageView.setImageDrawable(model.ImageDrawableDisabled);
                txtName.setTextColor(model.TextDisabled);
            }
            card.setCardBackgroundColor(model.BackgroundColorResourceId);
            card.setOnLongClickListener(onLongClickListener);
            txtName.setText(model.getName(model.InputNumber));
        }
    }
}
