/*
 * Shows a photo in three successive modes that turn a user's manual alignment into a fitted
 * face-point model. In eye mode the user pans, pinch-zooms and rotates the photo at damped rates
 * under two fixed eye circles. In mouth mode the user drags a dashed mouth oval up or down, and
 * toggleViewMode then moves on to paste mode. Entering paste mode maps the marker positions
 * through baseMatrix and the inverse of imageMatrix into photo pixels, then fits a
 * FacePointAligner built from baseFaceInfo to them. Paste mode draws that aligner over the photo,
 * allows panning and zooming, and treats a short tap as a hit test that selects a point and
 * notifies the FacePointHitListener. imageMatrix holds the photo transform and is also the lock
 * used by bitmap replacement, mouth drawing and touch moves, while baseMatrix is the plain
 * fit-to-view transform that places the overlay markers.
 */
package com.velvitia.face.paste.facepoint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.velvitia.base.faceinfo.FaceInfo2;
import com.velvitia.base.util.DebugLog;
import com.velvitia.face.paste.ActionCallback;
import com.velvitia.face.paste.CoverActivity;
import com.velvitia.face.paste.HelpActivity;
import com.velvitia.face.paste.util.FaceDrawConfig;
import com.velvitia.face.paste.util.PrefsManager;

public class FacePointImageView extends ImageView {
	
	/**
	 * Display modes in the order toggleViewMode steps through them; viewMode picks the drawing,
	 * touch handling and help for each.
	 */
	public static final int MODE_EYE = 0,
			MODE_MOUTH = 1,
			MODE_PASTE = 2
			;
	
    public FacePointImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FacePointImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacePointImageView(Context context) {
        super(context);
    }
    
    /**
     * Gesture states; STATE_PENDING marks a finger that is down but has not yet moved more than 10
     * pixels, so the touch may still be a tap (paste mode) or not yet a drag (eye mode).
     */
    static final int STATE_IDLE = 0,
    		STATE_DRAG = 1,
    		STATE_ZOOM = 2,
    		STATE_PENDING = 10
    		;
    
    String label;
    
    int touchState = STATE_IDLE;
    protected float startAngle = 0;
    
    Bitmap overlayBitmap = null;
    Canvas overlayCanvas = null;
    /**
     * Working copy of the detected face, used to pre-align the photo in eye mode and to seed the
     * mouth offset; setFaceInfo replaces it and baseFaceInfo with separate copies.
     */
    FaceInfo2 faceInfo = new FaceInfo2();
    public FaceInfo2 baseFaceInfo = new FaceInfo2();	// おおもとの顔情報
    float initialAngle = 0;
    
    // 表示範囲の設定
    int viewLeft = -1, viewRight =-1, 
    		viewTop = -1, viewBottom = -1;
    
    Bitmap sourceBitmap = null;
    /**
     * Inverse of imageMatrix, refreshed only by the eye and mouth branches of updateImageMatrix;
     * paste mode and moveFacePoint use inverseImageMatrix instead.
     */
    Matrix inverseMatrix = new Matrix();
    int viewMode = MODE_EYE;
    
    public FacePointAligner faceEditor = null;
    
    /**
     * Transform from source-bitmap pixels to view pixels applied to the photo; also the monitor
     * guarding overlay replacement, mouth drawing and touch-move updates.
     */
    Matrix imageMatrix = new Matrix();
    /**
     * Snapshot of imageMatrix at gesture start; moves rebuild imageMatrix from it plus the total
     * finger offset instead of adding per-event steps, so rounding does not build up.
     */
    Matrix savedMatrix = new Matrix();
    /**
     * Plain fit-to-view transform with no user pan, zoom or rotation; the overlay markers are
     * drawn through it, so they keep their screen position while the photo moves.
     */
    Matrix baseMatrix = new Matrix();
    PointF touchStart = new PointF();
    PointF pinchCenter = new PointF();
    /**
     * Finger spacing when the second finger touched; the zoom scale is the current spacing divided
     * by this.
     */
    float startSpacing = 1;
    /**
     * -1 until a paste-mode tap selects a point index.
     */
    int selectedPoint = -1;
    
    Matrix inverseImageMatrix = new Matrix();
    
    // タップ判定用のタッチ状態
    int secondaryTouchState = STATE_IDLE;
    
    FacePointHitListener hitCallback = null;
    ActionCallback memoryCallback = null;
    
    /**
     * Vertical shift of the mouth marker in overlay pixels; held within plus or minus 12% of the
     * overlay height while dragging and cleared when leaving mouth mode.
     */
    float verticalOffset = 0f, savedVerticalOffset = 0f;
    
    /**
     * Copy of the eye-mode imageMatrix taken when leaving eye mode, so restoreEyeMode can bring
     * back the user's alignment; null until then.
     */
    Matrix originalMatrix = null;
    
    /**
     * Rebuilds imageMatrix for the current mode from the bitmap size and the bounds recorded in
     * onLayout, and does nothing until both exist. The fit scale is the smaller of the width and
     * height ratios: a 1080x1920 view with a 540x720 bitmap gives min(2, 2.67) = 2, so the whole
     * photo fits and is centred.
     */
    private void updateImageMatrix() {
    	if (sourceBitmap == null || sourceBitmap.isRecycled()) return;
    	if (viewLeft < 0 || viewTop < 0 || viewRight < 0 || viewBottom < 0) return;
    	
    	// 変換マトリクスをセットする。
    	float viewW = viewRight - viewLeft;
    	float viewH = viewBottom - viewTop;

    	float scale = Math.min(viewW/sourceBitmap.getWidth(), 
    			viewH/sourceBitmap.getHeight());
    	
    	switch(viewMode) {
    	case MODE_EYE:
    	case MODE_MOUTH:
    		// Without face points the photo is only centred and fitted, and that same matrix
    		// becomes baseMatrix.
    		if (faceInfo.points.size() == 0) {
		    	imageMatrix.reset();
		    	imageMatrix.postTranslate(viewW/2 - sourceBitmap.getWidth()/2f,
		    			viewH/2 - sourceBitmap.getHeight()/2f);
		    	imageMatrix.postScale(scale, scale, viewW/2, viewH/2);
		    	
		    	imageMatrix.invert(inverseMatrix);
		    	
		    	setImageMatrix(imageMatrix);
		    	baseMatrix.set(imageMatrix);
    		}
    		else {	// 顔情報存在時には「瞳が水平になるように回転」させる
    			baseMatrix.reset();
    			baseMatrix.postTranslate(viewW/2 - sourceBitmap.getWidth()/2f,
    	    			viewH/2 - sourceBitmap.getHeight()/2f);
    	    	baseMatrix.postScale(scale, scale, viewW/2, viewH/2);
    	    	
    	    	imageMatrix.reset();
    	    	// 瞳の位置
    	    	PointF eyeCenter = faceInfo.getMidPoint(39, 40);
    	    	// ターゲット位置
    	    	PointF nextCenter = new PointF(sourceBitmap.getWidth()/2f, sourceBitmap.getHeight() * 0.4f);
    	    	// The midpoint of points 39 and 40 is moved to half width and 40% height, turned
    	    	// by the negative face angle and scaled so those points end up 30% of the width
    	    	// apart. Those are exactly the eye-circle positions from drawEyeMarkers, so the
    	    	// detected eyes start inside the markers before the fit-to-view baseMatrix is
    	    	// appended.
    	    	imageMatrix.postTranslate(nextCenter.x - eyeCenter.x,
    	    			nextCenter.y - eyeCenter.y);
    	    	imageMatrix.postRotate((float)-faceInfo.angle, nextCenter.x, nextCenter.y);
    	    	float eyeDistance = (float)faceInfo.distance(39, 40);
    	    	// For a 600-pixel-wide bitmap with points 39 and 40 90 pixels apart, eyeScale is
    	    	// 180 / 90 = 2.
    	    	float eyeScale = (sourceBitmap.getWidth() * 0.3f) / eyeDistance;
    	    	imageMatrix.postScale(eyeScale, eyeScale, nextCenter.x, nextCenter.y);
    	    	
    	    	imageMatrix.postConcat(baseMatrix);
    	    	imageMatrix.invert(inverseMatrix);
    	    	setImageMatrix(imageMatrix);
    		}
    		break;
    	// Paste mode shows the whole photo fitted and centred and primes savedMatrix with it;
    	// baseMatrix and inverseMatrix are left as they were.
    	case MODE_PASTE:
	    	imageMatrix.reset();
	    	imageMatrix.postTranslate(viewW/2 - sourceBitmap.getWidth()/2f,
	    			viewH/2 - sourceBitmap.getHeight()/2f);
	    	imageMatrix.postScale(scale, scale, viewW/2, viewH/2);
	    	
	    	savedMatrix.set(imageMatrix);
	    	
	    	setImageMatrix(imageMatrix);
	    	
    		break;
    	}
    }
    
    /**
     * Replaces the photo and allocates a transparent ARGB_8888 overlay of the same size for the
     * markers, recycling the previous overlay first. If that allocation runs out of memory, the
     * out-of-memory callback runs and the method returns before the matrix is refitted.
     */
    @Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		
		// オーバーレイ用ビットマップの作成
		synchronized (imageMatrix) {
			if (overlayBitmap != null) {
				if (!overlayBitmap.isRecycled()) {
					overlayBitmap.recycle();
				}
				overlayBitmap = null;
			}
			if (bm != null) {
				sourceBitmap = bm;
				
				try {		// メモリ不足でOverlayBitmapが作れないときの対応フロー
		        	overlayBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		        	overlayCanvas = new Canvas(overlayBitmap);
				} catch (OutOfMemoryError r) {
					if (memoryCallback != null) memoryCallback.call();
					return;
				}
			}
		}

		// Runs outside the lock; it only takes effect once onLayout has recorded the view bounds.
		updateImageMatrix();
	}
    
    private void refreshAndInvalidate() {
    	refreshView();
    	invalidate();
    }
    
    private void recycleBitmap(Bitmap bm) {
    	if (bm == null) return;
    	if (bm.isRecycled()) return;
		bm.recycle();
    }
    
    private float distance(float x0, float y0, float x1, float y1) {
        return (float)Math.sqrt(Math.pow(x0 - x1, 2)
                + Math.pow(y0 - y1, 2));
    }
    
    private double pointDistance(Point p1, Point p2) {
    	return Math.sqrt(
    			Math.pow(p1.x - p2.x, 2)
    			+ Math.pow(p1.y - p2.y, 2)
    			);
    }
    
    /**
     * Eye-marker row at 40% of the overlay height, or 0 when there is no usable overlay.
     */
    private float getEyeY() {
    	if (overlayBitmap == null || overlayBitmap.isRecycled()) return 0;
    	return overlayBitmap.getHeight() * .4f;
    }
    
    /**
     * Distance between the first two pointers; it is only called once ACTION_POINTER_DOWN means
     * two pointers exist.
     */
    protected float pinchSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }
    
    /**
     * Direction from pointer 1 to pointer 0 in degrees, from 0 to 360 counterclockwise as seen on
     * screen. acos covers 0 to 180, and the lower half is mirrored to 360 minus that. For example,
     * x = 0 and y = -10 with spacing 10 give 90, and y = +10 gives 270. The spacing must be
     * non-zero, and the callers only pass spacings above 1.
     */
    protected float pinchAngle(MotionEvent event, float spacing) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        float r = (float) Math.acos(x / spacing);
        // y軸の方向が逆転しているようなので、マイナスでくくる
        return (float) ( (-y > 0) ? Math.toDegrees(r) : Math.toDegrees(Math.PI*2 - r) );
    }
    
    protected void setMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x/2, y/2);
    }
    
    private double pointFDistance(PointF a, PointF b) {
    	return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }
    
    /**
     * 瞳マーカーの描画を行う。
     * 
     * @param eyeColor
     * @param eyeAlpha
     */
    private void drawEyeMarkers(int eyeColor, int eyeAlpha, boolean dashed) {
    	// 瞳のピクセルサイズ
    	if (overlayBitmap == null || overlayBitmap.isRecycled()) return;
		
    	// Circles sit at 35% and 65% of the width on the eye row, with a radius of 3.2% of the
    	// width; a 1000-pixel-wide overlay gives x = 350 and 650 and radius 32. startEditing reads
    	// the same fractions, so both must change together.
    	float eyeSize = overlayBitmap.getWidth() * .032f;
		// 瞳の位置を定義
    	float eyeY = getEyeY();
		float eyeX0 = overlayBitmap.getWidth() * .35f;
		float eyeX1 = overlayBitmap.getWidth() * .65f;
		
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		paint.setDither(true);
	
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		
		paint.setColor(eyeColor);
		paint.setAlpha(eyeAlpha);
		
		// The dashed variant draws the dimmed eye markers in mouth mode.
		if (dashed) paint.setPathEffect(new DashPathEffect(new float[] {5,5}, 0));
		overlayCanvas.drawCircle(eyeX0, eyeY, eyeSize, paint);
		overlayCanvas.drawCircle(eyeX1, eyeY, eyeSize, paint);
    }
    
    /**
     * 口マーカーを描画する。
     */
    private void drawMouthMarker() {
    	if (overlayBitmap == null || overlayBitmap.isRecycled() || faceInfo == null)
    		return;
    	
    	Paint paint = new Paint();
    	
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setColor(Color.WHITE);
    	paint.setStrokeWidth(2);
    	paint.setPathEffect(new DashPathEffect(new float[] {5,5}, 0));
    	
    	// 口の位置の計算
		float mouthHeight = overlayBitmap.getHeight()*.07f;
		float mouthWidth = overlayBitmap.getWidth()*.26f;
		
		RectF mouthRect = new RectF();
		mouthRect.left = overlayBitmap.getWidth()/2f - mouthWidth/2;
		mouthRect.top = overlayBitmap.getHeight()*.63f + verticalOffset;
		mouthRect.right = mouthRect.left + mouthWidth;
		mouthRect.bottom = mouthRect.top + mouthHeight;
		
		overlayCanvas.drawOval(mouthRect, paint);
		overlayCanvas.drawLine(mouthRect.left, mouthRect.centerY(),
				mouthRect.right, mouthRect.centerY(), paint);
    }
    
    /**
     * Direction from p2 to p1 in degrees, between -180 and 180, in coordinates where y grows
     * downward.
     */
    private double angleBetween(PointF p1, PointF p2) {
    	return Math.atan2(p1.y-p2.y, p1.x-p2.x) * 180 / Math.PI;
    }
    
    private PointF vectorBetween(PointF p1, PointF p2) {
    	return new PointF(p2.x - p1.x, p2.y - p1.y);
    }
    
    private PointF midpoint(PointF p1, PointF p2) {
    	return new PointF((p1.x+p2.x)/2, (p1.y+p2.y)/2);
    }
    
    /**
     * Marker eye and mouth positions; startEditing fills them first in overlay pixels, then
     * converts them to source-bitmap pixels.
     */
    PointF leftEyePoint = new PointF(), rightEyePoint = new PointF(),
    		mouthPoint = new PointF();
    
    /**
     * 指定の顔パーツの編集を開始する。
     * 
     */
    private void startEditing() {
    	// 現在のマーカーの位置を取得
    	leftEyePoint.x = overlayBitmap.getWidth() * .35f;
		leftEyePoint.y = overlayBitmap.getHeight() * .4f;
		
		rightEyePoint.x = overlayBitmap.getWidth() * .65f;
		rightEyePoint.y = overlayBitmap.getHeight() * .4f;
		
		mouthPoint.x = overlayBitmap.getWidth()/2f;
		mouthPoint.y = overlayBitmap.getHeight() * .63f + verticalOffset
				+ overlayBitmap.getHeight() * .07f / 2;
		 
    	
		// 変換マトリクスによる座標変換を行う
		Matrix matrix = new Matrix();
		float[] pos = {
				leftEyePoint.x, leftEyePoint.y,
				rightEyePoint.x, rightEyePoint.y,
				mouthPoint.x, mouthPoint.y
		};
		
		Matrix inverse = new Matrix();
		imageMatrix.invert(inverse);
		
		// The markers are drawn through baseMatrix and the photo through imageMatrix, so
		// baseMatrix followed by the inverse of imageMatrix gives the photo pixel under each
		// marker on screen. This needs imageMatrix to still hold the eye-mode alignment, so it
		// must run before updateImageMatrix refits the view.
		matrix.reset();
		matrix.postConcat(baseMatrix);
		matrix.postConcat(inverse);

		matrix.mapPoints(pos);
		leftEyePoint.x = pos[0];
		leftEyePoint.y = pos[1];
		
		rightEyePoint.x = pos[2];
		rightEyePoint.y = pos[3];
		
		mouthPoint.x = pos[4];
		mouthPoint.y = pos[5];
    	
		
    	// From here viewMode is paste, so the later updateImageMatrix call refits the whole photo.
    	// The aligner built from baseFaceInfo is then scaled, rotated and moved so that its points
    	// 39 and 40 match the marker eyes.
    	faceEditor = new FacePointAligner(baseFaceInfo);
    	viewMode = MODE_PASTE;
    	
    	// スケール補正
    	float scale = (float)pointFDistance(leftEyePoint, rightEyePoint)
    		/ (float)faceEditor.distance(39, 40);
    	// Marker eyes 120 photo pixels apart and aligner points 39 and 40 that are 60 apart give a
    	// scale of 2.
    	faceEditor.scale(scale, scale);
    	
    	// 回転補正
    	faceEditor.rotate(angleBetween(rightEyePoint, leftEyePoint) - faceEditor.angle);
    	// パーツ再配置
    	PointF pastePos = faceEditor.getMidPoint(39, 40);
    	// The translation comes after scaling and rotating, so the eye midpoint measured after
    	// those steps lands on the marker midpoint.
    	PointF leftRightMiddle = midpoint(leftEyePoint, rightEyePoint);
    	faceEditor.translate(new PointF(leftRightMiddle.x - pastePos.x, leftRightMiddle.y - pastePos.y));
    
    	// ビットマップ座標上での目の中点から口までの長さと、編集後の目の中点から口までの長さ
    	PointF facePastedEyes = faceEditor.getCenter(
    			new PointF(leftEyePoint.x, leftEyePoint.y),
    			new PointF(rightEyePoint.x, rightEyePoint.y));
    	PointF facePastedMouth = new PointF(mouthPoint.x, mouthPoint.y);
    	
    	// 現在状態からの顎の長さ＝口の中心から顎の中心までの距離
    	PointF currentEyes = faceEditor.getMidPoint(31, 41);
    	PointF currentMouth = faceEditor.getMidPoint(64, 67);
    	
    	// Compares the marker eye-to-mouth distance on the photo with the aligner's eye (31, 41)
    	// to mouth (64, 67) distance. shiftPoints receives the difference.
    	double markerEyeToMouth = pointFDistance(facePastedEyes, facePastedMouth);
    	
    	// A marker distance of 150 against an aligner distance of 130 gives jawDiff = 20; equal
    	// distances give 0.
    	float jawDiff = (float) (markerEyeToMouth - pointFDistance(currentEyes, currentMouth));
    	faceEditor.shiftPoints(jawDiff);
    	
    	// Must follow the viewMode change above, so that the paste-mode fit is chosen.
    	updateImageMatrix();
    	invalidate();
    }
    
    /**
     * Redraws the overlay from scratch on each frame through baseMatrix, so the white eye circles
     * stay put on screen over the photo that super.onDraw already drew through imageMatrix.
     */
    private void drawEyeView(Canvas canvas) {
    	int layer = canvas.save();

    	if (overlayBitmap != null) {
    		canvas.concat(baseMatrix);
        	overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    		drawEyeMarkers(Color.WHITE, 255, false);
			canvas.drawBitmap(overlayBitmap, 0, 0, null);
    	}
    	
    	canvas.restoreToCount(layer);
    }
    
    /**
     * Same layering as drawEyeView, with the eye circles dimmed and dashed and the mouth oval
     * added, and the imageMatrix lock held while the overlay is used.
     */
    private void drawMouthView(Canvas canvas) {
    	int layer = canvas.save();
    	
    	synchronized (imageMatrix) {
    	    if (overlayBitmap != null) {
        		canvas.concat(baseMatrix);
        		overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        		
        		drawEyeMarkers(Color.LTGRAY, 190, true);
        		drawMouthMarker();
    			canvas.drawBitmap(overlayBitmap, 0, 0, null);
    		}
    	}
    	
    	canvas.restoreToCount(layer);
    }
    
    /**
     * Draws the aligner in source-bitmap coordinates under imageMatrix, so it pans and zooms with
     * the photo; faceEditor has to exist, and startEditing and startPasteMode create it.
     */
    private void drawPasteView(Canvas canvas) {
    	canvas.save();
    	canvas.concat(imageMatrix);
    	faceEditor.draw(canvas, selectedPoint, 
    			FaceDrawConfig.current, false, true, true, true, true);
    	canvas.restore();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// The ImageView draws the photo first, and the mode's overlay goes on top.
    	super.onDraw(canvas);

    	switch(viewMode) {
    	case MODE_EYE:
    		drawEyeView(canvas);
    		break;
    	case MODE_MOUTH:
    		drawMouthView(canvas);
    		break;
    	case MODE_PASTE:
    		drawPasteView(canvas);
    		break;
    	}
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	DebugLog.log("onLayout : " + changed + ", " + left + ", " + top + ", " +
    			right + ", " + bottom);
    	
    	// Bounds are recorded only in eye mode, so a later layout in another mode cannot refit the
    	// photo and discard the user's alignment; only their width and height are used.
    	if (viewMode != MODE_EYE) return;
    	
    	if (changed) {
    		viewLeft = left;
    		viewTop = top;
    		viewRight = right;
    		viewBottom = bottom;
    		
    		updateImageMatrix();
    	}
    }
    
    /**
     * Every handler returns true, so the view keeps receiving the rest of each gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	// View Modeに応じて瞳・口モードと表情制御モードで処理を振り分け
    	switch(viewMode) {
    	case MODE_EYE:
    		return handleEyeTouch(e);
    	case MODE_MOUTH:
    		return handleMouthTouch(e);
    	case MODE_PASTE:
    		return handlePasteTouch(e);
    	default:
    		// とりま
    		return super.onTouchEvent(e);
    	}
    }
    
    /**
     * 表情制御モードのタッチ処理
     */
    private boolean handlePasteTouch(MotionEvent e) {
    	// One finger pans at full rate, two fingers zoom around their midpoint, and a touch that
    	// neither moved more than 10 pixels nor gained a second finger counts as a tap when
    	// lifted. ACTION_MASK strips the pointer index, so secondary-pointer events match their
    	// cases.
    	final int action = e.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
	        touchState = STATE_DRAG;
	        savedMatrix.set(imageMatrix);
	        touchStart.set(e.getX(), e.getY());
	        secondaryTouchState = STATE_PENDING;
	        break;
        case MotionEvent.ACTION_POINTER_DOWN:
	    	startSpacing = pinchSpacing(e);
	    	// A spacing of 10 pixels or less does not start a zoom, which keeps the later divisor
	    	// away from zero; a second finger cancels the pending tap either way.
	    	if (startSpacing > 10f && touchState != STATE_ZOOM) {
                savedMatrix.set(imageMatrix);
                setMidpoint(pinchCenter, e);
                touchState = STATE_ZOOM;
	    	}
	    	secondaryTouchState = STATE_ZOOM;
	    	break;
        case MotionEvent.ACTION_POINTER_UP:
        	// Lifting either finger ends the gesture, and the remaining finger does nothing until
        	// a new touch-down.
        	touchState = STATE_IDLE;
        	secondaryTouchState = STATE_IDLE;
        	break;
        case MotionEvent.ACTION_MOVE: 
        	synchronized(imageMatrix) {
                if (touchState == STATE_DRAG) {
    		        imageMatrix.set(savedMatrix);
    		        imageMatrix.postTranslate(e.getX() - touchStart.x, e.getY() - touchStart.y);
                } else if (touchState == STATE_ZOOM) {
                	// Fingers 100 pixels apart at the start and 150 apart now give a scale of 1.5,
                	// applied to the saved matrix about the starting midpoint.
                	float newDist = pinchSpacing(e);
                    if (newDist > 1f) {
                        float scale = newDist / startSpacing;
                        
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
                    }
                }
        	}
                
            if (secondaryTouchState == STATE_PENDING) {
            	if (distance(touchStart.x, touchStart.y, e.getX(), e.getY())
            			> 10f) {
            		secondaryTouchState = STATE_DRAG;
            	}
            }
        	break;
        case MotionEvent.ACTION_UP:
        	touchState = STATE_IDLE;
        	// Only a tap reaches the hit test: the touch point is mapped through the inverse of
        	// imageMatrix into source-bitmap pixels, and the mean of the x and y scale entries is
        	// passed on as the current zoom.
        	if (secondaryTouchState == STATE_PENDING) {
	            float[] matrixValues = new float[9];
	            float scaleX, scaleY;
	            imageMatrix.getValues(matrixValues);
	            scaleX = matrixValues[Matrix.MSCALE_X];
	            scaleY = matrixValues[Matrix.MSCALE_Y];
	            
	            imageMatrix.invert(inverseImageMatrix);
	            float[] touchPoint = new float[] {
	            		e.getX(),
	            		e.getY()
	            };
	            inverseImageMatrix.mapPoints(touchPoint);
	            
	    		int newPoint = faceEditor.hitTest(getContext(),
	    				touchPoint[0], touchPoint[1],
	    				(scaleX + scaleY) / 2, FaceDrawConfig.current);
	    		// The listener hears only changes of selection; tapping the point that is already
	    		// selected is silent.
	    		if (newPoint != selectedPoint) {
	    			if (hitCallback != null) hitCallback.onFacePointHit(newPoint);
	    			invalidate();
	    		}
	    		selectedPoint = newPoint;
        	}
        	secondaryTouchState = STATE_IDLE;
        	break;
        }
    	// Applied on every event so that the ImageView draws the updated transform.
    	setImageMatrix(imageMatrix);
    	
    	return true;
    }
    
    /**
     * 口位置編集モードのタッチ処理
     */
    private boolean handleMouthTouch(MotionEvent e) {
    	// Mouth mode only drags vertically: the marker moves 0.4 pixels per finger pixel from its
    	// offset at touch-down and stays within plus or minus 12% of the overlay height. For an
    	// overlay 1000 pixels high, a 200-pixel drag down adds 80, and the limit is 120. A second
    	// finger stops the drag.
    	final int actionCode = e.getAction() & MotionEvent.ACTION_MASK;
    	switch(actionCode) {
    	case MotionEvent.ACTION_DOWN:
	    	touchState = STATE_DRAG;
	        touchStart.set(e.getX(), e.getY());
	        savedVerticalOffset = verticalOffset;	// 座標保存
    		break;
    	case MotionEvent.ACTION_POINTER_DOWN:
	    	touchState = STATE_IDLE;
    		break;
    	case MotionEvent.ACTION_POINTER_UP:
    		touchState = STATE_IDLE;
    		break;
    	case MotionEvent.ACTION_MOVE:
    		synchronized (imageMatrix) {
    			if (touchState == STATE_DRAG) {
	    			verticalOffset = savedVerticalOffset
	    				+ (e.getY() - touchStart.y) * .4f;

	    			if (verticalOffset > overlayBitmap.getHeight() * .12f) {
	    				verticalOffset = overlayBitmap.getHeight() * .12f;
	    			}
	    			if (verticalOffset < -overlayBitmap.getHeight() * .12f) {
	    				verticalOffset = -overlayBitmap.getHeight() * .12f;
	    			}
    			}
    		}
    		break;
    	case MotionEvent.ACTION_UP:
    		touchState = STATE_IDLE;
    		break;
    	}
    	
    	// Redraws on every event, because the marker is painted in onDraw and not through the
    	// image matrix.
    	invalidate();
    	
    	return true;
    }
    
    /**
     * 瞳位置編集モードのタッチ処理
     */
    private boolean handleEyeTouch(MotionEvent e) {
    	// Eye mode moves the photo under fixed markers with damped gestures. Once the finger
    	// passes 10 pixels, the drag restarts from that point so the photo does not jump, and the
    	// photo then moves 0.4 pixels per finger pixel; two fingers zoom and rotate about their
    	// starting midpoint.
    	final int actionCode = e.getAction() & MotionEvent.ACTION_MASK;
    	
    	switch(actionCode) {
    	case MotionEvent.ACTION_DOWN:
	    	touchState = STATE_PENDING;
    		touchStart.set(e.getX(), e.getY());
            savedMatrix.set(imageMatrix);
            break;
    	case MotionEvent.ACTION_POINTER_DOWN:
	    	startSpacing = pinchSpacing(e);
	    	if (startSpacing > 10f && touchState != STATE_ZOOM) {
                savedMatrix.set(imageMatrix);
                setMidpoint(pinchCenter, e);
                touchState = STATE_ZOOM;
                // Starting direction of the two fingers; each move measures rotation against it.
                startAngle = pinchAngle(e, pinchSpacing(e));
	    	}
	    	break;
    	case MotionEvent.ACTION_POINTER_UP:
    		touchState = STATE_IDLE;
    		break;
    	case MotionEvent.ACTION_MOVE:
    		synchronized (imageMatrix) {
    			if (touchState == STATE_PENDING) {
    				if (distance(touchStart.x, touchStart.y, e.getX(), e.getY())
    						> 10f) {
    					touchState = STATE_DRAG;
    			        touchStart.set(e.getX(), e.getY());
    			        savedMatrix.set(imageMatrix);
    				}
    			} else if (touchState == STATE_DRAG) {
    				imageMatrix.set(savedMatrix);
    				// 指に合わせて画像を動かすのではなく、動かし方を鈍くする
    				imageMatrix.postTranslate(
    						(e.getX() - touchStart.x) * .4f,
    						(e.getY() - touchStart.y) * .4f
    						);
    			} else if (touchState == STATE_ZOOM) {
    				float newDist = pinchSpacing(e);
                    if (newDist > 1f) {
                        // 拡大率の変化量は半分に
                        float scale = (newDist / startSpacing - 1f) * .5f + 1f;
                        
                        // The zoom change is halved: fingers spreading from 100 to 200 pixels give
                        // (2 - 1) * 0.5 + 1 = 1.5 instead of 2.
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);

                        // The change is wrapped into -180 to 180 so that crossing the 0/360
                        // boundary does not spin the photo, then quartered: a start of 350 and a
                        // current 10 give 340, which wraps to -20 and is applied as -5 degrees.
                        // pinchAngle counts counterclockwise while a positive postRotate turns
                        // clockwise on screen, so the photo turns the same way as the fingers.
                        float angle = startAngle - pinchAngle(e, newDist);
                        // 回転の変化量は1/4に
                        if (angle > 180) angle -= 360;
                        if (angle < -180) angle += 360;
                        angle *= .25f;
                        
                        DebugLog.log("getangle : " + pinchAngle(e, newDist) + ", mode_angle : " + angle);
                        
                        imageMatrix.postRotate(angle, pinchCenter.x, pinchCenter.y);
                    }
    			}
    		}
    		break;
    	case MotionEvent.ACTION_UP:
	    	touchState = STATE_IDLE;
	    	break;
    	}
    	setImageMatrix(imageMatrix);
    	
    	return true;
    }
    
    /**
     * Recycles only the overlay; sourceBitmap is not touched.
     */
    public void releaseBitmap() {
    	recycleBitmap(overlayBitmap);
    }
    
    public void setCallbackFacePointHit(FacePointHitListener callback) {
    	hitCallback = callback;
    }
    
    public void setCallbackOutOfMemory(ActionCallback callback) {
    	memoryCallback = callback;
    }
    
    /**
     * Keeps two independent copies: faceInfo drives eye-mode pre-alignment and the mouth offset,
     * and baseFaceInfo seeds the aligner; then the photo is refitted.
     */
    public void setFaceInfo(FaceInfo2 info) {
    	faceInfo = new FaceInfo2(info);
    	baseFaceInfo = new FaceInfo2(info);
    	initialAngle = (float) baseFaceInfo.angle;
    	updateImageMatrix();
    }
    
    ///////////////////////////////////////////////////////////////////
	// Public Methods
	///////////////////////////////////////////////////////////////////
    
    public void updateFaceInfoSize() {
    	// Needs a bitmap to have been set first.
    	baseFaceInfo.setImageSize(sourceBitmap.getWidth(), sourceBitmap.getHeight());
    }
    
    public void refreshView() {
    }
    
    /**
	 * 各表示モードごとのヘルプを表示する。
	 * 
	 * @param prefsContext
	 * @param context
	 */
    public void showHelpIfNeeded(Context prefsContext, Context context,
    		final Activity parent) {
    	
		// The preference flag is checked before launching and set right after, so later calls for
		// the same mode with the same preferences do nothing. Preferences come from prefsContext,
		// intents are built with context, and parent starts them.
		PrefsManager pref = new PrefsManager(prefsContext);

		// View Modeに応じて処理を分岐
		Intent intent;
		switch (viewMode) {
		case FacePointImageView.MODE_EYE:
			if (!pref.getBoolean("help_fpeye")) {
				intent = new Intent(context,
						HelpActivity.class);
				intent.putExtra(HelpActivity.HELP_TYPE_KEY, FacePointImageView.MODE_EYE);
				parent.startActivity(intent);
				pref.putBoolean("help_fpeye", true);
			}
			break;
		case FacePointImageView.MODE_MOUTH:
			if (!pref.getBoolean("help_fpmouth")) {
				intent = new Intent(context,
						HelpActivity.class);
				intent.putExtra(HelpActivity.HELP_TYPE_KEY, FacePointImageView.MODE_MOUTH);
				parent.startActivity(intent);
				pref.putBoolean("help_fpmouth", true);
			}
			break;
		case FacePointImageView.MODE_PASTE:
			if (!pref.getBoolean("view_intro")) {
				parent.startActivity(new Intent(context, CoverActivity.class));
				pref.putBoolean("view_intro", true);
			}
			break;
		}
    }
    
    public int getCurrentViewMode() {
    	return viewMode;
    }
    
    /**
     * Viewモードを進める。
     * 最終モードだと false, それ以外だと次のモードに進めてTrue。
     */
    public boolean toggleViewMode() {
    	boolean forward = true;
    	switch(viewMode) {
    	case FacePointImageView.MODE_EYE:
			// The eye-mode transform is copied so that restoreEyeMode can return to it.
			originalMatrix = null;
			originalMatrix = new Matrix();
			originalMatrix.set(imageMatrix);
			
    		// The mouth marker starts where the detected face places the mouth, not at the
    		// default.
    		verticalOffset = computeVerticalOffset();
    		viewMode = FacePointImageView.MODE_MOUTH;
    		break;
    	case FacePointImageView.MODE_MOUTH:
    		// startEditing reads verticalOffset to place the mouth point, so the offset is cleared
    		// only after it.
    		startEditing();
    		savedVerticalOffset = 0;
    		verticalOffset = 0;
    		viewMode = FacePointImageView.MODE_PASTE;
        	break;
    	case FacePointImageView.MODE_PASTE:
    		forward = false;
        	break;
    	}
    	this.invalidate();
    	
    	return forward;
    }
    
    /**
     * 瞳位置編集モードに戻す。保存済みのマトリクスがあれば復元する。
     */
    public void restoreEyeMode() {
    	viewMode = FacePointImageView.MODE_EYE;
    	verticalOffset = 0;
    	// Without a saved transform the photo is refitted, which re-applies the face-based
    	// pre-alignment.
    	if (originalMatrix == null) {
    		updateImageMatrix();
    	} else {
    		imageMatrix.set(originalMatrix);
    		savedMatrix.set(originalMatrix);
    		imageMatrix.invert(inverseImageMatrix);
    		setImageMatrix(imageMatrix);
    	}
    	invalidate();
    }
    
    public void commitEdit() {
    	faceEditor.commit();
    }
    
    /**
     * 貼り付けモードに移行する。
     */
    public void startPasteMode() {
		// Unlike the toggle from mouth mode, no scaling, rotation or shifting toward markers is
		// applied to the aligner here.
		faceEditor = new FacePointAligner(baseFaceInfo);
		viewMode = FacePointImageView.MODE_PASTE;

		updateImageMatrix();
		invalidate();
    }
    
    public void moveFacePoint(final float dX, final float dY) {
    	// screen->model
    	imageMatrix.invert(inverseImageMatrix);
    	// 座標０,０をあらかじめ変換しておく
    	float[] before = new float[] {0, 0, dX, dY};
    	// Mapping both the origin and the delta and subtracting cancels the translation, which
    	// leaves only scale and rotation. With an imageMatrix of scale 2 and offset 100, the
    	// inverse sends (0,0) to (-50,-50) and (10,4) to (-45,-48), so a screen move of (10,4)
    	// becomes (5,2) bitmap pixels.
    	inverseImageMatrix.mapPoints(before);
    	// ０，０からの距離をとってベクトルとする（拡縮を適用できるように）
    	float[] d = new float[] {
    			before[2] - before[0],
    			before[3] - before[1]
    	};

    	faceEditor.movePoint(d[0], d[1]);
    	faceEditor.applyMove();
    	
    	invalidate();
    	
    	return;
    }
    
    /**
     * 顔情報をもとに口位置マーカーの初期オフセットを計算
     */
    private float computeVerticalOffset() {
    	if (overlayBitmap == null || overlayBitmap.isRecycled()) return 0;
    	// 口位置pixelsize
    	float pixelSize =
    			overlayBitmap.getWidth() * .3f / (float) faceInfo.distance(39, 40);
    	
    	// The copied points are scaled by the same factor updateImageMatrix uses (30% of the width
    	// over the eye distance), which puts them in overlay pixels; the overlay width equals the
    	// bitmap width.
    	FaceInfo2 pointInfo = new FaceInfo2();
    	pointInfo.setPoints(faceInfo.getPoints(), 0, 0);
    	pointInfo.scale(pixelSize, pixelSize);
    	
    	// マーカー中点の目の位置からの距離を求める
    	float idealY =
    			// 顔位置、マーカー中点
    			overlayBitmap.getHeight() * .63f + verticalOffset
    			// マーカー高：７％
    			+ overlayBitmap.getHeight() * .07f / 2
    			// 目の位置は４０％
    			- overlayBitmap.getHeight() * .4f;
    	
    	// idealY is the default marker centre below the eye row, 0.63 + 0.035 - 0.4 = 0.265 of the
    	// height plus the current offset, for example 265 on a 1000-pixel overlay with no offset.
    	// A getMouthOffset of 300 would then return 35 and move the marker 35 pixels down.
    	return pointInfo.getMouthOffset() - idealY;
    }
}
