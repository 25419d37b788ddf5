/*
 * Holds panel tamper, battery, keypad, AC and siren flags plus a list of partitions, each with an
 * Id and arming and alarm flags.
 */
package com.syvolin.mobileapp.models.deviceModels.ids;

import java.util.List;

public class IdsPanelStatusResponseObject
{

    public List<PartitionStatus> Partitions;
    public boolean PanelTamper;
    public boolean BattFail;
    public boolean ExternalTamper;
    public boolean KeypadFail;
    /**
     * AcFail is a Boolean wrapper, unlike the other flags, so it can be null.
     */
    public Boolean AcFail;
    public boolean SirenTamper;


    public class PartitionStatus
    {
        public boolean IsFullArmed;
        public boolean IsAlarmed;
        public boolean IsStayArmed;
        public int Id;
    }
}
