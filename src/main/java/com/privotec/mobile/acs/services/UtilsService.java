/*
 * Collects Android helpers for a game view laid out in a fixed 1024x768 design space, with width
 * and height swapped in portrait. One group converts pixel coordinates and scale factors between
 * the screen and that design space. initializeWidthAndHeight refreshes the design and screen size
 * fields before each factor is computed, using the configured orientation. The other helpers build
 * bitmaps from pixel arrays, check declared permissions, show a toast, hide system bars, and
 * decode, scale, crop and rotate images.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.di.DI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@Singleton
public class UtilsService {
    private BaseActivity mBaseActivity = null;

    @Inject
    private ApplicationService applicationService;

   @Inject
    private ConfigurationService mConfigurationService;

    private int mDesignWidth;
    private int mDesignHeight;
    private int mScreenHeight;
    private int mScreenWidth;

    /**
     * Converts both points into design coordinates with androidToCocos, then returns their
     * straight-line distance there, so the result is in design units, not pixels.
     */
    public double dist2d(Context context, double x1, double y1, double x2, double y2) {
        initializeWidthAndHeight(context);
        PointF cocosPoint1 = androidToCocos(context,new PointF((float)x1, (float)y1));
        PointF cocosPoint2 = androidToCocos(context,new PointF((float)x2, (float)y2));
        return Math.sqrt((cocosPoint1.x - cocosPoint2.x) * (cocosPoint1.x - cocosPoint2.x) + (cocosPoint1.y - cocosPoint2.y) * (cocosPoint1.y - cocosPoint2.y));
    }

    /**
     * Picks the design size from the current display metrics' orientation and flips y so the
     * origin is bottom-left. Example: a 1920x1080 screen and pixel (960, 0) give (960*1024/1920,
     * 1080*768/1080) = (512, 768).
     */
    public static PointF androidToCocos(Context context,PointF point) {
        int androidWidthDesign;
        int androidHeightDesign;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.widthPixels > metrics.heightPixels) {
            androidWidthDesign = 1024;
            androidHeightDesign = 768;
        } else {
            androidWidthDesign = 768;
            androidHeightDesign = 1024;
        }
        return new PointF(point.x * androidWidthDesign / metrics.widthPixels, (metrics.heightPixels - point.y) * androidHeightDesign / metrics.heightPixels);
    }

    /**
     * data must hold width*height ARGB_8888 colors in row-major order.
     */
    public Bitmap getBitmap(int[] data, int width, int height){
        int dataLength = data.length;
        Log.d("getBitmap", "data.length = "+dataLength);
        return Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns row-major ARGB colors using the bitmap width as the stride, the inverse of
     * getBitmap.
     */
    public int[] getBitmapPixels(Bitmap bitmap)
    {
        int [] pixels=new int[bitmap.getWidth()*bitmap.getHeight()];
        bitmap.getPixels(pixels, 0,bitmap.getWidth(),0, 0,bitmap.getWidth(),bitmap.getHeight());
        return pixels;
    }

    /**
     * Multiply pixel distances by this to get design units. Example: landscape configuration with
     * a real size of 2400x1080 gives (1024/2400, 768/1080) ≈ (0.427, 0.711).
     */
    public PointF getFactorFromAndroidToCocos(Context context) {
        initializeWidthAndHeight(context);
        PointF factor = new PointF();
        factor.x = (float)mDesignWidth / (float)mScreenWidth;
        factor.y = (float)mDesignHeight / (float)mScreenHeight;

        return factor;
    }
    
    /**
     * Reciprocal of getFactorFromAndroidToCocos, for turning design units back into pixels.
     */
    public PointF getFactorFromCocosToAndroid(Context context) {
        initializeWidthAndHeight(context);
        PointF factor = new PointF();
        factor.x = (float)mScreenWidth / (float)mDesignWidth;
        factor.y = (float)mScreenHeight / (float)mDesignHeight;
        
        return factor;
    }
    
    /**
     * Injects its own fields first so mConfigurationService is available even if this instance was
     * not built by the injector. It prefers the real display size from getRealSize via reflection,
     * which includes system bars, and falls back to the display metrics if that fails. The context
     * must be an Activity because of the cast.
     */
    private void initializeWidthAndHeight(Context context) {
        try {
            DI.getRootInjector().injectMembers(this);
        } catch (Exception e) {
            mBaseActivity.log("UtilsService - Injector failed.");
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        
        try {
            Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
            
            // get the actual screen dimensions
            Point realSize = null;
            try {
                realSize = new Point();
                DisplayMetrics outMetrics = new DisplayMetrics();
                getRealSize.invoke(display, realSize);
                outMetrics.widthPixels = realSize.x;
                outMetrics.heightPixels = realSize.y;
                metrics = outMetrics;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (mConfigurationService.isLandscapeOrientation()) {
            mDesignWidth = 1024;
            mDesignHeight = 768;
            // Swaps the sides when the device reports the other orientation. Example: landscape
            // configuration and metrics of 1080x2400 give mScreenWidth 2400 and mScreenHeight
            // 1080.
            if(metrics.heightPixels>metrics.widthPixels)
            {
                mScreenWidth = metrics.heightPixels;
                mScreenHeight = metrics.widthPixels;    
            }
            else
            {
                mScreenWidth = metrics.widthPixels;
                mScreenHeight = metrics.heightPixels;
            }
        } else {
            mDesignWidth = 768;
            mDesignHeight = 1024;
            if(metrics.heightPixels>metrics.widthPixels)
            {
                mScreenHeight = metrics.heightPixels;
                mScreenWidth = metrics.widthPixels; 
            }
            else
            {
                // Same swap for a portrait configuration, so the screen width always matches the
                // shorter design side.
                mScreenHeight = metrics.widthPixels;
                mScreenWidth = metrics.heightPixels;
            }
        }
    }

    public void setMainActivity(BaseActivity mainActivity) {
        mBaseActivity = mainActivity;
        
    }
    
    /**
     * requestedPermissions lists what the package declares in its manifest, so this says nothing
     * about runtime grants. Returns false when the lookup throws.
     */
    public Boolean hasPermission(String key){
        Log.d("UtilsService", "UtilsService::hasPermission -  check for permission " + key);
        try {
            
            Context context = applicationService.getContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            
            if (packageInfo.requestedPermissions != null){
                for (String currentPermission : packageInfo.requestedPermissions) {
                    if (currentPermission.equals(key)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        Log.d("UtilsService", "UtilsService::hasPermission -  has no " + key + "permission:");
        return false;
    }
       
    public void showMissingPermissions(String text){
    	Context context = applicationService.getContext();
    	Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
    	
    }
    
    /**
     * Only on KitKat or later; the sticky immersive flag lets bars reappear briefly on swipe and
     * then hide again.
     */
    public void hideSystemUI(Window window){
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            
            window.getDecorView().setSystemUiVisibility(
               View.SYSTEM_UI_FLAG_FULLSCREEN  // Hide Status Bar
               |View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
               | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
               | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
               | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY 
               |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); //Hide navigation bar 
            
        }
            
     }


    /**
     * Reads the stream to the end in 1024-byte chunks and leaves it open for the caller to close.
     */
    public Bitmap transformBitmapData(InputStream inStream, Point targetSize, boolean flipx, int degrees) throws IOException {
        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();
        int buffSize = 1024;
        byte[] buff = new byte[buffSize];

        int len = 0;
        while ((len = inStream.read(buff)) != -1) {
            byteBuff.write(buff, 0, len);
        }

        return transformBitmapData(byteBuff.toByteArray(), targetSize, flipx, degrees);
    }

    /**
     * Decodes at a sample size of 4, so each side is about a quarter of the source. It scales by
     * the larger of the two target ratios so the image covers the target, crops the overflow
     * evenly from both sides, and applies the rotation in the final createBitmap. Example: sampled
     * 1000x500 to target 400x400 gives factors 0.4 and 0.8, so it scales to 800x400 and crops from
     * x = 200.
     */
    public Bitmap transformBitmapData(byte[] array, Point targetSize, boolean flipx, int degrees) {

        BitmapFactory.Options optionsBitmap = new BitmapFactory.Options();
        optionsBitmap.inSampleSize = 4;
        Bitmap rawBitmap = BitmapFactory.decodeByteArray(array, 0, array.length, optionsBitmap);

        Matrix matrix = new Matrix();

        Point sourceSize = new Point(rawBitmap.getWidth(), rawBitmap.getHeight());
        Point scaledSize = new Point();
        Point offset = new Point(0, 0);
        matrix.postRotate(degrees);

        // A target of (0, 0) means keep the decoded size, so no scaling or cropping happens.
        if (targetSize.x == 0 && targetSize.y == 0) {
            targetSize = sourceSize;
            scaledSize.x = sourceSize.x;
            scaledSize.y = sourceSize.y;
        } else if (sourceSize.x == targetSize.x && sourceSize.y == targetSize.y) {
            scaledSize.x = targetSize.x;
            scaledSize.y = targetSize.y;
        } else {
            float widthFactor = (float)targetSize.x / (float)sourceSize.x;
            float heightFactor = (float)targetSize.y / (float)sourceSize.y;
            float scalingFactor = 1;

            if (widthFactor > heightFactor) {
                scalingFactor = widthFactor;
            } else {
                scalingFactor = heightFactor;
            }

            scaledSize.x = (int)((float)sourceSize.x * scalingFactor + .5);
            scaledSize.y = (int)((float)sourceSize.y * scalingFactor + .5);

            // crop image to fit to target size
            if (widthFactor > heightFactor) {
                offset.y = (scaledSize.y - targetSize.y) / 2;
            } else if (widthFactor < heightFactor) {
                offset.x = (scaledSize.x - targetSize.x) / 2;
            }
        }

        if (flipx) {
            scaledSize.x *= -1;
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(rawBitmap, scaledSize.x, scaledSize.y, true);
        Bitmap resultBitmap = Bitmap.createBitmap(scaledBitmap, offset.x, offset.y, targetSize.x, targetSize.y, matrix, true);

        // createScaledBitmap and createBitmap may return their input unchanged, so only
        // intermediates distinct from the result are recycled.
        if (rawBitmap != resultBitmap) {
            rawBitmap.recycle();
        }
        if (scaledBitmap != resultBitmap) {
            scaledBitmap.recycle();
        }

        return resultBitmap;
    }
    
}
