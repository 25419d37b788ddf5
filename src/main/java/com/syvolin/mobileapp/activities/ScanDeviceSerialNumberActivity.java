/*
 * Scans a device's QR code with a ZBar camera view limited to QR codes, reads the serial and
 * verification numbers from the URL query it holds, and opens LinkDeviceActivity with them. The
 * camera starts in onResume once camera permission is held and stops in onPause. Granting the
 * permission recreates the activity, and denying it sends the user to manual entry. Every non-QR
 * or unusable scan adds to one counter, and from the second on, a failed QR scan also offers
 * manual entry in a dialog. The preview is re-armed after each failed scan, the flash setting
 * survives recreation through saved state, and analytics events record the screen, flash toggles
 * and scan outcomes.
 */
package com.syvolin.mobileapp.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.syvolin.mobileapp.Global;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.utils.Utils;
import com.syvolin.mobileapp.utils.dialogs.MessageDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScanDeviceSerialNumberActivity extends AppCompatActivity implements MessageDialogFragment.MessageDialogListener, ZBarScannerView.ResultHandler
{
    /**
     * Found in onCreate before setupFormats runs; this activity is its result handler once
     * StartCamera runs.
     */
    private ZBarScannerView mScannerView;
    /**
     * Counts unsupported-format scans and unusable QR scans together and is never reset. Only the
     * QR path checks it, so one non-QR scan followed by one bad QR code gives 2 and shows the
     * manual-entry dialog.
     */
    private int incorrectScans = 0;
    private Tracker mTracker;
    private static final String FLASH_STATE = "FLASH_STATE";
    /**
     * Written to and restored from the saved state under FLASH_STATE.
     */
    private boolean mFlash;
    private boolean mAutoFocus;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_scan_device_serial_number);
        // A null state means a fresh launch, where the flash starts on. On recreation the saved
        // value is used, or false if the key is absent.
        if(state !=null)
        {
            mFlash = state.getBoolean( FLASH_STATE, false );
        }
        else
            mFlash = true;
        // Autofocus is always on and is not saved.
        mAutoFocus = true;
        Toolbar myToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mScannerView = findViewById(R.id.zbarScannerView);
        // Must follow the findViewById above; setupFormats does nothing while mScannerView is
        // null.
        setupFormats();

        mTracker = Utils.getDefaultTracker(this.getApplicationContext());
        mTracker.setScreenName("Activity~ScanDevice");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The camera starts only if permission is already held. Otherwise it is requested with code
     * MY_PERMISSIONS_REQUEST_CAMERA, which must match the case in onRequestPermissionsResult. Runs on every resume because
     * onPause stops the camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Check Permissions Now
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Android version is lesser than 6.0 or the permission is already granted.
                StartCamera();
            } else {
                // We do not have this permission. Let's ask the user
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Global.MY_PERMISSIONS_REQUEST_CAMERA);
            }

    }

    /**
     * Called from onResume only when camera permission is held. The handler, flash and autofocus
     * are applied before startCamera so the new session uses them.
     */
    private void StartCamera() {
        mScannerView.setResultHandler(this);
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
        mScannerView.startCamera(); // Start camera on resume
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Same request code that onResume passes to requestPermissions.
            case Global.MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Refresh the activity
                    Intent intent = getIntent();
                    // Finishing and relaunching the same intent runs onResume again, which now
                    // finds the permission granted and starts the camera.
                    finish();
                    startActivity(intent);

                } else {
                    // An empty grantResults, which a cancelled request gives, also lands here and
                    // counts as a denial.
                    Utils.ShowToast(this, "Camera Permissions Denied, Opening Manual Add", Toast.LENGTH_SHORT);
                    // AddDeviceManually also finishes this activity.
                    AddDeviceManually();
                }
                return;
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the flash state is kept; incorrectScans starts again at 0 on recreation.
        state.putBoolean( FLASH_STATE, mFlash );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan_serial_number, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_flash:
                // The field is updated before being applied to the live view, so a later
                // StartCamera or saved state uses the new value.
                mFlash = !mFlash;
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ScanDevice")
                        .setAction("ToggleFlash")
                        .setValue(0)
                        .build());
                mScannerView.setFlash(mFlash);
                return true;
            case R.id.menu_add_manually:
                AddDeviceManually();
                // Returns false even though the item was acted on and this activity is already
                // finishing.
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleResult(Result rawResult) {
        // The notification sound plays for any decoded result, before the format check. Any
        // exception from the ringtone lookup or playback is swallowed so scan handling still runs.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {}
        // check that its qrcode.
        if(rawResult.getBarcodeFormat() != BarcodeFormat.QRCODE)
        {
            Utils.ShowToast(this, "Unsupported Format", Toast.LENGTH_SHORT);

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ScanDevice")
                    .setAction("UnsupportedFormatScanned")
                    .build());

            // Counted, but the manual-entry dialog is only offered from the QR branch below.
            incorrectScans++;
            // Re-arms the scanner with this handler so the next code is delivered.
            mScannerView.resumeCameraPreview(this);
            return;
        }

        // check it has contents
        String resultString = rawResult.getContents();
        if(resultString != null) {
            // On success, HandleScanResponse has already started LinkDeviceActivity, so this
            // activity only needs to close.
            boolean wasHandled = HandleScanResponse(resultString);
            if (wasHandled) {
                finish();
            } else {
                Utils.ShowToast(this, "Incorrect qr code scanned", Toast.LENGTH_LONG);
                incorrectScans++;

                // With one earlier failure, the second bad QR code gives 2 and shows the dialog.
                // Each later failure shows it again with the higher count.
                if (incorrectScans >= 2) {
                    Utils util = new Utils(this, this.getSupportFragmentManager());
                    util.showAlertDialog("Enter Details Manually", "You have scanned an incorrect QR code " + incorrectScans + " times. Would you like to manually enter in the details from the sticker?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing the positive button leaves scanning for manual entry.
                            AddDeviceManually();
                        }
                    });
                }
                // Runs even while the dialog is open, so scanning goes on behind it.
                mScannerView.resumeCameraPreview(this);
            }
        }
    }

    /**
     * Opens LinkDeviceActivity with both numbers set to empty strings and finishes this activity.
     * Going back from the manual form therefore does not return here.
     */
    private void AddDeviceManually() {
        Intent mainIntent = new Intent(ScanDeviceSerialNumberActivity.this, LinkDeviceActivity.class);
        mainIntent.putExtra("LINK_DEVICE_ACTIVITY_SERIAL_NUMBER", "");
        mainIntent.putExtra("LINK_DEVICE_ACTIVITY_VERIFICATION_NUMBER", "");
        ScanDeviceSerialNumberActivity.this.startActivity(mainIntent);
        finish();
    }

    private boolean HandleScanResponse(String stringResult)
    {
        if(stringResult == null || stringResult.isEmpty())
        {
            return false;
        }

        // parse scan response: a URL whose query holds "s" (serial number) and "p" (verification number)
        Map<String, List<String>> keys = getQueryParams(stringResult);
        // A failed parse gives an empty map, so malformed escapes also end up here as false.
        if (keys.get("s") == null || keys.get("p") == null)
        {
            return false;
        }

        // Each list holds at least one value, so get(0) is safe. When a key repeats, the first
        // value wins: "s=1&s=2" gives "1".
        String serialNumber = keys.get("s").get(0);
        String verificationNumber = keys.get("p").get(0);

        // goto link device activity
        Intent mainIntent = new Intent(ScanDeviceSerialNumberActivity.this, LinkDeviceActivity.class);
        // set serial number
        mainIntent.putExtra("LINK_DEVICE_ACTIVITY_SERIAL_NUMBER", serialNumber);
        mainIntent.putExtra("LINK_DEVICE_ACTIVITY_VERIFICATION_NUMBER", verificationNumber);
        ScanDeviceSerialNumberActivity.this.startActivity(mainIntent);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ScanDevice")
                .setAction("SuccessfulScan")
                .build());

        return true;
    }

    /**
     * Parses the text after the first "?" into key to list-of-values. "x?s=12&p=34" gives {s:[12],
     * p:[34]}. Text with no "?" gives an empty map. A key without "=" maps to "". In "a=b=c" the
     * value is "b". Text after a second "?" is dropped, and a "#" fragment stays inside the last
     * value. A malformed %XX escape gives an empty map.
     */
    public static Map<String, List<String>> getQueryParams(String url) {
        try {
            Map<String, List<String>> params = new HashMap<String, List<String>>();
            // "?" is a regex metacharacter, so it is escaped. "x?" splits to just ["x"] because
            // split drops trailing empty strings, which gives an empty map.
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1) {
                String query = urlParts[1];
                for (String param : query.split("&")) {
                    String[] pair = param.split("=");
                    // URLDecoder turns "+" into a space and decodes %XX escapes. A malformed
                    // escape throws IllegalArgumentException, caught below.
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = "";
                    if (pair.length > 1) {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    }

                    // A repeated key gets its values appended in order of appearance.
                    List<String> values = params.get(key);
                    if (values == null) {
                        values = new ArrayList<String>();
                        params.put(key, values);
                    }
                    values.add(value);
                }
            }

            return params;
        } catch (IllegalArgumentException ex) {
            // Callers get an empty map instead of an exception.
            return new HashMap<String, List<String>>();
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this branch is treated as
            // impossible.
            throw new AssertionError(ex);
        }
    }

    /**
     * Restarts the camera after a message dialog's positive button is pressed, then reapplies the
     * current flash and autofocus values.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        mScannerView.startCamera();
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, which starts the camera again when the activity returns.
        mScannerView.stopCamera(); // Stop camera on pause
    }

    /**
     * Limits the scanner to decoding QR codes. handleResult still checks the format of each
     * result.
     */
    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QRCODE);
        if(mScannerView != null) {
            mScannerView.setFormats(formats);
        }
    }
}
