/*
 * Tracks a drag as the movement of the mean point of the fingers down. onTouchEvent must get each
 * event of the gesture in order: a down sets the focus and asks onMoveBegin, each move stores the
 * focus change and calls onMove, and up or cancel calls onMoveEnd once.
 */
package com.privotec.mobile.services.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

// follows a touch as it moves: the focus is the mean point of the fingers down
public class MoveGestureDetector {

    public static class SimpleOnMoveGestureListener {
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private final SimpleOnMoveGestureListener mListener;
    private PointF mFocus;
    private final PointF mFocusDelta = new PointF();
    private boolean mInProgress;

    public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFocus = focusOf(event);
                mInProgress = mListener.onMoveBegin(this);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // a finger more or less moves the focus without a move
                mFocus = focusOf(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Before any down, or after onMoveBegin returned false, moves are refused and the
                // delta keeps its last value.
                if (!mInProgress) {
                    return false;
                }
                PointF focus = focusOf(event);
                // Example: the focus moving from (100, 200) to (110, 195) stores (10, -5); the
                // same PointF is filled each time, so a listener holding it sees later values.
                mFocusDelta.set(focus.x - mFocus.x, focus.y - mFocus.y);
                mFocus = focus;
                return mListener.onMove(this);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mInProgress = false;
                    mListener.onMoveEnd(this);
                }
                return true;
        }
        return false;
    }

    // the focus's move since the previous move event
    public PointF getFocusDelta() {
        return mFocusDelta;
    }

    private static PointF focusOf(MotionEvent event) {
        // The lifting finger is still in a pointer-up event, so its index is skipped; -1 matches
        // no index. Two remaining fingers at (0, 0) and (100, 50) give (50, 25).
        int leaving = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != leaving) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        return new PointF(x / count, y / count);
    }
}
