package com.syvolin.mobileapp.models.deviceModels.rhino;

/**
 * Same flags as the 232 model plus StayArm3. All are primitives that default to false.
 */
public class Rhino816PanelStatusResponseObject
{
    public boolean hrAlarm;
    public boolean MedicalAlarm;
    public boolean TamperAlarm;
    public boolean SystemArmedAlarm;
    public boolean IntruderAlarm;
    public boolean FireAlarm;
    public boolean DuressAlarm;
    public boolean PAAlarm;
    public boolean SystemArmed;
    public boolean SystemPartArmed;
    public boolean Bypass;
    public boolean SystemLowVolts;
    public boolean SystemOpen;
    public boolean AcFault;
    public boolean Bell;
    public boolean Strobe;
    public boolean StayArm1;
    public boolean StayArm2;
    public boolean StayArm3;
    public boolean ArmingFailed;
    public boolean ExitMode;
}
