// Stand-in for ML Kit com.google.mlkit.vision.common.InputImage (vision-common): only the members
// this app calls. (The served vision-common needs ML Kit's runtime, MlKitContext, to make one.)
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Drops rotationDegrees; ML Kit keeps the rotation with the image.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
