/*
 * Plays a sequence of splash images over the activity's content view, each for its own time, and
 * removes the overlay once the sequence has ended and the app has said it is ready, or at the end
 * of the sequence if the app was paused while a splash was up. Images advance through Timer tasks
 * that post to mShowSplashHandler, so the view is changed on the handler's thread. show() also
 * starts a worker thread that waits on this object's monitor for appIsReady(), then on
 * mSplashIsDoneSync for the sequence end, and then posts to mRemoveSplashHandler.
 */
package com.privotec.publishingsdk.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handlers built without a Looper bind to the Looper of the thread running the constructor,
 * because field initializers run then, so this object should be constructed on the main thread.
 */
@SuppressLint("HandlerLeak")
public class SplashImpl extends AppLifeCycleDelegate implements Splash {

	/**
	 * The splash list must be set through setSplashScreens before show or showSplash run, as both
	 * read its size; registering here is what delivers onPaused and onResume.
	 */
	public SplashImpl(Activity activity,  AppLifeCycleMgr appLifeCycleMgr, String orientation, SplashDelegate delegate) {
		mSplashDelegate = delegate;
		mAppIsReady = false;
		mSplashIsDone = false;
		mActivity = activity;
		mTimer = new Timer();
		mOrientation = orientation;
		mLayout = (ViewGroup) (activity.getWindow().getDecorView().findViewById(android.R.id.content));
		mAppLifeCycleMgr = appLifeCycleMgr;
		mAppLifeCycleMgr.register(this);
		mAppWentToBackgroundWhenSplashIsShown = false;
	}
	
	@Override
	public void appIsReady() {
		// notify() comes before the flag is set, yet the waiter cannot leave wait() until this
		// block releases the monitor, so it sees true; if nobody waits yet, the flag lets show()'s
		// check skip the wait.
		synchronized (this) {
			Log.d(TAG, "appIsReady splash ");
			notify();
			mAppIsReady = true;			
		}
	}
	
	@Override
	public void onPaused() {
		// Remembers whether the overlay was on screen when pausing; clearing mAppIsReady means the
		// app must call appIsReady again after coming back.
		if(mSplashView != null){
			mAppWentToBackgroundWhenSplashIsShown = true;
		}
		else
			mAppWentToBackgroundWhenSplashIsShown = false;
		mAppIsReady = false;
	}

	@Override
	public void onResume(AppLifeCycleResumeState state) {
		// Only an app restart replays the splash; the message makes show() run on mShowHandler's
		// thread.
		boolean forceShow = state==AppLifeCycleResumeState.ALCRS_RESTART_APP;
		if(forceShow){
			Log.d(TAG, "onResume splash restart app");
			mCurrentDisplayImageIndex = 0;
			mShowHandler.obtainMessage(1).sendToTarget();
		}
	}
	
	/**
	 * Example: durations 2000 and 1500 give 3500; an empty list gives 0.
	 */
	private long calcTotalSplashTime(){
		long totalSplashesTime = 0;
		for(int i=0; i<mSplashScreens.size(); i++)
			totalSplashesTime += mSplashScreens.get(i).second;
		return totalSplashesTime;
	}
	
	/**
	 * Assets are tried first, where a missing file makes open throw; that exception is swallowed
	 * and the same string is then opened as a file system path, whose failure is rethrown.
	 */
	private InputStream readImageFromFile(String splashImagePath) throws IOException{
		//The image is taken from the assets
		InputStream imageInputStream = null;
		try {
			imageInputStream = mActivity.getAssets().open(splashImagePath);
			if(imageInputStream!=null)
				return imageInputStream;
		} catch (IOException e) {
			imageInputStream = null;
		}
		//File doesn't exist in assets -> use the internal storage
		if(imageInputStream == null){
			try {
				imageInputStream = new BufferedInputStream(new FileInputStream( splashImagePath ));
			} catch (IOException e) {
				Log.d(TAG, "showSplash exception on FileInputStream for path:" + splashImagePath );
				throw e;
			}
			if(imageInputStream!=null)
				return imageInputStream;
		}
		Log.e(TAG, "showSplash didn't find file " + splashImagePath );
		return null;
	}
	
	private static final String TAG = SplashImpl.class.getSimpleName();

	private Object mSplashIsDoneSync = new Object();
	/**
	 * Each pair is an image path for readImageFromFile and its display time in milliseconds, as
	 * handed to Timer.schedule.
	 */
	private List<Pair<String, Long>> mSplashScreens;
	
	private SplashDelegate mSplashDelegate;
	private boolean mAppIsReady;
	private boolean mSplashIsDone;
	private ImageView mSplashView;
	
	private Activity mActivity;
	private int mCurrentDisplayImageIndex;
	
	private Timer mTimer;
	private String mOrientation;
	private ViewGroup mLayout;
	
	private AppLifeCycleMgr mAppLifeCycleMgr;
	private boolean mAppWentToBackgroundWhenSplashIsShown;
	
	public Handler mShowSplashHandler = new Handler() {
	    /*
	     * handleMessage() defines the operations to perform when
	     * the Handler receives a new Message to process.
	     */
	    @Override
	    public void handleMessage(Message inputMessage) {
	    	Log.d(TAG, "mShowSplashHandler splash");
			//show the appropriate imageview from the array
			showSplash();
	    }
	};
	
	public Handler mShowHandler = new Handler() {
	    /*
	     * handleMessage() defines the operations to perform when
	     * the Handler receives a new Message to process.
	     */
	    @Override
	    public void handleMessage(Message inputMessage) {
	    	Log.d(TAG, "mShowHandler splash ");
			//restart the splash sequence from the first image
			show();
	    }
	};
	
	/**
	 * Reached only after the worker has seen both conditions; the manager is told even if
	 * showSplash already removed the view, and the flags are reset so a replay starts clean.
	 */
	public Handler mRemoveSplashHandler = new Handler() {
	    /*
	     * handleMessage() defines the operations to perform when
	     * the Handler receives a new Message to process.
	     */
	    @Override
	    public void handleMessage(Message inputMessage) {
	    	Log.d(TAG, "mRemoveSplashHandler splash ");
			removeSplash();
			mAppLifeCycleMgr.onSplashScreenDone();
			mSplashIsDone = false;
			mAppWentToBackgroundWhenSplashIsShown = false;
	    }
	};
	
	/**
	 * Nulling mSplashView lets the next showSplash create a fresh view; the notify always runs,
	 * waking a worker blocked on the sequence end.
	 */
	private void removeSplash(){
		if(mSplashView!=null){
			mLayout.removeView(mSplashView);
			mSplashView = null;
			if(mSplashDelegate!=null)
				mSplashDelegate.onSplashRemoved();
		}
		
		synchronized (mSplashIsDoneSync) {
			mSplashIsDoneSync.notify();
		}
	}
	
	private void setSplashScreens(List<Pair<String, Long>> screens){
		mSplashScreens = screens;
	}
	
	private void show(){
		mCurrentDisplayImageIndex = 0;
		//show the appropriate imageview from the array
		showSplash();
		long splashTimeTotal = calcTotalSplashTime(); 
		// The waits happen off the main thread so the UI keeps running; each flag is checked under
		// its lock, so a notify that came earlier is not waited for again.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (SplashImpl.this) {
						if(!mAppIsReady)
							SplashImpl.this.wait();
					}
						Log.d(TAG, "waiting for splashes!");
						synchronized (mSplashIsDoneSync) {
							if(!mSplashIsDone)
								mSplashIsDoneSync.wait();
						}
					
				} catch (InterruptedException e) {
					Log.e(TAG, "Wait for appIsReady, InterruptedException: " + e.getMessage());
				}
				
				Log.d(TAG, "closing splashes !");
				
				mRemoveSplashHandler.obtainMessage(1).sendToTarget();
	
			}
		}).start();
	}
	
	/**
	 * Each call shows one entry and schedules the next call after that entry's time; the call past
	 * the last entry marks the sequence done. Without app readiness or a pause during the splash,
	 * the last image stays until the worker posts removal.
	 */
	private void showSplash() {	
		
		if(mCurrentDisplayImageIndex>= mSplashScreens.size()) {
			mSplashIsDone = true;
			mAppLifeCycleMgr.onSplashScreenTimerDone();
			if(mAppIsReady || mAppWentToBackgroundWhenSplashIsShown)
				removeSplash();
			
		} else{
			String splashScreenFile = null;
			long timeSpan = -1;
			Pair<String, Long> pairSplashImagesIndex = null;
			pairSplashImagesIndex = mSplashScreens.get(mCurrentDisplayImageIndex);
			splashScreenFile = pairSplashImagesIndex.first;
			timeSpan = pairSplashImagesIndex.second;
			
			try {
				// The view is created once per run and reused, so onSplashAdded fires only for the
				// first image.
				if(mSplashView == null){
					// Create an ImageView to set as the SplashView.
					ImageView view = new ImageView(mActivity);
					mSplashView = view;
					mLayout.addView(mSplashView);
					mLayout.bringChildToFront(view);
					
					// Let the custom perform splash screen logics.
					if (mSplashDelegate != null) {
						mSplashDelegate.onSplashAdded();
					}
				}
				mSplashView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				mSplashView.setScaleType(ImageView.ScaleType.FIT_XY);
				mSplashView.setAdjustViewBounds(false);
				

				
				Bitmap bitmap = BitmapFactory.decodeStream(readImageFromFile(splashScreenFile));
				
				mActivity.getResources().getDisplayMetrics();
				// Rotates when shape and requested orientation disagree: for "landscape" a
				// taller-than-wide image, for any other value, null included, a wider-than-tall
				// one; a square image is never rotated.
				if ("landscape".equals(mOrientation) ? bitmap.getHeight() > bitmap.getWidth() : bitmap.getWidth() > bitmap.getHeight())
				{
					// The image is in the other orientation: rotate it by -90 degrees into a bitmap with swapped dimensions
					Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(rotatedBitmap);
					// Example: a 200x100 image gives a 100x200 target, pivot (100,50) and offset
					// -50 on both axes; the image spans x -50..150, y -50..50, and turning it
					// counter-clockwise about the pivot lands it exactly on 0..100 by 0..200.
					canvas.rotate(-90, bitmap.getWidth()/2,bitmap.getHeight()/2);
					canvas.drawBitmap(bitmap, (bitmap.getHeight()-bitmap.getWidth())/2,(bitmap.getHeight()-bitmap.getWidth())/2, null);
					mSplashView.setImageBitmap(rotatedBitmap);
				}
				else
					mSplashView.setImageBitmap(bitmap);
				
			} catch (IOException e) {
				// the image can't be opened: its time passes without it, and the sequence goes on
				e.printStackTrace();
			}
			
			// The TimerTask runs on the Timer's own thread, hence the hop through
			// mShowSplashHandler; a negative time makes schedule throw.
			mCurrentDisplayImageIndex ++;
			Log.d(TAG, "next splash in: " + timeSpan);
			mTimer.schedule(new TimerTask() {					
				@Override
				public void run() {
					mShowSplashHandler.obtainMessage(1).sendToTarget();
				}
			}, timeSpan);
	    	
		}

	}
}
