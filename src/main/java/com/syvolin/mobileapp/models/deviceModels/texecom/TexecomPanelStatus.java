/*
 * Panel-wide status flags, including battery and AC power failures.
 */
package com.syvolin.mobileapp.models.deviceModels.texecom;

public class TexecomPanelStatus {
    public boolean NONE;
    public boolean BattFail;
    public boolean AcFail;
}
