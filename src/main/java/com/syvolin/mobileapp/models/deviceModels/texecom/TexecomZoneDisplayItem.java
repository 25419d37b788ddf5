/*
 * Zone row for display whose four boxed status flags start as false rather than null, then are
 * overwritten from a TexecomZoneModel each time UpdateZoneStatus runs.
 */
package com.syvolin.mobileapp.models.deviceModels.texecom;

public class TexecomZoneDisplayItem {
    public int ZoneNumber;
    public String ZoneName;
    public Boolean IsActive;
    public Boolean Bypassed;
    public Boolean ZoneAlarmed;
    public Boolean ZoneSupervisionFault;

    public TexecomZoneDisplayItem(int zoneNumber, String zoneName){
        ZoneNumber = zoneNumber;
        ZoneName = zoneName;
        IsActive = false;
        Bypassed = false;
        ZoneAlarmed = false;
        ZoneSupervisionFault = false;
    }

    public void UpdateZoneStatus(TexecomZoneModel texecomZoneModel) {
        IsActive = texecomZoneModel.IsActive;
        // Two model flags fold into one here: the zone counts as bypassed if it is manually or
        // automatically bypassed. The model's FailedTest flag is not copied.
        Bypassed = texecomZoneModel.ManualBypassed || texecomZoneModel.AutoBypassed;
        ZoneAlarmed = texecomZoneModel.Alarmed;
        ZoneSupervisionFault = texecomZoneModel.FaultPresent;
    }
}
