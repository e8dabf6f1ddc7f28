package com.velvitia.face.paste.util;

import android.graphics.Bitmap;

import com.velvitia.base.faceinfo.FaceInfo2;

/**
 * The base image of the result screen with its face data and the triangle mesh ResultSurfaceView
 * renders it through (drawVertices with a BitmapShader on the base bitmap). The mesh is an
 * identity quad: vertex positions and texture coordinates are the same bitmap points, so the
 * render reproduces the base image.
 */
public class MorphInfo {
	public Bitmap bitmap;
	public FaceInfo2 faceInfo;
	/** Size of the image the face data was measured on. */
	private int width;
	private int height;

	private float[] vertices = new float[0];
	public float[] texCoords = new float[0];

	public MorphInfo(FaceInfo2 faceInfo, String path, int w, int h) {
		this.faceInfo = faceInfo;
		this.width = w;
		this.height = h;
	}

	/**
	 * Takes the base bitmap, scales the face data from the w by h space it was measured in to the
	 * bitmap (as CutSurfaceView.setImage does), and builds the mesh over the bitmap.
	 */
	public void setBitmap(Bitmap bmp) {
		bitmap = bmp;
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();
		if (bw != width || bh != height) {
			faceInfo.scale(bw / (float) width, bh / (float) height);
			width = bw;
			height = bh;
		}
		// Two triangles covering the bitmap, listed vertex by vertex for Canvas.VertexMode.TRIANGLES.
		vertices = new float[]{0, 0, bw, 0, 0, bh, bw, 0, bw, bh, 0, bh};
		texCoords = vertices.clone();
	}

	public float[] vertices() {
		return vertices;
	}

	/**
	 * Frees the base bitmap.
	 */
	public void release() {
		if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
		bitmap = null;
	}
}
