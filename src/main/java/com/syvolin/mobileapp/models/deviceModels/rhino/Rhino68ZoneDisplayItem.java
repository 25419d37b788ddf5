/*
 * Holds one zone's arming, bypass, alarm, walk-test, supervision and battery flags plus a Status
 * string.
 */
package com.syvolin.mobileapp.models.deviceModels.rhino;

public class Rhino68ZoneDisplayItem
{
    public boolean Armed;
    public boolean Bypassed;
    public boolean Alarmed;
    public boolean WalkTested;
    public boolean Supervision;
    public boolean BatLow;
    public String Status;

    /**
     * Status starts as "0", never null.
     */
    public Rhino68ZoneDisplayItem()
    {
        Status = "0";
    }
}
