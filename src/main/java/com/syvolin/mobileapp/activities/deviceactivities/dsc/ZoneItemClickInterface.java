/*
 * Callback with one method that receives a zone's number, name, bypass state and partition list.
 */
package com.syvolin.mobileapp.activities.deviceactivities.dsc;

import java.util.List;

public interface ZoneItemClickInterface {
    void ZoneBypassClicked(int zoneNumber, String zoneName, boolean bypassed, List<Integer> partitions);
}
