/*
 * Turns the contours of an ML Kit Face into one flat list of 75 PointF in a fixed order: face
 * outline, left and right eyebrow, left and right eye, nose, upper and lower lip, then the two
 * cheeks. The position of each point in the list follows from the order of the append calls, so
 * moving a section shifts every later point. faceContour drives this: it checks that every contour
 * is present, then appends each section through small copy, midpoint and interpolation helpers.
 * The eye and nose sections level their points with an Android Matrix rotation about a pivot,
 * place new points from measured spans and gaps, and rotate them back. buildFaceInfo separately
 * wraps a fixed point template in a FaceInfo2 sized to a requested target.
 */
package com.velvitia.face.paste.facepoint;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.velvitia.base.faceinfo.FaceInfo2;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts ML Kit face contours into the app's face point layout.
 */
public class FaceContourBuilder2 {
    private static final String LOG_TAG = "[ FaceMLConversion ]";
    /**
     * Floor for the vertical spans below, so a flat contour still yields a usable height; any span
     * under 2.2 is raised to 2.2.
     */
    private static final float MIN_EXTENT = 2.2f;

    /**
     * Adds one new point halfway between points[first] and points[second]; swapping the two
     * indexes gives the same point.
     */
    private static void addMidpoint(ArrayList<PointF> target, List<PointF> points, int first, int second) {
        target.add(midpoint(points.get(first), points.get(second)));
    }

    /**
     * Appends copies in the order the indexes are given, so later edits to the result never touch
     * the source contour list.
     */
    private static void addPoints(ArrayList<PointF> target, List<PointF> points, int... indices) {
        for (int i : indices) {
            target.add(new PointF(points.get(i).x, points.get(i).y));
        }
    }

    private static PointF midpoint(PointF first, PointF second) {
        return new PointF((first.x + second.x) / 2f, (first.y + second.y) / 2f);
    }

    /**
     * Linear interpolation: a = 0 gives first, a = 1 gives second, and 0.5 gives the midpoint.
     */
    private static PointF lerp(PointF first, PointF second, float a) {
        return new PointF(first.x + (second.x - first.x) * a, first.y + (second.y - first.y) * a);
    }

    /**
     * Checks fifteen contour types and returns false at the first one the face lacks; faceContour
     * depends on this check before it dereferences any getContour result.
     */
    private static boolean hasAllLandmarks(Face face) {
        if (face.getContour(FaceContour.FACE) == null) return false;
        if (face.getContour(FaceContour.LEFT_EYEBROW_TOP) == null) return false;
        if (face.getContour(FaceContour.LEFT_EYEBROW_BOTTOM) == null) return false;
        if (face.getContour(FaceContour.RIGHT_EYEBROW_TOP) == null) return false;
        if (face.getContour(FaceContour.RIGHT_EYEBROW_BOTTOM) == null) return false;
        if (face.getContour(FaceContour.LEFT_EYE) == null) return false;
        if (face.getContour(FaceContour.RIGHT_EYE) == null) return false;
        if (face.getContour(FaceContour.NOSE_BRIDGE) == null) return false;
        if (face.getContour(FaceContour.NOSE_BOTTOM) == null) return false;
        if (face.getContour(FaceContour.UPPER_LIP_TOP) == null) return false;
        if (face.getContour(FaceContour.UPPER_LIP_BOTTOM) == null) return false;
        if (face.getContour(FaceContour.LOWER_LIP_TOP) == null) return false;
        if (face.getContour(FaceContour.LOWER_LIP_BOTTOM) == null) return false;
        if (face.getContour(FaceContour.LEFT_CHEEK) == null) return false;
        return face.getContour(FaceContour.RIGHT_CHEEK) != null;
    }

    /**
     * Height of the list's bounding box, from the min and max y over all points; for example, ys
     * of 5, 40 and 12 give 35. A null or empty list yields MIN_EXTENT.
     */
    private static float listVerticalSpan(ArrayList<PointF> points) {
        if (points != null && !points.isEmpty()) {
            float top = points.get(0).y;
            float bottom = points.get(0).y;
            for (int i = 0; i < points.size(); i++) {
                if (top > points.get(i).y) {
                    top = points.get(i).y;
                }
                if (bottom < points.get(i).y) {
                    bottom = points.get(i).y;
                }
            }
            // Taking the max with MIN_EXTENT keeps the result at 2.2 or more; for example, ys of
            // 10 and 11 span 1 but return 2.2.
            float value = Math.max(Math.abs(bottom - top), MIN_EXTENT);
            return value == 0f ? 1f : value;
        } else {
            return MIN_EXTENT;
        }
    }

    /**
     * Same bounding-box height as listVerticalSpan, but over a varargs array and with the same
     * MIN_EXTENT floor; addEyeContour feeds it the two halves of a leveled eye contour.
     */
    private static float verticalSpan(PointF... points) {
        if (points != null && points.length != 0) {
            float bottom = points[0].y;
            float top = bottom;
            for (int i = 0; i < points.length; i++) {
                float value = points[i].y;
                if (top > value) {
                    top = value;
                }
                if (bottom < value) {
                    bottom = value;
                }
            }
            float value = Math.max(Math.abs(bottom - top), MIN_EXTENT);
            return value == 0f ? 1f : value;
        } else {
            return MIN_EXTENT;
        }
    }

    /**
     * Absolute x distance between two points, with 1 returned when both points share an x.
     */
    private static float horizontalGap(PointF first, PointF second) {
        float value = Math.abs(first.x - second.x);
        return value == 0f ? 1f : value;
    }

    /**
     * Direction from first to second in degrees via atan2, in the range -180 to 180; for example,
     * (0,0) to (10,10) gives 45 and (0,0) to (-10,0) gives 180.
     */
    private static double angleDegrees(PointF first, PointF second) {
        return Math.atan2(second.y - first.y, second.x - first.x) * 180f / Math.PI;
    }

    /**
     * Mean of base.y minus each point's y; for example, base y 10 with points at y 4 and 8 gives
     * (6 + 2) / 2 = 4. No points gives 0.
     */
    private static float averageYOffset(PointF base, PointF... points) {
        float sum = 0f;
        if (points == null || points.length == 0) {
            return sum;
        } else {
            for (int i = 0; i < points.length; i++) {
                PointF point = points[i];
                sum += base.y - point.y;
            }
            return sum / points.length;
        }
    }

    /**
     * Creates a FaceInfo2 from a fixed template of face points.
     *
     * @param targetWidth target width; 0 keeps the template size
     * @param targetHeight target height; 0 keeps the template size
     * @return the FaceInfo2 object.
     */
    public static FaceInfo2 buildFaceInfo(int targetWidth, int targetHeight) {
        // template face points laid out on an 810 x 1080 reference
        String facePointStr = "113,398,122,491,138,578,168,666,243,789,340,871,435,897,530,861,628,769,694,636,712,544,719,455,713,363,692,275,608,196,355,178,175,221,117,307,260,336,187,333,154,367,200,357,268,361,330,362,457,353,525,318,606,306,652,338,595,332,522,344,324,437,286,408,249,401,219,410,200,426,230,445,263,449,296,444,262,431,547,416,482,429,518,395,556,384,589,391,612,404,580,426,546,435,511,432,446,538,367,541,482,593,469,629,410,647,352,635,335,602,318,723,346,707,384,697,415,700,446,693,490,699,527,711,463,718,418,725,376,723,374,729,419,731,467,723,502,739,466,763,421,775,378,768,343,749,242,618,589,601";
        FaceInfo2 faceInfo = new FaceInfo2(facePointStr, 810, 1080, 1.0f, 1.0f);
        // Scales only when both target sizes are nonzero; if either is 0, the template keeps its
        // reference size. For example, 1620 x 2160 passes factors 2.0 and 2.0.
        if (targetWidth != 0 && targetHeight != 0) {
            faceInfo.setImageSize(targetWidth, targetHeight);
            // Width and height factors are computed separately, so a target with another aspect
            // ratio stretches the points unevenly; for example, 810 x 540 gives 1.0 and 0.5.
            faceInfo.scale(targetWidth / 810.0f, targetHeight / 1080.0f);
        }

        return faceInfo;

    }

    /**
     * Expresses point as a fraction of the box from origin to size on each axis; for example,
     * origin (0,0), size (200,100) and point (50,25) give (0.25, 0.25). An axis with zero extent
     * divides by 1 instead.
     */
    private static PointF relativePosition(PointF origin, PointF point, PointF size) {
        PointF result = new PointF();

        float toWidth = size.x - origin.x;
        if (toWidth == 0f) {
            toWidth = 1;
        }
        float toHeight = size.y - origin.y;
        if (toHeight == 0f) {
            toHeight = 1;
        }
        result.x = (point.x - origin.x) / toWidth;
        result.y = (point.y - origin.y) / toHeight;
        return result;
    }

    /**
     * Signed origin.y minus point.y, positive when point has the smaller y; a difference of 0 is
     * returned as 1.
     */
    private static float verticalDelta(PointF origin, PointF point) {
        float value = origin.y - point.y;
        return value == 0f ? 1f : value;
    }

    /**
     * Like lerp but with separate factors for x (tx) and y (ty).
     */
    private static PointF lerpXY(PointF first, PointF second, float tx, float ty) {
        // Example: first (0,0), second (10,20), tx 0.6 and ty 0.5 give (6,10).
        return new PointF(first.x + (second.x - first.x) * tx, first.y + (second.y - first.y) * ty);
    }

    /**
     * Copies the points into an interleaved x,y float array, the form Matrix.mapPoints works on,
     * rotates them in place by angle degrees about center, and returns new PointF objects, leaving
     * the input list unchanged. Rotating again by the negated angle about the same center undoes
     * the turn; the eye and nose builders rely on this to restore orientation.
     */
    private static ArrayList<PointF> rotatePoints(float angle, PointF center, ArrayList<PointF> points) {
        ArrayList<PointF> rotated = new ArrayList<>();
        float[] pointFArray = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            pointFArray[i * 2] = points.get(i).x;
            pointFArray[i * 2 + 1] = points.get(i).y;
        }

        // rotate the points.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle, center.x, center.y);
        matrix.mapPoints(pointFArray);

        // restore points
        for (int i = 0; i < points.size(); i++) {
            rotated.add(new PointF(pointFArray[i * 2], pointFArray[i * 2 + 1]));
        }
        return rotated;
    }

    /**
     * Signed origin.x minus point.x; a difference of 0 is returned as 1.
     */
    private static float horizontalDelta(PointF origin, PointF point) {
        float value = origin.x - point.x;
        return value == 0f ? 1f : value;
    }

    /**
     * Converts the contours of a detected face into the app's face point list.
     *
     * @param face the detected face
     * @return the points, or null when a contour is missing
     */
    public static ArrayList<PointF> faceContour(Face face) {
        // Returns null rather than throwing when the face or any required contour is missing, so
        // callers must handle a null list.
        if (face == null || !hasAllLandmarks(face)) {
            return null;
        }

        List<PointF> pointsFace = face.getContour(FaceContour.FACE).getPoints();
        // The outline indices below reach 35, so the FACE contour needs at least 36 points; this
        // check covers only the case of no points at all.
        if (pointsFace.isEmpty())
            return null;

        ArrayList<PointF> resultPoints = new ArrayList<>();

        // face outline
        resultPoints.add(lerpXY(pointsFace.get(30), pointsFace.get(29), 0.6f, 0.6f));
        addPoints(resultPoints, pointsFace, 28);
        resultPoints.add(lerpXY(pointsFace.get(27), pointsFace.get(26), 0.35f, 0.35f));
        resultPoints.add(lerpXY(pointsFace.get(26), pointsFace.get(25), 0.7f, 0.7f));

        addPoints(resultPoints, pointsFace, 23);
        resultPoints.add(lerpXY(pointsFace.get(21), pointsFace.get(20), 0.7f, 0.7f));
        addPoints(resultPoints, pointsFace, 18);
        resultPoints.add(lerpXY(pointsFace.get(15), pointsFace.get(16), 0.7f, 0.7f));

        addPoints(resultPoints, pointsFace, 13);
        resultPoints.add(lerpXY(pointsFace.get(10), pointsFace.get(11), 0.7f, 0.7f));
        resultPoints.add(lerpXY(pointsFace.get(9), pointsFace.get(10), 0.35f, 0.35f));
        addPoints(resultPoints, pointsFace, 8);
        resultPoints.add(lerpXY(pointsFace.get(6), pointsFace.get(7), 0.6f, 0.6f));

        addPoints(resultPoints, pointsFace, 5, 3);
        // Midpoint of the last and first outline points.
        addMidpoint(resultPoints, pointsFace, 35, 0);
        addPoints(resultPoints, pointsFace, 33, 31);

        // Each eyebrow adds six points: copies, midpoints of neighbouring indices within one
        // contour, and midpoints pairing top and bottom at indices 0 and 4. Both eyebrow contours
        // therefore need at least five points.
        List<PointF> pointsLeftEyebrowTop = face.getContour(FaceContour.LEFT_EYEBROW_TOP).getPoints();
        List<PointF> pointsLeftEyebrowBottom = face.getContour(FaceContour.LEFT_EYEBROW_BOTTOM).getPoints();
        addPoints(resultPoints, pointsLeftEyebrowTop, 3);
        addMidpoint(resultPoints, pointsLeftEyebrowTop, 1, 2);
        resultPoints.add(midpoint(pointsLeftEyebrowTop.get(0), pointsLeftEyebrowBottom.get(0)));
        addMidpoint(resultPoints, pointsLeftEyebrowBottom, 1, 2);
        addPoints(resultPoints, pointsLeftEyebrowBottom, 3);
        resultPoints.add(midpoint(pointsLeftEyebrowTop.get(4), pointsLeftEyebrowBottom.get(4)));

        List<PointF> pointsRightEyebrowTop = face.getContour(FaceContour.RIGHT_EYEBROW_TOP).getPoints();
        List<PointF> pointsRightEyebrowBottom = face.getContour(FaceContour.RIGHT_EYEBROW_BOTTOM).getPoints();
        // The right eyebrow starts with the top/bottom midpoint at index 4, which the left eyebrow
        // adds last, and walks its neighbour midpoints as 2,1 instead of 1,2.
        resultPoints.add(midpoint(pointsRightEyebrowTop.get(4), pointsRightEyebrowBottom.get(4)));
        addPoints(resultPoints, pointsRightEyebrowTop, 3);
        addMidpoint(resultPoints, pointsRightEyebrowTop, 2, 1);
        resultPoints.add(midpoint(pointsRightEyebrowTop.get(0), pointsRightEyebrowBottom.get(0)));
        addMidpoint(resultPoints, pointsRightEyebrowBottom, 2, 1);
        addPoints(resultPoints, pointsRightEyebrowBottom, 3);

        List<PointF> originLeftEye = face.getContour(FaceContour.LEFT_EYE).getPoints();
        // Passes all sixteen indices 0 to 15 of the eye contour; addEyeContour appends nine points
        // per eye.
        addEyeContour(true, resultPoints, originLeftEye, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);

        List<PointF> originRightEye = face.getContour(FaceContour.RIGHT_EYE).getPoints();
        addEyeContour(false, resultPoints, originRightEye, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);

        face.getContour(FaceContour.NOSE_BRIDGE).getPoints();
        // addNoseContour reads indices 0 to 2 of this list and index 1 again for both tops below,
        // so the nose bottom needs at least three points.
        List<PointF> originNoseBottom = face.getContour(FaceContour.NOSE_BOTTOM).getPoints();
        // Both tops share point 1 of the nose bottom and pair it with a point from the eye
        // contours.
        PointF noseLeftTop = midpoint(originNoseBottom.get(1), face.getContour(FaceContour.RIGHT_EYE).getPoints().get(0));
        PointF noseRightTop = midpoint(originNoseBottom.get(1), face.getContour(FaceContour.LEFT_EYE).getPoints().get(8));
        addNoseContour(resultPoints, originNoseBottom, noseLeftTop, noseRightTop);

        // The upper lip gives ten points. Seven come from the top contour (index 0, midpoint of 2
        // and 3, then 4, 5 and 6, midpoint of 7 and 8, then 10), and three come from the bottom
        // contour in descending order 6, 4, 2. The top contour needs at least 11 points.
        List<PointF> originUpperLipTop = face.getContour(FaceContour.UPPER_LIP_TOP).getPoints();
        List<PointF> originUpperLipBottom = face.getContour(FaceContour.UPPER_LIP_BOTTOM).getPoints();
        addPoints(resultPoints, originUpperLipTop, 0);
        addMidpoint(resultPoints, originUpperLipTop, 2, 3);
        addPoints(resultPoints, originUpperLipTop, 4, 5, 6);
        addMidpoint(resultPoints, originUpperLipTop, 7, 8);
        addPoints(resultPoints, originUpperLipTop, 10);
        addPoints(resultPoints, originUpperLipBottom, 6, 4, 2);

        // The lower lip gives eight points: three from the top contour in descending order, then
        // five from bottom indices 1 to 7, two of them midpoints.
        List<PointF> originLowerLipTop = face.getContour(FaceContour.LOWER_LIP_TOP).getPoints();
        List<PointF> originLowerLipBottom = face.getContour(FaceContour.LOWER_LIP_BOTTOM).getPoints();
        addPoints(resultPoints, originLowerLipTop, 6, 4, 2);
        addPoints(resultPoints, originLowerLipBottom, 1);
        addMidpoint(resultPoints, originLowerLipBottom, 3, 2);
        addPoints(resultPoints, originLowerLipBottom, 4);
        addMidpoint(resultPoints, originLowerLipBottom, 6, 5);
        addPoints(resultPoints, originLowerLipBottom, 7);

        // One point from each cheek contour closes the list.
        List<PointF> originLeftCheek = face.getContour(FaceContour.LEFT_CHEEK).getPoints();
        addPoints(resultPoints, originLeftCheek, 0);

        List<PointF> originRightCheek = face.getContour(FaceContour.RIGHT_CHEEK).getPoints();
        addPoints(resultPoints, originRightCheek, 0);

        // That makes 75 points in total: 18 outline, 12 eyebrow, 18 eye, 7 nose, 18 lip and 2
        // cheek.
        return resultPoints;
    }

    /**
     * Rebuilds one eye contour as nine points. It copies the chosen points and levels them by
     * rotating about the midpoint of points 0 and 8, so that line is horizontal. It then measures
     * the height of the run 0, 2..8 and of the run 0, 15..9, 8, and places eight points: 0 and 8
     * unchanged, plus three on each side at quarter steps of the width. After rotating back, it
     * appends them with the center in a side-specific order. Needs at least 16 indexes.
     */
    private static void addEyeContour(boolean isLeft, ArrayList<PointF> target, List<PointF> origin, int... indexes) {
        ArrayList<PointF> cheekPoints = new ArrayList<>();
        for (int i : indexes) {
            cheekPoints.add(new PointF(origin.get(i).x, origin.get(i).y));
        }

        PointF[] smallCheek = new PointF[8];
        PointF[] bigCheek = new PointF[9];

        // faceCenter is the pivot for both rotations and the reference y for the new points; after
        // leveling, points 0 and 8 both sit at its y.
        PointF faceCenter = midpoint(cheekPoints.get(0), cheekPoints.get(8));

        // level the contour around its center before measuring
        float degrees = (float) angleDegrees(cheekPoints.get(0), cheekPoints.get(8));
        // Rotating by the negated angle puts point 8 directly to the right of point 0 (larger x),
        // so the quarter steps below, added to point 0's x, move toward point 8.
        ArrayList<PointF> rotatedSmallCheek = rotatePoints(-degrees, faceCenter, cheekPoints);
        smallCheek[0] = rotatedSmallCheek.get(0);
        smallCheek[1] = rotatedSmallCheek.get(2);
        smallCheek[2] = rotatedSmallCheek.get(3);
        smallCheek[3] = rotatedSmallCheek.get(4);
        smallCheek[4] = rotatedSmallCheek.get(5);
        smallCheek[5] = rotatedSmallCheek.get(6);
        smallCheek[6] = rotatedSmallCheek.get(7);
        smallCheek[7] = rotatedSmallCheek.get(8);

        // Height of the 0, 2..8 run, at least MIN_EXTENT; the new points on the minus-y side of
        // faceCenter are placed from it.
        float smallCheekVertical = verticalSpan(smallCheek);

        bigCheek[0] = rotatedSmallCheek.get(0);
        bigCheek[1] = rotatedSmallCheek.get(15);
        bigCheek[2] = rotatedSmallCheek.get(14);
        bigCheek[3] = rotatedSmallCheek.get(13);
        bigCheek[4] = rotatedSmallCheek.get(12);
        bigCheek[5] = rotatedSmallCheek.get(11);
        bigCheek[6] = rotatedSmallCheek.get(10);
        bigCheek[7] = rotatedSmallCheek.get(9);
        bigCheek[8] = rotatedSmallCheek.get(8);

        float bigCheekVertical = verticalSpan(bigCheek);

        // Width of the leveled contour, equal to x8 - x0 because point 8 now lies to the right.
        float horizontalGap = Math.abs(rotatedSmallCheek.get(8).x - rotatedSmallCheek.get(0).x);

        cheekPoints.clear();

        // The two eyes swap the 0.72 and 0.81 factors, and the 0.62 and 0.73 factors, so their
        // shapes mirror each other. Example for the left eye: point 0 at (100,200), point 8 at
        // (140,200) and smallCheekVertical 10 give faceCenter (120,200) and gap 40, so new point 1
        // is (110,192.8) and point 2 is (120,190).
        if (isLeft) {
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x, rotatedSmallCheek.get(0).y));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x + horizontalGap * 0.25f, faceCenter.y - smallCheekVertical * 0.72f));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x + horizontalGap * 0.5f, faceCenter.y - smallCheekVertical));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x + horizontalGap * 0.75f, faceCenter.y - smallCheekVertical * 0.81f));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(8).x, rotatedSmallCheek.get(8).y));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x + horizontalGap * 0.75f, faceCenter.y + bigCheekVertical * 0.62f));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x + horizontalGap * 0.5f, faceCenter.y + bigCheekVertical));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x + horizontalGap * 0.25f, faceCenter.y + bigCheekVertical * 0.73f));
        } else {
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x, rotatedSmallCheek.get(0).y));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x + horizontalGap * 0.25f, faceCenter.y - smallCheekVertical * 0.81f));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x + horizontalGap * 0.5f, faceCenter.y - smallCheekVertical));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x + horizontalGap * 0.75f, faceCenter.y - smallCheekVertical * 0.72f));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(8).x, rotatedSmallCheek.get(8).y));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x + horizontalGap * 0.75f, faceCenter.y + bigCheekVertical * 0.73f));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x + horizontalGap * 0.5f, faceCenter.y + bigCheekVertical));
            cheekPoints.add(new PointF(rotatedSmallCheek.get(0).x + horizontalGap * 0.25f, faceCenter.y + bigCheekVertical * 0.62f));
        }

        // Undoes the leveling rotation so the new points follow the original tilt of the eye.
        ArrayList<PointF> restoreCheek = rotatePoints(degrees, faceCenter, cheekPoints);

        // The left eye emits 4,3,2,1,0,7,6,5 and then the center; the right eye emits the center
        // and then 0 through 7, so the two sides run in opposite directions.
        if (isLeft) {
            target.add(new PointF(restoreCheek.get(4).x, restoreCheek.get(4).y));
            target.add(new PointF(restoreCheek.get(3).x, restoreCheek.get(3).y));
            target.add(new PointF(restoreCheek.get(2).x, restoreCheek.get(2).y));
            target.add(new PointF(restoreCheek.get(1).x, restoreCheek.get(1).y));
            target.add(new PointF(restoreCheek.get(0).x, restoreCheek.get(0).y));
            target.add(new PointF(restoreCheek.get(7).x, restoreCheek.get(7).y));
            target.add(new PointF(restoreCheek.get(6).x, restoreCheek.get(6).y));
            target.add(new PointF(restoreCheek.get(5).x, restoreCheek.get(5).y));
            target.add(new PointF(faceCenter.x, faceCenter.y));
        } else {
            target.add(new PointF(faceCenter.x, faceCenter.y));
            target.add(new PointF(restoreCheek.get(0).x, restoreCheek.get(0).y));
            target.add(new PointF(restoreCheek.get(1).x, restoreCheek.get(1).y));
            target.add(new PointF(restoreCheek.get(2).x, restoreCheek.get(2).y));
            target.add(new PointF(restoreCheek.get(3).x, restoreCheek.get(3).y));
            target.add(new PointF(restoreCheek.get(4).x, restoreCheek.get(4).y));
            target.add(new PointF(restoreCheek.get(5).x, restoreCheek.get(5).y));
            target.add(new PointF(restoreCheek.get(6).x, restoreCheek.get(6).y));
            target.add(new PointF(restoreCheek.get(7).x, restoreCheek.get(7).y));
        }
    }

    /**
     * Rebuilds the nose bottom as seven points. It copies the contour, appends the two tops, and
     * levels everything by rotating about point 1 so points 0 and 2 share a horizontal line. It
     * then places new points from the width between 0 and 2 and the height of all the points, and
     * rotates back. With a three-point nose bottom, indices 3 and 4 are leftTop and rightTop.
     */
    private static void addNoseContour(ArrayList<PointF> target, List<PointF> origin, PointF leftTop, PointF rightTop) {
        ArrayList<PointF> nosePoints = new ArrayList<>();
        for (int i = 0; i < origin.size(); i++) {
            nosePoints.add(new PointF(origin.get(i).x, origin.get(i).y));
        }
        nosePoints.add(new PointF(leftTop.x, leftTop.y));
        nosePoints.add(new PointF(rightTop.x, rightTop.y));

        // Rotating about point 1 leaves it in place, so the middle output point matches the
        // contour's point 1 up to float rounding.
        PointF centerPoint = new PointF(nosePoints.get(1).x, nosePoints.get(1).y);

        float noseDegrees = (float) angleDegrees(nosePoints.get(0), nosePoints.get(2));

        ArrayList<PointF> rotatedPoints = rotatePoints(-noseDegrees, centerPoint, nosePoints);

        // After leveling, point 2 lies right of point 0, so x2 - x0 is the width; verticalGap
        // spans all five points, including the tops, floored at MIN_EXTENT.
        float horizontalGap = Math.abs(rotatedPoints.get(2).x - rotatedPoints.get(0).x);
        float verticalGap = listVerticalSpan(rotatedPoints);

        nosePoints.clear();
        // Both ends are pulled 15% toward point 1; for example, point 0 at (0,0) and point 1 at
        // (20,4) give (3, 0.6).
        nosePoints.add(lerpXY(rotatedPoints.get(0), rotatedPoints.get(1), 0.15f, 0.15f));
        nosePoints.add(new PointF(rotatedPoints.get(1).x, rotatedPoints.get(1).y));
        nosePoints.add(lerpXY(rotatedPoints.get(2), rotatedPoints.get(1), 0.15f, 0.15f));
        // Lifts by 30% of the vertical span and pushes 3% of the gap beyond point 2, away from
        // point 0. The last point does the same for point 0.
        nosePoints.add(new PointF(rotatedPoints.get(2).x + horizontalGap * 0.03f, rotatedPoints.get(2).y - verticalGap * 0.3f));
        nosePoints.add(new PointF(rotatedPoints.get(3).x, rotatedPoints.get(3).y));
        nosePoints.add(new PointF(rotatedPoints.get(4).x, rotatedPoints.get(4).y));
        nosePoints.add(new PointF(rotatedPoints.get(0).x - horizontalGap * 0.03f, rotatedPoints.get(0).y - verticalGap * 0.3f));

        ArrayList<PointF> restoredNose = rotatePoints(noseDegrees, centerPoint, nosePoints);

        // The output order is leftTop, rightTop, the lifted point beyond point 2, the pulled-in
        // point 2, point 1, the pulled-in point 0, and last the lifted point beyond point 0.
        target.add(new PointF(restoredNose.get(4).x, restoredNose.get(4).y));
        target.add(new PointF(restoredNose.get(5).x, restoredNose.get(5).y));
        target.add(new PointF(restoredNose.get(3).x, restoredNose.get(3).y));
        target.add(new PointF(restoredNose.get(2).x, restoredNose.get(2).y));
        target.add(new PointF(restoredNose.get(1).x, restoredNose.get(1).y));
        target.add(new PointF(restoredNose.get(0).x, restoredNose.get(0).y));
        target.add(new PointF(restoredNose.get(6).x, restoredNose.get(6).y));
    }
}
