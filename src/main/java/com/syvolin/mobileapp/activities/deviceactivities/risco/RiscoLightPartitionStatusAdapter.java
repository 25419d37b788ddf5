/*
 * Shows one Risco light panel partition's status on top of BasePartitionStatusAdapter. The
 * constructor hooks the base's changeBackground view to an image-pick dialog, whose result goes to
 * the base OnPickResultDo. SetAdapterData stores the partition response and then drives the base's
 * area, alarm, armed, AC and battery displays from it and from the panel status. getAdapterData
 * and mustReset read back the stored response.
 */
package com.syvolin.mobileapp.activities.deviceactivities.risco;

import android.content.Context;
import android.view.View;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.BasePartitionStatusAdapter;
import com.syvolin.mobileapp.models.deviceModels.risco.RiscoLightPanelStatus;
import com.syvolin.mobileapp.models.deviceModels.risco.RiscoLightPartitionStatusResponseObject;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

public class RiscoLightPartitionStatusAdapter extends BasePartitionStatusAdapter {

    //region 'Member Variables'---------------------------------------------------------------------------------------------------------------------------------
    private RiscoLightPartitionStatusResponseObject adapterData;
    //endregion

    //region 'Constructors'-------------------------------------------------------------------------------------------------------------------------------------
    public RiscoLightPartitionStatusAdapter(Context context, View view, final RiscoLightPanelActivity.ControlsSectionFragment parent, long deviceID, int partition, final String partitionName) {
        super(context, view, deviceID, partition, partitionName);

        changeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is shown through the parent fragment's FragmentManager, and the
                // picked result is handed unchanged to the base class.
                PickImageDialog.build(new PickSetup()).setOnPickResult(new IPickResult() {
                    @Override
                    public void onPickResult(PickResult r) {
                        RiscoLightPartitionStatusAdapter.super.OnPickResultDo(r);
                    }
                }).show(parent.getFragmentManager());
            }
        });
    }
    //endregion

    //region 'SetAdapterData'-----------------------------------------------------------------------------------------------------------------------------------
    public void SetAdapterData(RiscoLightPartitionStatusResponseObject data, RiscoLightPanelStatus panelStatus) {
        // Null data is ignored, which leaves the previous response and displays in place.
        if(data == null){
            return;
        }

        adapterData = data;
        SetArea();

        // Only one alarm is shown, in a fixed priority of panic, then medical, silent and fire; a
        // partition with both the fire and panic flags shows "Panic Alarm".
        if(data.PanicAlarmed){
            super.SetAlarm("Panic Alarm");
        } else if(data.MedicalAlarmed){
            super.SetAlarm("Medical Alarm");
        } else if(data.SilentAlarmed){
            super.SetAlarm("Silent Alarm");
        } else if(data.FireAlarmed){
            super.SetAlarm("Fire Alarm");
        } else{
            super.HideAlarm();
        }

        //Set armed status
        if(data.AwayArmed){
            // Away arming wins over stay arming, and with neither flag set the partition shows a
            // green Disarmed.
            super.SetArmedStatus(R.color.awayarm_red, R.drawable.circle_red, "Away Armed");
        } else if(data.StayArmed1){
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed");
        } else{
            super.SetArmedStatus(R.color.disarm_green, R.drawable.circle_green, "Disarmed");
        }

        // A missing panel status counts as no AC or battery failure.
        super.SetAcStatus((panelStatus != null && panelStatus.AcFail));
        super.SetBatteryStatus((panelStatus != null && panelStatus.BattFail));
    }
    //endregion

    //region 'GetAdapterData'-----------------------------------------------------------------------------------------------------------------------------------
    public RiscoLightPartitionStatusResponseObject getAdapterData() {
        return adapterData;
    }
    //endregion

    //region 'mustReset'----------------------------------------------------------------------------------------------------------------------------------------
    public boolean mustReset(){
        // Before any data has been set there is nothing to reset, so false is returned.
        if(adapterData != null){
            return adapterData.ResetRequired;
        }
        return false;
    }
    //endregion
}
