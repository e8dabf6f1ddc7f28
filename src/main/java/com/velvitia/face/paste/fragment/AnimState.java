/*
 * Holds a transform matrix, a start time and a duration; reset restores the identity matrix, 0 and
 * 400.
 */
package com.velvitia.face.paste.fragment;

import android.graphics.Matrix;

public class AnimState{
	public Matrix matrix = new Matrix();
	public long startTime = 0;
	public long duration = 400;

	public void reset(){
		matrix.reset();
		startTime = 0;
		duration = 400;
	}
}
