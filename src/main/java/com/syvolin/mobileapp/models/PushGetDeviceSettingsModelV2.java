/*
 * The same five notification groups, held as byte values instead of booleans.
 */
package com.syvolin.mobileapp.models;

public class PushGetDeviceSettingsModelV2 {
    public byte G1_Emergency;
    public byte G2_Other;
    public byte G3_PowerMonitoring;
    public byte G4_DeviceState;
    public byte G5_HealthCheck;
}
