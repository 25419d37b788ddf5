/*
 * Holds a named zone's display state: a Status string plus bypass, alarm, low-battery and
 * supervision flags.
 */
package com.syvolin.mobileapp.models.deviceModels.rhino;

public class RhinoZoneDisplayItem
{
    public int ZoneNumber;
    public String ZoneName;
    public String Status;
    public Boolean Bypassed;
    public Boolean ZoneAlarmed;
    public Boolean ZoneBatteryLow;
    public Boolean ZoneSupervisionFault;

    /**
     * Status starts as "0" and all four flags start false, so a newly built item holds no nulls.
     */
    public RhinoZoneDisplayItem(int zoneNumber, String zoneName)
    {
        ZoneNumber = zoneNumber;
        ZoneName = zoneName;
        Status = "0";
        Bypassed = ZoneAlarmed = ZoneBatteryLow = ZoneSupervisionFault = false;
    }

    /**
     * Overwrites every field except the zone number and name. Every parameter is a reference type,
     * so any field, Status included, can become null through this call.
     */
    public void UpdateZoneStatus(String status, Boolean bypassed, Boolean zoneAlarmed, Boolean zoneBatteryLow, Boolean zoneSupervisionFault)
    {
        Status = status;
        Bypassed = bypassed;
        ZoneAlarmed = zoneAlarmed;
        ZoneBatteryLow = zoneBatteryLow;
        ZoneSupervisionFault = zoneSupervisionFault;
    }
}
