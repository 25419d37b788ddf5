/*
 * Per-zone flags; TexecomZoneDisplayItem merges the two bypass flags and ignores FailedTest.
 */
package com.syvolin.mobileapp.models.deviceModels.texecom;

public class TexecomZoneModel {
    public boolean IsActive;
    public boolean FailedTest;
    public boolean Alarmed;
    public boolean FaultPresent;
    public boolean ManualBypassed;
    public boolean AutoBypassed;
}
