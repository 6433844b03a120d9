/*
 * Lets the user drag, pinch and twist the overlay image shown over the camera preview. Each touch
 * on the preview goes to a move detector, a scale detector and a rotate detector. Each listener
 * only updates shared base-class state (mTranslationOffset, mScaleFactor, mRotationAngle) and then
 * calls updateOverlay. updateOverlay builds a fresh matrix from that state plus the base overlay
 * scale and translation, and sets it on mOverlayImageView. The first update also logs one
 * analytics event.
 */
package com.privotec.mobile.services.imagepicker;

import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.privotec.mobile.services.gesturedetectors.MoveGestureDetector;
import com.privotec.mobile.services.gesturedetectors.RotateGestureDetector;

public class ImagePickerActivityWithOverlayManip extends ImagePickerActivityBase
{

	/**
	 * Set to false in onCreate and set to true in updateOverlay, so the "Manipulation" event is
	 * sent at most once per activity instance.
	 */
	private boolean mDidManipulation;
	
	private MoveGestureDetector mMoveGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private RotateGestureDetector mRotateGestureDetector;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addButtonInstructionsToLayout(relativeLayout);
		
		// Create our Detectors
		mScaleGestureDetector = new ScaleGestureDetector(this, mScaleGestureListener);
		mMoveGestureDetector = new MoveGestureDetector(this, mMoveGestureListener);
		mRotateGestureDetector = new RotateGestureDetector(this, mRotateGestureListener);

		// All three detectors are created before the listener is attached, so onTouch never sees a
		// null detector.
		mPreview.setOnTouchListener(mPreviewTouchListener);

		mDidManipulation = false;
	}
    
	/**
	 * Rebuilds the matrix from scratch on every call, so the gesture listeners change only the
	 * shared fields and never the matrix itself.
	 */
	private void updateOverlay()
	{
		// This return comes before the analytics step, so nothing is logged while there is no
		// overlay.
		if (mOverlayImageView == null || mOverlay == null)
		{
			Log.d("ImagePickerActivity", "mOverlayImageView is null in updateOverlays, no need to update overlays");
			return;
		}

		if (!mDidManipulation)
		{
			// Call AnalyticsService to log a "Manipulation" event
            mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Manipulation", false);		 
			
			mDidManipulation = true;
		}
		
		Matrix matrix = new Matrix();
		
		// Each post call applies after the ones before it. The rotation happens in the overlay's
		// own pixel space, about its centre. Next come the base scale and the base offset; the
		// offset is in unscaled units, so it is multiplied by the base scale. Then comes the pinch
		// scale, and last the drag offset in view pixels.
		matrix.postRotate(mRotationAngle, mOverlay.getWidth() / (float)2, mOverlay.getHeight() / (float)2);
		matrix.postScale(mBaseOverlayScale.x, mBaseOverlayScale.y);
		matrix.postTranslate(mBaseOverlayScale.x * mBaseOverlayTranslation.x, mBaseOverlayScale.y * mBaseOverlayTranslation.y);
		// The pinch pivots on the centre of the base-scaled overlay, without the base translation.
		// For example, a 200x100 overlay with a base scale of 2 pivots at (200, 100).
		matrix.postScale(mScaleFactor, mScaleFactor, mOverlay.getWidth() * mBaseOverlayScale.x / (float)2, mOverlay.getHeight() * mBaseOverlayScale.y / (float)2);
		matrix.postTranslate(mTranslationOffset.x, mTranslationOffset.y);
		
		mOverlayImageView.setImageMatrix(matrix);
		
	}



  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    
	  // Goes through the same updateOverlay path as the gestures, including its one-time analytics
	  // step.
	  super.onWindowFocusChanged(hasFocus);
	  
    // Update overlay according to current matrix
    updateOverlay();
  }

    
    private View.OnTouchListener mPreviewTouchListener = new View.OnTouchListener()
    {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Let the activity gesture detectors inspect all events.
			mScaleGestureDetector.onTouchEvent(event);
			// Every event reaches all three detectors, so a single gesture can scale, move and
			// rotate at once.
			mMoveGestureDetector.onTouchEvent(event);
			mRotateGestureDetector.onTouchEvent(event);
			return true;
		}
	};


  //
  // Gesture listeners 
  //
    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener()
    {
  	@Override
  	public boolean onScaleBegin(ScaleGestureDetector detector) 
  	{
  		return true;
  	}
  	@Override
  	public boolean onScale(ScaleGestureDetector detector) {
  		// scale overlay
		mScaleFactor *= mScaleGestureDetector.getScaleFactor();
  		
		updateOverlay();
  		
		return true;
  	}
  	@Override
  	public void onScaleEnd(ScaleGestureDetector detector) 
  	{
  	}
    };

    private MoveGestureDetector.SimpleOnMoveGestureListener mMoveGestureListener = new MoveGestureDetector.SimpleOnMoveGestureListener()
    {
  	@Override
  	public boolean onMoveBegin(MoveGestureDetector detector) {
  		return true;
  	}
  	@Override
  	public boolean onMove(MoveGestureDetector detector) {
  		// move overlay
  		mTranslationOffset.x += detector.getFocusDelta().x;
  		mTranslationOffset.y += detector.getFocusDelta().y;
  		
		updateOverlay();
  		
  		return true;
  		}
  	@Override
  	public void onMoveEnd(MoveGestureDetector detector) {
  	}
    };
    
    private RotateGestureDetector.SimpleOnRotateGestureListener mRotateGestureListener = new RotateGestureDetector.SimpleOnRotateGestureListener()
    {
  	@Override
  	public boolean onRotateBegin(RotateGestureDetector detector) {
  		
  		return true;
  	}
  	@Override
  	public boolean onRotate(RotateGestureDetector detector) {
		// "spin"
		mRotationAngle -= mRotateGestureDetector.getRotationDegreesDelta();
		
		updateOverlay();
		
		return true;
  		}
  	@Override
  	public void onRotateEnd(RotateGestureDetector detector) {
  	}
    };



}
