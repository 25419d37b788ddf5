/*
 * Lists a fixed number of remote outputs in a RecyclerView, each row with a name, a number and an
 * on/off switch, plus an optional header row at position 0. The constructor builds outputs 1..n
 * with names from DeviceRepository and marks all of them enabled. The setters then overwrite the
 * on states and per-output enabled flags by index. Switch changes send an on/off command to the
 * parent fragment, and long presses report the output to it. A row's switch is enabled only when
 * both the adapter-wide isEnabled and that output's own flag are true.
 */
package com.syvolin.mobileapp.activities.deviceactivities.rhino;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.adapters.ZoneHeaderViewHolder;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino832OutputStatusItem;
import com.syvolin.mobileapp.models.deviceModels.rhino.RhinoRemoteOutputDisplayItem;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;

import java.util.ArrayList;
import java.util.List;

public class RhinoRemoteOutputAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so every adapter instance and view holder shares these colours, and each constructor
     * call overwrites them.
     */
    private static int textColorEnabled;
    private static int textColorDisabled;
    private List<RhinoRemoteOutputDisplayItem> mItemList;
    /**
     * Parallel to mItemList: index i is the enabled flag of output i+1.
     */
    private List<Boolean> mItemEnabledList;
    /**
     * Fixed at construction; the setters loop over this count, not over the size of the list
     * passed in.
     */
    private int mNumberOfOutputs;
    private Boolean isEnabled = false;
    /**
     * Receives switch commands and long presses, and supplies the resources used for the text
     * colours.
     */
    private RhinoPanelActivity.RemoteOutputSectionFragment mParent;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Set in the constructor; each adapter keeps its own value.
     */
    private boolean headerEnabled = false;

    public RhinoRemoteOutputAdapter(Context context,
                                    long deviceId,
                                    int numberOfOutputs,
                                    RhinoPanelActivity.RemoteOutputSectionFragment clickListener,
                                    boolean hasPaddedHeader){
        mParent = clickListener;
        mNumberOfOutputs = numberOfOutputs;
        mItemList = new ArrayList<>(mNumberOfOutputs);
        mItemEnabledList = new ArrayList<>(mNumberOfOutputs);

        DeviceRepository devRepo = new DeviceRepository(context);

        for(int i = 1; i <= mNumberOfOutputs; i++){
            String outputName = devRepo.getOutputName(deviceId, i);
            mItemList.add(new RhinoRemoteOutputDisplayItem(i, outputName));
            mItemEnabledList.add(true);
        }

        headerEnabled = hasPaddedHeader;

        // Fragment.getResources needs the fragment to be attached to a context, so the adapter
        // must be built after attachment.
        textColorDisabled = mParent.getResources().getColor(R.color.zoneDisplayTextDisabled);
        textColorEnabled = mParent.getResources().getColor(R.color.zoneDisplayTextEnabled);
    }

    /**
     * newStatus must hold at least mNumberOfOutputs entries; extra entries are ignored, and fewer
     * throw IndexOutOfBoundsException.
     */
    public void SetAdapterData(List<Boolean> newStatus){
        for(int i = 0; i < mNumberOfOutputs; ++i){
            mItemList.get(i).On = newStatus.get(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Missing entries default to true. With 4 outputs and enabledSet [false, true], the result is
     * [false, true, true, true], and a null set gives all true. No change notification is sent
     * here.
     */
    public void SetAdapterItemConfig(List<Boolean> enabledSet) {
        //Initialize new enabled list
        mItemEnabledList = new ArrayList<>(mNumberOfOutputs);

        for (int i = 0; i < mNumberOfOutputs; ++i) {
            if((enabledSet != null) && (i < enabledSet.size())){
                mItemEnabledList.add(enabledSet.get(i));
            } else {
                mItemEnabledList.add(true);
            }
        }
    }

    /**
     * Updates the on state and the enabled flag together; set() works because the enabled list
     * always holds exactly mNumberOfOutputs entries.
     */
    public void SetAdapterData832(List<Rhino832OutputStatusItem> newValues){
        for(int i = 0; i < mNumberOfOutputs; ++i){
            mItemList.get(i).On = newValues.get(i).Status;
            mItemEnabledList.set(i, newValues.get(i).Enabled);
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row; while false, every switch is disabled whatever its own flag says.
     */
    public void SetViewsEnabled(Boolean enable){
        isEnabled = enable;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            //inflate your layout and pass it to view holder
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rhino_remote_output_display_item, parent, false);
            return new RemoteOutputItemViewHolder(view);
        } else if (headerEnabled && viewType == TYPE_HEADER) {
            //inflate your layout and pass it to view holder
            return ZoneHeaderViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_display_header_rhino, parent, false));
        }
        // Any other view type throws, as does TYPE_HEADER when the header is off.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof RhinoRemoteOutputAdapter.RemoteOutputItemViewHolder) {
            final RhinoRemoteOutputAdapter.RemoteOutputItemViewHolder itemHolder =
                    (RhinoRemoteOutputAdapter.RemoteOutputItemViewHolder) holder;
            final RhinoRemoteOutputDisplayItem thisItem = getItem(position);

            // The listener ignores isChecked and works from the item's own state.
            CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Command 2 is sent when the output is currently on and 1 when it is off. On
                    // is flipped locally before the callback, so an item that was on becomes off
                    // and sends 2, and the next status update overwrites it.
                    int command = thisItem.On ? 2 : 1;
                    thisItem.On = !thisItem.On;
                    mParent.RemoteOutputCommandClicked(thisItem.OutputNumber, thisItem.OutputName, command);
                }
            };

            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if(headerEnabled){
                        // With the header on, position 2 reports output 2; with it off, it reports
                        // output 3.
                        mParent.onOutputLongPressed(position, getItem(position).OutputName, getItem(position).On);
                    } else {
                        mParent.onOutputLongPressed((position + 1), getItem(position).OutputName, getItem(position).On);
                    }

                    return true;
                }
            };

            // With the adapter disabled, the per-output flag is not read at all.
            if(!isEnabled) {
                itemHolder.setViewValues(thisItem, false, checkedChangeListener, longClickListener);
            } else {
                // The header offset is removed so the position indexes the enabled list the same
                // way getItem indexes the items.
                itemHolder.setViewValues(thisItem, mItemEnabledList.get(headerEnabled ? position - 1 : position), checkedChangeListener, longClickListener);
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty list gives 0 even with the header on.
        if(mItemList == null || mItemList.isEmpty()) return 0;
        else if(headerEnabled){
            return mItemList.size() + 1;
        } else {
            return mItemList.size();
        }
    }

    public RhinoRemoteOutputDisplayItem getItem(int position) {
        if(headerEnabled){
            return mItemList.get(position - 1);
        } else {
            return mItemList.get(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return headerEnabled && position == 0;
    }

    //region View Holder

    public class RemoteOutputItemViewHolder extends RecyclerView.ViewHolder {
        private Switch onOffSwitch;
        private TextView outputNumber;
        private TextView outputName;
        private CardView cardView;

        /**
         * Looks up the row's views once so rebinds only set values.
         */
        RemoteOutputItemViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.rhinoRemoteOutputDisplayItem_card_view);
            this.outputNumber = itemView.findViewById(R.id.rhinoRemoteOutputDisplayItem_textView_outputNumber);
            this.outputName = itemView.findViewById(R.id.rhinoRemoteOutputDisplayItem_textView_outputName);
            this.onOffSwitch = itemView.findViewById(R.id.rhinoRemoteOutputDisplayItem_switch_toggle);
        }

        void setViewValues(RhinoRemoteOutputDisplayItem input,
                           boolean onOffSwitchIsEnabled,
                           CompoundButton.OnCheckedChangeListener onCheckedChangeListener,
                           View.OnLongClickListener longClickListener) {
            // Text is dimmed whenever the switch is disabled, from either the adapter-wide state
            // or the output's own flag.
            if(onOffSwitchIsEnabled){
                this.outputName.setTextColor(textColorEnabled);
                this.outputNumber.setTextColor(textColorEnabled);
            } else {
                this.outputName.setTextColor(textColorDisabled);
                this.outputNumber.setTextColor(textColorDisabled);
            }

            this.outputNumber.setText(String.valueOf(input.OutputNumber));
            this.outputName.setText(String.valueOf(input.OutputName));

            this.onOffSwitch.setEnabled(onOffSwitchIsEnabled);
            // The listener is detached before setChecked so that restoring the state during a
            // rebind does not fire a command, then reattached for user taps.
            this.onOffSwitch.setOnCheckedChangeListener(null);
            this.onOffSwitch.setChecked(input.On);
            this.onOffSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

            // Long press is attached to the whole card rather than to the switch.
            cardView.setOnLongClickListener(longClickListener);
        }
    }

    //endregion
}
