/*
 * Describes one overlay anchored to a detected face: its points, bounds, angle, center, and face
 * size as eye span and face length from FaceLandmarkUtil. setFaceInfo records those sizes.
 * alignToFace then stores the center's offset from its nearest landmark as fractions of them, and
 * getTransformedPoint applies those fractions to a newly detected face, so the overlay follows it
 * as it moves or scales.
 */
package com.velvitia.face.paste.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import com.velvitia.base.faceinfo.FaceInfo2;
import com.velvitia.base.util.DebugLog;

import java.util.ArrayList;

public class FaceOverlay {
    public ArrayList<PointF> points = new ArrayList<PointF>();
    public Rect bounds = new Rect();
    public double angle = 0.0;
    public double faceWidth = 0.0;
    public double faceHeight = 0.0;
    public PointF center = new PointF();
    public int index = 0;
    public PointF shift = new PointF();
    public int nearestIndex = 53;
    public float ratioX = 0.0f;
    public float ratioY = 0.0f;

    public FaceOverlay(){
        points.clear();
    }

    /**
     * When createBitmap returns a new bitmap the source is recycled, so callers must replace their
     * reference with the returned one.
     */
    public static final Bitmap mirror(Bitmap srcImg) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f);

        Bitmap mirroredImg = Bitmap.createBitmap(srcImg, 0, 0, srcImg.getWidth(), srcImg.getHeight(), matrix, false);

        if(srcImg != mirroredImg){
            srcImg.recycle();
            srcImg = mirroredImg;
        }

        return srcImg;
    }

    private void logState(){
        DebugLog.log("--------test log------------------");
        DebugLog.logFormat("mRect [%d/%d/%d/%d], angle [%f]", bounds.left, bounds.top, bounds.right, bounds.bottom, angle);
    }

    public void clearPoints(){
        points.clear();
    }

    /**
     * Call after setFaceInfo, because the offsets are divided by faceWidth and faceHeight. Only
     * landmarks closer than faceHeight can win, and index 52 is kept if none is. Example: center
     * (110,200), nearest landmark (100,180), width 50 and height 100 give ratios 0.2 and 0.2.
     */
    public void alignToFace(FaceInfo2 faceInfo){

        double nearestDist = faceHeight;
        int nearest = 52;

        for(int i = 0; i < faceInfo.points.size(); i++){
            PointF landmark = faceInfo.points.get(i);
            double dist = Math.sqrt(Math.pow(center.x - landmark.x, 2) + Math.pow(center.y - landmark.y, 2));

            if(dist < nearestDist){
                nearestDist = dist;
                nearest = i;
            }
        }

        nearestIndex = nearest;

        PointF detNearest = faceInfo.points.get(nearestIndex);

        float diffX = center.x - detNearest.x;
        float diffY = center.y - detNearest.y;

        ratioX = diffX / (float)faceWidth;
        ratioY = diffY / (float)faceHeight;
    }

    /**
     * Points are changed in place. Example: bounds 80..140 with center x 100 give dist 40, so the
     * bounds become 60..120 with the same width.
     */
    public void flipHorizontal(){
        DebugLog.log("Before flip");
        logState();

        for(int i = 0; i < points.size(); i++){
            PointF mirroredPoint = points.get(i);
            float x = center.x + (center.x - mirroredPoint.x);
            mirroredPoint.x = x;
        }

        float dist = bounds.right - center.x;

        int width = bounds.width();
        bounds.left = (int)(center.x - dist);
        bounds.right = bounds.left + width;

        angle = -angle;

        DebugLog.log("after flip");
        logState();
    }

    /**
     * An out-of-range index returns a new (0,0) point that isn't stored; an in-range index returns
     * the live stored point.
     */
    public PointF getPoint(int index){
        if(index >=  points.size() || index < 0){
            return new PointF(0, 0);
        }

        return points.get(index);
    }

    /**
     * Example: nearest landmark (200,300), eye span 60, face length 120 and both ratios 0.2 give
     * (212,324). An index past the landmark list returns a copy of the center.
     */
    public PointF getTransformedPoint(FaceInfo2 info){

        if(nearestIndex >= info.points.size()){
            return new PointF(center.x, center.y);
        }

        PointF detNearest = info.points.get(nearestIndex);

        double trX = FaceLandmarkUtil.getEyeSpan(info) * ratioX;
        double trY = FaceLandmarkUtil.getFaceLength(info) * ratioY;

        return new PointF((float)(detNearest.x + trX), (float)(detNearest.y + trY));
    }

    public void setPoints(float[] data){
        // An odd-length array is ignored entirely; otherwise the x,y pairs are appended to the
        // existing points.
        if(data.length % 2 != 0){
            return ;
        }

        for(int i = 0; i < data.length / 2; i++){
            PointF newPos = new PointF();
            newPos.x = data[i * 2];
            newPos.y = data[i * 2 + 1];

            points.add(newPos);
        }
    }

    /**
     * Points are appended, not replaced, and nearestIndex, ratioX and ratioY are not copied.
     */
    public void copyFrom(FaceOverlay req){

        for(int i = 0; i < req.points.size(); i++){
            PointF pos = new PointF();
            pos.set(req.points.get(i));
            points.add(pos);
        }

        bounds.set(req.bounds);
        angle = req.angle;
        faceWidth = req.faceWidth;
        faceHeight = req.faceHeight;
        center.set(req.center);
        index = req.index;
        shift.set(req.shift);
    }

    public void setFaceInfo(PointF center, Rect rect, FaceInfo2 info, int index){
        this.center.set(center.x, center.y);
        bounds.set(rect);

        angle = info.angle;
        faceWidth = FaceLandmarkUtil.getEyeSpan(info);
        faceHeight = FaceLandmarkUtil.getFaceLength(info);


        this.index = index;

        DebugLog.logFormat("--setExtraValue shift [%f/%f]", shift.x, shift.y);
    }

    public void setShift(PointF value){
        shift.set(value);
    }

    public int getPointCount(){
        return points.size();
    }

    public void updateCenter(){
        center.set(bounds.centerX(), bounds.centerY());
    }
}
