/*
 * Holds per-zone alarm, fault, activity, tamper and bypass flags, all false until assigned.
 */
package com.syvolin.mobileapp.models.deviceModels.dsc.power;

public class DscPowerZoneModel {
    public boolean Alarmed;
    public boolean IsInFault;
    public boolean IsActive;
    public boolean Tamper;
    public boolean Bypassed;
}
