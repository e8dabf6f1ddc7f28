/*
 * Turns touches on a RecyclerView into item tap and long-press callbacks. onInterceptTouchEvent
 * passes events over a child to a GestureDetector. When the detector reports a single tap-up, it
 * calls onItemClick with that child's adapter position and consumes the event. Long presses reach
 * GestureListener.onLongPress, which looks up the child under the press itself.
 */
package com.velvitia.face.paste.adapter

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerItemClickListener(context: Context?, recyclerView: RecyclerView, listener: OnItemClickListener?) : RecyclerView.OnItemTouchListener {
    var gestureDetector: GestureDetector
    private val listener: OnItemClickListener?

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
        fun onItemLongClick(view: View?, position: Int)
    }

    /**
     * Holds its owner so it can reach the owner's private listener.
     */
    private class GestureListener(private val recyclerView: RecyclerView, private val owner: RecyclerItemClickListener) : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Returning true makes the detector report the up event of a tap as handled, which is
            // what triggers onItemClick.
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val childView = recyclerView.findChildViewUnder(e.x, e.y)
            if (childView != null && owner.listener != null) {
                // getChildAdapterPosition can return RecyclerView.NO_POSITION for a child whose
                // item is being removed.
                owner.listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView))
            }
        }
    }

    override fun onTouchEvent(view: RecyclerView, motionEvent: MotionEvent) {}
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        val childView = view.findChildViewUnder(e.x, e.y)
        // Because of short-circuiting, events over empty space or with no listener never reach the
        // detector.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(childView, view.getChildAdapterPosition(childView))
            return true
        }
        return false
    }

    init {
        this.listener = listener
        // The listener is assigned first, and the detector's GestureListener reads it through this
        // owner.
        gestureDetector = GestureDetector(context, GestureListener(recyclerView, this))
    }
}
