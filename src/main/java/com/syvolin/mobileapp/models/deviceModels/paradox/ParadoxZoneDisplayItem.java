/*
 * Holds a named zone's display state for activity, bypass, alarm, low battery and supervision
 * fault, with every flag starting false.
 */
package com.syvolin.mobileapp.models.deviceModels.paradox;

public class ParadoxZoneDisplayItem
{
    public int ZoneNumber;
    public String ZoneName;
    public Boolean IsActive;
    public Boolean Bypassed;
    public Boolean ZoneAlarmed;
    public Boolean ZoneBatteryLow;
    public Boolean ZoneSupervisionFault;

    public ParadoxZoneDisplayItem(int zoneNumber, String zoneName)
    {
        ZoneNumber = zoneNumber;
        ZoneName = zoneName;
        IsActive = Bypassed = ZoneAlarmed = ZoneBatteryLow = ZoneSupervisionFault = false;
    }

    /**
     * Replaces all five flags at once. Only isActive is a primitive, so a null passed there throws
     * on unboxing, while the other four fields can become null.
     */
    public void UpdateZoneStatus(boolean isActive, Boolean bypassed, Boolean zoneAlarmed, Boolean zoneBatteryLow, Boolean zoneSupervisionFault)
    {
        IsActive = isActive;
        Bypassed = bypassed;
        ZoneAlarmed = zoneAlarmed;
        ZoneBatteryLow = zoneBatteryLow;
        ZoneSupervisionFault = zoneSupervisionFault;
    }
}
