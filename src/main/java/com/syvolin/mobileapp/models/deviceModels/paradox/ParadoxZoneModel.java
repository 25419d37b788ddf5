/*
 * Holds per-zone alarm, activity, supervision, tamper, battery and bypass flags, all false by
 * default.
 */
package com.syvolin.mobileapp.models.deviceModels.paradox;

public class ParadoxZoneModel
{
    public boolean Alarmed;
    public boolean IsActive;
    public boolean SupervisionFault;
    public boolean Tamper;
    public boolean BatLow;
    public boolean Bypassed;
}
