package com.velvitia.face.paste.facepoint;

/**
 * 关键点控制接口
 */
public interface FacePointListener {

    // 关键点移动接口
    void onPointMoved(float dx, float dy);

    // 关键点结束事件
    void onFinished();
}
