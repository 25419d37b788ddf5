/*
 * Five boolean switches, one per push notification group, G1 to G5.
 */
package com.syvolin.mobileapp.models;

public class PushGetDeviceSettingsModel {
    public boolean G1_Emergency;
    public boolean G2_Other;
    public boolean G3_PowerMonitoring;
    public boolean G4_DeviceState;
    public boolean G5_HealthCheck;
}
