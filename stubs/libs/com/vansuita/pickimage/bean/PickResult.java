// Stand-in for the PickImage library's PickResult, which no registry serves: carries the picked
// picture to the app's IPickResult.
package com.vansuita.pickimage.bean;

import android.graphics.Bitmap;

/** The outcome of a pick: the chosen picture. */
public class PickResult {

    private final Bitmap bitmap;

    public PickResult(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
