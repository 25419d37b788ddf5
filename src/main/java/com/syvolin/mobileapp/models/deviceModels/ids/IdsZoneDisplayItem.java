/*
 * Holds a named zone's active and bypass display state; both start false until UpdateZoneStatus
 * overwrites them.
 */
package com.syvolin.mobileapp.models.deviceModels.ids;

public class IdsZoneDisplayItem
{
    public int ZoneNumber;
    public String ZoneName;
    public Boolean IsActive;
    public Boolean Bypassed;

    public IdsZoneDisplayItem(int zoneNumber, String zoneName)
    {
        ZoneNumber = zoneNumber;
        ZoneName = zoneName;
        IsActive = Bypassed = false;
    }

    /**
     * A null Boolean passed for isActive fails on unboxing, while bypassed is stored exactly as
     * given, null included.
     */
    public void UpdateZoneStatus(boolean isActive, Boolean bypassed)
    {
        IsActive = isActive;
        Bypassed = bypassed;
    }
}
