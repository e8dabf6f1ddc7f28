/*
 * Turns a FaceInfo2's numbered landmarks into geometry for each face region: an anchor point, a
 * padded and clamped crop rectangle, a span length, a scale factor, index lists and tuning
 * constants. It also builds a smoothed closed Path over an overlay's points. The REGION_ constants
 * are the shared key across all the switches, so adding a region means updating each switch, and
 * an unlisted id gets each method's default. getFaceCropRect chains getFaceRegion,
 * getRegionScaleX/Y and the eye-span and mouth paddings; the other methods each work alone from
 * the landmarks.
 */
package com.velvitia.face.paste.util;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.velvitia.base.faceinfo.FaceInfo2;

public class FaceLandmarkUtil {
	
    /**
     * REGION_AUTO has no case of its own anywhere, so it always takes each method's default;
     * REGION_NONE has a case only in getScaleFactor.
     */
    public static final int REGION_NONE = 0;
    public static final int REGION_EYES = 1;
    public static final int REGION_NOSE = 2;
    public static final int REGION_MOUTH = 3;
    public static final int REGION_EYES_NOSE = 4;
    public static final int REGION_NOSE_MOUTH = 5;
    public static final int REGION_FACE = 6;
    public static final int REGION_LEFT_EYE = 7;
    public static final int REGION_RIGHT_EYE = 8;
    public static final int REGION_LEFT_BROW_EYE = 9;
    public static final int REGION_RIGHT_BROW_EYE = 10;
    public static final int REGION_BROWS_EYES = 11;
    public static final int REGION_BROWS_EYES_NOSE = 12;
    public static final int REGION_AUTO = 13;

    /**
     * Builds a closed, smoothed outline from the overlay points, shifted so the
     * overlay bounds start at the origin.
     */
    public static Path buildSmoothPath(FaceOverlay fcOverlay) {
        Path path = new Path();

        // With no points this returns an empty path rather than failing on getPoint(0).
        if (fcOverlay.getPointCount() == 0) {
            return path;
        }

        Rect r = fcOverlay.bounds;
        // The negated bounds origin is added to every point, so a point at bounds.left, bounds.top
        // lands at 0,0.
        int left = -r.left;
        int top = -r.top;
        // With EVEN_ODD, areas where the outline crosses itself alternate between filled and
        // empty.
        path.setFillType(Path.FillType.EVEN_ODD);

        PointF p = fcOverlay.getPoint(0);
        path.moveTo(p.x + left, p.y + top);

        // Each later segment is a quadratic curve with the previous point as control, ending at
        // the midpoint between the previous and current points, which turns corners into smooth
        // curves. For points (0,0), (10,0), (10,10) with bounds at the origin, k=1 draws a line to
        // (5,0), and k=2 a curve through control (10,0) to (10,5).
        for (int k = 1; k < fcOverlay.getPointCount(); k++) {
            PointF prev = fcOverlay.getPoint(k - 1);
            PointF cur = fcOverlay.getPoint(k);

            float mx1 = prev.x + left;
            float my1 = prev.y + top;
            float mx2 = cur.x + left;
            float my2 = cur.y + top;

            if (k == 1) {
                path.lineTo((mx1 + mx2) / 2,
                        (my1 + my2) / 2);
            } else {
                path.quadTo(mx1, my1,
                        (mx2 + mx1) / 2,
                        (my2 + my1) / 2);
            }
        }

        // The loop ends at the last midpoint, so these two lines reach the final point itself and
        // then go back to the first, closing the shape; in the example they go to (10,10) and then
        // to (0,0).
        p = fcOverlay.getPoint(fcOverlay.getPointCount() - 1);
        path.lineTo(p.x + left, p.y + top);

        p = fcOverlay.getPoint(0);
        path.lineTo(p.x + left, p.y + top);

        return path;
    }

    /**
     * REGION_FACE, REGION_NONE, REGION_AUTO and unknown ids all fall to faceCenter; the other
     * regions use FaceInfo2's stored centers or landmark pairs.
     */
    public static PointF getFeaturePoint(int regionType, FaceInfo2 faceInfo) {
        PointF pt;
        switch (regionType) {
            case REGION_EYES:
                return faceInfo.eyesCenter;

            case REGION_NOSE:
                pt = faceInfo.getMidPoint(51, 55);
                return pt;

            case REGION_MOUTH:
                pt = faceInfo.getMidPoint(56, 62);
                return pt;

            case REGION_EYES_NOSE:
                pt = faceInfo.getCenter(faceInfo.eyesCenter, faceInfo.noseCenter);
                return pt;

            case REGION_NOSE_MOUTH:
                pt = faceInfo.getCenter(faceInfo.noseCenter, faceInfo.mouthCenter);
                return pt;

            case REGION_LEFT_EYE:
                pt = faceInfo.getMidPoint(35, 31);
                return pt;

            case REGION_RIGHT_EYE:
                pt = faceInfo.getMidPoint(45, 41);
                return pt;

            case REGION_LEFT_BROW_EYE:
                pt = faceInfo.getCenter(faceInfo.getMidPoint(21, 24), faceInfo.getMidPoint(31, 35));
                return pt;

            case REGION_RIGHT_BROW_EYE:
                pt = faceInfo.getCenter(faceInfo.getMidPoint(25, 28), faceInfo.getMidPoint(41, 45));
                return pt;

            case REGION_BROWS_EYES:
                return faceInfo.getCenter(faceInfo.getMidPoint(24, 25), faceInfo.eyesCenter);

            case REGION_BROWS_EYES_NOSE:
                return faceInfo.getCenter(faceInfo.getMidPoint(24, 25), faceInfo.getMidPoint(52, 54));

            default:
                return faceInfo.faceCenter;
        }
    }

    /**
     * Builds the crop box in three steps. First it takes the region's landmark bounds. Then it
     * adds margins scaled from the eye span horizontally and the point 35 to 56 distance
     * vertically. Finally it adds a further 8% of the width and 11% of the height per side and
     * clamps the box to the image.
     */
    public static Rect getFaceCropRect(int regionType, FaceInfo2 faceInfo, int maxWidth, int maxHeight) {
        Rect r = getFaceRegion(regionType, faceInfo);
        // The region's right and bottom are read as a width and height and added back onto left
        // and top below.
        int width = r.right, left = r.left, height = r.bottom, top = r.top;
        float sx = getRegionScaleX(regionType), sy = getRegionScaleY(regionType), sp = FaceLandmarkUtil.getEyeSpanPadding(faceInfo);
        // The horizontal margin is sp * (1 + scaleX). With an eye span of 100, sp = 8, and for
        // REGION_EYES (1.9) psx = 8 + 15.2 = 23.2.
        float psx = sp + sx * sp;

        sp = FaceLandmarkUtil.getMouthPadding(faceInfo);
        // With a 35-to-56 distance of 150, sp = 12, and with REGION_EYES's 1.8, psy = 12 + 21.6 =
        // 33.6.
        float psy = sp + sy * sp;

        // The casts truncate toward zero, so fractional margins are dropped, not rounded.
        r.left = (int) (left - psx);
        r.top = (int) (top - psy);
        r.right = (int) (width + left + psx);
        r.bottom = (int) (height + top + psy);

        // This second margin comes from the already padded size: a 200x150 box gains 16 on the
        // left and right and 16 (16.5 truncated) on the top and bottom.
        int pw = (int) (r.width() * 0.08),  ph = (int) (r.height() * 0.11);

        r.left -= pw;
        r.top -= ph;
        r.right += pw;
        r.bottom += ph;

        // Clamping keeps the box inside a maxWidth x maxHeight image, with right and bottom at
        // most max - 1, so near an edge the box is no longer centered on the region.
        if(r.left < 0)
            r.left = 0;

        if(r.top < 0)
            r.top = 0;

        if(r.right >= maxWidth)
            r.right = maxWidth - 1;

        if(r.bottom >= maxHeight)
            r.bottom = maxHeight - 1;

        return r;
    }

    /**
     * Some regions use a contiguous index range and others a listed set of indices; REGION_FACE
     * and other unlisted ids use the whole range 19 to 73.
     */
    private static Rect getFaceRegion(int regionType, FaceInfo2 faceInfo) {
        Rect r;
        switch (regionType) {
            case REGION_EYES:
                r = faceInfo.getRangeRect(31, 48);
                return r;

            case REGION_NOSE:
                r = faceInfo.getRangeRect(49,55);
                return r;

            case REGION_MOUTH:
                r = faceInfo.getRangeRect(56, 73);
                return r;

            case REGION_EYES_NOSE:
                r = faceInfo.getBoundsOf( 35, 34, 33, 43, 44, 45, 61, 52, 54, 55);
                return r;

            case REGION_NOSE_MOUTH:
                r = faceInfo.getBoundsOf(49, 51, 52, 61, 62, 69, 70, 71, 72, 73, 56, 54, 55, 50);
                return r;

            case REGION_LEFT_EYE:
                r = faceInfo.getRangeRect(31, 38);
                return r;

            case REGION_RIGHT_EYE:
                r = faceInfo.getRangeRect(41, 48);
                return r;

            case REGION_LEFT_BROW_EYE:
                r = faceInfo.getBoundsOf(19, 20, 21, 35, 36, 37, 38, 31, 24);
                return r;

            case REGION_RIGHT_BROW_EYE:
                r = faceInfo.getBoundsOf(26, 27, 28, 45, 46, 47, 48, 41, 25);
                return r;

            case REGION_BROWS_EYES:
                r = faceInfo.getBoundsOf(21, 20, 19, 24, 25, 26, 27, 28, 45, 46, 47, 37, 36, 35);
                return r;

            case REGION_BROWS_EYES_NOSE:
                r = faceInfo.getBoundsOf(21, 20, 19, 24, 25, 26, 27, 28, 45, 51, 52, 53, 54, 55, 35);
                return r;

            default:
                return faceInfo.getRangeRect(19, 73);
        }
    }

    /**
     * Straight-line distance from landmark 31 to the midpoint of 59 and 71; getScaleFactor uses it
     * as the vertical measure.
     */
    public static double getFaceLength(FaceInfo2 faceInfo) {
        PointF leftEyeInner = faceInfo.getPoint(31);
        PointF mouthCenter = faceInfo.getMidPoint(59, 71);
        return Math.sqrt( Math.pow(mouthCenter.x - leftEyeInner.x, 2) + Math.pow(mouthCenter.y - leftEyeInner.y, 2) );
    }

    public static double getEyeSpan(FaceInfo2 faceInfo) {
        return faceInfo.distance(35, 45);
    }

    /**
     * 8% of the 35-to-45 distance; getFaceCropRect multiplies it by (1 + scaleX) for the
     * horizontal margin.
     */
    public static float getEyeSpanPadding(FaceInfo2 faceInfo) {
        return (float) (faceInfo.distance(35, 45) * .08f);
    }

    /**
     * 8% of the 35-to-56 distance; it is the base of the vertical crop margin.
     */
    public static float getMouthPadding(FaceInfo2 faceInfo) {
        return (float) (faceInfo.distance(35, 56) * .08f);
    }

    /**
     * Takes the larger of eye span / w and face length / h, so the dimension that fits tighter
     * decides. Only REGION_LEFT_EYE and REGION_RIGHT_EYE ignore h. For span 100, length 150, w 200
     * and h 250 the result is max(0.5, 0.6) = 0.6, or 0.5 for one eye. A w or h of zero gives
     * Infinity, or NaN if the distance is also zero.
     */
    public static float getScaleFactor(int type, FaceInfo2 faceInfo, double w, double h) {
        double eye_span = getEyeSpan(faceInfo);
        double face_length = getFaceLength(faceInfo);
        switch(type) {
            case REGION_NONE:
            case REGION_FACE:
            case REGION_BROWS_EYES:
            case REGION_BROWS_EYES_NOSE:
                return (float) Math.max(eye_span/w, face_length/h);
            case REGION_EYES:
            case REGION_MOUTH:
                return (float) Math.max(eye_span/w, face_length/h);

            case REGION_NOSE:
                return (float) Math.max(eye_span/w, face_length/h);

            case REGION_LEFT_EYE:
            case REGION_RIGHT_EYE:
                return (float) (eye_span/w);

            case REGION_LEFT_BROW_EYE:
            case REGION_RIGHT_BROW_EYE:
                return (float) Math.max(eye_span/w, face_length/h);

            default:
                return (float) Math.max(eye_span/w, face_length/h);
        }
    }

    /**
     * Combined regions take the longer of their parts' distances; REGION_FACE and unlisted ids use
     * the longer of the 21-to-28 and 35-to-45 distances.
     */
    public static double getFeatureSpan(int featureType, FaceInfo2 fcInfo) {
        switch(featureType) {
            case REGION_EYES:
                return fcInfo.distance(35, 45);
            case REGION_NOSE:
                return fcInfo.distance(55, 51);
            case REGION_MOUTH:
                return fcInfo.distance(56, 62);
            case REGION_EYES_NOSE:
                return Math.max( fcInfo.distance(35, 45), fcInfo.distance(55, 51) );
            case REGION_NOSE_MOUTH:
                return Math.max( fcInfo.distance(55, 51), fcInfo.distance(56, 62) );
            case REGION_LEFT_EYE:
                return fcInfo.distance(35, 31);
            case REGION_RIGHT_EYE:
                return fcInfo.distance(41, 45);
            case REGION_LEFT_BROW_EYE:
                return Math.max(fcInfo.distance(21, 24), fcInfo.distance(31, 35));
            case REGION_RIGHT_BROW_EYE:
                return Math.max(fcInfo.distance(25, 28), fcInfo.distance(41, 45));
            case REGION_BROWS_EYES:
                return Math.max(fcInfo.distance(21, 28), fcInfo.distance(35, 45));
            case REGION_BROWS_EYES_NOSE:
                return Math.max(fcInfo.distance(21, 28), fcInfo.distance(35, 45));
            default:
                return Math.max( fcInfo.distance(21, 28),
                        fcInfo.distance(35, 45) );
        }
    }

    /**
     * getFaceCropRect applies this multiplier to the eye-span padding; REGION_NONE, REGION_AUTO
     * and unknown ids get 1, which makes the margin twice the padding.
     */
    public static float getRegionScaleX(int type) {
        switch (type) {
            case REGION_EYES:
                return 1.9f;
            case REGION_NOSE:
                return 1.1f;
            case REGION_MOUTH:
                return 1.45f;
            case REGION_EYES_NOSE:
                return 1.9f;
            case REGION_NOSE_MOUTH:
                return 1.5f;
            case REGION_FACE:
                return 2.3f;

            case REGION_LEFT_EYE:
            case REGION_RIGHT_EYE:
            case REGION_LEFT_BROW_EYE:
            case REGION_RIGHT_BROW_EYE:
                return 1.8f;

            case REGION_BROWS_EYES:
                return  2.12f;

            case REGION_BROWS_EYES_NOSE:
                return 2.3f;
        }
        return 1;
    }

    /**
     * This is the vertical counterpart and is applied to the mouth padding; unlisted ids also get
     * 1.
     */
    public static float getRegionScaleY(int type) {
        switch (type) {
            case REGION_EYES:
                return 1.8f;
            case REGION_NOSE:
                return 0.8f;
            case REGION_MOUTH:
                return 1.2f;
            case REGION_EYES_NOSE:
                return 1.6f;
            case REGION_NOSE_MOUTH:
                return 1.4f;
            case REGION_FACE:
                return 2.5f;
            case REGION_LEFT_EYE:
            case REGION_RIGHT_EYE:
                return 1.3f;
            case REGION_LEFT_BROW_EYE:
            case REGION_RIGHT_BROW_EYE:
                return 2.1f;
            case REGION_BROWS_EYES:
                return 2.13f;
            case REGION_BROWS_EYES_NOSE:
                return 1.7f;
        }
        return 1;
    }

    /**
     * Varargs builds a new array on each call, so a caller can change the returned array without
     * affecting later calls.
     */
    private static int[] indicesOf(int... arr) {
        return arr;
    }
    
    /**
     * Returns null for REGION_NONE, REGION_AUTO and unknown ids, so callers must check before
     * using the result.
     */
    public static int[] getRegionIndices(int type) {
        switch (type) {
            case REGION_EYES:
                return indicesOf(33, 43, 44, 45, 46, 47, 37, 36, 35, 34);
            case REGION_NOSE:
                return indicesOf(49, 51, 52, 53, 54, 55, 50);
            case REGION_MOUTH:
                return indicesOf(71, 70, 69, 62, 61, 60, 59, 58, 57, 56, 73, 72);
            case REGION_EYES_NOSE:
                return indicesOf(33, 43, 44, 45, 51, 52, 53, 54, 35, 34);
            case REGION_NOSE_MOUTH:
                return indicesOf(71, 70, 69, 62, 51, 49, 50, 55, 56, 73, 72);
            case REGION_FACE:
                return indicesOf(70, 71, 72, 73, 56, 35, 20, 27, 45, 62, 69);
            case REGION_LEFT_EYE:
                return indicesOf(35, 34, 33, 32, 31, 38, 37, 36);
            case REGION_RIGHT_EYE:
                return indicesOf(45, 44, 43, 42, 41, 48, 47, 46);
            case REGION_LEFT_BROW_EYE:
                return indicesOf(35, 21, 24, 31, 38, 37, 36);
            case REGION_RIGHT_BROW_EYE:
                return indicesOf(45, 28, 25, 41, 48, 47, 46);
            case REGION_BROWS_EYES:
                return indicesOf(37, 36, 35, 20, 27, 45, 46, 47);
            case REGION_BROWS_EYES_NOSE:
                return indicesOf(51, 52, 54, 55, 35, 20, 27, 45);
        }
        return null;
    }

    /**
     * The brow-eye regions on both sides, REGION_NONE, REGION_AUTO and unknown ids all share the
     * default of 3.
     */
    public static float getRegionWeight(int type) {
        switch (type) {
            case REGION_EYES:
                return 1.5f;
            case REGION_NOSE:
                return 3.5f;
            case REGION_MOUTH:
                return 2.5f;
            case REGION_EYES_NOSE:
                return 1.5f ;
            case REGION_NOSE_MOUTH:
                return 2.5f;
            case REGION_FACE:
                return 1.4f;
            case REGION_LEFT_EYE:
            case REGION_RIGHT_EYE:
                return 3.5f;
            case REGION_BROWS_EYES:
            case REGION_BROWS_EYES_NOSE:
                return 1.5f;
        }
        return 3.f;
    }
}
