/*
 * Measures a two-finger turn as the change in angle of the line from pointer 0 to pointer 1. A
 * second finger's down ends any running turn, records the starting angle and asks onRotateBegin;
 * each move with two or more pointers stores the wrapped change and calls onRotate; a finger up or
 * a cancel calls onRotateEnd once.
 */
package com.privotec.mobile.services.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

// follows two fingers as they turn: the angle is that of the line from the first finger to the second
public class RotateGestureDetector {

    public static class SimpleOnRotateGestureListener {
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final SimpleOnRotateGestureListener mListener;
    private float mAngle;
    private float mRotationDegreesDelta;
    private boolean mInProgress;

    public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Ending first means a third finger restarts the turn from the new angle instead
                // of jumping.
                end();
                mAngle = angleOf(event);
                mInProgress = mListener.onRotateBegin(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The pointer count check also guards getY(1) in angleOf, which needs a second
                // pointer.
                if (!mInProgress || event.getPointerCount() < 2) {
                    return false;
                }
                float angle = angleOf(event);
                // Old angle minus new, wrapped to (-180, 180]: going from 170 to -170 gives a raw
                // 340, which becomes -20.
                mRotationDegreesDelta = mAngle - angle;
                if (mRotationDegreesDelta > 180) {
                    mRotationDegreesDelta -= 360;
                } else if (mRotationDegreesDelta <= -180) {
                    mRotationDegreesDelta += 360;
                }
                mAngle = angle;
                return mListener.onRotate(this);
            // Lifting either finger ends the turn, even while other fingers stay down.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                end();
                return true;
        }
        return false;
    }

    // the turn since the previous move event, in degrees, counter-clockwise on the screen
    public float getRotationDegreesDelta() {
        return mRotationDegreesDelta;
    }

    private void end() {
        if (mInProgress) {
            mInProgress = false;
            mListener.onRotateEnd(this);
        }
    }

    private static float angleOf(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
