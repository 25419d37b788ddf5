/*
 * Fills a partition status panel held by BasePartitionStatusAdapter from a status response, and
 * lets the user pick a background image for it. The constructor wires the inherited
 * changeBackground view to an image-picker dialog and passes the picked result back to the base
 * class. SetAdapterData maps the response flags onto the base class's alarm, error, armed, AC and
 * battery setters.
 */
package com.syvolin.mobileapp.activities.deviceactivities.dscPower;

import android.content.Context;
import android.view.View;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.BasePartitionStatusAdapter;
import com.syvolin.mobileapp.models.deviceModels.dsc.power.DscPowerPartitionStatusResponseObject;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

public class DscPowerPartitionStatusAdapter extends BasePartitionStatusAdapter {
    protected DscPowerPartitionStatusAdapter(Context context, View rootView, DscPowerPanelActivity.ControlsSectionFragment parent,
                                             long deviceId, int partition, String partitionName) {
        super(context, rootView, deviceId, partition, partitionName);

        // changeBackground is inherited, so it can only be used once the super constructor has
        // run.
        changeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickImageDialog.build(new PickSetup())
                        .setOnPickResult(new IPickResult() {
                            @Override
                            public void onPickResult(PickResult pickResult) {
                                // The qualified super is needed because a plain super inside the
                                // anonymous IPickResult would refer to that object's own
                                // superclass.
                                DscPowerPartitionStatusAdapter.super.OnPickResultDo(pickResult);
                            }
                        })
                        .show(parent.getFragmentManager());
            }
        });
    }

    public void SetAdapterData(DscPowerPartitionStatusResponseObject partitionStatus, int partition){
        // A null response returns early and leaves the panel showing its previous values.
        if (partitionStatus == null) return;
        // Only the first entry of Partitions is read, so the response must hold at least one entry
        // or get throws.
        DscPowerPartitionStatusResponseObject.PartitionStatusItem partitionStatusItem = partitionStatus.Partitions.get(0);

        super.SetArea();

        //deterime whether partition should be text 'alarmed'
        if (partitionStatusItem.Alarmed)
            super.SetAlarm("Alarmed");
        else super.HideAlarm();

        //determine whether partition should have "Exit Delay Active" text
        if (partitionStatusItem.IsBusy)
            super.SetError("Exit Delay Active");
        else super.HideError();

        //determine arm/disarm status colours and text of partition
        if (partitionStatusItem.StayArmed) {
            // Stay armed is tested before away armed, so a status with both flags set shows Stay
            // Armed. If neither flag is set, the partition shows Disarmed.
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed");
        } else if (partitionStatusItem.AwayArmed) {
            super.SetArmedStatus(R.color.awayarm_red, R.drawable.circle_red, "Away Armed");
        } else {
            super.SetArmedStatus(R.color.disarm_green, R.drawable.circle_green, "Disarmed");
        }

        // AC and battery failures come from fields of the whole response, not from the partition
        // item.
        super.SetAcStatus(partitionStatus.AcFail);
        super.SetBatteryStatus(partitionStatus.BattFail);
    }
}
