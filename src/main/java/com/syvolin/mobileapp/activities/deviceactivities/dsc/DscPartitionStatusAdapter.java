/*
 * Fills the shared partition status views of BasePartitionStatusAdapter from a DSC partition
 * status response and lets the user pick a background image for the partition. SetAdapterData sets
 * the area, alarm banner, delay banner, arm state and AC state in turn, and each step picks one
 * message by a fixed precedence.
 */
package com.syvolin.mobileapp.activities.deviceactivities.dsc;

import android.content.Context;
import android.view.View;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.BasePartitionStatusAdapter;
import com.syvolin.mobileapp.models.deviceModels.dsc.neo.DscPartitionStatusResponseObject;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

public class DscPartitionStatusAdapter extends BasePartitionStatusAdapter {
    protected DscPartitionStatusAdapter(Context context, View parentView, final DscPanelActivity.ControlsSectionFragment parent, long deviceID, int partition, String partitionName) {
        super(context, parentView, deviceID, partition, partitionName);

        // The chosen image is passed to OnPickResultDo in the base class; the dialog is shown
        // through the parent fragment's FragmentManager.
        changeBackground.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PickSetup setup = new PickSetup();
                PickImageDialog.build(setup).setOnPickResult(new IPickResult() {
                    @Override
                    public void onPickResult(PickResult pickResult) {
                        OnPickResultDo(pickResult);
                    }
                }).show(parent.getFragmentManager());
            }
        });
    }

    public void SetAdapterData(DscPartitionStatusResponseObject status) {
        // A null status leaves all views as they were.
        if(status == null)
            return;

        super.SetArea();

        // Alarms in memory take precedence over a fire alarm, so when both are set the banner
        // reads "Alarmed".
        if(status.AlarmsInMemory)
            super.SetAlarm("Alarmed");
        else if (status.FireAlarm)
            super.SetAlarm("Fire Alarm");
        else
            super.HideAlarm();

        // Exit delay is checked before entry delay, so only one delay message shows at a time.
        if(status.ExitDelayInprogress)
            super.SetError("Exit Delay Active");
        else if (status.EntryDelayInProgress)
            super.SetError("Entry Delay Active");
        else
            super.HideError();

        // Stay armed is tested before away armed; with neither flag set, the partition shows as
        // disarmed in green.
        if(status.StayArmed) {
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed");
        } else if(status.AwayArmed) {
            super.SetArmedStatus(R.color.awayarm_red, R.drawable.circle_red, "Fully Armed");
        } else {
            super.SetArmedStatus(R.color.disarm_green, R.drawable.circle_green, "Disarmed");
        }

        super.SetAcStatus(status.PowerTrouble);
    }
}
