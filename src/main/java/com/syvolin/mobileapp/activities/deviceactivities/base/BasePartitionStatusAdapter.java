/*
 * Drives one partition's status card. The constructor finds the card's views, hides the alarm,
 * error, power and battery indicators, and loads a background picture. The background is either an
 * image chosen by the user, whose URI is kept in shared preferences under a key built from device
 * id and partition, or a bundled default; OnPickResultDo scales and stores a picked image, saves
 * its URI and reloads the background. The Set and Hide methods toggle the indicators,
 * SetArmedStatus colors the overlay, and IsArmed reads that overlay color back, so in this class
 * the color is the only record of armed state.
 */
package com.syvolin.mobileapp.activities.deviceactivities.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.utils.Utils;
import com.squareup.picasso.Picasso;
import com.vansuita.pickimage.bean.PickResult;

public class BasePartitionStatusAdapter {
    //Primary
    private long mDeviceId;
    /**
     * Protected so subclasses can read the partition number.
     */
    protected int mPartition;
    private String mPartitionName;

    //Widgets
    private ImageView backgroundImage;
    private ImageView backgroundOverlay;
    private ImageView IcPower;
    private ImageView IcBattery;
    private ImageView IcAlarmed;
    private ImageView IcError;
    /**
     * Found here but given no listener in this class.
     */
    protected View changeBackground;
    private TextView Area;
    private TextView ArmedStatus;
    private TextView TextPower;
    private TextView TextBattery;
    private TextView TextAlarmed;
    private TextView TextError;
    private LinearLayout StatusLayout;

    /**
     * Named like the Android Context type; inside this class Context.x refers to this field,
     * because Java resolves a variable before a type of the same name.
     */
    protected Context Context;

    /**
     * The view must contain every id that InitView looks up.
     */
    protected BasePartitionStatusAdapter(Context context, View view, long deviceId, int partition, String partitionName) {
        Context = context;
        mDeviceId = deviceId;
        mPartition = partition;
        mPartitionName = partitionName;

        // InitView runs first because SetBackgroundImage loads into backgroundImage.
        InitView(view);
        SetBackgroundImage();
    }


    private void InitView(View view) {
        backgroundImage = view.findViewById(R.id.partition_background_image);
        backgroundOverlay = view.findViewById(R.id.partition_background_overlay);
        // The overlay starts grey, which IsArmed counts as armed because it is not disarm_green.
        backgroundOverlay.setBackgroundColor(Context.getResources().getColor(R.color.textColorGrey));

        changeBackground = view.findViewById(R.id.partition_changeImage);

        IcPower = view.findViewById(R.id.panel_status_item_power_ic);
        IcBattery = view.findViewById(R.id.panel_status_item_battery_ic);
        IcAlarmed = view.findViewById(R.id.panel_status_item_alarmed_ic);
        IcError = view.findViewById(R.id.panel_status_item_error_ic);
        Area = view.findViewById(R.id.text_areaStatus);
        ArmedStatus = view.findViewById(R.id.partition_status_areaStatus_text);
        StatusLayout = view.findViewById(R.id.area_status_layout);

        TextPower = view.findViewById(R.id.partition_status_acFail_text);
        TextBattery = view.findViewById(R.id.partition_status_battery_text);
        TextAlarmed = view.findViewById(R.id.partition_status_alarmed_text);
        TextError = view.findViewById(R.id.partition_status_error);

        // Every indicator stays hidden until one of the Set methods shows it.
        IcPower.setVisibility(View.GONE);
        IcBattery.setVisibility(View.GONE);
        IcAlarmed.setVisibility(View.GONE);
        IcError.setVisibility(View.GONE);
        TextPower.setVisibility(View.GONE);
        TextBattery.setVisibility(View.GONE);
        TextAlarmed.setVisibility(View.GONE);
        TextError.setVisibility(View.GONE);
    }

    private void SetBackgroundImage(){
        // Mode 0 is MODE_PRIVATE. The key is the same one OnPickResultDo writes.
        SharedPreferences sharedPref = Context.getSharedPreferences("COM.FSKNETWORKKS.PREFERENCE.KEY", 0);
        String sharedPrefBackgroundId = sharedPref.getString(getBackgroundImageKey(mDeviceId, mPartition), null);
        int defaultBackground;
        int flavorLimit = getFlavorLimit();

        //Randomly assign image
        int imageNumber = 1 + (int)(Math.random() * ((flavorLimit - 1) + 1));

        // imageNumber ranges over 1..getFlavorLimit(). With the limit at 1,
        // (int)(Math.random() * 1) is always 0, so imageNumber is always 1. Cases 2 to 4 apply only
        // for limits up to 4, and anything higher falls to the default.
        switch(imageNumber){
            case 1:
                defaultBackground = R.drawable.house_background_1;
                break;
            case 2:
                defaultBackground = R.drawable.house_background_2;
                break;
            case 3:
                defaultBackground = R.drawable.house_background_3;
                break;
            case 4:
                defaultBackground = R.drawable.house_background_4;
                break;
            default:
                defaultBackground = R.drawable.house_background_1;
                break;
        }

        // Null means the user has never picked an image for this partition.
        if (sharedPrefBackgroundId == null){
            //it hasn't been modified
            Picasso.with(Context)
                    .load(defaultBackground)
                    .error(defaultBackground)
                    .into(backgroundImage);
        }
        else {
            // If parsing or starting the load throws, the default image is used instead; a stored
            // URI that fails while loading also falls back through error(defaultBackground).
            try{
                Picasso.with(Context)
                        .load(Uri.parse(sharedPrefBackgroundId))
                        .error(defaultBackground)
                        .into(backgroundImage);
            }catch (Exception ex){
                Picasso.with(Context)
                        .load(defaultBackground)
                        .error(defaultBackground)
                        .into(backgroundImage);
            }
        }
    }

    /**
     * For example, device 42 and partition 1 give "PartitionImageBackground:42:1".
     */
    private static String getBackgroundImageKey(long deviceId, int partition){
        return "PartitionImageBackground" + ":" + deviceId + ":" + partition;
    }

    protected void OnPickResultDo(PickResult pickResult){
        Bitmap unscaledPicture = pickResult.getBitmap();
        Bitmap bitmap = Utils.ScaleImage(unscaledPicture, 1024.0F, 85);

        // Saves the scaled bitmap to the media store with the preference key as its title and
        // returns the new image's URI as a string.
        String path = MediaStore.Images.Media.insertImage(Context.getContentResolver(), bitmap, getBackgroundImageKey(mDeviceId, mPartition), null);
        // insertImage gives null when the picture could not be stored; the background stays.
        if (path == null) {
            return;
        }
        Uri uri = Uri.parse(path);

        //Save URI to storage in Context of Device Id and partition number
        SharedPreferences sharedPref= Context.getSharedPreferences("COM.FSKNETWORKKS.PREFERENCE.KEY", 0);
        // apply() updates the in-memory preferences at once, so the SetBackgroundImage call below
        // already sees the new URI.
        sharedPref.edit().putString(getBackgroundImageKey(mDeviceId, mPartition), uri.toString()).apply();

        SetBackgroundImage();
    }

    protected void SetArea(){
        // SetArmedStatus and SetArmedStatusFailed later overwrite this text.
        Area.setText(mPartitionName);
    }

    protected void SetAlarm(String message) {
        IcAlarmed.setVisibility(View.VISIBLE);
        TextAlarmed.setText(message);
        TextAlarmed.setVisibility(View.VISIBLE);
    }

    //Remove Alarm Status
    protected void HideAlarm() {
        IcAlarmed.setVisibility(View.GONE);
        TextAlarmed.setText("");
        TextAlarmed.setVisibility(View.GONE);
    }

    //Set Error Status
    protected void SetError(String message) {
        IcError.setVisibility(View.VISIBLE);
        TextError.setText(message);
        TextError.setVisibility(View.VISIBLE);
    }

    protected void HideError() {
        IcError.setVisibility(View.GONE);
        TextError.setText("");
        TextError.setVisibility(View.GONE);
    }

    /**
     * true shows the power icon and text; false hides both.
     */
    protected void SetAcStatus(boolean on) {
        if (on) {
            IcPower.setVisibility(View.VISIBLE);
            TextPower.setVisibility(View.VISIBLE);
        } else {
            IcPower.setVisibility(View.GONE);
            TextPower.setVisibility(View.GONE);
        }
    }

    protected void SetBatteryStatus(boolean low) {
        if (low) {
            IcBattery.setVisibility(View.VISIBLE);
            TextBattery.setVisibility(View.VISIBLE);
        } else {
            IcBattery.setVisibility(View.GONE);
            TextBattery.setVisibility(View.GONE);
        }
    }

    /**
     * overlayColor and statusCircle are resource ids. The overlay color set here is what IsArmed
     * reads later.
     */
    protected void SetArmedStatus(int overlayColor, int statusCircle, String armedStatus) {
        Area.setText("Area Status");
        backgroundOverlay.setBackgroundColor(Context.getResources().getColor(overlayColor));
        StatusLayout.setBackground(Context.getResources().getDrawable(statusCircle));
        ArmedStatus.setText(armedStatus);
    }

    public boolean IsArmed(){
        // The cast relies on the overlay background being a ColorDrawable, which
        // setBackgroundColor provides.
        int currentColor = ((ColorDrawable)backgroundOverlay.getBackground()).getColor();
        int disarmedColor = Context.getResources().getColor(R.color.disarm_green);

        // Any color other than disarm_green counts as armed, including the starting grey and the
        // red from SetArmedStatusFailed.
        return currentColor != disarmedColor;
    }

    //On Request Failed
    public void SetArmedStatusFailed(){
        // Marks the overlay awayarm_red, so IsArmed returns true after a failed refresh.
        Area.setText("Failed to refresh");
        backgroundOverlay.setBackgroundColor(Context.getResources().getColor(R.color.awayarm_red));
        StatusLayout.setBackground(Context.getResources().getDrawable(R.drawable.circle_red));
        ArmedStatus.setText("Please try again");
    }

    public static int getFlavorLimit(){
        return 1;
    }
}
