/*
 * Zone row for display whose three boxed status flags start as false rather than null, then are
 * overwritten from a RiscoLightZoneModel each time UpdateZoneStatus runs.
 */
package com.syvolin.mobileapp.models.deviceModels.risco;

public class RiscoLightZoneDisplayItem {
    public int ZoneNumber;
    public String ZoneName;
    public Boolean IsActive;
    public Boolean Bypassed;
    public Boolean ZoneAlarmed;

    public RiscoLightZoneDisplayItem(int zoneNumber, String zoneName){
        ZoneNumber = zoneNumber;
        ZoneName = zoneName;
        IsActive = false;
        Bypassed = false;
        ZoneAlarmed = false;
    }

    /**
     * Copies IsActive, Bypassed and Alarmed straight across, autoboxing each one; the model's
     * BattLow flag is not carried over.
     */
    public void UpdateZoneStatus(RiscoLightZoneModel riscoZoneModel) {
        IsActive = riscoZoneModel.IsActive;
        Bypassed = riscoZoneModel.Bypassed;
        ZoneAlarmed = riscoZoneModel.Alarmed;
    }
}
