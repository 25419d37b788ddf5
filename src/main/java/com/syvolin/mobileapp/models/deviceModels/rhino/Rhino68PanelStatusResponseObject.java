/*
 * Holds a smaller status set than Rhino232PanelStatusResponseObject, with no medical, fire, duress
 * or stay-arm flags. Every field is a primitive boolean that starts false.
 */
package com.syvolin.mobileapp.models.deviceModels.rhino;

public class Rhino68PanelStatusResponseObject
{
    public boolean hrAlarm;
    public boolean TamperAlarm;
    public boolean SystemArmedAlarm;
    public boolean IntruderAlarm;
    public boolean PAAlarm;
    public boolean SystemArmed;
    public boolean SystemPartArmed;
    public boolean Bypass;
    public boolean SystemLowVolts;
    public boolean SystemOpen;
    public boolean AcFault;
    public boolean Bell;
    public boolean Strobe;
    public boolean ArmingFailed;
    public boolean ExitMode;
}
