/*
 * Holds one zone's arming, manual and automatic bypass, alarm, activity, supervision and battery
 * flags.
 */
package com.syvolin.mobileapp.models.deviceModels.rhino;

public class Rhino832ZoneDisplayItem
{
    public boolean Armed;
    public boolean Bypassed;
    public boolean AutoBypassed;
    public boolean Alarmed;
    public boolean IsActive;
    public boolean SupervisionFault;
    public boolean BattLow;
}
