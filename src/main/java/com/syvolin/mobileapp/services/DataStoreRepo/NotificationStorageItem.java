/*
 * Sugar ORM record for one stored notification: its device, type, partition, alarm, contact,
 * message, and added and sent times.
 */
package com.syvolin.mobileapp.services.DataStoreRepo;

import com.orm.SugarRecord;

import java.util.Date;

public class NotificationStorageItem extends SugarRecord<NotificationStorageItem> {
    public long DeviceId;
    public int NotificationType;
    public Date DateAdded;
    public String Partition;
    public String AlarmName;
    public String ContactId;
    public String Message;
    public Date DateSent;
}
