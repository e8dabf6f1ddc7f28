/*
 * Holds three float angles for a face's orientation, with a field-by-field copy constructor and a
 * labelled text form.
 */
package com.velvitia.face.paste.facepoint;

import androidx.annotation.NonNull;

/**
 * 人脸朝向的角度
 */

public class EulerAngles {
    float eulerX;
    float eulerY;
    float eulerZ ;

    /**
     * Copies the three angle fields of the given instance; a null argument throws
     * NullPointerException.
     */
    public EulerAngles(EulerAngles angles) {
        this.eulerX = angles.eulerX;
        this.eulerY = angles.eulerY;
        this.eulerZ = angles.eulerZ;
    }

    public EulerAngles(float x,float y,float z){
        this.eulerX = x;
        this.eulerY = y;
        this.eulerZ = z;
    }

    @Override
    @NonNull
    public String toString() {
        return "eulerX : " + this.eulerX +
                ", eulerY : " + this.eulerY +
                ", eulerZ : " + this.eulerZ ;
    }
}
