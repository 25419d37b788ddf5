/*
 * Holds a panel's alarm-type flags, armed and part-armed state, bypass, low voltage, open, AC
 * fault, bell, strobe, two stay-arm flags, arming failure and exit mode.
 */
package com.syvolin.mobileapp.models.deviceModels.rhino;

public class Rhino232PanelStatusResponseObject
{
    /**
     * Every field is a primitive boolean and starts false.
     */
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
    public boolean ArmingFailed;
    public boolean ExitMode;

}
