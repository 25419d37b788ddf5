/*
 * The inherited group switches plus MobileDeviceId and FSKDeviceId to identify the target.
 */
package com.syvolin.mobileapp.models;

public class PushSetDeviceSettingsModel extends PushGetDeviceSettingsModel {
    public String MobileDeviceId;
    public long FSKDeviceId;
}
