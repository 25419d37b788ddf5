/*
 * Holds one partition's status as flat flags: arming modes, readiness, troubles, alarms, fire and
 * CO2 conditions, entry and exit delays, and keypad state.
 */
package com.syvolin.mobileapp.models.deviceModels.dsc.neo;

public class DscPartitionStatusResponseObject
{
    /**
     * Every field is a primitive boolean, so any flag that is never assigned reads false rather
     * than null.
     */
    public boolean ReadyToArm;
    public boolean ReadyToForceArm;
    public boolean AwayArmed;
    public boolean StayArmed;
    public boolean ZonesBypassed;
    public boolean ParitionIsArmed;
    /**
     * NotReadyToArm is its own field and is not computed from ReadyToArm, so the two can disagree.
     */
    public boolean NotReadyToArm;
    public boolean InProgrammingMode;
    public boolean TroublesPresent;
    public boolean TroublesInMemory;
    public boolean SirenActive;
    public boolean PartitionInAlarm;
    public boolean FirePreAlertInProgess;
    public boolean FireAlarm;
    public boolean Co2Alarm;
    public boolean AlarmsInMemory;
    public boolean PowerTrouble;
    public boolean NightArmed;
    public boolean ArmedWithNoEntryDelay;
    public boolean DoorChimeEnabled;
    public boolean KeypadBuzzerActive;
    public boolean KeypadBlank;
    public boolean ReadyLedOn;
    public boolean EntryDelayInProgress;
    public boolean ExitDelayInprogress;
    public boolean WalkTestMode;
    public boolean QuickExitInProgress;

}
