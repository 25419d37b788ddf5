/*
 * Static helpers that turn server expiry values into Date objects and return a fixed string
 * constant. getExpireDate parses an HTTP-style date, while getRefreshExpireDate treats its input
 * as a count of seconds from now. Either one falls back to now plus a caller-given default in
 * milliseconds when parsing fails.
 */
package com.syvolin.mobileapp.network;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TokenUtils {

    private static final String NationalEdge = "NATIONAL_EDGE_KEY_PLACEHOLDER";
    private static final String BlueSecurity = "BLUE_SECURITY_KEY_PLACEHOLDER";
    private static final String MiRhino = "MI_RHINO_KEY_PLACEHOLDER";
    private static final String SecureGuard = "SECURE_GUARD_KEY_PLACEHOLDER";
    private static final String AtlasFox = "ATLAS_FOX_KEY_PLACEHOLDER";

    /**
     * Default lifetimes in milliseconds: 1,100,000 is about 18 minutes and 60,480,000 about 16.8
     * hours.
     */
    public static final long defaultAccessTokenLifetime = 1100000;
    public static final long defaultRefreshTokenLifetime = 60480000;


    public static Date getExpireDate(String expiresString, long defaultMilliseconds) {
        if (expiresString != null && expiresString.length() > 0) {
            try {
                // Expects the HTTP date form with day, date, time and zone, in English names. A
                // null, empty or unparsable string falls back to now plus the default.
                return (new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US)).parse(expiresString);
            } catch (Exception e) {
                Log.e("TokenUtils", e.getMessage());
            }
        }
        return new Date(new Date().getTime() + defaultMilliseconds);
    }

    public static Date getRefreshExpireDate(String expiresString, long defaultMilliseconds) {
        try {
            int sec = Integer.parseInt(expiresString);
            // 100 seconds are taken off the given lifetime, e.g. "3600" gives an expiry 3,500
            // seconds from now; a null or non-numeric string lands in the catch.
            return new Date(new Date().getTime() + (sec - 100) * 1000L);
        } catch (Exception e) {
            Log.e("TokenUtils", e.getMessage());
            return new Date(new Date().getTime() + defaultMilliseconds);
        }
    }

    public static String getPublicKey() {
           return NationalEdge;
    }
}
