/*
 * Holds app-wide constants: a permission request code, the shared-preferences file name and the
 * keys of its entries, numeric user roles, image limits, promo ids and numeric device type ids.
 * Nothing here holds state; callers compare against or store these values. Ids in each group are
 * distinct, so a value identifies one role, promo or device type.
 */
package com.syvolin.mobileapp;

/**
 * Global constants
 */
public class Global {

    /**
     * Permission request codes must fit in the lower 16 bits, and 567 does.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 567;

    // region user constant
    public final static String SharedPreferenceKey = "COM.FSKNETWORKKS.PREFERENCE.KEY";
    /**
     * Entry keys are stored inside the preference file named by SharedPreferenceKey.
     */
    public final static String USERNAME_KEY = "USERNAME_KEY";
    public final static String FIRSTNAME_KEY = "FIRSTNAME_KEY";
    public final static String USERROLE_KEY = "USERROLE_KEY";
    public final static String SHOW_PARTITION_2_FOR_816_PREFIX_KEY = "SHOW_PARTITION_2_FOR_816_KEY";
    /**
     * The trailing underscore lets a suffix be appended to build a separate key for each entry.
     */
    public final static String REMEMBER_PANEL_CODE = "PANEL_CODE_";
    public final static String SP_BOOL_MUST_UPDATE_DEVICE_LIST = "SP_BOOL_MUST_UPDATE_DEVICE_LIST";

    /**
     * Roles run from 1 to 6 with no gaps.
     */
    public final static int Role_Administrator = 1;
    public final static int Role_TechnicalSupport = 2;
    public final static int Role_Financial = 3;
    public final static int Role_CorporateSuperUser = 4;
    public final static int Role_CorporateUser = 5;
    public final static int Role_EndUser = 6;

    // endregion

    // region partition image settings
    public static final int PARTITION_IMAGE_DEFAULT_QUALITY = 85;
    public static final int PARTITION_IMAGE_MAX_SIZE = 1024;
    //endregion

    // region determine which promo video should be display
    public final static int Promo_MiRhino = 1; //Mi Rhino
    /**
     * Promo ids run from 1 to 5 with no gaps, one per promo video.
     */
    public final static int Promo_MiFalcon = 2; //Mi Falcon
    public final static int Promo_SecureGuard = 3; //Secure Guard
    public final static int Promo_Atlas = 4; //Atlas
    public final static int Promo_National = 5; //National
    //endregion

    public final static String EncryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";

    // region device type id
    public final static int DeviceTypeId_Txc = 8;

    /**
     * Device type ids are not contiguous, so checks must use these exact constants rather than
     * ranges. The first group uses values below 30, and the later groups each sit in their own
     * hundreds band: 101, 201–202, 301, 401–406 and 501–502.
     */
    public final static int DeviceTypeId_Rhino68 = 10;
    public final static int DeviceTypeId_Rhino816 = 11;
    public final static int DeviceTypeId_Rhino232 = 19;
    public final static int DeviceTypeId_Rhino832 = 26;

    public final static int DeviceTypeId_FalconGlobal = 21;
    public final static int DeviceTypeId_FalconHybrid = 22;
    public final static int DeviceTypeId_FalconFusion = 25;

    public final static int DeviceTypeId_ParadoxMG50505 = 101;

    public final static int DeviceTypeId_DSC_NEO = 201;
    public final static int DeviceTypeId_DSC_POW = 202;

    public final static int DeviceTypeId_IDS_X64 = 402;
    public final static int DeviceTypeId_IDS_X16 = 403;
    public final static int DeviceTypeId_IDS_FKB = 404;
    public final static int DeviceTypeId_IDS_FKB_X64 = 405;
    public final static int DeviceTypeId_IDS_FKB_X16 = 406;
    /**
     * This id is the lowest in its band even though it is declared last.
     */
    public final static int DeviceTypeId_IDS = 401;

    public final static int DeviceTypeId_Texecom = 301;

    public final static int DeviceTypeId_RISCO_LIGHT_SYS = 501;
    public final static int DeviceTypeId_RISCO_LIGHT_PRO = 502;
    // endregion
}
