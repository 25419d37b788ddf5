/*
 * Display state for one zone: its number, name, status flags and the partitions it belongs to. All
 * flags start false and the partition list starts empty. Either update overload replaces the whole
 * status, and partitions are added and removed as a list without duplicates.
 */
package com.syvolin.mobileapp.models.deviceModels.dsc;

import com.syvolin.mobileapp.models.deviceModels.dsc.power.DscPowerZoneModel;

import java.util.ArrayList;
import java.util.List;

public class DscZoneDisplayItem {
    public int ZoneNumber;
    public String ZoneName;
    public Boolean IsActive;
    public Boolean Bypassed;
    public Boolean ZoneAlarmed;
    public Boolean ZoneBatteryLow;
    public Boolean ZoneSupervisionFault;
    public List<Integer> Paritions;

    public DscZoneDisplayItem(int zoneNumber, String zoneName){
        ZoneNumber = zoneNumber;
        ZoneName = zoneName;
        IsActive = Bypassed = ZoneAlarmed = ZoneBatteryLow = ZoneSupervisionFault = false;
        Paritions = new ArrayList<>();
    }

    /**
     * Copies the active, bypass and alarm state, and clears battery-low and supervision fault
     * instead of keeping earlier values.
     */
    public void UpdateZoneStatus(DscPowerZoneModel zone){
        IsActive = zone.IsActive;
        Bypassed = zone.Bypassed;
        ZoneAlarmed = zone.Alarmed;
        ZoneSupervisionFault = ZoneBatteryLow = false;
    }

    /**
     * Boxed arguments are stored as given, so a null argument leaves that flag null.
     */
    public void UpdateZoneStatus(boolean isActive,Boolean bypassed,Boolean zoneAlarmed,Boolean zoneBatteryLow,Boolean zoneSupervisionFault){
        IsActive = isActive;
        Bypassed = bypassed;
        ZoneAlarmed = zoneAlarmed;
        ZoneBatteryLow = zoneBatteryLow;
        ZoneSupervisionFault = zoneSupervisionFault;
    }

    public void AddPartitionToZone(int paritionNumber){
        // Skips duplicates, so adding 2 twice leaves [2].
        if (!Paritions.contains(paritionNumber)){
            Paritions.add(paritionNumber);
        }
    }
    public void RemovePartitionFromZone(int paritionNumber){
        if (Paritions.contains(paritionNumber)){
            // remove by value, not by index
            Paritions.remove(Integer.valueOf(paritionNumber));
        }
    }
}
