/*
 * Lets the user choose an image from the gallery and hands it to native code. onCreate injects
 * mUtilsService and launches a pick limited to local images. onActivityResult resolves the pick to
 * a file path and reads its EXIF orientation to choose a rotation and a target size. The service
 * then transforms the image, which is saved as camera.jpg, and its pixels go out through
 * ImagePickerWrapperJni. A pick that yields no bitmap ends the way a cancel does, and a cancel is
 * reported only when the launching intent set IS_OWNER.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.acs.core.io.IOUtils;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.di.DIModule;
import com.privotec.mobile.services.imagepicker.ImagePickerWrapperJni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GalleryActivity extends Activity
{
	/**
	 * Extra keys read from the launching intent in onActivityResult.
	 */
	public static final String IS_OWNER = "com.privotec.mpandroid.galleryActivity.isOwner";
	public static final String TARGET_SIZE_X = "com.privotec.mpandroid.galleryActivity.targetSizeX";
	public static final String TARGET_SIZE_Y = "com.privotec.mpandroid.galleryActivity.targetSizeY";

    @Inject
    private UtilsService mUtilsService;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		boolean isOwner = getIntent().getBooleanExtra(IS_OWNER, false);
		// A missing size extra defaults to 0.
		int targetSizeX = getIntent().getIntExtra(TARGET_SIZE_X, 0);
		int targetSizeY = getIntent().getIntExtra(TARGET_SIZE_Y, 0);

		if (resultCode == RESULT_OK)
		{
	        Uri originalUri = data.getData();

	        Bitmap bitmap = null;
            
	        // Find the file path of the image
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            // Asks MediaStore for the picked image's file path. If the query returns null, the
            // URI's own path is used instead.
            Cursor cur = this.getContentResolver().query(originalUri, filePathColumn, null, null, null);
            String imagePath = originalUri.getPath();
            if (cur != null) {
            cur.moveToFirst();
            imagePath = cur.getString(cur.getColumnIndex(filePathColumn[0]));
            cur.close();
            }

            // Adjust target size accordingly
            int rotation = 0;
            Point requestedSize = new Point(targetSizeX, targetSizeY);
            Point myRequestedSize = new Point(requestedSize);
            // If EXIF reading fails, rotation stays 0 and the size stays unswapped.
            try {
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                {
                    myRequestedSize = new Point(requestedSize.y, requestedSize.x);
                    rotation = 90;
                }
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                {
                    rotation = 180;
                }
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                {
                    myRequestedSize = new Point(requestedSize.y, requestedSize.x);
                    rotation = 270;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            try
	        {
            	InputStream originalImageData = GalleryActivity.this.getContentResolver().openInputStream(originalUri);

	            // If injection failed, mUtilsService is null. The exception is caught here and
	            // bitmap stays null, which leads to the cancel path.
	            bitmap = mUtilsService.transformBitmapData(originalImageData, myRequestedSize, false, rotation);
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
	        
	        if (bitmap == null) {
	            // no picture: the picking ends as a cancel does
	            onActivityResult(requestCode, RESULT_CANCELED, data);
	            return;
	        }
	        
	        // The pixels are read from the transformed bitmap before the JPEG is written.
	        int[] pixels = mUtilsService.getBitmapPixels(bitmap);

            File picture = new File(getExternalFilesDir(null), "camera.jpg");
            // This is the same camera.jpg that CameraActivity writes, replaced on each pick.
            if (picture.exists()) picture.delete();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(picture);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();

                ActionUtilsWrapperJni actionUtilsWrapper = new ActionUtilsWrapperJni();
                actionUtilsWrapper.notifyCameraTookPicture();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                IOUtils.closeQuietly(out);
            }
	        
	        ImagePickerWrapperJni imagePickerWrapper = new ImagePickerWrapperJni();
	        // This runs whether or not saving camera.jpg succeeded, because a save failure is only
	        // logged.
	        imagePickerWrapper.notifySuccessfulPick(pixels, requestedSize.x, requestedSize.y, 1, 0, 0, 0, false);
		}
	        else
	        {
                // A caller that did not set IS_OWNER gets no cancel notice.
                if (isOwner)
                {
	        	// notify JNI that user cancelled
	        	ImagePickerWrapperJni imagePickerWrapper = new ImagePickerWrapperJni();
	        	imagePickerWrapper.notifyPickingCancelled();
                }
	        }

		
		// The original result code is passed back with an empty intent.
		setResult(resultCode, new Intent());
		
		finish();
	}
	
	@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			try {
				// An injection failure is only logged, and only when LOG_ENABLE is set. The
				// activity goes on with mUtilsService left null.
				Injector injector = DI.createInjector(new DIModule(getApplicationContext()));
				injector.injectMembers(this);
			}
			catch (Exception e) {
				if (Cocos2dxActivity.LOG_ENABLE)
				{
					System.out.println("ImagePickerActivity - Injector failed.");
				}
			}		
			
			if (savedInstanceState != null) {
				return; // recreated: the pick started before is still open
			}

	        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	        photoPickerIntent.setType("image/*");
	        // EXTRA_LOCAL_ONLY asks the picker to offer only content already on the device.
	        photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
	        
	        startActivityForResult(photoPickerIntent, 0);
		}
}
