/*
 * Holds partition arming, alarm, AC, tamper and exit-delay flags as Boolean wrappers, each null
 * until assigned.
 */
package com.syvolin.mobileapp.models.deviceModels.ids;

public class IdsXFkbPartitionStatusResponseObject
{
    public Boolean AwayArmed;
    public Boolean Alarmed;
    public Boolean AcFail;
    public Boolean StayArmed1;
    public Boolean Tamper;
    public Boolean ExitDelay;
}
