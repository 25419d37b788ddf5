/*
 * Renders one partition's status card for an X-series panel from a status response that covers the
 * whole panel, building on the shared base partition adapter. The constructor wires the background
 * button to an image picker, whose result goes to the base class's OnPickResultDo. SetAdapterData
 * picks this partition's entry from the response. It then sets the card's alarm and arming state
 * from that entry, and its error, AC and battery state from the response's panel-wide flags.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids.xseries;

import android.content.Context;
import android.view.View;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.BasePartitionStatusAdapter;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsPanelStatusResponseObject;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

public class IdsXseriesPartitionStatusAdapter extends BasePartitionStatusAdapter {

    protected IdsXseriesPartitionStatusAdapter(Context context, View itemView, IdsXseriesPanelActivity.ControlsSectionFragment parent,
                                               long deviceId, int partitionNumber, String partitionName) {

        super(context, itemView, deviceId, partitionNumber, partitionName);

        // Tapping the background button opens the image picker through the parent fragment's
        // fragment manager, and the picked result is handed to OnPickResultDo as it is.
        changeBackground.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PickImageDialog.build(new PickSetup())
                        .setOnPickResult(new IPickResult() {
                            @Override
                            public void onPickResult(PickResult r) {
                                OnPickResultDo(r);
                            }
                        })
                        .show(parent.getFragmentManager());
            }
        });
    }

    public void SetAdapterData(IdsPanelStatusResponseObject response, int partitionNumber)
    {
        // Partition numbers start at 1
        if (response == null || response.Partitions == null || partitionNumber == 0)
            return;

        // Partition 1 reads list index 0 and partition 2 reads index 1; a number larger than the
        // list size throws IndexOutOfBoundsException.
        IdsPanelStatusResponseObject.PartitionStatus partData = response.Partitions.get(partitionNumber-1);

        SetArea();

        if (partData.IsAlarmed)
            SetAlarm("Alarmed");
        else
            HideAlarm();

        // External tamper is checked before siren tamper. Panel tamper and keypad fail are checked
        // separately, so one update can call SetError more than once.
        if(response.ExternalTamper)
            SetError("External Tamper");
        else if(response.SirenTamper)
            SetError("Siren Tamper");

        if (response.PanelTamper)
            SetError("Panel Tamper");

        if (response.KeypadFail)
            SetError("Keypad Fail");
        else if (!response.ExternalTamper && !response.SirenTamper && !response.PanelTamper)
            HideError();

        // Stay armed is tested before full armed, so a partition reporting both is shown as Stay
        // Armed.
        if (partData.IsStayArmed)
            SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed");
        else if (partData.IsFullArmed)
            SetArmedStatus(R.color.awayarm_red, R.drawable.circle_red, "Away Armed");
        else
            SetArmedStatus(R.color.disarm_green, R.drawable.circle_green, "Disarmed");

        SetAcStatus(response.AcFail);
        SetBatteryStatus(response.BattFail);
    }
}
