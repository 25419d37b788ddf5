/*
 * Fills the shared partition status card from the first partition of a Texecom status response.
 * Each SetAdapterData call stores the response and then drives the base class's alarm, error,
 * armed, AC and battery displays. The constructor makes the background button open an image picker
 * whose result goes to the base class. mustReset reads the stored response later to tell whether a
 * reset is required.
 */
package com.syvolin.mobileapp.activities.deviceactivities.texecom;

import android.content.Context;
import android.view.View;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.BasePartitionStatusAdapter;
import com.syvolin.mobileapp.models.deviceModels.texecom.TexecomPanelStatus;
import com.syvolin.mobileapp.models.deviceModels.texecom.TexecomPartitionStatusResponseObject;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

public class TexecomPartitionStatusAdapter extends BasePartitionStatusAdapter {

    private TexecomPartitionStatusResponseObject adapterData;

    public TexecomPartitionStatusAdapter(final Context context, View partitionLayout, final TexecomPanelActivity.ControlsSectionFragment parent, long deviceId, int partition, String partitionName) {
        super(context,partitionLayout,deviceId,partition,partitionName);

        changeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picked image is handed to BasePartitionStatusAdapter.OnPickResultDo, and the
                // dialog is shown through the parent fragment's manager.
                PickImageDialog.build(new PickSetup()).setOnPickResult(new IPickResult() {
                    @Override
                    public void onPickResult(PickResult r) {
                        TexecomPartitionStatusAdapter.super.OnPickResultDo(r);
                    }
                }).show(parent.getFragmentManager());
            }
        });
    }

    public void SetAdapterData(TexecomPartitionStatusResponseObject tempData, TexecomPanelStatus panelStatus)
    {
        // A missing response or partition list leaves the stored data and the shown state
        // unchanged.
        if (tempData == null || tempData.Partitions == null)
        {
            return;
        }

        adapterData = tempData;

        // Only the first partition is read, so Partitions must not be empty or get(0) throws.
        TexecomPartitionStatusResponseObject.PartitionStatus partitionStatus = tempData.Partitions.get(0);

        SetArea();

        // Only one alarm is shown, checked in the order Panic, Burglar, Duress, Medical; for
        // example, Burglar and Medical both set shows Burglar Alarm.
        if (partitionStatus.PanicAlarm)
        {
            super.SetAlarm("Panic Alarm");
        }
        else if (partitionStatus.BurglarAlarm)
        {
            super.SetAlarm("Burglar Alarm");
        }
        else if (partitionStatus.DuressAlarm)
        {
            super.SetAlarm("Duress Alarm");
        }
        else if (partitionStatus.MedicalAlarm)
        {
            super.SetAlarm("Medical Alarm");
        }
        else
        {
            super.HideAlarm();
        }

        // Exit delay takes precedence over entry delay when both are set.
        if (partitionStatus.ExitDelay)
        {
            super.SetError("Exit Delay Active");
        }
        else if ( partitionStatus.EntryDelay)
        {
            super.SetError("Entry Delay Active");
        }
        else
        {
            super.HideError();
        }

        // Away is checked before Stay, so a status with both flags shows Away Armed.
        if (partitionStatus.AwayArmed)
        {
            super.SetArmedStatus(R.color.awayarm_red,R.drawable.circle_red,"Away Armed");
        }
        else if (partitionStatus.StayArmed)
        {
            super.SetArmedStatus(R.color.stayarm_orange,R.drawable.circle_orange,"Stay Armed");
        }
        else
        {
            super.SetArmedStatus(R.color.disarm_green,R.drawable.circle_green,"Disarmed");
        }

        // A null panelStatus counts as no AC fault and, below, as no battery fault.
        super.SetAcStatus(panelStatus != null && panelStatus.AcFail);

        super.SetBatteryStatus(panelStatus != null && panelStatus.BattFail);
    }

    public TexecomPartitionStatusResponseObject getAdapterData() {
        return adapterData;
    }

    /**
     * Returns false until SetAdapterData has stored a response; after that it returns the
     * ResetRequired flag of the first partition.
     */
    public boolean mustReset(){
        return adapterData != null && adapterData.Partitions != null && adapterData.Partitions.get(0) != null && adapterData.Partitions.get(0).ResetRequired;
    }
}
