/*
 * Shows a list of MyDevice records as rows with name, type name, hex-formatted serial number and a
 * picture chosen by device type id. SetAdapterData swaps in the caller's list, and the
 * RecyclerView callbacks inflate my_device_item rows and bind one record per row. Each row's view
 * holder keeps the device last bound to it, and its long-press listener reads that device to open
 * ZoneOptionsDialogFragment through the adapter's FragmentManager, unless the host activity is
 * finishing.
 */
package com.syvolin.mobileapp.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.Global;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.utils.Utils;
import com.syvolin.mobileapp.utils.dialogs.ZoneOptionsDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class MyDevicesRecyclerAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Activity mContext;
    private List<MyDevice> mItemList;
    private final FragmentManager mFragmentManager;



    public MyDevicesRecyclerAdapter(Activity context, FragmentManager fragmentManager) {
        this.mContext = context;
        this.mItemList = new ArrayList<>();
        this.mFragmentManager = fragmentManager;
    }

    /**
     * The previous list is emptied in place, then the field points at the caller's list itself
     * rather than a copy, so later edits the caller makes to that list show up in the rows.
     */
    public void SetAdapterData(ArrayList<MyDevice> list)
    {
        mItemList.clear();
        mItemList = list;
    }
    public void ClearData()
    {
        this.SetAdapterData(new ArrayList<MyDevice>());
    }

    public boolean isEmpty() {
        return mItemList.isEmpty();
    }
    /**
     * Returns null instead of throwing when position is negative or at or beyond the list size,
     * for example position 3 on a three-item list.
     */
    public MyDevice getItem(int position)
    {
        if (mItemList != null && mItemList.size() > position && position >= 0)
            return mItemList.get(position);
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_device_item, parent, false);
        if(view == null) {
            throw new NullPointerException("View was no found");
        }
        return new MyDevicesRecyclerAdapter.MyDeviceItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever builds MyDeviceItemViewHolder.
        MyDevicesRecyclerAdapter.MyDeviceItemViewHolder viewHolder = (MyDevicesRecyclerAdapter.MyDeviceItemViewHolder) holder;

        viewHolder.setViewValues(mItemList.get(position));
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    public class MyDeviceItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView txtName;
        private TextView txtType;
        private TextView txtSn;
        private View.OnLongClickListener longClickListener;
        /**
         * Set on every bind, so the long-press listener, which is created once per holder, opens
         * the dialog for whichever device the recycled row currently shows.
         */
        private MyDevice device;

        public MyDeviceItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.my_device_item_ImageView);
            txtName = itemView.findViewById(R.id.my_device_item_textView_name);
            txtType = itemView.findViewById(R.id.my_device_item_textView_type);
            txtSn = itemView.findViewById(R.id.my_device_item_textView_sn);
            this.longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A new dialog is built on each long press from the bound device, but it is
                    // only shown while the host activity is not finishing.
                    ZoneOptionsDialogFragment dialog = ZoneOptionsDialogFragment.newInstance(device.deviceId, device.name, device.deviceTypeId);
                    if (!mContext.isFinishing()) {
                        dialog.show(mFragmentManager, "DeviceOptionsDialog");
                    }
                    // Returning false leaves the long press unconsumed by this listener.
                    return false;
                }
            };
            itemView.setOnLongClickListener(longClickListener);
        }

        public void setViewValues(MyDevice device) {
            this.device = device;
            txtName.setText(device.name);
            txtType.setText(device.deviceTypeName);
            txtSn.setText(Utils.GetHexSerialNumber(device.serialNo));
            // Rhino816 and Rhino832 share one picture; any type id not matched by these checks,
            // including unknown ones, gets the falcon drawable.
            if(device.deviceTypeId == Global.DeviceTypeId_Rhino68){
                imageView.setImageResource(R.drawable.r68);
            }
            else if(device.deviceTypeId == Global.DeviceTypeId_Rhino816 || device.deviceTypeId == Global.DeviceTypeId_Rhino832){
                imageView.setImageResource(R.drawable.r816);
            }
            else if(device.deviceTypeId == Global.DeviceTypeId_Rhino232){
                imageView.setImageResource(R.drawable.r232);
            }
            else
            {
                imageView.setImageResource(R.drawable.falcon);
            }
        }
    }
}
