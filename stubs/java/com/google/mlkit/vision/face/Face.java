// Stand-in for ML Kit com.google.mlkit.vision.face.Face (face-detection, not served by any
// registry): only the members this app calls, plus a constructor for tests.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Face {
    private final Rect boundingBox;
    private final List<FaceContour> contours;

    public Face(Rect boundingBox, List<FaceContour> contours) {
        this.boundingBox = new Rect(boundingBox);
        this.contours = contours == null ? new ArrayList<>() : new ArrayList<>(contours);
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** The contour of the given FaceContour type, or null when it was not detected. */
    public FaceContour getContour(int contourType) {
        for (FaceContour c : contours) {
            if (c.getFaceContourType() == contourType) return c;
        }
        return null;
    }
}
