/*
 * Drives a shared YouTube web view from any thread: each method looks up the view through
 * ServiceManager and posts the actual work to the activity's UI thread. setActivity must be called
 * before any method that posts work, and loadUrl needs the layout from setRelativeLayout. The last
 * loaded URL is kept so reloadYouTubeUrl can load it again, and destroy clears it.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.YouTubeWebView;

@Singleton
public class YouTubeServiceBridge {
    /**
     * Used only for runOnUiThread, so every posting method needs it set first.
     */
    private Activity mActivity;
    private RelativeLayout mRelativeLayout;
    /**
     * Null until loadUrl runs and after destroy, so reloadYouTubeUrl does nothing in those states.
     */
    private String mLastUrl = null;
    
    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }
    
    public void setRelativeLayout(RelativeLayout relativeLayout) {
        this.mRelativeLayout = relativeLayout;
    }
    
 	/**
 	 * Clears the stored URL at once on the calling thread, while the view is destroyed later on
 	 * the UI thread.
 	 */
 	public void destroy() {
 		mLastUrl = null;
			
 		ServiceManager sm = ServiceManager.instance();
    	if (sm != null) {
    		final YouTubeWebView youtubeService = sm.getYouTubeService();
    		if (youtubeService != null) {
    			mActivity.runOnUiThread(new Runnable() {
 					public void run() {
 						youtubeService.destroy();
 					}
 				});
    		}
    	}
 	}
	/**
	 * Creates the view only when none exists or it reports not created; the delegate carries
	 * notificationId so native callbacks can be matched to this request. Unlike the other methods,
	 * this one uses ServiceManager without a null check.
	 */
	public void init(final int posX, final int posY, final int width, final int height, final String notificationId) {
        final ServiceManager sm = ServiceManager.instance();
        if (sm.getYouTubeService() == null || sm.getYouTubeService().isCreated() == false) {
        	mActivity.runOnUiThread(new Runnable() {
        		public void run() {
        			sm.createYouTubeWebView(width, height, posX, posY, new YouTubeDelegateWrapperJni(notificationId));
                }
        	});
        }
    }
	
	/**
	 * Queries the view on the calling thread and reports false when the manager or the view is
	 * missing.
	 */
	public boolean isCreated() {
		boolean isCreated = false;
		
		ServiceManager sm = ServiceManager.instance();
    	if (sm != null) {
    		YouTubeWebView youtubeService = sm.getYouTubeService();
    		if (youtubeService != null) {
    			isCreated = youtubeService.isCreated();
    		}
    	}
    	
    	return isCreated;
	}

	
    public void loadUrl(final String url) {
    	// Stored before the service lookup, so the URL is remembered even when no view exists yet
    	// and reloadYouTubeUrl can retry it later.
    	mLastUrl = url;
    	
        ServiceManager sm = ServiceManager.instance();
    	if (sm != null) {
    		final YouTubeWebView youtubeService = sm.getYouTubeService();
    		if (youtubeService != null) {
    			mActivity.runOnUiThread(new Runnable() {
 					public void run() {
 						youtubeService.loadUrl(url, mRelativeLayout);
 					}
 				});
    		}
    	}
    }  
 	
    /**
     * Loads the stored URL again when it is neither null nor empty.
     */
    public void reloadYouTubeUrl()
    {
    	if (mLastUrl != null && (mLastUrl.isEmpty() == false))
    		loadUrl(mLastUrl);
    }

    /**
     * Posts the thumbnail download to the UI thread, and does nothing when the manager or the view
     * is missing.
     */
    public void downloadThumbnail(final String videoId, final String srcPath, final String dstPath) {
        ServiceManager sm = ServiceManager.instance();
	   	if (sm != null) {
	   		final YouTubeWebView youtubeService = sm.getYouTubeService();
	   		if (youtubeService != null) {
	   			mActivity.runOnUiThread(new Runnable() {
					public void run() {
						youtubeService.downloadThumnail(videoId, srcPath, dstPath);
					}
				});
	   		}
	   	}
    }
}
