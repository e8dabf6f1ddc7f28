/*
 * Derives a denser 75-point face outline from the source landmarks, one region at a time: the face
 * contour with five added forehead points, each eyebrow, each eye, the nose, the mouth, and two
 * cheek points. Each region picks an anchor and the angle between two of its landmarks. It passes
 * -angle to rotatedPoints to level the region. It then builds new points from midpoints,
 * interpolation and vertical offsets in that frame, and passes +angle to rotatePoints to turn them
 * back. Copies go into one shared list. The cheek step reads earlier entries of that list by
 * position, so the order in which regions append fixes the meaning of every output index.
 */
package com.velvitia.face.paste.facepoint;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * 关键轮廓点处理逻辑，根据人脸关键点，生成更细致的关键点
 */
public class FaceContourBuilder {

    /**
     * Lower bound for every span ySpan returns, so a flat brow or eyelid row still gives a nonzero
     * brow thickness or eye opening.
     */
    private static final float MIN_EXTENT = 2.2f ;

    private static PointF midpoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }


   /**
    * Interpolation with one factor for both axes: t = 0 gives p1, t = 1 gives p2, and t = 0.5
    * matches midpoint.
    */
   private static  PointF lerp(final PointF p1, final  PointF p2, float t ) {
    	 return new PointF( p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t ) ;
    }

    /**
     * Returns points in a fixed order: 0-17 contour and forehead, 18-23 left brow, 24-29 right
     * brow, 30-38 left eye, 39-47 right eye, 48-54 nose, 55-72 mouth, 73-74 cheeks. Each element
     * is a newly created PointF.
     */
    public static ArrayList<PointF> buildContour(FacePoints src){
    	ArrayList<PointF> points = new ArrayList<>();
        // 脸部轮廓，另加额头上的五个点
        {
            ArrayList<PointF> tempIndex = new ArrayList<>();
            tempIndex.clear();
            // Landmark 9 is the pivot, and the angle comes from the line between landmarks 1 and
            // 17.
            PointF center = src.pointAt(9);
            float angle = (float) src.angleDegrees(src.pointAt(1), src.pointAt(17));
            // The result is read by position, with rotated.get(i) treated as landmark i + 1.
            ArrayList<PointF> rotated = src.rotatedPoints(-angle, center,
                    1, 2, 3, 4, 5,
                    6, 7, 8, 9, 10,
                    11, 12, 13, 14, 15,
                    16, 17);

            // Four pairs (positions 1-2, 4-5, 11-12, 14-15) are merged into midpoints and the
            // other nine positions are copied, reducing 17 landmarks to 13 outline points.
            tempIndex.add(new PointF(rotated.get(0).x, rotated.get(0).y));
            PointF p12 = midpoint(rotated.get(1), rotated.get(2));
            tempIndex.add(p12);
            tempIndex.add(new PointF(rotated.get(3).x, rotated.get(3).y));
            PointF p45 = midpoint(rotated.get(4), rotated.get(5));
            tempIndex.add(p45);
            tempIndex.add(new PointF(rotated.get(6).x, rotated.get(6).y));
            tempIndex.add(new PointF(rotated.get(7).x, rotated.get(7).y));
            tempIndex.add(new PointF(rotated.get(8).x, rotated.get(8).y));
            tempIndex.add(new PointF(rotated.get(9).x, rotated.get(9).y));
            tempIndex.add(new PointF(rotated.get(10).x, rotated.get(10).y));
            tempIndex.add(midpoint(rotated.get(11), rotated.get(12)));
            tempIndex.add(new PointF(rotated.get(13).x, rotated.get(13).y));
            tempIndex.add(midpoint(rotated.get(14), rotated.get(15)));
            tempIndex.add(new PointF(rotated.get(16).x, rotated.get(16).y));
            // Forehead height is the box height minus the vertical gap between leveled positions 0
            // and 8. For example, a 400-high box with those y values at 200 and 450 leaves 150.
            float height = src.bounds.height() - Math.abs(rotated.get(0).y - rotated.get(8).y);

            // Five forehead points run back across the face. Their x comes from leveled positions
            // 14, 11, 8, 5 and 2, and their y is bounds.top plus 0.5, 0.15, 0, 0.15 and 0.5 of the
            // height. With top 100 and height 150 the y values are 175, 122.5, 100, 122.5 and 175.
            tempIndex.add(new PointF(rotated.get(14).x, src.bounds.top + height * 0.5f));

            tempIndex.add(new PointF(rotated.get(11).x, src.bounds.top + height * 0.15f));

            tempIndex.add(new PointF(rotated.get(8).x, src.bounds.top));

            tempIndex.add(new PointF(rotated.get(5).x, src.bounds.top + height * 0.15f));

            tempIndex.add(new PointF(rotated.get(2).x, src.bounds.top + height * 0.5f));

            rotated.clear();
            // Turning back by +angle about the same center returns the new points to image
            // coordinates before they are copied into the output.
            ArrayList<PointF> calc = src.rotatePoints(angle, center, tempIndex);
            for (int fdx = 0; fdx < calc.size(); fdx++) {
                PointF temp = calc.get(fdx);
                points.add(new PointF(temp.x, temp.y));
            }
            calc.clear();
            tempIndex.clear();
        }


        // 左眉毛
        {
            ArrayList<PointF> tempIndex = new ArrayList<>();
            // The brow is leveled about the midpoint of landmarks 18 and 22.
            PointF anchor = src.midpointOf(18, 22);
            float angle = (float) src.angleDegrees(src.pointAt(18), src.pointAt(22));
            ArrayList<PointF> rotated = src.rotatedPoints(-angle, anchor,
                    18, 19, 20, 21, 22);

            // Brow thickness is 80% of the leveled vertical span and never below 0.8 × 2.2 = 1.76.
            // A span of 10 gives 8.
            float height = ySpan(rotated);
            height *= 0.8f;

            // Upper edge: 60% of the way from the third to the fourth brow point, 40% from the
            // second to the third, then the first point.
            tempIndex.add(lerpXY(rotated.get(2), rotated.get(3), 0.6f, 0.6f));
            tempIndex.add(lerpXY(rotated.get(1), rotated.get(2), 0.4f, 0.4f));
            tempIndex.add(new PointF(rotated.get(0).x, rotated.get(0).y));

            // Lower edge: the two interpolated points shifted by the thickness in the leveled
            // frame, added in reverse so the shape walks back, then closed by the fifth brow
            // point.
            tempIndex.add(new PointF(tempIndex.get(1).x, tempIndex.get(1).y + height));
            tempIndex.add(new PointF(tempIndex.get(0).x, tempIndex.get(0).y + height));

            tempIndex.add(new PointF(rotated.get(4).x, rotated.get(4).y));

            rotated.clear();
            ArrayList<PointF> calc = src.rotatePoints(angle, anchor, tempIndex);
            for (int fdx = 0; fdx < calc.size(); fdx++) {
                PointF temp = calc.get(fdx);
                points.add(new PointF(temp.x, temp.y));
            }
            calc.clear();
            tempIndex.clear();
        }
        // 右眉毛
        {
            ArrayList<PointF> tempIndex = new ArrayList<>();

            PointF midPoint = src.midpointOf(23, 27);
            float angle = (float) src.angleDegrees(src.pointAt(23), src.pointAt(27));
            ArrayList<PointF> rotated = src.rotatedPoints(-angle, midPoint,
                    23, 24, 25, 26, 27);

            float height = ySpan(rotated);
            height *= 0.8f;

            // Mirrors the left brow: the first point, both interpolated points in forward order,
            // the fifth point, then the shifted copies of entries 2 and 1.
            tempIndex.add(new PointF(rotated.get(0).x, rotated.get(0).y));

            tempIndex.add(lerpXY(rotated.get(1), rotated.get(2), 0.4f, 0.4f));
            tempIndex.add(lerpXY(rotated.get(2), rotated.get(3), 0.6f, 0.6f));
            tempIndex.add(new PointF(rotated.get(4).x, rotated.get(4).y));

            tempIndex.add(new PointF(tempIndex.get(2).x, tempIndex.get(2).y + height));
            tempIndex.add(new PointF(tempIndex.get(1).x, tempIndex.get(1).y + height));


            rotated.clear();
            ArrayList<PointF> calc = src.rotatePoints(angle, midPoint, tempIndex);
            for (int fdx = 0; fdx < calc.size(); fdx++) {
                PointF temp = calc.get(fdx);
                points.add(new PointF(temp.x, temp.y));
            }
            calc.clear();
            tempIndex.clear();
        }

        // 左眼睛
        {
            PointF[] subShape = new PointF[4];
            ArrayList<PointF> tempIndex = new ArrayList<>();


            PointF anchor = src.midpointOf(37,40);
            float angle = (float)src.angleDegrees(src.pointAt(37),src.pointAt(40));
            ArrayList<PointF> rotated = src.rotatedPoints(-angle,anchor,
                    37,38,39,40,41,42);

            // up range
            subShape[0] = rotated.get(0);
            subShape[1] = rotated.get(1);
            subShape[2] = rotated.get(2);
            subShape[3] = rotated.get(3);

            // The upper-lid span comes from the first four leveled eye points, with a floor of
            // 2.2.
            float extent = ySpan(subShape);

            // The upper lid is listed from the fourth eye point back to the first.
            tempIndex.add(new PointF(rotated.get(3).x,rotated.get(3).y));

            // lerpXY moves x and y by different fractions. From (10, 0) toward (20, 10) with 0.3
            // and 0.17 it gives (13, 1.7).
            tempIndex.add(lerpXY(rotated.get(2), rotated.get(3),0.3f,0.17f));

            PointF p22 = midpoint(rotated.get(1),rotated.get(2));
            // Lid top: x is midway between the second and third points, and y is the anchor's y
            // minus 1.1 × span. A span of 5 gives an offset of 5.5, and the floor keeps it at
            // least 2.42.
            tempIndex.add(new PointF(p22.x,anchor.y - extent * 1.1f));

            tempIndex.add(lerpXY(rotated.get(0), rotated.get(1), 0.7f,0.83f));
            tempIndex.add(new PointF(rotated.get(0).x,rotated.get(0).y));

            // down range
            subShape[0] = rotated.get(0);
            subShape[1] = rotated.get(5);
            subShape[2] = rotated.get(4);
            subShape[3] = rotated.get(3);

            // The lower-lid span uses the first, sixth, fifth and fourth points, reusing the same
            // four-slot array.
            extent = ySpan(subShape);
            tempIndex.add(lerpXY(rotated.get(0), rotated.get(5),0.7f,0.83f));


            PointF p55 = midpoint(rotated.get(5),rotated.get(4));
            // Lid bottom mirrors the top: x is midway between the sixth and fifth points, and y is
            // the anchor's y plus 1.1 × the lower span.
            tempIndex.add(new PointF(p55.x,anchor.y + extent * 1.1f));

            tempIndex.add(lerpXY(rotated.get(4), rotated.get(3), 0.3f, 0.17f));

            // The anchor itself is the left eye's ninth point, output position 38.
            tempIndex.add(new PointF(anchor.x, anchor.y));

            rotated.clear();
            ArrayList<PointF> calc = src.rotatePoints(angle, anchor, tempIndex);
            for (int fdx = 0; fdx < calc.size(); fdx++) {
                PointF temp = calc.get(fdx);
                points.add(new PointF(temp.x, temp.y));
            }
            calc.clear();
            tempIndex.clear();
        }

        // 右眼睛
        {
            PointF[] subShape = new PointF[4];
            ArrayList<PointF> tempIndex = new ArrayList<>();


            PointF anchor = src.midpointOf(43,46);
            float angle = (float)src.angleDegrees(src.pointAt(43),src.pointAt(46));
            ArrayList<PointF> rotated = src.rotatedPoints(-angle,anchor,
                    43,44,45,46,47,48);

            // up range
            subShape[0] = rotated.get(0);
            subShape[1] = rotated.get(1);
            subShape[2] = rotated.get(2);
            subShape[3] = rotated.get(3);

            float extent = ySpan(subShape);

            // The right eye starts with its anchor (output 39) and walks the upper lid from the
            // first point to the fourth, the reverse of the left eye, using the same ratios and
            // spans.
            tempIndex.add(new PointF(anchor.x, anchor.y));
            tempIndex.add(new PointF(rotated.get(0).x,rotated.get(0).y));

            tempIndex.add(lerpXY(rotated.get(0), rotated.get(1),0.7f,0.83f));

            PointF p32 = midpoint(rotated.get(1),rotated.get(2));
            tempIndex.add(new PointF(p32.x,anchor.y - extent * 1.1f));

            tempIndex.add(lerpXY(rotated.get(2), rotated.get(3), 0.3f,0.17f));
            tempIndex.add(new PointF(rotated.get(3).x,rotated.get(3).y));

            // down range
            subShape[0] = rotated.get(0);
            subShape[1] = rotated.get(5);
            subShape[2] = rotated.get(4);
            subShape[3] = rotated.get(3);
            extent = ySpan(subShape);
            // The lower lid runs from the fourth-point side back to the first, closing the loop.
            tempIndex.add(lerpXY(rotated.get(4), rotated.get(3),0.3f,0.17f));


            PointF p66 = midpoint(rotated.get(5),rotated.get(4));
            tempIndex.add(new PointF(p66.x,anchor.y + extent * 1.1f));

            tempIndex.add(lerpXY(rotated.get(0), rotated.get(5), 0.7f,0.83f));

            rotated.clear();
            ArrayList<PointF> calc = src.rotatePoints(angle, anchor, tempIndex);
            for (int fdx = 0; fdx < calc.size(); fdx++) {
                PointF temp = calc.get(fdx);
                points.add(new PointF(temp.x, temp.y));
            }
            calc.clear();
            tempIndex.clear();
        }

        // 鼻子
        {

            ArrayList<PointF> tempIndex = new ArrayList<>();

            PointF anchor = src.midpointOf(32, 36);
            // The leveling line joins landmarks 32 and 36, which are rotated positions 4 and 8
            // among landmarks 28 to 36.
            float angle = (float) src.angleDegrees(src.pointAt(32), src.pointAt(36));
            ArrayList<PointF> rotated = src.rotatedPoints(-angle, anchor,
                    28, 29, 30, 31, 32, 33, 34, 35, 36);

            // The first two points take x from positions 7 and 5 but y from position 2, putting
            // them level with landmark 30. Positions 8 down to 4 follow unchanged.
            tempIndex.add(new PointF(rotated.get(7).x, rotated.get(2).y));
            tempIndex.add(new PointF(rotated.get(5).x, rotated.get(2).y));
            tempIndex.add(new PointF(rotated.get(8).x, rotated.get(8).y));
            tempIndex.add(new PointF(rotated.get(7).x, rotated.get(7).y));
            tempIndex.add(new PointF(rotated.get(6).x, rotated.get(6).y));
            tempIndex.add(new PointF(rotated.get(5).x, rotated.get(5).y));
            tempIndex.add(new PointF(rotated.get(4).x, rotated.get(4).y));

            rotated.clear();
            ArrayList<PointF> calc = src.rotatePoints(angle, anchor, tempIndex);
            for (int fdx = 0; fdx < calc.size(); fdx++) {
                PointF temp = calc.get(fdx);
                points.add(new PointF(temp.x, temp.y));
            }
            calc.clear();
            tempIndex.clear();
        }

        // 嘴巴
        {
            ArrayList<PointF> tempIndex = new ArrayList<>();
            PointF anchor = src.midpointOf( 49, 55);
            float angle = (float) src.angleDegrees(src.pointAt(49), src.pointAt(55));
            // Mouth landmarks 49 to 68 become positions 0 to 19.
            ArrayList<PointF> rotated = src.rotatedPoints(-angle, anchor,
                    49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68);



            // The order is positions 0-6, then 15, 14, 13 and 19, 18, 17, then 7-11 last.
            // Positions 12 and 16 are skipped, leaving 18 points at output 55 to 72.
            tempIndex.add(new PointF(rotated.get(0).x,rotated.get(0).y));
            tempIndex.add(new PointF(rotated.get(1).x,rotated.get(1).y));
            tempIndex.add(new PointF(rotated.get(2).x,rotated.get(2).y));
            tempIndex.add(new PointF(rotated.get(3).x,rotated.get(3).y));
            tempIndex.add(new PointF(rotated.get(4).x,rotated.get(4).y));
            tempIndex.add(new PointF(rotated.get(5).x,rotated.get(5).y));
            tempIndex.add(new PointF(rotated.get(6).x,rotated.get(6).y));
            tempIndex.add(new PointF(rotated.get(15).x,rotated.get(15).y));
            tempIndex.add(new PointF(rotated.get(14).x,rotated.get(14).y));
            tempIndex.add(new PointF(rotated.get(13).x,rotated.get(13).y));
            tempIndex.add(new PointF(rotated.get(19).x,rotated.get(19).y));
            tempIndex.add(new PointF(rotated.get(18).x,rotated.get(18).y));
            tempIndex.add(new PointF(rotated.get(17).x,rotated.get(17).y));

            tempIndex.add(new PointF(rotated.get(7).x,rotated.get(7).y));
            tempIndex.add(new PointF(rotated.get(8).x,rotated.get(8).y));
            tempIndex.add(new PointF(rotated.get(9).x,rotated.get(9).y));
            tempIndex.add(new PointF(rotated.get(10).x,rotated.get(10).y));
            tempIndex.add(new PointF(rotated.get(11).x,rotated.get(11).y));


            rotated.clear();
            ArrayList<PointF> calc = src.rotatePoints(angle, anchor, tempIndex);
            for (int fdx = 0; fdx < calc.size(); fdx++) {
                PointF temp = calc.get(fdx);
                points.add(new PointF(temp.x, temp.y));
            }
            calc.clear();
            tempIndex.clear();
        }



        // 脸颊：轮廓点中点与鼻子点中点之间的中点
        {
            // First cheek: the midpoint between contour outputs 1-2 and nose outputs 49-54. Those
            // positions hold only if every earlier block appends exactly its listed count.
            points.add(midpoint(midpoint(points.get(1),points.get(2)),
                    midpoint(points.get(49),points.get(54))));
            // Appended at 74, this cheek reads only positions below 73, so the first cheek's
            // addition does not shift its inputs.
            points.add(midpoint(midpoint(points.get(11),points.get(10)),
                    midpoint(points.get(48),points.get(50))));
        }

        return points;
    }


    /**
     * Signed difference p1.x − p2.x, with 0 replaced by 1 so the value can be used as a divisor;
     * yDelta does the same for y.
     */
    private static float xDelta(PointF p1, PointF p2) {
        float v = p1.x - p2.x;
        return v == 0 ? 1 : v;
    }

    private static float yDelta(PointF p1, PointF p2) {
        float v = p1.y - p2.y;
        return v == 0 ? 1 : v;
    }

    /**
     * Vertical extent of the list: max y minus min y, raised to MIN_EXTENT. Null or empty input
     * returns MIN_EXTENT. For example, y values 3 and 4 give 1, which becomes 2.2.
     */
    private static float ySpan(ArrayList<PointF> subSet){
        float result = MIN_EXTENT;
        if( null == subSet || subSet.isEmpty() ){
            return result;
        }


        float minY = subSet.get(0).y, maxY = subSet.get(0).y;
        for( int fdx = 0; fdx < subSet.size(); fdx++ ){
            PointF temp = subSet.get(fdx);
            minY = minY > temp.y?temp.y:minY;
            maxY = maxY < temp.y?temp.y:maxY;
        }

         result  = Math.abs(maxY - minY);
        result = Math.max(result,MIN_EXTENT);
        return result == 0? 1 : result;
    }

    /**
     * Same span for a varargs array, as used by the eye blocks.
     */
    private static float ySpan(PointF ...subSet){
        float result = MIN_EXTENT;
        if( null == subSet || subSet.length == 0 ){
            return result;
        }

        float minY = subSet[0].y, maxY = subSet[0].y;
        for( int fdx = 0; fdx < subSet.length; fdx++ ){
            PointF temp = subSet[fdx];
            minY = minY > temp.y?temp.y:minY;
            maxY = maxY < temp.y?temp.y:maxY;
        }
        result  = Math.abs(maxY - minY);
        result = Math.max(result,MIN_EXTENT);
        return result == 0? 1 : result;
    }


    /**
     * Mean of coord.y minus each point's y. With coord.y 10 and points at 4 and 8 it gives (6 + 2)
     * / 2 = 4, and with no points it gives 0.
     */
    private static float meanYOffset(PointF coord,PointF ...subPoints ){
        float result = 0;
        if( null == subPoints || subPoints.length == 0 ){
            return result;
        }

        for( int fdx = 0; fdx < subPoints.length; fdx++ ){
            result += coord.y - subPoints[fdx].y;
        }

        result /= subPoints.length;
        return result;
    }

    /**
     * Unsigned x distance, with 0 replaced by 1.
     */
    private static float absXDelta(PointF p1, PointF p2) {
        float v = Math.abs(p1.x - p2.x);
        return v == 0 ? 1 : v;
    }

    /**
     * Fraction of the way b lies from a toward c on each axis. For a (0,0), b (5,5) and c (10,0),
     * x gives 0.5; y divides by 1 because a and c share y, giving 5.
     */
    private static PointF scaleRatio(PointF a, PointF b, PointF c ){
    	PointF ratio = new PointF() ;
    	float xDelta = xDelta(c,a);
    	float yDelta = yDelta(c,a);
    	ratio.x = (b.x - a.x) / xDelta ;
    	ratio.y = (b.y - a.y) / yDelta ;
    	return ratio ;
    }


    /**
     * Interpolation with a separate factor per axis; equal factors give the same result as lerp.
     */
    private static PointF lerpXY(PointF p1,PointF p2,float tX,float tY ){
        return new PointF( p1.x + (p2.x - p1.x) * tX, p1.y + (p2.y - p1.y) * tY ) ;
    }
}
