/*
 * Holds seven input flags, an AC flag, two relay flags, and text for the full message, the system
 * voltage and the version.
 */
package com.syvolin.mobileapp.models.deviceModels.rhino;

public class TxcStatusResponse
{
    public boolean Input1 = false;
    public boolean Input2 = false;
    public boolean Input3 = false;
    public boolean Input4 = false;
    public boolean Input5 = false;
    public boolean Input6 = false;
    public boolean Input7 = false;
    public boolean AC = false;
    public boolean Relay1 = false;
    public boolean Relay2 = false;
    public String FullText = null;
    /**
     * SystemVoltage starts as "0.0v", while FullText and VersionNumber start null until assigned.
     */
    public String SystemVoltage = "0.0v";
    public String VersionNumber = null;
}
