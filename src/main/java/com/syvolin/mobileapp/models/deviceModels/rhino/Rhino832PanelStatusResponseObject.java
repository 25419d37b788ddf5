/*
 * Holds panel alarm kinds, arm failure, away, part and three stay-arm states, AC and battery
 * faults, and a not-ready flag.
 */
package com.syvolin.mobileapp.models.deviceModels.rhino;

public class Rhino832PanelStatusResponseObject
{
    public boolean Alarmed;
    public boolean TamperAlarmed;
    public boolean PanicAlarmed;
    public boolean SilentAlarmed;
    public boolean OtherAlarmed;
    public boolean MedicalAlarmed;
    public boolean ArmFail;
    public boolean AwayArmed;
    public boolean PartArmed;
    public boolean StayArmed1;
    public boolean StayArmed2;
    public boolean StayArmed3;
    public boolean AcFail;
    public boolean BattFail;
    /**
     * All flags are primitive booleans and start false until assigned.
     */
    public boolean NotReadyStatus;
}
