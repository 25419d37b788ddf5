package com.syvolin.mobileapp.models.deviceModels.texecom;

import java.util.List;

/**
 * Partitions holds one PartitionStatus entry per partition, in the order received.
 */
public class TexecomPartitionStatusResponseObject {
    public List<PartitionStatus> Partitions;

    /**
     * This is an inner, non-static class, so an instance belongs to an enclosing response object.
     * Every flag is a primitive boolean, so any field the payload leaves out reads as false.
     */
    public class PartitionStatus {
        public boolean Service; //Boolean
        public boolean Strobe; //Boolean
        public boolean SinglePulseOnDisarming; //Boolean
        public boolean SinglePulseOnArming; //Boolean
        public boolean SensorResetOnReset; //Boolean
        public boolean SensorResetOnExit; //Boolean
        public boolean DuressAlarm; //Boolean
        public boolean DoorStrike; //Boolean
        public boolean DetectorLatch; //Boolean
        public boolean DoublePulseOnArming; //Boolean
        public boolean ConfirmedAlarm; //Boolean
        public boolean CrossZoneTimeActive; //Boolean
        public boolean Bell; //Boolean
        public boolean AlarmAbort; //Boolean
        public boolean AcknowledgeRequired; //Boolean
        public boolean ChimeStatus; //Boolean
        public boolean Bypass; //Boolean
        public boolean Armed; //Boolean
        public boolean ArmedAlarm; //Boolean
        public boolean AwayArmed; //Boolean
        public boolean AwayArmedExit; //Boolean
        public boolean BurglarAlarm; //Boolean
        public boolean ExitDelay; //Boolean
        public boolean EntryDelay; //Boolean
        public boolean FireFault; //Boolean
        public boolean FireAlarm; //Boolean
        public boolean GasAlarm; //Boolean
        public boolean HighTempAlarm; //Boolean
        public boolean LowTempAlarm; //Boolean
        public boolean MedicalAlarm; //Boolean
        public boolean PanicAlarm; //Boolean
        public boolean ArmFailed; //Boolean
        public boolean ReadyStatus; //Boolean
        public boolean ResetRequired; //Boolean
        public boolean StayArmed; //Boolean
        public boolean Tamper; //Boolean
        public boolean WaterAlarm; //Boolean
    }
}
