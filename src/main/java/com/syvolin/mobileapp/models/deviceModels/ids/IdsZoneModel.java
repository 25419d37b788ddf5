/*
 * Holds a zone's active and bypass flags, both false until assigned.
 */
package com.syvolin.mobileapp.models.deviceModels.ids;

public class IdsZoneModel
{
    public boolean IsActive;
    public boolean Bypassed;
}
