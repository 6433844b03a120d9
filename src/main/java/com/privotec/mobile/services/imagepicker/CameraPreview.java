/*
 * A SurfaceView that is its own surface callback and starts the camera preview once both a camera
 * has been set and the surface exists, whichever comes second. Destroying the surface stops the
 * preview but keeps the camera; reset only drops the reference.
 */
package com.privotec.mobile.services.imagepicker;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

// the camera's live picture: shows the preview of the camera it is given, once its surface exists
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = CameraPreview.class.getSimpleName();

    private Camera mCamera;
    private boolean mSurfaceCreated;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    // the camera may be null when it could not be opened
    public void SetCamera(Camera camera) {
        mCamera = camera;
        startPreview();
    }

    // forgets the camera: the activity releases it when it pauses
    public void reset() {
        mCamera = null;
    }

    private void startPreview() {
        // Either order ends here: SetCamera before the surface exists, or surfaceCreated after the
        // camera is set.
        if (mCamera == null || !mSurfaceCreated) {
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            // Picks the largest supported size by pixel area and keeps the current one on ties;
            // for example, 1920x1080 beats 1280x720.
            for (Camera.Size supported : parameters.getSupportedPreviewSizes()) {
                if (supported.width * supported.height > size.width * size.height) {
                    size = supported;
                }
            }
            parameters.setPreviewSize(size.width, size.height);
            mCamera.setParameters(parameters);
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "preview failed - " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
        // After reset there is no camera, so there is nothing to stop.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
