/*
 * Holds partition flags as Boolean wrappers, so each one stays null until a value is assigned.
 */
package com.syvolin.mobileapp.models.deviceModels.ids;

public class Ids805FkbPartitionStatusResponseObject
{
    public Boolean AwayArmed;
    public Boolean Alarmed;
    public Boolean StayArmed1;
    public Boolean Tamper;
    public Boolean ExitDelay;
}
