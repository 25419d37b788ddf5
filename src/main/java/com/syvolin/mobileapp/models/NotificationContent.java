/*
 * Notification payload: a string id, an integer type code and an untyped data object.
 */
package com.syvolin.mobileapp.models;

public class NotificationContent {
    public String NId;
    public int NotificationType;
    public Object Data;
}
