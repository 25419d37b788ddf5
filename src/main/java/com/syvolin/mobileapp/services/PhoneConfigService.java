/*
 * Static checks of the phone's settings and connectivity: notification permission, battery and
 * data saver, Play services, network state, Wi-Fi, mobile data and a ping, plus a comparison of a
 * supplied version string with the installed app version. Each method stands alone and holds no
 * state. Most ask an Android system service obtained from the given Context and return its answer
 * directly.
 */
package com.syvolin.mobileapp.services;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.reflect.Method;

public class PhoneConfigService {

    public static boolean CheckIfDisplayNotificationsAreEnabledForApp(Context context){
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean CheckIfAppHasBatterySaverModeEnabled(Context context){
        if( CheckSDKVersion() < Build.VERSION_CODES.KITKAT ) { return false; }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Reports the device-wide power saver state, not a per-app setting.
        return pm.isPowerSaveMode();
    }

    private static int CheckSDKVersion(){
        return Build.VERSION.SDK_INT;
    }

    public static boolean CheckIfBackGroundDataIsEnabledForApp(Context context) {
        return !CheckIfAllowDataSaverModeEnabledForApp(context);
    }

    public static boolean CheckIfDataSaverModeIsEnabled(Context context){
        return false;
    }

    public static boolean CheckIfAllowDataSaverModeEnabledForApp(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getRestrictBackgroundStatus exists from API 24, so older releases report no restriction.
        if( Build.VERSION.SDK_INT < 24 ){
            return false;
        }
        // RESTRICT_BACKGROUND_STATUS_ENABLED means Data Saver is on and this app is not exempt;
        // the exempt and disabled states give false.
        return cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /**
     * Versions are compared part by part after quotes are stripped, a missing part counting as 0.
     * For example, latest "\"1.10.0\"" is newer than current "1.9.3", so the result is true.
     * Equal versions give false, and so does any input that throws, such as null or non-digit text.
     */
    public static Boolean CheckIfThereIsANewerVersion(Context mContext, String latestVersion) {
        try {
            // Only the latest string has its quotes removed; the installed versionName is split as
            // it is.
            String curApkVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            String[] newVersion = latestVersion.replace("\"", "").split("\\.");
            String[] curAppVersion = curApkVersion.split("\\.");
            for (int i = 0; i < Math.max(newVersion.length, curAppVersion.length); i++) {
                int _newVersion = i < newVersion.length ? Integer.parseInt(newVersion[i]) : 0;
                int _curAppVersion = i < curAppVersion.length ? Integer.parseInt(curAppVersion[i]) : 0;
                if (_newVersion != _curAppVersion) {
                    return _newVersion > _curAppVersion;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    public static boolean CheckIfGooglePlayServicesIsUpToDate(Activity activity) {
        boolean updated = false;
        // Any status other than SUCCESS, such as a missing install or a required update, counts as
        // not up to date.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            updated = true;
        }
        return updated;
    }

    public static Boolean CheckIfCanNetworkPing(String host) {
        boolean output = false;
        try {
            if (host == null || host.isEmpty()) {
                host = "8.8.8.8";
            } //set default to google's nameserver for ipv4 if not set
            // Runs the system ping binary for one packet and blocks the calling thread until it
            // exits.
            Process exec = Runtime.getRuntime().exec("ping -c 1 " + host);
            int exitCode = exec.waitFor();
            output = exitCode == 0; // 1 attempt. exitCode = 0 if success in reply, otherwise, failed
            if (output) {
                System.out.println("Internet access");
            } else {
                System.out.println("No Internet access");
            }
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Boolean CheckIfPhoneHasConnectivity(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts, even one that is still connecting or has no internet access.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return true;
        }
        return false;
    }

    public static boolean CheckIfMobileDataIsEnabled(Context context){

        ConnectivityManager dataManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE);
        Method dataMtd = null;
        boolean isMobileDataEnabled = false;
        try {
            // Calls the hidden getMobileDataEnabled method by reflection; any failure, such as the
            // method being absent or inaccessible, leaves the result false.
            dataMtd = Class.forName(dataManager.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
            dataMtd.setAccessible(true);
            isMobileDataEnabled = (Boolean)dataMtd.invoke(dataManager);
        }
        catch(Exception ex){ }
        return isMobileDataEnabled;
    }

    public static boolean CheckIfWifiIsEnabled(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Reports whether the Wi-Fi radio is on, not whether it is connected.
        return wifiManager.isWifiEnabled();
    }
}
