package com.privotec.publishingsdk.monetization.appshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WebViewService extends BroadcastReceiver {

	private final static String TAG = WebViewService.class.getSimpleName();

	/**
	 * Shared by all instances and set to null after onClosed in closeWebViewOnUiThread, so
	 * closeByHtml and onReceive, which call it without a null check, need a two-argument
	 * construction after any close.
	 */
	private static LocationInternalDelegate mDelegate;

	private WebView mWebView;

	/**
	 * Set only by closeByBackPress and reset only by the two-argument constructor.
	 */
	private boolean mClosedByBackButton;

	private ViewGroup mMainLayer;

	private static WebViewDelegate mWebViewDelegate;

	/**
	 * Non-null while the shelf runs in the separate activity; closeWebView does nothing in that
	 * state.
	 */
	private static Intent mIntent;

	private static String mAppshelfDir;

	private static String mStore;

	/**
	 * Used by closeWebView and closeByHtml, so openWebViewWithUrl must run before either of them.
	 */
	private static Activity mActivity;

	/**
	 * Leaves the static delegates untouched; it relies on an earlier two-argument construction to
	 * have set them.
	 */
	public WebViewService() {
		super();
	}

	public WebViewService(LocationInternalDelegate delegate, WebViewDelegate webViewDelegate) {
		super();
		mDelegate = delegate;
		mClosedByBackButton = false;
		mWebViewDelegate = webViewDelegate;
	}

	private void closeByBackPress() {
		// No scroll or skin data exists on this path, so the close event is logged with "unknown"
		// for both.
		mClosedByBackButton = true;
		ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration",
				null);
		logAppShelfClose("unknown", "unknown");
		closeWebView();
	}

	/**
	 * A missing or null "close" value means the user picked an app: the delegate gets onClicked,
	 * the app is opened and an open-app event is logged before the close event. With "close" set,
	 * only the usage event is ended and the close is logged.
	 */
	private void closeByHtml(Map<String, String> paramsMap) {
		String close = paramsMap.get("close");

		if (close == null) {
			mDelegate.onClicked(null, null);

		}

		// With mIntent cleared, closeWebView posts the teardown even after the separate-activity
		// path, so onClosed still reaches the delegate.
		mIntent = null;
		closeWebView();

		String scroll = paramsMap.get("scroll");
		String skinType = paramsMap.get("skinType");

		if (close != null) {

			ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration",
					null);
			logAppShelfClose(scroll, skinType);
		} else {
			String id = paramsMap.get("id");
			String link = paramsMap.get("link");
			String appName = paramsMap.get("appName");
			String appNumber = paramsMap.get("appNumber");
			String totalAppsCount = paramsMap.get("totalAppsCount");
			String promoBoxType = paramsMap.get("promoBoxType");

			Log.d(TAG, "onReceive appShelf link id: " + id + ", link: " + link + ", appName: "
					+ appName + ", appNumber: " + appNumber + ", scroll: " + scroll);
			new AppLauncher().OpenAppImpl(mStore, id, link, mActivity);

			ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration",
					null);
			logAppOpen(appName, appNumber, totalAppsCount, promoBoxType, skinType);
			logAppShelfClose(scroll, skinType);
		}
	}

	/**
	 * Blanking the page and clearing cache and history before removal leaves no shelf content
	 * behind. Removing the key listener and focus stops back presses from reaching
	 * closeByBackPress again. The delegate is nulled after onClosed, so a second close reports
	 * nothing.
	 */
	private void closeWebViewOnUiThread() {
		if (mWebView != null) {
			mWebView.loadUrl("about:blank");
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.setOnKeyListener(null);
			mWebView.setFocusable(false);
			mMainLayer.removeView(mWebView);
			mWebView = null;
		}
		if (null != mDelegate) {
			mDelegate.onClosed(null, null);
			mDelegate = null;
		}
	}

	/**
	 * Builds the query from the screen size in density-independent pixels plus the SDK version
	 * pair. On API 17 and later, the real metrics include the system bar areas. Because the query
	 * always begins with "?", the input URL should carry no query of its own.
	 */
	private StringBuilder formatAppShelfUrl(String url, Activity activity) {
		// Get device dimensions
		DisplayMetrics displayMetrics = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			activity.getWindowManager().getDefaultDisplay().getRealMetrics( displayMetrics );
		} else {
			activity.getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
		}
		float density = displayMetrics.density;
		int widthPixels = displayMetrics.widthPixels;
		int heightPixels = displayMetrics.heightPixels;
		float widthDp = widthPixels / density;
		float heightDp = heightPixels / density;

		StringBuilder stringBuilder = new StringBuilder(url);
		stringBuilder.append("?width=");
		// The cast truncates: a 1080-pixel width at density 2.625 gives 411.43, which is sent as
		// 411.
		stringBuilder.append((int)widthDp);
		stringBuilder.append("&height=");
		stringBuilder.append((int)heightDp);
		stringBuilder.append("&");
		stringBuilder.append(ServiceManager.PSDK_VERSION_KEY);
		stringBuilder.append("=");
		stringBuilder.append(ServiceManager.PSDK_VERSION_VALUE);
		return stringBuilder;
	}

	/**
	 * org.json drops a key whose value is null, so a missing field is left out of the event rather
	 * than sent as null.
	 */
	private void logAppOpen(String appName, String appNumber, String totalAppsCount, String promoBoxType, String skintype) {
		try {
			JSONObject info = new JSONObject();
			info.put("App Name", appName);
			info.put("App Number", appNumber);
			info.put("Total Apps Count", totalAppsCount);
			info.put("Promo Box Type", promoBoxType);
			info.put("App Shelf Skin Type", skintype);

			ServiceManager.instance().getAnalytics().logEvent(3, "Application Shelf - Open App", info, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void logAppShelfClose(String scroll, String skintype) {
		try {
			JSONObject info = new JSONObject();
			info.put("Scroll", scroll);
			info.put("App Shelf Skin Type", skintype);

			ServiceManager.instance().getAnalytics().logEvent(3, "AppShelf Closed", info, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be called on the UI thread, because it creates a view and adds it to the window. If the
	 * decor root is null, nothing is added or loaded, and the usage event is still started by the
	 * caller.
	 */
	private void startAppShelf(final String url, final Activity activity) {
		mWebView = new WebView(activity);
		// Loading without the cache picks up the current shelf files on every opening. The
		// transparent background lets the app show through empty parts of the page.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Blocks pages loaded from file URLs from reading other files or other origins; these
		// settings exist from API 16.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		mMainLayer = (ViewGroup)activity.getWindow().getDecorView().getRootView();

		if (mMainLayer != null) {
			mMainLayer.addView(mWebView);

			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String loadedUrl) {
					super.onPageFinished(view, loadedUrl);
					if (mDelegate != null) {
						mDelegate.onShown(null, this);
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

					if (mDelegate != null) {
						mDelegate.onShowFailed(null, null);
					}
					
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String loadingUrl) {
					boolean retValue = false;
					Uri uri = Uri.parse(loadingUrl);

					if (uri.getScheme().compareTo("privotec") == 0) {
						Map<String, String> paramsMap = new HashMap<String, String>();
						String[] urlParts = loadingUrl.split("\\?");
						if (urlParts.length > 1) {
							String query = urlParts[1];
							String[] params = query.split("&");
							for (String param : params) {
								String[] keyValuePair = param.split("=");

								try {
									String key = URLDecoder.decode(keyValuePair[0], "UTF-8");
									String value = "";
									if (keyValuePair.length > 1) {
										value = URLDecoder.decode(keyValuePair[1], "UTF-8");
									}
									paramsMap.put(key, value);

								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

							}
						}
						// These are prefix matches, and an unrecognized privotec URL is still
						// consumed, so it never navigates.
						if (loadingUrl.startsWith("privotec://appshelf")) {
							closeByHtml(paramsMap);
							retValue = true;
						} else if (loadingUrl.startsWith("privotec://playSound")) {
							String soundFile = paramsMap.get("soundFile");
							if(soundFile != null && soundFile.length() != 0){
								if (mWebViewDelegate != null) {
									// A soundFile of "tap.mp3" with shelf directory "/a/b" is
									// played from "/a/b/tap.mp3".
									mWebViewDelegate.onPlaySound(mAppshelfDir + "/" + soundFile);
								}
							}
							retValue = true;
						} else if (loadingUrl.startsWith("privotec://startAnimationEnded")) {
							if (mWebViewDelegate != null) {
								mWebViewDelegate.onStartAnimationEnded();
							}
							retValue = true;
						} else if (loadingUrl.startsWith("privotec://analytics")) {
							String eventName = paramsMap.get("event_name");
							if(eventName != null && eventName.length() != 0){
								// The name is removed so that only the remaining parameters become
								// the event's properties.
								paramsMap.remove("event_name");
								ServiceManager.instance().getAnalytics().logEvent(3, eventName, new JSONObject(paramsMap), false);
							}
							retValue = true;
						} else {
							Log.d(TAG, "unknown url: " + loadingUrl);
							retValue = true;
						}
					}
					return retValue;
				}
			});

			mWebView.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// The check is on key code alone, so every back-key action, down or up,
					// reaches closeByBackPress.
					if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
						closeByBackPress();
						return true;
					}
					return false;
				}
			});

			StringBuilder stringBuilder = formatAppShelfUrl(url, activity);

			mWebView.loadUrl(stringBuilder.toString());
			// The WebView needs focus for its key listener to receive the back key.
			mWebView.requestFocus();
		}
	}

	/**
	 * The activity receives the formatted URL and the shelf directory as extras. It is started
	 * with request code 100, and onReceive handles the broadcasts named after it.
	 */
	private void startAppShelfOnNewActivity(String url, Activity activity) {
		mIntent = new Intent(activity, WebViewActivity.class);
		StringBuilder stringBuilder = formatAppShelfUrl(url, activity);
		mIntent.putExtra("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.url", stringBuilder.toString());
		// Find the dir to which the url points (including the sub directory for the specific app shelf type
		int fromIndex = "file://".length();
		int toIndex = url.lastIndexOf("/");
		String appshelfDir = url.substring(fromIndex, toIndex);
		mAppshelfDir = appshelfDir;
		mIntent.putExtra("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.appShelfDir", appshelfDir);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivityForResult(mIntent, 100);
	}

	public void closeWebView() {
		if (mIntent == null) {
			// The UI thread is required because callers include the WebViewClient and broadcast
			// delivery.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					closeWebViewOnUiThread();
				}
			});
		}
	}

	public boolean isClosedByBackButton() {
		return mClosedByBackButton;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		int fromProcessId = Integer.parseInt(extras.getString("processId"));

		if (fromProcessId == android.os.Process.myPid()) {
			if (intent.getAction().compareTo("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_SHOW") == 0) {
				mDelegate.onShown(null, null);
			} else if (intent.getAction().compareTo("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_PLAY_SOUND") == 0) {
				Bundle soundBundle = intent.getExtras();
				String soundFile = soundBundle.getString("soundFile");
				if(soundFile != null && soundFile.length() != 0){
					if (mWebViewDelegate != null) {
						mWebViewDelegate.onPlaySound(mAppshelfDir + "/" + soundFile);
					}
				}
			} else if (intent.getAction().compareTo(
					"com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_START_ANIMATION_ENDED") == 0) {
				if (mWebViewDelegate != null) {
					mWebViewDelegate.onStartAnimationEnded();
				}
			} else {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("close",extras.getString("close"));
				paramsMap.put("skinType",extras.getString("skinType"));
				paramsMap.put("scroll",extras.getString("scroll"));
				paramsMap.put("id",extras.getString("id"));
				paramsMap.put("link",extras.getString("link"));
				paramsMap.put("appName",extras.getString("appName"));
				paramsMap.put("appNumber",extras.getString("appNumber"));
				paramsMap.put("totalAppsCount",extras.getString("totalAppsCount"));
				paramsMap.put("promoBoxType",extras.getString("promoBoxType"));
				closeByHtml(paramsMap);
			}
		}
	}

	public void openWebViewWithUrl(final String url, final Activity activity, String store, boolean isOpenOnSeparateActivity) {
		// Stored statically before display starts, because closeByHtml reads them when the shelf
		// closes.
		mStore = store;
		mActivity = activity;
		// Find the dir to which the url points (including the sub directory for the specific app shelf type
		int fromIndex = "file://".length();
		int toIndex = url.lastIndexOf("/");
		String appshelfDir = url.substring(fromIndex, toIndex);
		mAppshelfDir = appshelfDir;
		if (isOpenOnSeparateActivity) {
			startAppShelfOnNewActivity(url, activity);
		} else {
			startAppShelf(url, activity);
		}
		// Started after either display path and ended by endLogEvent in closeByHtml or
		// closeByBackPress.
		ServiceManager.instance().getAnalytics().logEvent(3, "Application Shelf Usage / Duration", null, true);
	}
}
