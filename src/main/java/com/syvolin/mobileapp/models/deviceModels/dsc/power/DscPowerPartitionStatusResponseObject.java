/*
 * Holds panel-wide battery and AC failure flags plus a list of per-partition alarm, busy, arming
 * and readiness states.
 */
package com.syvolin.mobileapp.models.deviceModels.dsc.power;

import java.util.List;

public class DscPowerPartitionStatusResponseObject
{
    public boolean BattFail;
    public boolean AcFail;
    public List<PartitionStatusItem> Partitions;

    /**
     * A non-static inner class, so each instance is tied to an enclosing instance.
     */
    public class PartitionStatusItem
    {
        public boolean Alarmed;
        public boolean IsBusy;
        public boolean StayArmed;
        public boolean AwayArmed;
        public boolean ReadyStatus;
    }

}
