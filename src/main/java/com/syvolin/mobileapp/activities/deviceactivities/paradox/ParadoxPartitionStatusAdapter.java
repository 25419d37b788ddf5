/*
 * Fills a partition status card from a compact panel status response, building on the base
 * partition card. The constructor makes the card's change-background control open an image picker
 * and hands the picked image to the base class. SetAdapterData picks partition 1 or 2 from the
 * response and sets the card's alarm, delay, arm state and panel AC and battery indicators.
 */
package com.syvolin.mobileapp.activities.deviceactivities.paradox;

import android.content.Context;
import android.view.View;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.BasePartitionStatusAdapter;
import com.syvolin.mobileapp.models.deviceModels.paradox.ParadoxCompactStatusResponseObject;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

public class ParadoxPartitionStatusAdapter extends BasePartitionStatusAdapter {

    protected ParadoxPartitionStatusAdapter(Context context, View cardView, ParadoxPanelActivity.ControlsSectionFragment parent, long deviceId, int partition, String title) {
        super(context, cardView, deviceId, partition, title);

        // The picker dialog is shown with the parent fragment's fragment manager, and its result
        // goes to the base class's pick handling.
        changeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickImageDialog.build(new PickSetup())
                        .setOnPickResult(new IPickResult() {
                            @Override
                            public void onPickResult(PickResult r) {
                                ParadoxPartitionStatusAdapter.super.OnPickResultDo(r);
                            }
                        }).show(parent.getFragmentManager());
            }
        });
    }

    /**
     * Does nothing for a null status or for any partition other than 1 or 2, so the card keeps
     * whatever it showed before.
     */
    public void SetAdapterData(ParadoxCompactStatusResponseObject status, int partition) {
        if(status == null)
            return;

        ParadoxCompactStatusResponseObject.PartitionStatus pS;

        if (partition == 1)
            pS = status.Partition1Status;
        else if (partition == 2)
            pS = status.Partition2Status;
        else
            return;

        super.SetArea();

        if (pS.IsWasInAlarm)
            super.SetAlarm("Alarmed");
        else
            super.HideAlarm();

        // Exit delay is checked first, so if both delays are set only the exit delay is shown.
        if (pS.ExitDelay)
            super.SetError("Exit Delay Active");
        else if (pS.EntryDelay)
            super.SetError("Entry Delay Active");
        else
            super.HideError();

        // The checks run in order stay, sleep, then full. So if ArmIndicator, StayArmIndicator and
        // SleepArmIndicator are all true, the card shows Stay Armed. Without ArmIndicator, the
        // card is Disarmed whatever the other flags say.
        if (pS.ArmIndicator && pS.StayArmIndicator)
            super.SetArmedStatus(
                    R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed");
        else if (pS.ArmIndicator && pS.SleepArmIndicator)
            super.SetArmedStatus(
                    R.color.panelStatusBlueLight, R.drawable.circle_blue, "Sleep Armed");
        else if (pS.ArmIndicator)
            super.SetArmedStatus(
                    R.color.awayarm_red, R.drawable.circle_red, "Full Armed");
        else
            super.SetArmedStatus(
                    R.color.disarm_green, R.drawable.circle_green, "Disarmed");

        // AC and battery troubles come from the panel-wide status, so both partition cards show
        // the same values.
        super.SetAcStatus(status.PanelStatus.AcFailureTrouble);
        super.SetBatteryStatus(status.PanelStatus.NoOrLowBatteryTrouble);
    }
}
