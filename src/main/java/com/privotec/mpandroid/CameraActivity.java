/*
 * Takes a photo with the device camera app and leaves a reduced copy for native code. onCreate
 * asks the camera app to write raw.jpg into the app's external files directory. onActivityResult
 * decodes that file downsampled to about 1024x768 and turns portrait shots to landscape. It then
 * saves the result as camera.jpg and calls notifyCameraTookPicture. The activity finishes after
 * every result.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.privotec.mobile.acs.core.io.IOUtils;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;

import java.io.File;
import java.io.FileOutputStream;

public class CameraActivity extends Activity
{
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String stringPath = getExternalFilesDir(null) + "/raw.jpg";

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call only fills outWidth and outHeight, without
            // allocating pixels.
            BitmapFactory.decodeFile(stringPath, options);
            options.inSampleSize  = 1;

            // Downsample images larger than 1024x768
            if (options.outHeight > 768 || options.outWidth > 1024) {
                // Each side's ratio is rounded and the larger one wins. For example, a 4000x3000
                // photo gives round(3.906) = 4 for both sides, so it decodes at about 1000x750.
                final int heightRatio = Math.round((float)options.outHeight / (float)768);
                final int widthRatio = Math.round((float)options.outWidth / (float)1024);
                options.inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
            }

            options.inJustDecodeBounds = false;
            // RGB_565 keeps no alpha and uses two bytes per pixel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap myImage = BitmapFactory.decodeFile(stringPath, options);

            Matrix matrix = new Matrix();
            Bitmap myEditableBitmap = myImage;
            // After the full decode, outWidth and outHeight hold the decoded size, so the whole
            // bitmap is rotated. A portrait image is turned 90 degrees and is saved wider than
            // tall.
            if (options.outHeight > options.outWidth)
            {
                matrix.postRotate(90);
                myEditableBitmap = Bitmap.createBitmap(myImage,
                        0,
                        0,
                        options.outWidth,
                        options.outHeight,
                        matrix,
                        true);
            }

            File picture = new File(getExternalFilesDir(null), "camera.jpg");
            // The old camera.jpg is removed so the new image replaces it.
            if (picture.exists()) picture.delete();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(picture);
                myEditableBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();

                // Native code is told only after the file has been written and closed. Any
                // exception skips this call.
                ActionUtilsWrapperJni actionUtilsWrapper = new ActionUtilsWrapperJni();
                actionUtilsWrapper.notifyCameraTookPicture();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                IOUtils.closeQuietly(out);
            }
        }

        // Runs for every result code, so a cancelled capture ends the activity without notifying
        // native code.
        finish();
    }

    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                return; // recreated: the capture started before is still open
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera app write the full image to raw.jpg, the same path
            // that onActivityResult reads.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalFilesDir(null), "raw.jpg")));
            startActivityForResult(intent, 0);
        }
}
