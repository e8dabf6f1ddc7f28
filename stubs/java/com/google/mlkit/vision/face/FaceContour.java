// Stand-in for ML Kit com.google.mlkit.vision.face.FaceContour (face-detection, not served by any
// registry): the type and points of a contour, plus a constructor and the type code tests use.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class FaceContour {
    public static final int NOSE_BOTTOM = 13;

    private final int type;
    private final List<PointF> points;

    public FaceContour(int type, List<PointF> points) {
        this.type = type;
        this.points = points == null ? new ArrayList<>() : new ArrayList<>(points);
    }

    public int getFaceContourType() {
        return type;
    }

    public List<PointF> getPoints() {
        return points;
    }
}
