/*
 * Bundles a face overlay with its image and mask bitmaps so they can be mirrored together, have
 * points mapped into the overlay's bounds, and be recycled.
 */
package com.velvitia.face.paste.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

public class FaceEditState {
	public Bitmap bitmap;
	public Bitmap maskBitmap;
	public FaceOverlay face;

	public FaceEditState(Bitmap bitmap, Bitmap maskBitmap, FaceOverlay face){
		this.bitmap = bitmap;
		this.maskBitmap = maskBitmap;
		this.face = face;
	}

	/**
	 * mirror recycles each bitmap it replaces, so other references to the old bitmaps can't be
	 * used after this call.
	 */
	public void flip(){
		face.flipHorizontal();

		if(bitmap != null && !bitmap.isRecycled())
			bitmap = FaceOverlay.mirror(bitmap);

		if(maskBitmap != null && !maskBitmap.isRecycled())
			maskBitmap = FaceOverlay.mirror(maskBitmap);
	}

	/**
	 * A null face gives (0,0). Example: center (150,120) with bounds left 100 and top 80 gives
	 * origin (50,40), so org (70,60) maps to (20,20).
	 */
	public PointF toBitmapPoint(PointF org){
		PointF retPoint = new PointF(0, 0);

		if(face == null) return retPoint;

		PointF origin = new PointF();

		origin.set(face.center);

		Rect bounds = face.bounds;
		origin.offset(-bounds.left, -bounds.top);

		retPoint.set(org.x - origin.x, org.y - origin.y);
		return retPoint;
	}

	public void recycle(){
		if(bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();

		if(maskBitmap != null && !maskBitmap.isRecycled())
			maskBitmap.recycle();
	}
}
