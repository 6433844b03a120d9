/*
 * Fronts a YouTubeWebViewImpl through the same interface, forwarding loads and destroy to it once
 * one is attached, and downloads video thumbnails itself on a background Timer thread, reporting
 * each result to the delegate.
 */
package com.privotec.publishingsdk.youtube;

import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.ConnectorStatus;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

import java.util.Timer;
import java.util.TimerTask;

public class YouTubeWebViewService implements YouTubeWebView {

	public YouTubeWebViewService(YouTubeWebViewDelegate delegate) {
		mDelegate = delegate;
	}

	public YouTubeWebViewImpl mYoutubeWebView;
	public YouTubeWebViewDelegate mDelegate;
	
	/**
	 * The cast throws for any other implementation; the attached view's delegate replaces the one
	 * given to the constructor.
	 */
	private void addView(YouTubeWebView view) {
		mYoutubeWebView = (YouTubeWebViewImpl) view;
		mDelegate = mYoutubeWebView.mDelegate;
	}

	@Override
	public void destroy() {
		if(mYoutubeWebView!=null){
			mYoutubeWebView.destroy();
			mYoutubeWebView = null;
		}
	}
	
	
	@Override
	public void downloadThumnail(final String videoId, final String srcPath, final String dstPath) {
		// With no source path, the public thumbnail address is built from the video id.
		final String thumbnailPath = (srcPath == null || srcPath.isEmpty()) ? String.format("http://img.youtube.com/vi/%s/0.jpg", videoId) : srcPath;

		Timer t = new Timer();
		// Runs on the Timer's thread after 1 ms, so the delegate is called off the caller's
		// thread; success reports dstPath with Ready, failure the original srcPath with the
		// connector's status.
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				HttpConnector con = new HttpConnector(null);
				if(con.downloadToFile(thumbnailPath, dstPath))
					mDelegate.onImageDownload(videoId, dstPath, true, ConnectorStatus.Ready);
				else
					mDelegate.onImageDownload(videoId, srcPath, false, con.getStatus());
			}
		}, 1L);
	}
	
	@Override
	public boolean isCreated()
	{
		// True from addView until destroy.
		return mYoutubeWebView!=null;
	}
	
	@Override
	public void loadUrl(final String identifier, final RelativeLayout container) {
		// Does nothing until a view is attached.
		if(mYoutubeWebView!=null)
			mYoutubeWebView.loadUrl(identifier, container);
	}
}
