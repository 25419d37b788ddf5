/*
 * Fills one partition's status card on the IDS panel controls screen from a panel-wide status
 * response, and lets the user pick a background image for the card. The constructor passes the
 * identifiers to BasePartitionStatusAdapter. It also wires the base class's changeBackground
 * button to an image picker dialog whose result goes back to OnPickResultDo. SetAdapterData
 * selects this area's partition entry, then calls the base setters for alarm, error text and armed
 * state in that order.
 */
package com.syvolin.mobileapp.activities.deviceactivities.ids.Ids805;

import android.content.Context;
import android.view.View;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.BasePartitionStatusAdapter;
import com.syvolin.mobileapp.models.deviceModels.ids.IdsPanelStatusResponseObject;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

public class IdsPartitionStatusAdapter extends BasePartitionStatusAdapter {

    protected IdsPartitionStatusAdapter(Context context, View itemView,
                                        IdsPanelActivity.ControlsSectionFragment parentFragment,
                                        long deviceId, int areaId, String partitionName) {
        super(context, itemView, deviceId, areaId, partitionName);

        //Sets the image select button onClick event
        changeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickSetup setup = new  PickSetup();

                // The picker dialog is hosted by the parent fragment's fragment manager, and its
                // result is handed to the base class unchanged.
                PickImageDialog.build(setup).setOnPickResult(new IPickResult() {
                        @Override
                        public void onPickResult(PickResult r) {
                            IdsPartitionStatusAdapter.super.OnPickResultDo(r);
                }}).show(parentFragment.getFragmentManager());
            }
        });
    }

    public void SetAdapterData(IdsPanelStatusResponseObject newData, int areaID){
        if(newData == null || newData.Partitions == null) return;

        // areaID is 1-based, so area 1 reads Partitions index 0. An areaID above the list size
        // throws IndexOutOfBoundsException.
        IdsPanelStatusResponseObject.PartitionStatus savedData =
                newData.Partitions.get(areaID - 1);
        //Use areaId as the index for the partition information

        super.SetArea();

        if(savedData.IsAlarmed){
            super.SetAlarm("Alarmed");
        }else {
            super.HideAlarm();
        }

        // The tamper and keypad flags come from the whole panel, not from this partition. External
        // tamper wins over siren tamper, but panel tamper and keypad fail are checked separately.
        // Several SetError calls can therefore run in one update, in the order external or siren,
        // then panel, then keypad.
        if(newData.ExternalTamper){
            super.SetError("External Tamper");
        }else if(newData.SirenTamper){
            super.SetError("Siren Tamper");
        }
        if(newData.PanelTamper) {
            super.SetError("Panel Tamper");
        }
        if(newData.KeypadFail){
            super.SetError("Keypad Fail");
        }else if(!newData.ExternalTamper && !newData.SirenTamper && !newData.PanelTamper){
            super.HideError();
        }

        // Stay armed is checked before full armed, so if both are set the card shows Stay Armed;
        // if neither is set it shows Disarmed.
        if(savedData.IsStayArmed){
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed");
        }else if(savedData.IsFullArmed){
            super.SetArmedStatus(R.color.awayarm_red, R.drawable.circle_red, "Away Armed");
        }else{
            super.SetArmedStatus(R.color.disarm_green, R.drawable.circle_green, "Disarmed");
        }
    }
}
