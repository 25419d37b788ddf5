/*
 * Stores one token and its expiry time in the app's private shared preferences and reports whether
 * it is still usable. The constructor picks a pair of preference keys from the token type, so an
 * access holder and a refresh holder share one preference file without overwriting each other.
 * setToken writes both values. isValid reads them back, caches them in the Token and Expires
 * fields and compares the expiry with the current time. getToken reads the stored value directly.
 */
package com.syvolin.mobileapp.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syvolin.mobileapp.activities.ChooseDeviceActivity;

import java.util.Date;

public class TokenHolder {

    /**
     * Negative milliseconds: isValid accepts a token only when now minus expiry is below this,
     * that is, when the expiry lies more than 80 seconds ahead.
     */
    private static final int ValidThreshHoldTime = -80000;

    private TokenTypeEnum TokenType;

    private String TOKEN_STORE_KEY_VALUE;
    private String TOKEN_STORE_KEY_EXPIRE;
    private String Token;
    private Date Expires;


    public enum TokenTypeEnum {
        AccessToken(),
        RefreshToken()
    }

    public TokenHolder(TokenTypeEnum type) {
        this.TokenType = type;
        this.Token = null;
        // Epoch start serves as the in-memory expiry until isValid loads a stored one.
        this.Expires = new Date(0);
        if (this.TokenType == TokenTypeEnum.AccessToken) {
            TOKEN_STORE_KEY_VALUE = "accessTokenStoreKeyValue";
            TOKEN_STORE_KEY_EXPIRE = "accessTokenStoreKeyExpire";
        } else if (this.TokenType == TokenTypeEnum.RefreshToken) {
            TOKEN_STORE_KEY_VALUE = "refreshTokenStoreKeyValue";
            TOKEN_STORE_KEY_EXPIRE = "refreshTokenStoreKeyExpire";
        }
    }

    /**
     * With immeditate true, commit writes synchronously before returning; false queues the write
     * with apply. Both keys go through one editor, so they are saved together.
     */
    public synchronized void setToken(String token, Date expires, Context context, Boolean immeditate) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putString(TOKEN_STORE_KEY_VALUE, token);
        editor.putLong(TOKEN_STORE_KEY_EXPIRE, expires.getTime());
        if (immeditate) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public boolean isValid(Context context) {
        SharedPreferences prefs = getSharedPreference(context);
        long expiresMillis = prefs.getLong(TOKEN_STORE_KEY_EXPIRE, 0);
        // A stored expiry of 0 counts as no token, the same as a missing key.
        if (expiresMillis == 0) {
            //no token to be found
            return false;
        } else {
            this.Expires = new Date(expiresMillis);
        }
        this.Token = prefs.getString(TOKEN_STORE_KEY_VALUE, null);
        Date now = new Date();
        if (this.TokenType == TokenTypeEnum.AccessToken) {
            // Example: an expiry 100,000 ms after now gives -100,000, below -80,000, so the token
            // is valid; an expiry 50,000 ms ahead gives -50,000 and is treated as expired.
            if (Token != null && (now.getTime() - Expires.getTime() < ValidThreshHoldTime)) {
                Log.d("TOKEN_VALID:", this.TokenType + " : valid till" + this.Expires);
                return true;
            }
        } else {
            // The refresh token is held to the same 80-second margin.
            if (Token != null && (now.getTime() - Expires.getTime() < ValidThreshHoldTime)) {
                Log.d("TOKEN_VALID:", this.TokenType + " : valid till" + this.Expires);
                return true;
            }
        }
        Log.d("TOKEN_EXPIRED:", this.TokenType + " : expired at " + this.Expires);
        return false;
    }


    public String getToken(Context context) {
        SharedPreferences prefs = getSharedPreference(context);
        return prefs.getString(TOKEN_STORE_KEY_VALUE, null);
    }


    //private preferences
    private SharedPreferences getSharedPreference(Context context) {
        Context threadContext = context;
        // A null context falls back to the static application context in ChooseDeviceActivity,
        // which must already be set, or the call below throws.
        if (threadContext == null) {
            threadContext = ChooseDeviceActivity.contextOfApplication;
        }
        return threadContext.getSharedPreferences("COM.FSKNETWORKKS.PREFERENCE.KEY", Context.MODE_PRIVATE);
    }
}
