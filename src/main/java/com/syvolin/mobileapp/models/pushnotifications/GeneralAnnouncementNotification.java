/*
 * Announcement push payload; Gson maps Msg and Url, and binds Header by its field name.
 */
package com.syvolin.mobileapp.models.pushnotifications;

import com.google.gson.annotations.SerializedName;

public class GeneralAnnouncementNotification {
    @SerializedName("Msg")
    public String Message;
    @SerializedName("Url")
    public String Url;
    public String Header;
}
