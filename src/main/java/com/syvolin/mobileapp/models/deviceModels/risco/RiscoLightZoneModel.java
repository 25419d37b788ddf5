/*
 * Per-zone status flags; all but BattLow are copied into a RiscoLightZoneDisplayItem.
 */
package com.syvolin.mobileapp.models.deviceModels.risco;

public class RiscoLightZoneModel {
    public boolean IsActive;
    public boolean Bypassed;
    public boolean Alarmed;
    public boolean BattLow;
}
