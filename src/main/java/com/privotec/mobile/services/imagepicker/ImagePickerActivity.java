/*
 * Lets a pinch on the camera preview change the camera's zoom. Touches on mPreview go to a
 * ScaleGestureDetector, and its listener reads the camera parameters, steps the zoom by one and
 * writes the parameters back.
 */
package com.privotec.mobile.services.imagepicker;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ImagePickerActivity extends ImagePickerActivityBase
{

	

	private ScaleGestureDetector mScaleDetector;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Create our ScaleGestureDetector
		mScaleDetector = new ScaleGestureDetector(this.getApplicationContext(), mScaleGestureListener);
		
		// mPreview and mCamera come from the base class. The detector is created on the line
		// above, so it already exists when the first touch arrives.
		mPreview.setOnTouchListener(mPreviewTouchListener);
	}




	private View.OnTouchListener mPreviewTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Let the ScaleGestureDetector inspect all events.
			mScaleDetector.onTouchEvent(event);
			// Returning true consumes every event, so the preview keeps getting the rest of the
			// gesture.
			return true;
		}
	};
	
	private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			Log.d("ImagePickerActivity", "onScale");
			
			// With no open camera there is nothing to zoom, so the gesture is reported as not
			// handled.
			if (mCamera == null) return false;
			
			Camera.Parameters params = mCamera.getParameters();
			if (!params.isZoomSupported()) return true;
			
			int zoom = params.getZoom();
			// The zoom moves one step per onScale call, whatever the size of the factor, and a
			// factor of exactly 1 changes nothing. For example, zoom 5 with a factor of 1.03
			// becomes 6; zoom 0 with a factor of 0.97 becomes -1 and is clamped back to 0.
			if (detector.getScaleFactor() > 1) zoom++;
			else if (detector.getScaleFactor() < 1) zoom--;
			if (zoom < 0) zoom = 0;
			if (zoom > params.getMaxZoom()) zoom = params.getMaxZoom();
			
			Log.d("ImagePickerActivity","Zoom = " + zoom);
			
			// The edited parameters take effect only once they are passed back to setParameters.
			params.setZoom(zoom);
			mCamera.setParameters(params);

			return true;

		}
	};
	
}
