// Stand-in for the PickImage library's PickImageDialog, which no registry serves and whose
// picker (the phone's gallery and camera) can't be had here: show() hands over a picture at once.
package com.vansuita.pickimage.dialog;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.fragment.app.FragmentManager;

import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.listeners.IPickResult;

/**
 * Image picker. With no gallery or camera to pick from, {@link #show} at once gives the listener a
 * picture drawn in code (a solid colour), so the app's code after a pick runs.
 */
public class PickImageDialog {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int COLOR = Color.rgb(0x3F, 0x51, 0xB5);

    private IPickResult onPickResult;

    private PickImageDialog() {
    }

    public static PickImageDialog build(PickSetup setup) {
        return new PickImageDialog();
    }

    public PickImageDialog setOnPickResult(IPickResult onPickResult) {
        this.onPickResult = onPickResult;
        return this;
    }

    /** Delivers the picture to the listener set with setOnPickResult, before returning. */
    public PickImageDialog show(FragmentManager fragmentManager) {
        if (onPickResult != null) {
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLOR);
            onPickResult.onPickResult(new PickResult(bitmap));
        }
        return this;
    }
}
