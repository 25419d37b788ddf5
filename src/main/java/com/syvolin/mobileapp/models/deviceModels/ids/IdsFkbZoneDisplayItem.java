/*
 * Holds a named zone's display state; the flags start false, and UpdateZoneStatus replaces all
 * three together.
 */
package com.syvolin.mobileapp.models.deviceModels.ids;

public class IdsFkbZoneDisplayItem
{
    public int ZoneNumber;
    public String ZoneName;
    public Boolean IsActive;
    public Boolean Bypassed;
    public Boolean Alarmed;

    public IdsFkbZoneDisplayItem(int zoneNumber, String zoneName)
    {
        ZoneNumber = zoneNumber;
        ZoneName = zoneName;
        IsActive = Bypassed = Alarmed = false;
    }

    /**
     * isActive and alarmed are primitives, so passing a null Boolean for either throws on
     * unboxing, while bypassed can carry null into its field.
     */
    public void UpdateZoneStatus(boolean isActive, Boolean bypassed, boolean alarmed)
    {
        IsActive = isActive;
        Bypassed = bypassed;
        Alarmed = alarmed;
    }
}
