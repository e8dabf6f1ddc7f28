/*
 * Draws a black touch pad with a white border and a centre crosshair, and turns single-finger
 * drags into movement callbacks for a FacePointListener. A touch-down records the start point,
 * each move reports the offset from it, and lifting the finger reports the end of the drag. A
 * second finger switches to a multi-touch state that stops all reporting for the rest of that
 * gesture.
 */
package com.velvitia.face.paste.facepoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TouchPadView extends View {

	Paint paint = null;
	FacePointListener dragListener = null;
	/**
	 * Set only on ACTION_DOWN, so each move reports the total offset since touch-down, not the
	 * step since the last event: a finger going from (100,100) to (110,100) to (120,100) reports
	 * 10 and then 20.
	 */
	PointF lastTouch = new PointF();
	
	static final int STATE_IDLE = 0,
			STATE_DRAG = 1,
			STATE_MULTI = 2
			;
	
	int touchState = STATE_IDLE;
	
	public TouchPadView(Context context) {
		super(context);
	}

    public TouchPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TouchPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private void initPaint() {
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		
		paint.setStrokeWidth(3.0f);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	// The paint is created on the first draw and also serves as the drawing lock.
    	if (paint == null) {
    		initPaint();
    	}
    	
    	synchronized(paint) {
    	    canvas.drawColor(Color.BLACK);
    		
    		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    		
    		Path cross = new Path();
    		
    		// The crosshair arms reach 3% of the width horizontally and 5% of the height
    		// vertically from the centre.
    		cross.moveTo(getWidth()/2 - getWidth() * .03f, getHeight()/2);
    		cross.lineTo(getWidth()/2 + getWidth() * .03f, getHeight()/2);
    		cross.moveTo(getWidth()/2, getHeight()/2 - getHeight() * .05f);
    		cross.lineTo(getWidth()/2, getHeight()/2 + getHeight() * .05f);

    		canvas.drawPath(cross, paint);
    	}
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent e) {
		final int action = e.getAction() & MotionEvent.ACTION_MASK;
	
    	switch (action) {
    	case MotionEvent.ACTION_DOWN:
    		lastTouch.set(e.getX(), e.getY());
    		touchState = STATE_DRAG;
    		break;
    	case MotionEvent.ACTION_MOVE:
    		if (touchState == STATE_DRAG) {
    			if (dragListener != null) {
    				dragListener.onPointMoved(
    						e.getX() - lastTouch.x, e.getY() - lastTouch.y);
    			}
    		}
    		break;
    	case MotionEvent.ACTION_UP:
    		// onFinished fires only when a lift ends a single-finger drag; after a second finger
    		// has touched, neither moves nor the finish are reported until a new touch-down.
    		if (touchState == STATE_DRAG) {
    			if (dragListener != null) {
    				dragListener.onFinished();
    			}
    		}
    		touchState = STATE_IDLE;
    		break;
    	case MotionEvent.ACTION_POINTER_DOWN:
    		touchState = STATE_MULTI;
    		break;
    	case MotionEvent.ACTION_POINTER_UP:
    		touchState = STATE_IDLE;
    		break;
    	}
    	
    	return true;
    }
    
    public void setCallbackOnDrag(FacePointListener listener) {
    	dragListener = listener;
    }
}
