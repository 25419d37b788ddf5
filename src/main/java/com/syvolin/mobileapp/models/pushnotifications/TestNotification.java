/*
 * Test push payload; Gson maps Msg, Ttl and Time, parsing Time into a Date.
 */
package com.syvolin.mobileapp.models.pushnotifications;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TestNotification {
    @SerializedName("Msg")
    public String Message;
    @SerializedName("Time")
    public Date DateTimeUtc;
    @SerializedName("Ttl")
    public String Title;
}
