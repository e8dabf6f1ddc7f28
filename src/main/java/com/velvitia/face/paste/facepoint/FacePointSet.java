/*
 * Holds an ordered list of points addressed by 1-based index and offers geometry on them:
 * midpoints, distances, angles, flattening to x,y float arrays, and rotation about a pivot with an
 * Android Matrix. Every index-based method reads through pointAt, so its range check guards them
 * all.
 */
package com.velvitia.face.paste.facepoint;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;

public class FacePointSet {

    /**
     * Starts empty, so every pointAt call throws until points are added.
     */
    ArrayList<PointF> points = new ArrayList<PointF>();

    public static PointF midpoint(PointF point1, PointF point2) {
        return new PointF(((point1.x + point2.x)/2f), ((point1.y + point2.y)/2f));
    }

    public PointF midpointOf(int index1, int index2) {
        return midpoint(pointAt(index1), pointAt(index2));
    }

    /**
     * Euclidean distance between two stored points; for example, (0,0) and (3,4) give 5.
     */
    public float distance(int index1, int index2) {
        PointF point1 = pointAt(index1);
        PointF point2 = pointAt(index2);
        return (float)Math.sqrt(Math.pow((point1.x - point2.x), 2) + Math.pow((point1.y - point2.y), 2));
    }

    public float difference(float value1, float value2) {
        return value1 - value2;
    }

    // indexes are 1-based
    public PointF pointAt(int index){
        // Index 1 maps to element 0 and index size maps to the last element; 0, negative values
        // and size + 1 throw a RuntimeException.
        if (index > points.size() || index < 1) {
            throw new RuntimeException("Out of range. face index");
        }
        return points.get(index-1);
    }

    public double angleDegrees(PointF point1, PointF point2) {
        return Math.atan2(point2.y - point1.y, point2.x - point1.x) * 180f / Math.PI;

    }

    /**
     * Interleaves x and y in the order given; for example, indexes 3, 1 give [x3, y3, x1, y1]. An
     * empty call gives an empty array.
     */
    public float[] toFloatArray( int... indexes) {
        float[] result = new float[indexes.length * 2];
        for (int i = 0; i < indexes.length; i++) {
            PointF point = pointAt(indexes[i]);
            result[i * 2] = point.x;
            result[i * 2 + 1] = point.y;
        }
        return result;
    }

    /**
     * The parameter named points hides the field, so this method rotates only the passed list by
     * degree about centerPoint and returns new PointF objects.
     */
    public ArrayList<PointF> rotatePoints(float degree, PointF centerPoint, ArrayList<PointF> points) {
        ArrayList<PointF> result = new ArrayList<>();
        float[] pointFArray = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            pointFArray[i*2] = points.get(i).x;
            pointFArray[i*2+1] = points.get(i).y;
        }

        // rotate the points.
        Matrix matrix = new Matrix();
        matrix.postRotate(degree, centerPoint.x, centerPoint.y);
        matrix.mapPoints(pointFArray);

        // restore points
        for (int i = 0; i < points.size(); i++) {
            result.add(new PointF(pointFArray[i*2], pointFArray[i*2+1]));
        }
        return result;
    }

    /**
     * Rotates copies of this set's points, chosen by 1-based index, and leaves the stored points
     * unchanged; an out-of-range index throws before any rotation.
     */
    public ArrayList<PointF> rotatedPoints(float degree, PointF centerPoint, int... indexes) {
        ArrayList<PointF> result = new ArrayList<>();
        float[] pointFArray = new float[indexes.length * 2];
        for (int i = 0; i < indexes.length; i++) {
            PointF point = pointAt(indexes[i]);
            pointFArray[i*2] = point.x;
            pointFArray[i*2+1] = point.y;
        }

        // rotate the points.
        Matrix matrix = new Matrix();
        matrix.postRotate(degree, centerPoint.x, centerPoint.y);
        matrix.mapPoints(pointFArray);

        // restore points
        for (int i = 0; i < indexes.length; i++) {
            result.add(new PointF(pointFArray[i*2], pointFArray[i*2+1]));
        }
        return result;
    }
}
