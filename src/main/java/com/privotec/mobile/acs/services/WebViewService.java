/*
 * Opens and closes an in-app web view activity on behalf of the main activity. mIntent is non-null
 * while a web view is open: openWebViewWithUrl sets it, and onWebViewClosed must clear it when
 * that activity ends. setMainActivity and setWebViewActivityClass must be called first, and the
 * activity class is static, so it is shared across instances.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.content.Intent;

import com.google.inject.Singleton;

@Singleton
public class WebViewService {
    
    private Activity mMainActivity;
    private static Class<?> mWebViewActivityClass;
    private Intent mIntent = null;
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_WIDTH = "width";
    public static final String EXTRA_HEIGHT = "height";
    public static final String EXTRA_X = "x";
    public static final String EXTRA_Y = "y";
    public static final String EXTRA_CLOSE_BTN_X = "closeBtnX";
    public static final String EXTRA_CLOSE_BTN_Y = "closeBtnY";
    public static final String EXTRA_CLOSE_BTN_FILENAME = "closeBtnFilename";
    public static final String EXTRA_CLOSE_BTN_SOUND_FILE = "closeBtnSoundFile";
    
    
    /**
     * Does nothing unless a web view was opened. SINGLE_TOP lets a web view activity already on
     * top receive this intent with its finish extra instead of a new instance being started.
     */
    public void closeWebView() {
        if(mIntent != null) {
            Intent intent = new Intent(mMainActivity, mWebViewActivityClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("finish", true);
            mMainActivity.startActivity(intent);
        }
    }

    public void onWebViewClosed() {
        mIntent = null;
    }
    
    public void openWebViewWithUrl(String url, float frameLeft, float frameTop, float frameWidth, float frameHeight, float closeBtnX, float closeBtnY, String closeBtnFilename, String closeBtnSoundFile) {
        mIntent = new Intent(mMainActivity, mWebViewActivityClass);

        mIntent.putExtra(EXTRA_URL, url);
        mIntent.putExtra(EXTRA_X, frameLeft);
        mIntent.putExtra(EXTRA_Y, frameTop);
        mIntent.putExtra(EXTRA_WIDTH, frameWidth);
        mIntent.putExtra(EXTRA_HEIGHT, frameHeight);
        mIntent.putExtra(EXTRA_CLOSE_BTN_X, closeBtnX);
        mIntent.putExtra(EXTRA_CLOSE_BTN_Y, closeBtnY);
        mIntent.putExtra(EXTRA_CLOSE_BTN_FILENAME, closeBtnFilename);
        mIntent.putExtra(EXTRA_CLOSE_BTN_SOUND_FILE, closeBtnSoundFile);
        
        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Started for a result with request code 1, so the main activity is told when the web view
        // activity returns.
        mMainActivity.startActivityForResult (mIntent, 1);
    }
    
    public void setMainActivity(Activity activity) {
        this.mMainActivity = activity;
    }
    
    public void setWebViewActivityClass(Class<?> claz) {
        WebViewService.mWebViewActivityClass = claz;
    }

}
