/*
 * Pairs an output's Enabled flag with a boolean Status, both false by default.
 */
package com.syvolin.mobileapp.models.deviceModels.rhino;

public class Rhino832OutputStatusItem
{
    public boolean Enabled;
    public boolean Status;
}
