package com.syvolin.mobileapp.models.deviceModels.risco;

public class RiscoLightPartitionStatusResponseObject {
    /**
     * One flag per partition state. Java booleans default to false, so a flag the payload leaves
     * out reads as false.
     */
    public boolean AwayArmed; //Boolean
    public boolean StayArmed1; //Boolean
    public boolean Alarmed; //Boolean
    public boolean NotReadyStatus; //Boolean
    public boolean ResetRequired; //Boolean
    public boolean PanicAlarmed; //Boolean
    public boolean FireAlarmed; //Boolean
    public boolean MedicalAlarmed; //Boolean
    public boolean SilentAlarmed; //Boolean
}
