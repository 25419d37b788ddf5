/*
 * Holds a compact status snapshot covering two partitions and the panel as a whole. Partition
 * flags cover alarm memory, arming indicators, entry and exit delays, bypass and readiness. Panel
 * data carries three voltages as text alongside power, tamper, supervision, battery and bell
 * troubles.
 */
package com.syvolin.mobileapp.models.deviceModels.paradox;

public class ParadoxCompactStatusResponseObject
{
    /**
     * Both partition fields and PanelStatus are null until assigned, so check them before reading
     * their flags.
     */
    public PartitionStatus Partition1Status;
    public PartitionStatus Partition2Status;
    public PanelStatus PanelStatus;


    /**
     * This is a non-static inner class, so each instance is bound to an enclosing
     * ParadoxCompactStatusResponseObject.
     */
    public class PartitionStatus
    {
        public boolean IsWasInAlarm;
        public boolean AlarmsInMemory;
        public boolean StayDModeActive;
        public boolean SilentAlarm;
        public boolean EntryDelay;
        public boolean ExitDelay;
        public boolean ForceArm;
        public boolean AudibleAlarm;
        public boolean BellActivated;
        public boolean StayArmIndicator;
        public boolean AutoArmingEngaged;
        public boolean ArmIndicator;
        public boolean SleepArmIndicator;
        public boolean ReadyStatus;
        public boolean AtLeastOneZoneIsBypassed;
        public boolean PulseFireAlarm;
    }

    public class PanelStatus
    {
        /**
         * The voltages are kept as strings and are not parsed here.
         */
        public String PowerSupplyDcVoltage;
        public String BatteryDcVoltage;
        public String InputVoltage;
        public boolean PowerTrouble;
        public boolean AcFailureTrouble;
        public boolean GlobalZoneTamper;
        public boolean GlobalSupervisionFault;
        public boolean NoOrLowBatteryTrouble;
        public boolean TransmitterLowBattery;
        public boolean BellTrouble;
    }


}
