/*
 * Callback reporting an output command with the output's number and name.
 */
package com.syvolin.mobileapp.activities.deviceactivities.rhino;

public interface RemoteOutputItemClickInterface {
    void RemoteOutputCommandClicked(int outputNumber, String outputName, int outputCommand);
}
