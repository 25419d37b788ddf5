/*
 * Binds one DeviceUserAccess per row of an EasyAdapter list, filling the email, role and partition
 * text views, and opens an options dialog when a row is long-pressed unless that user's Role field
 * equals 1.
 */
package com.syvolin.mobileapp.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.DeviceUserAccess;
import com.syvolin.mobileapp.utils.dialogs.DeviceUserAccessDialogFragment;

import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

@LayoutId(value = R.layout.device_user_item)
public class DeviceUserAccessItemViewHolder extends ItemViewHolder<DeviceUserAccess> implements  View.OnLongClickListener
{
    @ViewId(value = R.id.textView_device_user_email)
    TextView TextViewEmail;
    @ViewId(value = R.id.textView_device_user_role)
    TextView TextViewRole;
    @ViewId(value = R.id.textView_device_user_partitions)
    TextView TextViewPartitions;

    /**
     * Registers the holder itself as the long-click listener for the whole row view, so
     * onLongClick below handles presses anywhere on the item.
     */
    public DeviceUserAccessItemViewHolder(View view){
        super(view);
        view.setOnLongClickListener(this);
    }

    @Override public void onSetValues(DeviceUserAccess item, PositionInfo positionInfo){
        TextViewEmail.setText(item.Email);
        TextViewRole.setText(item.Role());
        TextViewPartitions.setText(item.Partition());
    }



    @Override
    public boolean onLongClick(View v){
        DeviceUserAccess user = getItem();
        // Rows whose Role is 1 get no dialog; returning true still consumes the press.
        if(user.Role == 1) {
            return true;
        }
        // The view's context must be an AppCompatActivity, or both casts throw ClassCastException.
        DeviceUserAccessDialogFragment.newInstance((AppCompatActivity)(v.getContext()), user).show(((AppCompatActivity)(v.getContext())).getSupportFragmentManager(), "DeviceOptionsDialog");
        return true;
    }
}
