/*
 * Shows a partition status card for an X-series Fkb panel, using a response object that carries
 * one partition's flags directly. The constructor connects the background button to an image
 * picker that passes its result to OnPickResultDo in the base adapter. SetAdapterData turns the
 * response's alarm, tamper, exit delay, arming and AC flags into the card's alarm, error and
 * arming displays.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids.xseriesfkb;

import android.content.Context;
import android.view.View;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.BasePartitionStatusAdapter;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsXFkbPartitionStatusResponseObject;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

public class IdsXFkbPartitionStatusAdapter extends BasePartitionStatusAdapter {

    protected IdsXFkbPartitionStatusAdapter(Context context, View itemView, IdsXFkbPanelActivity.ControlsSectionFragment parent,
                                            long deviceId, int partitionNumber, String partitionName) {

        super(context, itemView, deviceId, partitionNumber, partitionName);

        // Tapping the background button opens the picker through the parent fragment's fragment
        // manager and hands its result on unchanged.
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

    public void SetAdapterData(IdsXFkbPartitionStatusResponseObject response, int partitionNumber)
    {
        // A null response leaves the card as it was.
        if (response == null)
            return;

        SetArea();

        if (response.Alarmed)
            SetAlarm("Alarmed");
        else
            HideAlarm();

        // Only one message is set per update: tamper takes priority over exit delay, and HideError
        // runs only when neither flag is set.
        if (response.Tamper)
            SetError("Tamper");
        else if (response.ExitDelay)
            SetError("Exit Delay");
        else
            HideError();

        // StayArmed1 is checked first, so a response flagging both stay and away arming is shown
        // as Stay Armed.
        if (response.StayArmed1)
            SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed");
        else if (response.AwayArmed)
            SetArmedStatus(R.color.awayarm_red, R.drawable.circle_red, "Away Armed");
        else
            SetArmedStatus(R.color.disarm_green, R.drawable.circle_green, "Disarmed");

        SetAcStatus(response.AcFail);
    }
}
