/*
 * Holds two panel-wide power fault flags: battery failure and mains AC failure.
 */
package com.syvolin.mobileapp.models.deviceModels.risco;

public class RiscoLightPanelStatus {
    public boolean BattFail;
    public boolean AcFail;
}
