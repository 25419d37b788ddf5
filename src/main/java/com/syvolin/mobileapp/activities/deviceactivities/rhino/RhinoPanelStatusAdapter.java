/*
 * Fills a shared partition status view from a Rhino panel status response, with one overload for
 * each of four model-specific response types. Each overload returns at once on null. Otherwise it
 * refreshes the area, then chooses at most one alarm text by a fixed priority and one error text.
 * It also sets one armed state made of a colour, a circle drawable and a label, and passes the AC
 * and battery fault flags straight to the base class. The constructor wires the inherited
 * background button to an image picker whose result is handed to the base class, so all view state
 * lives in BasePartitionStatusAdapter.
 */
package com.syvolin.mobileapp.activities.deviceactivities.rhino;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.deviceactivities.base.BasePartitionStatusAdapter;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino232PanelStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino68PanelStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino816PanelStatusResponseObject;
import com.syvolin.mobileapp.models.deviceModels.rhino.Rhino832PanelStatusResponseObject;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

public class RhinoPanelStatusAdapter extends BasePartitionStatusAdapter {

    /**
     * The fragment manager is not passed to the base constructor; it is kept only by the click
     * listener, which uses it to show the picker dialog.
     */
    protected RhinoPanelStatusAdapter(Context context,
                                      View view,
                                      final FragmentManager fragmentManager,
                                      long deviceId,
                                      int partitionNumber,
                                      String areaName) {

        super(context, view, deviceId, partitionNumber, areaName);

        // A new picker dialog is built on every click, so repeated taps each open their own
        // dialog.
        changeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickImageDialog.build(new PickSetup())
                        .setOnPickResult(new IPickResult() {
                            @Override
                            public void onPickResult(PickResult r) {
                                // The qualified super call is needed inside the anonymous listener
                                // to reach the enclosing class's inherited OnPickResultDo rather
                                // than a method of IPickResult.
                                RhinoPanelStatusAdapter.super.OnPickResultDo(r);
                            }
                        }).show(fragmentManager);
            }
        });
    }

    /**
     * On null input nothing is touched, so the previously shown alarm, error and armed state stay
     * on screen.
     */
    public void SetAdapterData(Rhino816PanelStatusResponseObject mCurrentStatus) {
        if (mCurrentStatus == null) {
            return;
        }
        super.SetArea();

        //Alarm Section
        if (mCurrentStatus.IntruderAlarm){
            // The chain stops at the first set flag, so with IntruderAlarm and FireAlarm both true
            // only "Intruder Alarm" is shown.
            super.SetAlarm("Intruder Alarm");
        } else if (mCurrentStatus.FireAlarm){
            super.SetAlarm("Fire Alarm");
        } else if (mCurrentStatus.DuressAlarm){
            super.SetAlarm("Duress Alarm");
        } else if (mCurrentStatus.MedicalAlarm){
            super.SetAlarm("Medical Alarm");
        } else if (mCurrentStatus.TamperAlarm){
            super.SetAlarm("Tamper Alarm");
        } else if (mCurrentStatus.hrAlarm){
            // hrAlarm and PAAlarm produce the same "System Alarm" text, so the label alone does
            // not tell them apart.
            super.SetAlarm("System Alarm");
        } else if (mCurrentStatus.PAAlarm){
            super.SetAlarm("System Alarm");
        } else {
            // Reached only when none of the seven alarm flags is set.
            super.HideAlarm();
        }

        //Error Section
        if(mCurrentStatus.ArmingFailed){
            super.SetError("Failed To Arm");
        } else {
            super.HideError();
        }

        //Armed Status
        if (mCurrentStatus.SystemArmed && !mCurrentStatus.SystemPartArmed) {
            // Full arm requires SystemPartArmed to be false. With SystemArmed, SystemPartArmed and
            // StayArm2 all true, this branch is skipped and the label becomes "Stay Armed 2".
            super.SetArmedStatus(R.color.awayarm_red, R.drawable.circle_red, "Full Armed");
        } else if (mCurrentStatus.SystemPartArmed && mCurrentStatus.StayArm1) {
            // The stay flags are tested in order 1, 2, 3, so if several are set the lowest number
            // wins.
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed 1");
        } else if (mCurrentStatus.SystemPartArmed && mCurrentStatus.StayArm2) {
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed 2");
        } else if (mCurrentStatus.SystemPartArmed && mCurrentStatus.StayArm3) {
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed 3");
        } else if (mCurrentStatus.SystemPartArmed) {
            // Part armed with none of the three stay flags set.
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Part Armed");
        } else {
            // Shown whenever SystemPartArmed is false and the full-arm test failed.
            super.SetArmedStatus(R.color.disarm_green, R.drawable.circle_green, "Disarmed");
        }

        //Ac Section
        super.SetAcStatus(mCurrentStatus.AcFault);

        //Battery Section
        super.SetBatteryStatus(mCurrentStatus.SystemLowVolts);
    }

    /**
     * Same layout as the 816 overload, but the labels read "Fully Armed" and "Partial Armed",
     * there is no third stay mode, and a panic branch sits inside the armed status.
     */
    public void SetAdapterData(Rhino232PanelStatusResponseObject mCurrentStatus) {
        if (mCurrentStatus == null) {
            return;
        }
        super.SetArea();

        //Alarm Section
        if (mCurrentStatus.IntruderAlarm){
            super.SetAlarm("Intruder Alarm");
        } else if (mCurrentStatus.FireAlarm){
            super.SetAlarm("Fire Alarm");
        } else if (mCurrentStatus.DuressAlarm){
            super.SetAlarm("Duress Alarm");
        } else if (mCurrentStatus.MedicalAlarm){
            super.SetAlarm("Medical Alarm");
        } else if (mCurrentStatus.TamperAlarm){
            super.SetAlarm("Tamper Alarm");
        } else if (mCurrentStatus.hrAlarm){
            super.SetAlarm("System Alarm");
        } else if (mCurrentStatus.PAAlarm){
            super.SetAlarm("System Alarm");
        } else {
            super.HideAlarm();
        }

        //Error Section
        if(mCurrentStatus.ArmingFailed){
            super.SetError("Failed To Arm");
        } else {
            super.HideError();
        }

        //Armed Status
        if (mCurrentStatus.SystemArmed && !mCurrentStatus.SystemPartArmed) {
            super.SetArmedStatus(R.color.awayarm_red, R.drawable.circle_red, "Fully Armed");
        } else if (mCurrentStatus.PAAlarm) {
            // Tested after full arm but before the part-armed branches. PAAlarm with a plain full
            // arm still reads "Fully Armed", but PAAlarm with SystemPartArmed and StayArm1 reads
            // "Panic Alarm" in red.
            super.SetArmedStatus(R.color.awayarm_red, R.drawable.circle_red, "Panic Alarm");
        } else if (mCurrentStatus.SystemPartArmed && mCurrentStatus.StayArm1) {
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed 1");
        } else if (mCurrentStatus.SystemPartArmed && mCurrentStatus.StayArm2) {
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed 2");
        } else if (mCurrentStatus.SystemPartArmed) {
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Partial Armed");
        } else {
            super.SetArmedStatus(R.color.disarm_green, R.drawable.circle_green, "Disarmed");
        }

        //Ac Section
        super.SetAcStatus(mCurrentStatus.AcFault);

        //Battery Section
        super.SetBatteryStatus(mCurrentStatus.SystemLowVolts);
    }

    /**
     * The 68 response is checked only for intruder, tamper, hr and PA alarms, and its armed state
     * has a single stay mode.
     */
    public void SetAdapterData(Rhino68PanelStatusResponseObject mCurrentStatus) {
        if (mCurrentStatus == null) {
            return;
        }
        super.SetArea();

        //Alarm Section
        if (mCurrentStatus.IntruderAlarm){
            super.SetAlarm("Intruder Alarm");
        } else if (mCurrentStatus.TamperAlarm){
            super.SetAlarm("Tamper Alarm");
        } else if (mCurrentStatus.hrAlarm){
            super.SetAlarm("System Alarm");
        } else if (mCurrentStatus.PAAlarm){
            super.SetAlarm("System Alarm");
        } else {
            super.HideAlarm();
        }

        //Error Section
        if(mCurrentStatus.ArmingFailed){
            super.SetError("Failed To Arm");
        } else {
            super.HideError();
        }

        //Armed Status
        if (mCurrentStatus.SystemArmed) {
            // Unlike the 816 and 232 overloads, SystemArmed wins here even when SystemPartArmed is
            // also true.
            super.SetArmedStatus(R.color.awayarm_red, R.drawable.circle_red, "Fully Armed");
        } else if (mCurrentStatus.SystemPartArmed) {
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed");
        } else {
            super.SetArmedStatus(R.color.disarm_green, R.drawable.circle_green, "Disarmed");
        }

        //Ac Section
        super.SetAcStatus(mCurrentStatus.AcFault);

        //Battery Section
        super.SetBatteryStatus(mCurrentStatus.SystemLowVolts);
    }

    /**
     * The 832 response uses its own flag names; silent and panic alarms map to the "Duress Alarm"
     * and "System Alarm" texts.
     */
    public void SetAdapterData(Rhino832PanelStatusResponseObject mCurrentStatus) {
        if (mCurrentStatus == null) {
            return;
        }
        super.SetArea();

        //Alarm Section
        if (mCurrentStatus.Alarmed){
            super.SetAlarm("Intruder Alarm");
        } else if (mCurrentStatus.SilentAlarmed){
            super.SetAlarm("Duress Alarm");
        } else if (mCurrentStatus.MedicalAlarmed){
            super.SetAlarm("Medical Alarm");
        } else if (mCurrentStatus.TamperAlarmed){
            super.SetAlarm("Tamper Alarm");
        } else if (mCurrentStatus.PanicAlarmed){
            super.SetAlarm("System Alarm");
        } else {
            super.HideAlarm();
        }

        //Error Section
        if(mCurrentStatus.ArmFail){
            // ArmFail outranks NotReadyStatus, so "Not Ready to Arm" shows only when arming has
            // not failed.
            super.SetError("Failed To Arm");
        } else if(mCurrentStatus.NotReadyStatus) {
            super.SetError("Not Ready to Arm");
        } else {
            super.HideError();
        }

        //Armed Status
        if (mCurrentStatus.PartArmed && mCurrentStatus.StayArmed1) {
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed 1");
        } else if (mCurrentStatus.PartArmed && mCurrentStatus.StayArmed2) {
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed 2");
        } else if (mCurrentStatus.PartArmed && mCurrentStatus.StayArmed3) {
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Stay Armed 3");
        } else if (mCurrentStatus.PartArmed) {
            super.SetArmedStatus(R.color.stayarm_orange, R.drawable.circle_orange, "Part Armed");
        } else if (mCurrentStatus.AwayArmed) {
            // Reached only when PartArmed is false.
            super.SetArmedStatus(R.color.awayarm_red, R.drawable.circle_red, "Full Armed");
        } else {
            super.SetArmedStatus(R.color.disarm_green, R.drawable.circle_green, "Disarmed");
        }

        //Ac Section
        super.SetAcStatus(mCurrentStatus.AcFail);

        //Battery Section
        super.SetBatteryStatus(mCurrentStatus.BattFail);
    }

}
