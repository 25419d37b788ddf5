/*
 * Takes a one-time snapshot of the current phone's identifying details: the constructor fills each
 * public field from a Utils helper built on the given Context, and later changes are not picked
 * up.
 */
package com.syvolin.mobileapp.models;

import android.content.Context;

import com.syvolin.mobileapp.utils.Utils;

public class DeviceInfo {
    public String deviceId;
    public String osVersion;
    public String osApiLevel;
    public String deviceType;
    public String deviceModel;

    public DeviceInfo(Context context){
        Utils utils = new Utils(context);
        deviceId = utils.getDeviceIdToken();
        osVersion = utils.getDeviceOsVersion();
        osApiLevel = utils.getDeviceOsApiLevel();
        deviceType = utils.getDeviceType();
        deviceModel  = utils.getDeviceModel();
    }
}
