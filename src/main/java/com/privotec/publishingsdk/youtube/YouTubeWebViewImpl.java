/*
 * Hosts a JavaScript-enabled WebView that shows a YouTube page inside a caller's RelativeLayout,
 * sized and placed as percentages of the display. loadUrl and destroy can be called from any
 * thread and hand their view work to the main thread. The WebViewClient reports the first finished
 * page of each load and every load error, destroyOnUiThread reports the close, and registration
 * with the app lifecycle manager forwards pause and resume to the WebView.
 */
package com.privotec.publishingsdk.youtube;

import android.app.Activity;
import android.os.Looper;
import android.view.Display;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

public class YouTubeWebViewImpl extends AppLifeCycleDelegate implements YouTubeWebView {
	private boolean mWebViewIsShown = false;
	private WebView mWebView;
	private int mPosX, mPosY;
	private int mWidth, mHeight;
	private RelativeLayout mContainingLayer;
	private Activity mActivity;

	/**
	 * Reset by every loadUrl, so only the first onPageFinished of that load reaches the delegate.
	 */
	private boolean onLoadWasReported = false;

	YouTubeWebViewDelegate mDelegate;
	
	private YouTubeWebViewImpl(Activity activity, int width, int height, int posX, int posY, YouTubeWebViewDelegate youTubeWebViewDelegate ) {
		mPosX = posX;
		mPosY = posY;
		mWidth = width;
		mHeight = height;

		mDelegate = youTubeWebViewDelegate;
		mActivity = activity;

		mWebView = new WebView(activity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient()  {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// With no delegate nothing is reported and both flags stay false.
				if( !onLoadWasReported && mDelegate != null ) {
					mDelegate.onLoad();
					onLoadWasReported = true;
					mWebViewIsShown = true;
				}
			}
			
			@Override
			public void onReceivedError(WebView view,int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if( mDelegate != null )
					mDelegate.onError();
			}
		} );

		ServiceManager.instance().getAppLifeCycleMgr().register(this);
	}	
	
	/**
	 * Runs on the main thread. The view is detached only if attached, then dropped; the delegate
	 * gets onClose once and is dropped, so a second destroy reports nothing.
	 */
	private void destroyOnUiThread(){
		if(mWebView!=null) {
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.setOnKeyListener(null);
			mWebView.setFocusable(false);
			if(mWebView.getParent()!=null)
				mContainingLayer.removeView( mWebView );			
			mWebView = null;
			mWebViewIsShown = false;
		}
		if(mDelegate!=null){
			mDelegate.onClose();
			mDelegate = null;
		}
	}
	
	@Override
	public void destroy() {
		if(mWebView!=null)
			mWebView.onPause();
		
		// Runs inline when already on the main thread, otherwise posts, so callers on any thread
		// are served.
		if(Looper.myLooper() == Looper.getMainLooper())
			destroyOnUiThread();
		else{
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					destroyOnUiThread();
				}
			});
		}
	}
	
	@Override
	public void downloadThumnail(String videoId, String srcPath, String dstPath) {
		
	}
	
	@Override
	public boolean isCreated()
	{
		return false;
	}
	
	private void loadHtml(String identifier) {
		// Escape the source so it cannot break out of the iframe's src attribute
		String safeIdentifier = identifier == null ? null : identifier.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		// The iframe starts hidden; when it loads, fixiFrame sizes it to the body's pixel size and
		// shows it. Doubled percent signs are String.format escapes for a literal percent.
		String html = String.format("<!DOCTYPE html><html><head><title>youtube</title><style type=\"text/css\">html, body, iframe{ width: 100%%; height: 100%%; padding: 0px; margin: 0px; } iframe { display: none } </style></head><body><iframe class=\"youtube-player\" type=\"text/html\" src=\"%s\" allowfullscreen frameborder=\"0\" id='theiFrame' onLoad='fixiFrame();'></iframe><script type=\"text/javascript\"> function fixiFrame(){ var height=document.body.offsetHeight, width=document.body.offsetWidth, iframe=document.getElementById('theiFrame'); iframe.style.height=height+'px'; iframe.style.width=width+'px'; iframe.style.display='inline'; } </script></body></html>", safeIdentifier);
		mWebView.loadData(html, "text/html", "UTF-8");
	}

	
	private void loadUrlOnUiThread(String identifier, RelativeLayout layer) {
		mContainingLayer = layer;
		
		// With a null layer nothing is added or loaded.
		if( mContainingLayer != null ) {
			// The view is added only on the first load; later loads into the attached view just
			// replace its page.
			if(!mWebViewIsShown && mWebView.getParent() == null) {
				Display display = mActivity.getWindowManager().getDefaultDisplay(); 
				int defaultWidth = display.getWidth();
				int defaultHeight = display.getHeight();
				// Example: display 1080x1920 with width 50, height 25, posX 50, posY 50 gives a
				// 540x480 view, leftMargin 540-270=270, topMargin 960-240=720, so posX and posY
				// mark the view's center; integer division truncates each step.
				int layoutWidth = (mWidth * defaultWidth) / 100;
				int layoutHeight = (mHeight * defaultHeight) / 100;
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
				layoutParams.leftMargin = (mPosX * defaultWidth) / 100 - (layoutWidth / 2);
				layoutParams.topMargin = (mPosY * defaultHeight) / 100 - (layoutHeight / 2);				
				mContainingLayer.addView( mWebView, layoutParams );
			}
			loadHtml(identifier);	
		}
	}
	
	@Override
	public void loadUrl(final String identifier, final RelativeLayout container) {
		// Reset before the work is dispatched, so this load can report again.
		onLoadWasReported = false;
		
		if(Looper.myLooper() == Looper.getMainLooper())
			loadUrlOnUiThread(identifier, container);
		else{ 
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadUrlOnUiThread(identifier, container);
				}
			});
		}
	}
	
	@Override
	public void onPaused() {
		if(mWebView!=null){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.onPause();
				}
			});
		}
	}
	
	@Override
	public void onResume(AppLifeCycleResumeState state) {
		if(mWebView!=null){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.onResume();
				}
			});
		}
	}

}
