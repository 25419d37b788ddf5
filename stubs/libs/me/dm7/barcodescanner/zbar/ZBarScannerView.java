// Stand-in for the barcodescanner library's ZBarScannerView, which can't run here: zbar needs
// Android-only native code, and the camera it reads is a device that isn't there, so no scan happens.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Camera preview that decodes barcodes. Without a camera it stays empty and never calls its
 * ResultHandler; a scan reaches the screen through the handler's own handleResult.
 */
public class ZBarScannerView extends FrameLayout {

    /** Receives each decoded barcode. */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler resultHandler) {
    }

    /** The formats to decode. */
    public void setFormats(List<BarcodeFormat> formats) {
    }

    public void setFlash(boolean flash) {
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    /** Would open the camera and start decoding; there is no camera here. */
    public void startCamera() {
    }

    /** Would release the camera. */
    public void stopCamera() {
    }
}
