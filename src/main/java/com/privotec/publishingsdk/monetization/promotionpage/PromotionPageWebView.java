package com.privotec.publishingsdk.monetization.promotionpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PromotionPageWebView extends BroadcastReceiver
{
	private static final String TAG = PromotionPageWebView.class.getSimpleName();
	/**
	 * Shared across all instances; non-null only while an overlay web view exists, which
	 * closeWebViewOnUiThread checks before tearing it down.
	 */
	private static WebView mWebView = null;
	/**
	 * Set only by startOnNewActivity; while it is non-null, handleActionClose and closeWebView do
	 * nothing, because the separate activity owns the page.
	 */
	private Intent mIntent;
	private static String mStore;
	private static PromotionPage mPromotionPage;
	private static LocationInternalDelegate mDelegate;
	private static String mLocation;
	private static ViewGroup mMainLayer = null;
	private static Activity mActivity;
	/**
	 * Directory part of the page URL, used as the prefix for sound file paths in
	 * handleActionPlaySound.
	 */
	private String mPromotionPageDir;
	/**
	 * Becomes true only when the back key triggers a close; nothing here resets it after
	 * construction.
	 */
	private boolean mClosedByBackButton;
	
	private WebViewDelegate mWebViewDelegate;
	
	/**
	 * Leaves the instance fields at their defaults, while any static state set through another
	 * instance still applies.
	 */
	public PromotionPageWebView()
	{	
	}
	
	/**
	 * The delegate and promotion page go into static fields, so constructing a new instance
	 * replaces them for every existing instance as well.
	 */
	public PromotionPageWebView(LocationInternalDelegate delegate, WebViewDelegate webViewDelegate, PromotionPage promotionPage)
	{
		mDelegate = delegate;
		mPromotionPage = promotionPage;
		this.mWebViewDelegate = webViewDelegate;
		mClosedByBackButton = false;
	}
	
	
	/**
	 * Loading about:blank first stops the page before the view is removed. Clearing mDelegate
	 * after onClosed means a second close neither notifies again nor logs the close analytics
	 * twice. endLogEvent ends the timed event that openUrl starts.
	 */
	private void closeWebViewOnUiThread(String scroll,String skinType)
	{
		if (mWebView != null)
		{
			mWebView.loadUrl("about:blank");
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.setOnKeyListener(null);
			mWebView.setFocusable(false);
			mMainLayer.removeView(mWebView);
			mWebView = null;
		}
		
		if (mDelegate != null)
		{
			mDelegate.onClosed(mLocation, this);
			mDelegate = null;
			ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration",null);
			logAppShelfClose(scroll, skinType);
		}		
	}
	
	private void logAppShelfClose(String scroll, String skinType) 
	{
		try 
		{
			JSONObject param = new JSONObject();
			param.put("Scroll",scroll);
			param.put("App Shelf Skin Type", skinType);
			// The event goes to provider 3, the same provider openUrl uses for the duration event.
			ServiceManager.instance().getAnalytics().logEvent(3L,"AppShelf Closed",param,false);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Width and height are sent in density-independent units. For example, 1080x1920 pixels at
	 * density 2.625 gives width=411 and height=731 after the int cast. Values are appended without
	 * URL encoding. "location" is appended twice, first from mLocation and then from the argument;
	 * openUrl passes the same value to both.
	 */
	private String formatUrl(String url, Activity activity,boolean sendIdfa,String location)
	{
		DisplayMetrics metrics = new DisplayMetrics();
	    // getRealMetrics includes the area covered by system bars; older API levels only offer
	    // getMetrics.
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	    	activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
	    else
	    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
		StringBuilder result = new StringBuilder(url);
		result.append("?");
		result.append("width=").append((int) (metrics.widthPixels/metrics.density));
		result.append("&height=").append((int) (metrics.heightPixels/metrics.density));
		result.append("&").append(ServiceManager.PSDK_VERSION_KEY).append("=").append(ServiceManager.PSDK_VERSION_VALUE);
		result.append("&osVersion=").append(android.os.Build.VERSION.SDK_INT);
		result.append("&location=").append(mLocation);
		result.append("&sessionNumber=").append(ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
		result.append("&deviceModel=").append(android.os.Build.MODEL);
		result.append("&deviceLanguage=").append(Locale.getDefault().getDisplayLanguage());
		result.append("&psdkLanguage=").append(ServiceManager.instance().getLanguage());
		result.append("&location=").append(location);
		if(sendIdfa){
			result.append("&idfa=").append(Utils.getAdvertisingId());
		}
		return result.toString();
	}
	
	
	

	
	/**
	 * Maps the "provider" string to an id: "ddna" gives 4, "ttanalytics" gives 2, and a missing or
	 * any other value keeps 1. The event is logged only when "params" is present; without it
	 * nothing is sent.
	 */
	private void handleActionAnalytics(JSONObject action)
	{
		try 
		{
			if (action.has("eventName") == false)
			{
				Log.e(TAG, "failed to parse action 'analytics', 'eventName' is missing");
			}
			else
			{
				String eventName = action.getString("eventName");
				long provider = 1L;
				if (action.has("provider") == false)
				{
					Log.e(TAG, "No provider was specified, event will be logged to flurry");
				}
				else
				{
					String providerParam = action.getString("provider");
					
					if (providerParam.equals("ddna"))
						provider = 4L;
					else if (providerParam.equals("ttanalytics"))
						provider = 2L;
				}
				
				if (action.has("params"))
				{				
					JSONObject params = action.getJSONObject("params");
					ServiceManager.instance().getAnalytics().logEvent(provider, eventName, params, false);
				}
			}
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "failed to parse action 'analytics', exception: " + e.getMessage());
		}
		
	}

	/**
	 * Each of id, link and adUnitId is optional. The store is opened and the promotion page and
	 * delegate are told about the click only when id or link is present. A close is requested in
	 * every case unless a JSONException is thrown first.
	 */
	private void handleActionClick(JSONObject action)
	{
		try 
		{
			String storeAppId = null;
			if (action.has("id") == false)
			{
				Log.e(TAG, "missing 'id' in action 'click'");
			}
			else
			{
				storeAppId = action.getString("id");
			}
			
			String link = null;
			if (action.has("link") == false)
			{
				Log.e(TAG, "missing 'link' in action 'click'");
			}
			else
			{
				link = action.getString("link");
			}
			
			String adUnitId = null;
			if (action.has("adUnitId") == false)
			{
				Log.e(TAG, "missing 'adUniId' in action 'click'");
			}
			else
			{
				adUnitId = action.getString("adUnitId");
			}
			
			if (!(link == null && storeAppId == null))
			{
				Log.d(TAG, "onReceive appShelf link id: " + storeAppId +", link: " + link + ", adUnitId: " + adUnitId);
				new AppLauncher().OpenAppImpl(mStore, storeAppId, link, mActivity);
	
				mPromotionPage.onClicked(mLocation, adUnitId);
				mDelegate.onClicked(mLocation, adUnitId);

			}
			
			handleActionClose(null);
			
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "failed to parse action 'storeAppId', exception: " + e.getMessage());
		}

	}

	/**
	 * The close must run on the UI thread because it touches views, so it is posted through
	 * mActivity. A null action, as from the back key, a click or a broadcast without a response,
	 * makes scroll and skinType both "unknown".
	 */
	private void handleActionClose(final JSONObject action)
	{
		if (mIntent == null)
		{		
			mActivity.runOnUiThread( new Runnable() 
			{ 
				  public void run() 
				  {
						String scroll = "unknown";
						String skinType = "unknown";
					  	try 
					  	{
					  		
					  		if (action == null || action.has("scroll") == false)
					  		{
								Log.e(TAG, "missing 'scroll' in action 'close'");
					  		}
					  		else
					  		{
								scroll = action.getString("scroll");
					  		}
					  		
					  		if (action == null ||action.has("skinType") == false)
					  		{
								Log.e(TAG, "missing 'skinType' in action 'close'");
					  		}
					  		else
					  		{
					  			skinType = action.getString("skinType");
					  		}
					  		
						} 
					  	catch (JSONException e) 
						{
							Log.e(TAG, "failed to parse action 'playSound', exception: " + e.getMessage());
						}
					    closeWebViewOnUiThread(scroll,skinType);
				  } 
			}); 
		}
	}
	
	/**
	 * When "adUnitIds" is missing, the error is logged and getJSONArray then throws, so the catch
	 * below runs and no impressions are reported.
	 */
	private void handleActionImpressions(JSONObject action)
	{
		try 
		{
			if (action.has("adUnitIds") == false)
			{
				Log.e(TAG, "failed to parse action 'impressions', 'adUnitIds' is missing");
			}

			JSONArray array = action.getJSONArray("adUnitIds");
			List<String> adUnitsIds = new ArrayList<String>();
			
			for (int i=0 ; i<array.length() ; i++)
			{
				adUnitsIds.add(array.getString(i));
			}
			
			mPromotionPage.updateAdUnitsImpressions(adUnitsIds);
			
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "failed to parse action 'impressions', exception: " + e.getMessage());
		}
		
	}
	
	/**
	 * The sound path is the page directory plus the file name; for example, "/data/x/page" and
	 * "tap.mp3" give "/data/x/page/tap.mp3". An empty name or a missing delegate skips playback.
	 */
	private void handleActionPlaySound(JSONObject action)
	{
		try 
		{
			if (action.has("fileName") == false)
			{
				Log.e(TAG, "failed to parse action 'playSound', 'fileName' is missing");
			}
			else
			{
				String soundFileName = action.getString("fileName");
				
				if (soundFileName != null && soundFileName.length() != 0 && mWebViewDelegate != null)
				{
					mWebViewDelegate.onPlaySound(mPromotionPageDir + "/" + soundFileName);
				}
			}
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "failed to parse action 'playSound', exception: " + e.getMessage());
		}
	}
	
	/**
	 * Actions run in array order and unknown types are skipped. The handlers catch their own JSON
	 * errors, so the catch here covers invalid JSON and array elements that are not objects; such
	 * an element stops the remaining actions. The broadcast path passes allowPlaySound false, so
	 * sounds only play from the overlay path.
	 */
	private void parseResponse(String response, boolean allowPlaySound)
	{
		if (response == null)
			return;
		
		try 
		{
			JSONObject json = new JSONObject(response);
			
			if (json.has("actions") == false)
			{
				Log.d(TAG, "response json do not contain the key 'actions'");
			}
			else
			{
				JSONArray actions = json.getJSONArray("actions");
				for (int i=0 ; i<actions.length() ; i++)
				{
					JSONObject action = actions.getJSONObject(i);
			
					if (action.has("type") == false)
					{
						Log.d(TAG, "response json contain action with no type");
					}
					else
					{
						String type = action.getString("type");

						if (type.compareTo("click") == 0)
						{
							handleActionClick(action);
						}
						else if (type.compareTo("impressions") == 0)
						{
							handleActionImpressions(action);
						}
						else if (type.compareTo("close") == 0)
						{
							// a close action ends processing of the remaining actions
							handleActionClose(action);
							return;
						}
						else if (type.compareTo("analytics") == 0)
						{
							handleActionAnalytics(action);
						}
						else if (type.compareTo("playSound") == 0)
						{
							if (allowPlaySound == true)
								handleActionPlaySound(action);
						}
					}
				}
			}
		} 
		catch (JSONException e) 
		{
			Log.d(TAG, "failed to parse response: " + response);
		}	
	}	
	
	/**
	 * Builds the overlay web view, adds it to the window's root view and loads the formatted URL.
	 * The view is attached before its client and key listener are set and before the load starts.
	 */
	private void start(String url, Activity activity, boolean sendIdfa,String location)
	{
		mWebView = new WebView(activity);
		// Caching is turned off so every load fetches fresh content.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		
		mMainLayer = (ViewGroup) activity.getWindow().getDecorView().getRootView();
		
		if (mMainLayer != null)
		{
			mMainLayer.addView(mWebView);
			// Page finish reports onShown and a load error reports onShowFailed; both are skipped
			// once the delegate has been cleared by a close.
			mWebView.setWebViewClient(new WebViewClient()
	        { 
				@Override
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);
					if (mDelegate != null)
						mDelegate.onShown(mLocation,PromotionPageWebView.this);
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) 
				{
					if (mDelegate != null)
						mDelegate.onShowFailed(mLocation,PromotionPageWebView.this);
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
				
	            @Override 
	            public boolean shouldOverrideUrlLoading(WebView view, String url) 
	            {
	            	boolean ret = false;
					Uri urlRequest = Uri.parse(url);
					String protocolStr = urlRequest.getScheme();
					 
					// Only "privotec" URLs are intercepted and return true, so the web view does
					// not navigate to them; every other URL loads normally.
					if (protocolStr.compareTo("privotec") == 0)
					{
						ret = true;
						
						String response = null;
						String unescapedQuery = null;
						String parts[] = url.split("\\?");
						if (parts.length > 1)
						{
							String query = parts[1]; 
							
							String queryParameters[] = query.split("&");
							
							for (String qp : queryParameters)
							{
								String keyValue[] = qp.split("=");
								
								try 
								{
									unescapedQuery = URLDecoder.decode(keyValue[0], "UTF-8");
									if (keyValue.length > 1 && unescapedQuery.compareTo("response") == 0)
									{
										response = URLDecoder.decode(keyValue[1], "UTF-8");
										break;
									}
								} 
								catch (UnsupportedEncodingException e) 
								{
									Log.d(TAG, "failed to encode response, exception: " + e.getMessage());
								}
							}
						}
						
						if (response == null)
						{
							Log.d(TAG, "not action parameter: " + url);
						}
						
						// A null response is passed on too; parseResponse returns at once in that
						// case.
						parseResponse(response, true);
					}
					
	                return ret;
				}
				
				
	        });
			
			// Every back key event, both down and up, is consumed and requests a close.
			mWebView.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					boolean consume = false;
					if (KeyEvent.KEYCODE_BACK == event.getKeyCode())
					{
						mClosedByBackButton = true;
						handleActionClose(null);
						consume = true;
					}
					return consume;
				}
	        });
			
			String formattedUrl = formatUrl(url, activity, sendIdfa,location);
			mWebView.loadUrl(formattedUrl);
			mWebView.requestFocus();
		}
	}

	/**
	 * Hands the formatted URL and page directory to PromotionPageWebViewActivity as extras and
	 * starts it with request code 100. Setting mIntent here turns the overlay close paths into
	 * no-ops.
	 */
	private void startOnNewActivity(String url, Activity activity, boolean sendIdfa,String location)
	{
		mIntent = new Intent(activity, PromotionPageWebViewActivity.class);
		
		String formattedUrl = formatUrl(url, activity, sendIdfa,location);
		
		mIntent.putExtra("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.url", formattedUrl);
		mPromotionPageDir = url.substring("file://".length(), url.lastIndexOf("/"));
		mIntent.putExtra("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.promotionPageDir", mPromotionPageDir);
		// SINGLE_TOP reuses the activity when it is already at the top of the task instead of
		// stacking another copy.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivityForResult(mIntent,100);
	}
		
	/**
	 * Closes from outside the page, logging "unknown" for scroll and skin type; this only applies
	 * to the overlay mode.
	 */
	public void closeWebView()
	{
		if (mIntent == null)
		{
			mActivity.runOnUiThread( new Runnable() 
			{ 
				  public void run() 
				  {
					  closeWebViewOnUiThread("unknown","unknown");
				  }
			});
		}			
	}

	
	public boolean isClosedByBackButton()
	{
		return mClosedByBackButton;
	}

	/**
	 * A missing "processId" extra becomes "-1", which never equals a real process id, so that
	 * broadcast is ignored. A non-numeric id makes parseInt throw. The SHOW action reports
	 * onShown. Any other action parses its "response" with sound disabled, or requests a close
	 * when the response is missing.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		
		String val = extras.getString("processId");                
		if (val != null)                                           
			val = extras.getString("processId");                   
		else                                                       
			val = "-1";                                            
		
		int processId = Integer.parseInt(val);                 
		/**Only process broadcast coming from this process**/    
		if (processId == android.os.Process.myPid())               
		{
			String action = intent.getAction();
			
			if (action.compareTo("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.PROMOTION_PAGE_SHOW") == 0)
			{
				if (mDelegate != null)
					mDelegate.onShown(mLocation,this);
			}
			else
			{
				String response = extras.getString("response");  
				
				if (response == null)
				{
					handleActionClose(null);
				}
				else
				{
					parseResponse(response, false);
				}
			}
		}	
	}
	
    /**
     * Stores the store, location and activity in static fields before either start path runs,
     * because the handlers and callbacks read them later. It then starts the timed "Application
     * Shelf Usage / Duration" event that closeWebViewOnUiThread ends.
     */
    public void openUrl(String url, Activity activity, String store, String location, boolean sendIdfa, boolean openInNewActivity)
    {
    	mStore = store;
    	mLocation = location;
    	mActivity = activity;
    	mPromotionPageDir = url.substring("file://".length(), url.lastIndexOf("/"));
    	
    	if (openInNewActivity == true)
    	{
    		startOnNewActivity(url, activity, sendIdfa,location);
    	}
    	else
    	{
    		start(url, activity, sendIdfa,location);
    	}
    	
		ServiceManager.instance().getAnalytics().logEvent(3L, "Application Shelf Usage / Duration",null, true);
    }
}
