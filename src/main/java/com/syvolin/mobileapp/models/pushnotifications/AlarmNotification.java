/*
 * Payload of an alarm push notification. Gson's SerializedName maps the short JSON keys, such as
 * PId and DName, onto the readable fields. Implementing Serializable lets instances go through
 * Java object serialization. The time arrives as a plain string.
 */
package com.syvolin.mobileapp.models.pushnotifications;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AlarmNotification implements Serializable{
    @SerializedName("PId")
    public int Partition;
    @SerializedName("DTId")
    public String DeviceTypeId;
    @SerializedName("DId")
    public String DeviceId;
    @SerializedName("CId")
    public String ContactId;
    @SerializedName("Msg")
    public String Message;
    @SerializedName("PName")
    public String PartitionName;
    @SerializedName("DName")
    public String DeviceName;
    @SerializedName("AName")
    public String AlarmName;
    @SerializedName("Time")
    public String MessageTime;

}
