/*
 * Holds zone flags as Boolean wrappers, each null until assigned.
 */
package com.syvolin.mobileapp.models.deviceModels.ids;

public class IdsFkbZoneModel
{
    public Boolean IsActive;
    public Boolean Bypassed;
    public Boolean Alarmed;
}
