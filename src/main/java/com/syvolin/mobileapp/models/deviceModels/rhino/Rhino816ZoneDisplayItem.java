/*
 * Holds one zone's display flags, with bypass split into manual and automatic, plus a Status
 * string.
 */
package com.syvolin.mobileapp.models.deviceModels.rhino;

public class Rhino816ZoneDisplayItem
{
    public boolean Armed;
    public boolean ManuallyBypassed;
    public boolean AutoBypassed;
    public boolean Alarmed;
    public boolean WalkTested;
    public boolean Supervision;
    public boolean BatLow;
    public String Status;

    /**
     * Only Status gets a starting value, the text "0", so it is never null after construction; the
     * boolean flags start false.
     */
    public Rhino816ZoneDisplayItem()
    {
        Status = "0";
    }
}
