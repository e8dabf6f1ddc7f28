/*
 * Holds a face's bounding box plus the inherited landmark list. loadPoints fills both from a
 * rectangle and a flat coordinate array, and scaleAndClamp rescales them in place.
 */
package com.velvitia.face.paste.facepoint;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * 人脸区域及其关键点
 */
public class FacePoints extends FacePointSet {

    Rect bounds;

    public FacePoints(){
        this.bounds = new Rect();
    }

    /**
     * 按比例缩放
     */
    public void scaleAndClamp(float factor,int width,int height){
        // 人脸区域
        this.bounds.left = (int)Math.min( factor * this.bounds.left, width);
        this.bounds.top = (int)Math.min( factor * this.bounds.top, height);
        this.bounds.right = (int)Math.min( factor * this.bounds.right,  width);
        this.bounds.bottom = (int)Math.min( factor * this.bounds.bottom, height);

        // 人脸关键点
        for( int fdx = 0; fdx < this.points.size(); fdx++ ){
            PointF temp = this.points.get(fdx);
            // Mutates the stored points and caps each value only from above. Factor 2 with width
            // 100 turns x 60 into 100.
            temp.x = Math.min(factor*temp.x,width);
            temp.y = Math.min(factor*temp.y,height);
        }
    }

    /**
     * 加载 人脸关键点数据
     * @param raw 关键点坐标，x、y 交替排列
     */
    public void loadPoints(Rect srcBounds, long raw[], int start, int end) {

        if( start < 0 || end < 0 || start >= raw.length || end > raw.length  ){
            throw new RuntimeException("Out of bound! in face detect size");
        }
        // 记录区域
        this.bounds.set(srcBounds);

        // 记录关键点
        for ( int fdx = start; fdx < end; fdx += 2) {
            // Each pair raw[fdx], raw[fdx + 1] becomes one point, appended after any existing
            // points. raw {10, 20, 30, 40} with start 0 and end 4 adds (10, 20) and (30, 40).
            PointF rawPoint = new PointF(raw[fdx], raw[fdx + 1]);
            this.points.add(rawPoint);
        }
    }

}
