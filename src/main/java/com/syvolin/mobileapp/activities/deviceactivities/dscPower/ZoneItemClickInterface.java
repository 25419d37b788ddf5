/*
 * Callback receiving a zone's number, name, bypass state and partitions for a bypass action.
 */
package com.syvolin.mobileapp.activities.deviceactivities.dscPower;

import java.util.List;

public interface ZoneItemClickInterface {
    void ZoneBypassClicked(int zoneNumber, String zoneName, boolean isBypassed, List<Integer> activePartitions);
}
