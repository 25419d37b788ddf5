/*
 * Defines the string keys under which activities pass values to each other in bundles and intent
 * extras, plus the int codes that travel under one of those keys. Each key's value is the same
 * text as its constant name, so two keys collide only if two names do. AnnouncementActivity reads
 * the three announcement keys to fill its screen.
 */
package com.syvolin.mobileapp;

public class CommonBundleAttributes {
    //region common static string key for all activity bundle
    public final static String ANNOUNCEMENT_ACTIVITY_TITLE = "ANNOUNCEMENT_ACTIVITY_TITLE";
    public final static String ANNOUNCEMENT_ACTIVITY_MESSAGE = "ANNOUNCEMENT_ACTIVITY_MESSAGE";
    public final static String ANNOUNCEMENT_ACTIVITY_URL = "ANNOUNCEMENT_ACTIVITY_URL";
    /**
     * The value stored under this key is an int, expected to be one of the two source codes
     * declared just below.
     */
    public final static String NOTIFICATION_ACTIVITY_SOURCE_ID = "NOTIFICATION_ACTIVITY_SOURCE_ID";

    /**
     * Codes 1 and 2 are distinct, so a receiver can tell which source started the activity by an
     * equality check.
     */
    public final static int NOTIFICATION_ACTIVITY_SOURCE_ID_Notification = 1;
    public final static int NOTIFICATION_ACTIVITY_SOURCE_ID_Device = 2;

    public final static String CONNECTING_ACTIVITY_DIALOG_TITLE = "CONNECTING_ACTIVITY_DIALOG_TITLE";
    public final static String CONNECTING_ACTIVITY_DIALOG_MESSAGE = "CONNECTING_ACTIVITY_DIALOG_MESSAGE";
    public final static String CONNECTING_ACTIVITY_DIALOG_SHOWDIAG = "CONNECTING_ACTIVITY_DIALOG_SHOWDIAG";
    /**
     * Latitude, longitude and accuracy are passed as three separate extras rather than as one
     * location object.
     */
    public final static String CONNECTING_ACTIVITY_LOC_LAT = "CONNECTING_ACTIVITY_LOC_LAT";
    public final static String CONNECTING_ACTIVITY_LOC_LON = "CONNECTING_ACTIVITY_LOC_LON";
    public final static String CONNECTING_ACTIVITY_LOC_ACC = "CONNECTING_ACTIVITY_LOC_ACC";
    public final static String CONNECTING_ACTIVITY_DEVICE_ID = "CONNECTING_ACTIVITY_DEVICE_ID";
    public final static String CONNECTING_ACTIVITY_DEVICE_NAME = "CONNECTING_ACTIVITY_DEVICE_NAME";
    public final static String CONNECTING_ACTIVITY_DEVICE_UDL_CODE = "CONNECTING_ACTIVITY_DEVICE_UDL_CODE";
    public final static String CONNECTING_ACTIVITY_DEVICE_TYPE_ID = "CONNECTING_ACTIVITY_DEVICE_TYPE_ID";
    public final static String CONNECTING_ACTIVITY_DEVICE_TYPE_NAME = "CONNECTING_ACTIVITY_DEVICE_TYPE_NAME";
    public final static String CONNECTING_ACTIVITY_DEVICE_NUMBER_PARTITIONS = "CONNECTING_ACTIVITY_DEVICE_NUMBER_PARTITIONS";
    public final static String CONNECTING_ACTIVITY_DEVICE = "CONNECTING_ACTIVITY_DEVICE";
    /**
     * Verification and serial numbers for linking a device share the same naming scheme as the
     * connecting keys above.
     */
    public final static String LINK_DEVICE_ACTIVITY_VERIFICATION_NUMBER = "LINK_DEVICE_ACTIVITY_VERIFICATION_NUMBER";
    public final static String LINK_DEVICE_ACTIVITY_SERIAL_NUMBER = "LINK_DEVICE_ACTIVITY_SERIAL_NUMBER";

    /**
     * The profile fields are passed one per key.
     */
    public final static String SETTINGS_ACTIVITY_FIRST_NAME = "SETTINGS_ACTIVITY_FIRST_NAME";
    public final static String SETTINGS_ACTIVITY_LAST_NAME = "SETTINGS_ACTIVITY_LAST_NAME";
    public final static String SETTINGS_ACTIVITY_EMAIL = "SETTINGS_ACTIVITY_EMAIL";
    public final static String SETTINGS_ACTIVITY_CELL_NUMBER = "SETTINGS_ACTIVITY_CELL_NUMBER";

    /**
     * This key shares the naming scheme but is not tied to one activity prefix.
     */
    public final static String PROMO_INTRO_TYPE = "PROMO_INTRO_TYPE";
    //endregion
}
