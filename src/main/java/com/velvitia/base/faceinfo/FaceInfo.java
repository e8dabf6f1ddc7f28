/*
 * Carries points and image size into FaceInfo2, whose constructor copies the points and takes
 * width and height as imageWidth and imageHeight.
 */
package com.velvitia.base.faceinfo;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * Plain face-point holder: the points (id n at index n-1) and the size of the image they were
 * measured on. FaceInfo2 copies it.
 */
public class FaceInfo {

	public ArrayList<PointF> points = new ArrayList<>();
	public int width = 0;
	public int height = 0;
}
