/*
 * Gathers app-wide helpers: device and app version queries, one shared preferences file, JSON
 * parsing, toasts, dialog fragments paired with sounds, screen and view flags, Play Services
 * checks, a lazily built analytics tracker, image scaling, Play Store links and a background panel
 * code export. Instance methods rely on the context and, for dialogs, the fragment manager given
 * to the constructor, while static methods take what they need as arguments. Most dialog helpers
 * pass title and message through an arguments bundle and show the fragment under a fixed tag, and
 * the loading dialog is closed by finding that same tag. The analytics tracker is one static
 * object shared by every caller.
 */
package com.syvolin.mobileapp.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.syvolin.mobileapp.Global;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.UserRatingActivity;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.utils.dialogs.AlertDialogFragment;
import com.syvolin.mobileapp.utils.dialogs.ErrorDialogFragment;
import com.syvolin.mobileapp.utils.dialogs.InfoDialogFragment;
import com.syvolin.mobileapp.utils.dialogs.LoadingDialogFragment;
import com.syvolin.mobileapp.utils.dialogs.SuccessActionDialogFragment;
import com.syvolin.mobileapp.utils.dialogs.SuccessDialogFragment;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class Utils{
    private static final String TAG = "Utils Class";
    /**
     * Context used for device settings, package info, preferences, sounds and the analytics
     * tracker.
     */
    private Context mContext;
    /**
     * Hosts every dialog this instance shows and the tag lookup that dismisses the loading dialog;
     * null when the one-argument constructor was used.
     */
    private FragmentManager fragManager;
    /**
     * Shared by all instances and static callers; built on first use in getDefaultTracker and then
     * reused.
     */
    private static Tracker mTracker;

    // CONSTRUCTORS
    public Utils(Context mainContext){
        // Leaves fragManager null, so instances built this way suit the context-only methods, not
        // the dialog helpers.
        this.mContext = mainContext;
    }

    public Utils(Context mainContext, FragmentManager fragmentManager){
        this.mContext = mainContext;
        this.fragManager = fragmentManager;
    }


    // GET STUFF FROM THE DEVICE
    public String getDeviceIdToken(){
        // Reads the ANDROID_ID value from secure settings rather than any hardware identifier.
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    public String getDeviceOsVersion(){
        // Joins the os.version property, which on Android holds the kernel version, with the
        // incremental build string, e.g. "4.14.117" and "1234567" give "4.14.117(1234567)".
        return System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
    }
    /**
     * Build.VERSION.SDK is the deprecated string form of the API level, so this returns text such
     * as "30" rather than an int.
     */
    @SuppressWarnings("deprecation")
    public String getDeviceOsApiLevel(){
        return android.os.Build.VERSION.SDK;
    }
    public String getDeviceType(){
        return Build.DEVICE;
    }
    public String getDeviceModel(){
        return Build.MODEL + " (" + Build.PRODUCT + ")";
    }


    // GET APP VERSION NUMBER
    public String GetAppVersionNumber() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to fixed text so callers get a printable value when the package lookup
            // fails.
            return "N/A";
        }
    }

    /** The JSON body as this type, or null when it is empty or not that JSON, such as a gateway's error page. */
    public static <T> T FromJsonOrNull(String json, Class<T> type) {
        try {
            // Gson's JsonSyntaxException and JsonIOException both extend JsonParseException, so
            // malformed text lands in the catch; other runtime exceptions still propagate.
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    // SHARED PREFERENCES
    public SharedPreferences GetSharedPreferences(){
        // Delegates to the static overload with the stored context, so both read and write the
        // same private file.
        return GetSharedPreferences(mContext);
    }

    public static SharedPreferences GetSharedPreferences(Context context){
        // Changing this name would leave all previously stored values unreachable.
        return context.getSharedPreferences("COM.FSKNETWORKKS.PREFERENCE.KEY", Context.MODE_PRIVATE);
    }


    // GET SERIAL NUMBER IN HEX
    public static String GetHexSerialNumber(String serialNumber) {
        // Null or empty input returns the text "None"; otherwise the string must be a decimal
        // long, or Long.parseLong throws NumberFormatException, which is not caught here.
        if(serialNumber != null && !serialNumber.isEmpty()) {
            Long convertedSerialNumber = Long.parseLong(serialNumber);
            // For example "255" becomes "FF" and "4096" becomes "1000"; a negative value such as
            // "-1" gives its two's-complement form "FFFFFFFFFFFFFFFF".
            return Long.toHexString(convertedSerialNumber).toUpperCase();
        }
        else return "None";
    }


    // TOASTS
    public static void ShowToast(Context context, String message, int length){
        // Any duration other than the two Toast constants, such as 5 or a millisecond count, is
        // replaced by the short duration.
        if(length != Toast.LENGTH_LONG && length != Toast.LENGTH_SHORT)
            length = Toast.LENGTH_SHORT;

        // A null context or a null or empty message shows nothing rather than failing.
        if(context != null && !StringIsNullOrEmpty(message))
            Toast.makeText(context, message, length).show();
    }


    // LOADING DIALOG
    public void showLoadingDialog(String title){
        showLoadingDialog(title, "");
    }
    public void showLoadingDialog(String title, String message) {
        // This default tag must match the one dismissLoadingDialog() uses, or the no-argument
        // dismiss will not find this dialog.
        showLoadingDialog(title, message, "loadingDialog");
    }
    public void showLoadingDialog(String title, String message, String dialogTag) {
        DialogFragment dialog = new LoadingDialogFragment();
        Bundle bundle = new Bundle();

        // Title and message travel in the fragment arguments under fixed keys, the same pair the
        // error, info and success helpers use.
        bundle.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
        bundle.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);

        dialog.setArguments(bundle);

        // Failures from show, for example a null fragment manager or state already saved, are
        // printed and dropped, so the caller carries on with no dialog.
        try {
            dialog.show(fragManager, dialogTag);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void dismissLoadingDialog(){
        dismissLoadingDialog("loadingDialog");
    }
    public void dismissLoadingDialog(String dialogTag) {
        try {
            // Runs queued fragment transactions first, so a dialog whose show() was only just
            // committed can already be found by its tag; without this a quick show-then-dismiss
            // would miss it.
            fragManager.executePendingTransactions();
            DialogFragment dialog = (DialogFragment) fragManager.findFragmentByTag(dialogTag);
            if (dialog != null) {
                // Allowing state loss keeps dismissal from throwing once the host has saved its
                // instance state.
                dialog.dismissAllowingStateLoss();
            } else {
                // A missing dialog is not treated as an error; it is only recorded as an analytics
                // event.
                Tracker tracker = Utils.getDefaultTracker(mContext);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("LoadingDialog").setAction("CouldNotDismiss").build());
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }


    // RATING DIALOG
    public static void showRatingDialog(Context context, long deviceId, Object panelInfo){
        Intent ratingIntent = new Intent(context, UserRatingActivity.class);
        ratingIntent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", deviceId);
        // The cast requires panelInfo to be Serializable or null; any other object throws
        // ClassCastException before the activity starts.
        ratingIntent.putExtra("PanelInfo", (Serializable)panelInfo);
        context.startActivity(ratingIntent);
    }

    // ALERT DIALOG
    public void showAlertDialog(String title, String message, DialogInterface.OnClickListener okAction){
        // Both alert overloads share the tag "alertDialog"; the listeners go through newInstance
        // rather than a bundle.
        DialogFragment dialog = AlertDialogFragment.newInstance(title, message, okAction);
        dialog.show(fragManager, "alertDialog");
    }
    public void showAlertDialog(String title, String message, DialogInterface.OnClickListener okAction, DialogInterface.OnClickListener cancelAction){
        DialogFragment dialog = AlertDialogFragment.newInstance(title, message, okAction, cancelAction);
        dialog.show(fragManager, "alertDialog");
    }


    // ERROR DIALOG
    public void showErrorDialog(String title, String message){
        DialogFragment dialog = new ErrorDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
        bundle.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);

        dialog.setArguments(bundle);
        // show() commits its transaction asynchronously, so the sound below may begin just before
        // the dialog appears.
        dialog.show(fragManager, "errorDialog");

        PlaySoundWithMediaPlayer(mContext, R.raw.note_deny); // Play a negative sound
    }
    /**
     * Same as above but shown through the given manager; the sound still uses the stored context.
     */
    public void showErrorDialog(String title, String message, FragmentManager mfragmentManer){
        DialogFragment dialog = new ErrorDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
        bundle.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);

        dialog.setArguments(bundle);
        dialog.show(mfragmentManer, "errorDialog");

        PlaySoundWithMediaPlayer(mContext, R.raw.note_deny); // Play a negative sound
    }


    // INFO DIALOG
    public void showInfoDialog(String title, String message){
        // Info and success dialogs play the same positive sound; only the fragment class and tag
        // differ.
        DialogFragment dialog = new InfoDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
        bundle.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);

        dialog.setArguments(bundle);
        dialog.show(fragManager, "infoDialog");

        PlaySoundWithMediaPlayer(mContext, R.raw.echo_affirm1); // Play a positive sound
    }


    // SHOW SUCCESS DIALOG
    public void showSuccessDialog(String title, String message){
        DialogFragment dialog = new SuccessDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
        bundle.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);

        dialog.setArguments(bundle);
        dialog.show(fragManager, "successDialog");

        PlaySoundWithMediaPlayer(mContext, R.raw.echo_affirm1); // Play a positive sound
    }


    // SHOW SUCCESS ACTION DIALOG
    public void showSuccessDialogAction(String title, String message) {
        DialogFragment dialog = new SuccessActionDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
        bundle.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);

        dialog.setArguments(bundle);
        // This tag differs from "successDialog", so the two success dialogs are looked up
        // separately.
        dialog.show(fragManager, "successactionDialog");

        PlaySoundWithMediaPlayer(mContext, R.raw.echo_affirm1); // Play a positive sound
    }


    // KEEP SCREEN AWAKE
    public static void KeepScreenAwake(Activity onActivity, boolean awake){
        // The flag applies only to this activity's window and keeps the screen on while that
        // window is visible; false removes it.
        if(awake){
            onActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.i(TAG, "Preventing screen from sleeping");
        }
        else{
            onActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.i(TAG, "Returning the screen from sleeping");
        }
    }
    // DISABLE VIEW
    public static void AllowClickOnView(View view, Boolean enableClick){
        // Only the clickable flag changes and the view stays enabled; enableClick must be non-null
        // because it is unboxed.
        view.setClickable(enableClick);
    }

    // PLAY SOUND USING MEDIA PLAYER API
    public static void PlaySoundWithMediaPlayer(Context context, int soundToPlay){
        if(context != null) {
            MediaPlayer mp = MediaPlayer.create(context, soundToPlay);
            // Each call makes its own player, and the completion listener stops and releases it,
            // so players do not pile up across repeated sounds.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.release();
                }
            });
            // Playback starts only after the listener is attached, so even a very short sound is
            // released.
            mp.start();
        }
    }


    // SET UP THE TAB SLIDER
    public static void SetupTabSlider(Context context, PagerSlidingTabStrip tabs){
        if (context != null && tabs != null){
            // Tabs keep their natural width instead of being stretched across the strip.
            tabs.setShouldExpand(false);

            tabs.setBackgroundColor(context.getResources().getColor(R.color.tabBackgroundColor));
            tabs.setTextColor(context.getResources().getColor(R.color.accentColor));
            // Set indicator back color
            tabs.setIndicatorColor(context.getResources().getColor(R.color.accentColor));
        }
    }


    // SET UP THE SWIPE REFRESH VIEW
    public static void SetUpSwipeRefreshView(Context context, SwipeRefreshLayout swipeRefresh){
        // The progress spinner cycles through these three colours in the order given.
        swipeRefresh.setSize(SwipeRefreshLayout.LARGE);
        swipeRefresh.setColorSchemeResources(R.color.panelStatusGreenLight, R.color.stayArmOrange, R.color.fullArmRed);
    }


    // GET THE CURRENT TOOLBAR HEIGHT FOR THE DEVICE
    public static int GetToolBarHeight(Context context){
        // getDimensionPixelSize converts the dimension to whole pixels for the current screen
        // density.
        return context.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    }
    public static int GetTabsBarHeight(Context context){
        return context.getResources().getDimensionPixelSize(R.dimen.tabsHeight);
    }
    public static int GetToolTabsHeight(Context context){
        int toolHeight = Utils.GetToolBarHeight(context);
        int tabHeight = Utils.GetTabsBarHeight(context);

        return toolHeight + tabHeight;
    }


    // CHECK FOR GOOGLE PLAY SERVICES INSTALLED ON DEVICE
    public static boolean CheckGooglePlayServicesOld(Activity activity){
        // Returns true only for SUCCESS; every other result returns false after the handling
        // below.
        int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
            // show a dialog that allows the user to download the APK from the Google Play Store or enable it in the device's system settings
            if (GooglePlayServicesUtil.isUserRecoverableError(checkGooglePlayServices))
                GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices, activity, 1).show();
            else {
                // permanent error
                Log.i(TAG, "This device is not supported.");

                // Report google play services error on Google Analytics
                try {
                    // Reporting and the toast are wrapped so that a failure in analytics cannot
                    // keep the method from returning false.
                    Tracker tracker = Utils.getDefaultTracker(activity);
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(GooglePlayServicesUtil.getErrorString(checkGooglePlayServices))
                            .setFatal(false).build());

                    Utils.ShowToast(activity, "Outdated Google Play Services. Push notifications will NOT work", Toast.LENGTH_LONG);
                }
                catch (Exception ex){}
            }
            return false;
        } else
            return true;
    }
    public static boolean CheckGooglePlayServices(Activity activity){
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Resolvable errors get the system dialog with request code 9001; unresolvable ones return
        // false with no message or report.
        final int checkGooglePlayServices = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(checkGooglePlayServices)) {
                googleApiAvailability.getErrorDialog(activity, checkGooglePlayServices, 9001).show();
            }
            return false;
        }
        return true;
    }


    // GET DEFAULT TRACKER FOR GOOGLE ANALYTICS
    synchronized public static Tracker getDefaultTracker(Context context) {
        // Being synchronized, concurrent first calls build only one tracker; exception reporting
        // is switched on once, at creation.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
            mTracker.enableExceptionReporting(true);
        }

        return mTracker;
    }


    // SCALE IMAGES
    public static Bitmap ScaleImage(Bitmap bitmap, float maxImageSize, int compressionQuality){
        // A bitmap that already fits is used as is; the input must not be null.
        Bitmap resized = bitmap;
        int width = resized.getWidth();
        int height = resized.getHeight();

        if(height > maxImageSize || width > maxImageSize) {
            // Taking the smaller ratio keeps the aspect ratio and fits both sides, e.g. 2000x1000
            // with max 500 gives min(0.25, 0.5) = 0.25 and a 500x250 result.
            float ratio = Math.min(maxImageSize / width, maxImageSize / height);
            int newWidth = Math.round(ratio * width);
            int newHeight = Math.round(ratio * height);

            resized = Bitmap.createScaledBitmap(resized, newWidth, newHeight, true);
        }

        // Every image, scaled or not, is encoded to PNG and decoded again into a new bitmap; PNG
        // is lossless, so compressionQuality does not reduce detail.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.PNG, compressionQuality, stream);
        byte[] byteArray = stream.toByteArray();

        resized = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        return resized;
    }


    // SIMPLE NULLCHECK OR EMPTY CHECK
    public static boolean StringIsNullOrEmpty(String text){
        return text == null || text.isEmpty();
    }


    // OPEN MY FALCON STORE PAGE
    public static void OpenMiFalconStore(Activity callingActivity) {
        OpePlayStore(callingActivity, "za.co.fsk.mifalcon");
    }
    public static void OpePlayStore(Activity callingActivity, String appName){
        // The market: URI opens the Play Store app; when no activity handles it,
        // ActivityNotFoundException switches to the web page, and if that also has no handler the
        // second exception propagates.
        try {
            // Try open google play app
            callingActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appName)));
        } catch (ActivityNotFoundException anfe) {
            // If google play is not installed open in browser
            callingActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="+ appName)));
        }
    }


    // TRIGGER THE PANEL CODE EXPORT
    public static void ExportPanelCode(Context context, long deviceId, String panelCode){
        Log.i(TAG, "Exporting Panel code for device: " + deviceId);

        RequestParams params = new RequestParams();
        params.put("DeviceId", Long.toString(deviceId));
        params.put("PanelCode", panelCode);

        // Fire-and-forget: the outcome is only logged and nothing is returned to the caller. It is
        // sent for the application, so the screen that closes right after does not cancel it.
        Network.post(context.getApplicationContext(), "mydevices/users/transfer/export", params, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] content) {
                Log.i(TAG, "Exporting Panel code Success " + new String(content));
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] errorReponse, Throwable e){
                Log.e(TAG, "Exporting Panel code Failure " + new String(errorReponse));
                return false;
            }
        });
    }

    // DOES DEVICE REQUIRE A PANEL CODE
    public static boolean DeviceTypeDoesNotRequiresPanelCode(int deviceType){
        // True only for these six type ids; any other value, including one not defined in Global,
        // returns false.
        return deviceType == Global.DeviceTypeId_Txc || deviceType == Global.DeviceTypeId_FalconHybrid || deviceType == Global.DeviceTypeId_FalconGlobal || deviceType == Global.DeviceTypeId_FalconFusion || deviceType == Global.DeviceTypeId_RISCO_LIGHT_SYS || deviceType == Global.DeviceTypeId_RISCO_LIGHT_PRO;
    }
}
