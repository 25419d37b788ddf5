/*
 * Fills one partition's status card on the IDS FKB panel controls screen from a response that
 * already describes a single partition, and lets the user pick a background image for the card.
 * The constructor hands the identifiers to BasePartitionStatusAdapter and routes the picker
 * dialog's result to its OnPickResultDo. SetAdapterData calls the base setters for alarm, error
 * text and armed state in that order.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids.Ids805fkb;

import android.content.Context;
import android.view.View;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.BasePartitionStatusAdapter;
import com.syvolin.mobileapp.models.deviceModels.ids.Ids805FkbPartitionStatusResponseObject;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

public class IdsFkbPartitionStatusAdapter extends BasePartitionStatusAdapter {

    protected IdsFkbPartitionStatusAdapter(Context context, View itemView,
                                        IdsFkbPanelActivity.ControlsSectionFragment parentFragment,
                                          long deviceId, int areaId, String partitionName) {
        super(context, itemView, deviceId, areaId, partitionName);

        //Sets the image select button onClick event
        changeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            PickSetup setup = new PickSetup();

            // The picker dialog is hosted by the parent fragment's fragment manager, and its
            // result is handed to the base class unchanged.
            PickImageDialog.build(setup).setOnPickResult(new IPickResult() {
                @Override
                public void onPickResult(PickResult r) {
                    IdsFkbPartitionStatusAdapter.super.OnPickResultDo(r);
            }}).show(parentFragment.getFragmentManager());
            }
        });
    }

    public void SetAdapterData(Ids805FkbPartitionStatusResponseObject newData, int areaID){
        // A null response leaves the card as it was.
        if(newData == null) return;

        super.SetArea();

        if(newData.Alarmed){
            super.SetAlarm("Alarmed");
        }else {
            super.HideAlarm();
        }

        // Only one error is shown: tamper takes precedence over exit delay, and HideError runs
        // only when neither flag is set.
        if(newData.Tamper){
            super.SetError("Tamper");
        }else if(newData.ExitDelay){
            super.SetError("Exit Delay");
        }else{
            super.HideError();
        }

        // StayArmed1 is checked before AwayArmed, so with both set the card shows Stay Armed; with
        // neither set it shows Disarmed.
        if(newData.StayArmed1){
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed");
        }else if(newData.AwayArmed){
            super.SetArmedStatus(R.color.awayarm_red, R.drawable.circle_red, "Away Armed");
        }else{
            super.SetArmedStatus(R.color.disarm_green, R.drawable.circle_green, "Disarmed");
        }
    }
}
