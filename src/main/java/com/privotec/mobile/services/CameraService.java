/*
 * Launches the camera, gallery and image-picker screens from the activity stored by
 * setMainActivity, which every launching method and isCameraSupported need first. pickImage keeps
 * the source bitmap in this singleton instead of in the intent, and getTransferedBitmap returns
 * it. The picker's other options travel as intent extras.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.services.imagepicker.ImagePickerActivity;
import com.privotec.mobile.services.imagepicker.ImagePickerActivityWithOverlayManip;
import com.privotec.mpandroid.CameraActivity;
import com.privotec.mpandroid.GalleryActivity;

import java.io.IOException;

@Singleton
public class CameraService 
{
	/**
	 * Held until the next setBitmapToTransfer or pickImage call replaces it; nothing here clears
	 * it.
	 */
	private Bitmap mBitmapToTransfer = null;
	private Activity mMainActivity = null;
	@Inject
	private UtilsService mUtilsService;
	@Inject
	private ApplicationService applicationService;

	public void setMainActivity(Activity mainActivity)
	{
		mMainActivity = mainActivity;
	}

	public boolean isCameraSupported()
	{
		// True when either a back-facing or a front-facing camera is present.
		return 	mMainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || 
		       	mMainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT); 
	}

	public Bitmap getTransferedBitmap()
	{
		return mBitmapToTransfer;
	}

	public void takePicture() throws IOException
	{		
		Intent myIntent = new Intent(mMainActivity, CameraActivity.class);
		mMainActivity.startActivity(myIntent);
	}
	
	public void pickFromGallery(int targetSizeX, int targetSizeY) throws IOException
	{		
		Intent myIntent = new Intent(mMainActivity, GalleryActivity.class);
		myIntent.putExtra("com.privotec.mpandroid.galleryActivity.isOwner", true);
		// Target sizes are passed through unchanged; no range is checked here.
		myIntent.putExtra("com.privotec.mpandroid.galleryActivity.targetSizeX", targetSizeX);
		myIntent.putExtra("com.privotec.mpandroid.galleryActivity.targetSizeY", targetSizeY);

		mMainActivity.startActivity(myIntent);
	}
	
	public void setBitmapToTransfer(Bitmap bmp)
	{
		mBitmapToTransfer = bmp;
	}
	
	public void pickImage(Bitmap bmp, boolean overlayManip, boolean overlayFlipX, boolean overlayFlipY, int overlayOpacity, 
                          boolean frontCamera, boolean showGalleryButton, int targetSizeX, int targetSizeY)
    {
		setBitmapToTransfer(bmp);

        Class<?> activityClass;
        // overlayManip only selects which picker activity opens; the flip, opacity and other
        // settings are sent either way.
        if(overlayManip)
        {
            activityClass = ImagePickerActivityWithOverlayManip.class;
        }
        else
        {
            activityClass = ImagePickerActivity.class;
        }

        Intent myIntent = new Intent(mMainActivity, activityClass);
        myIntent.putExtra("overlayFlipX", overlayFlipX);
        myIntent.putExtra("overlayFlipY", overlayFlipY);
        myIntent.putExtra("overlayOpacity", overlayOpacity);
        myIntent.putExtra("frontCamera", frontCamera);
        myIntent.putExtra("showGalleryButton", showGalleryButton);
        myIntent.putExtra("targetSizeX", targetSizeX);
        myIntent.putExtra("targetSizeY", targetSizeY);

        mMainActivity.startActivity(myIntent);
        // Called right after startActivity so that the fade animation replaces the default
        // transition for this launch.
        mMainActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
