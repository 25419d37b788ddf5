/*
 * Holds per-zone condition flags, each a primitive boolean that is false until assigned.
 */
package com.syvolin.mobileapp.models.deviceModels.dsc.neo;

public class DscZoneModel
{
    public boolean Delinquency;
    public boolean Tamper;
    public boolean LowBattery;
    public boolean IsActive;
    public boolean Alarmed;
    public boolean IsInFault;
    public boolean Bypassed;
}
