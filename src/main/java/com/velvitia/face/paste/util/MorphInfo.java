package com.velvitia.face.paste.util;

import android.graphics.Bitmap;

import com.velvitia.base.faceinfo.FaceInfo2;

/**
 * The base image of the result screen with its face data and the triangle mesh ResultSurfaceView
 * renders it through (drawVertices with a BitmapShader on the base bitmap). The mesh is an
 * identity grid: vertex positions and texture coordinates are the same bitmap points, so the
 * render reproduces the base image.
 */
public class MorphInfo {
	private static final int GRID = 8;

	public Bitmap bitmap;
	public FaceInfo2 faceInfo;
	public String path;
	/** Size of the image the face data was measured on. */
	public int width;
	public int height;

	private float[] vertices = new float[0];
	public float[] texCoords = new float[0];

	public MorphInfo(FaceInfo2 faceInfo, String path, int w, int h) {
		this.faceInfo = faceInfo;
		this.path = path;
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
		if (width > 0 && height > 0 && (bw != width || bh != height)) {
			faceInfo.scale(bw / (float) width, bh / (float) height);
			width = bw;
			height = bh;
		}
		buildMesh(bw, bh);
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

	private void buildMesh(int w, int h) {
		float[] grid = new float[(GRID + 1) * (GRID + 1) * 2];
		for (int y = 0; y <= GRID; y++) {
			for (int x = 0; x <= GRID; x++) {
				int i = (y * (GRID + 1) + x) * 2;
				grid[i] = w * x / (float) GRID;
				grid[i + 1] = h * y / (float) GRID;
			}
		}
		// Two triangles per cell, listed vertex by vertex for Canvas.VertexMode.TRIANGLES.
		float[] tri = new float[GRID * GRID * 6 * 2];
		int n = 0;
		for (int y = 0; y < GRID; y++) {
			for (int x = 0; x < GRID; x++) {
				int a = y * (GRID + 1) + x;
				int b = a + 1;
				int c = a + GRID + 1;
				int d = c + 1;
				int[] order = {a, b, c, b, d, c};
				for (int k : order) {
					tri[n++] = grid[k * 2];
					tri[n++] = grid[k * 2 + 1];
				}
			}
		}
		vertices = tri;
		texCoords = tri.clone();
	}
}
