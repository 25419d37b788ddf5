// Stand-in for the barcodescanner library's ZBarScannerView, which can't run here: zbar needs
// Android-only native code, and the camera it reads is a device that isn't there, so no scan happens.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Camera preview that decodes barcodes. Without a camera it stays empty; a scan reaches the screen
 * through read, as the camera's codes do, or through the handler's own handleResult.
 */
public class ZBarScannerView extends FrameLayout {

    private ResultHandler resultHandler;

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
        this.resultHandler = resultHandler;
    }

    /**
     * What the view does with a code the camera reads: the handler gets it and is cleared, so the
     * next code reaches the screen only once it resumes the preview.
     */
    public void read(Result result) {
        ResultHandler handler = resultHandler;
        resultHandler = null;
        if (handler != null) {
            handler.handleResult(result);
        }
    }

    /** Decodes again after a result, handing the next code to this handler. */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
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
