/*
 * Holds an output's number and name for display; its Enabled and On state is marked transient and
 * stays out of serialized output.
 */
package com.syvolin.mobileapp.models.deviceModels.rhino;

public class RhinoRemoteOutputDisplayItem
{
    public int OutputNumber;
    public String OutputName;
    //We don't want these reported to json
    public transient boolean Enabled;
    public transient boolean On;

    /**
     * A new output starts enabled and off.
     */
    public RhinoRemoteOutputDisplayItem(int outputNumber, String outputName)
    {
        OutputNumber = outputNumber;
        OutputName = outputName;
        Enabled = true;
        On = false;
    }
}
