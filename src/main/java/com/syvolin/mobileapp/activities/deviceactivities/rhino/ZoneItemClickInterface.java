/*
 * Callback taking a zone's number, name and current bypass flag.
 */
package com.syvolin.mobileapp.activities.deviceactivities.rhino;

public interface ZoneItemClickInterface {
    void ZoneBypassClicked(int zoneNumber, String zoneName, boolean isBypassed);
}
