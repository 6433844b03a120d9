package com.privotec.publishingsdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class AppLauncher {
	private static final String TAG = AppLauncher.class.getSimpleName();
	private static final String AMAZON_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";
	private static final String GOOGLE_PREFIX = "https://play.google.com/store/apps/details?id=";
	
	/**
	 * Opens the installed app if one is found. Otherwise it opens appURLLink in a browser, or a
	 * store page built from store and appPackageName when no link is given.
	 */
	public void OpenAppImpl(String store, String appPackageName, String appURLLink, Context context) {
		// check if the app already exist
		PackageManager pm = context.getPackageManager();
		Intent intent = null;
		String URLLink = appURLLink;
		
		if (appPackageName != null) {
			intent = pm.getLaunchIntentForPackage(appPackageName);
		}
			
		if (intent != null) {
			// NEW_TASK is required because the context may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			// looks like the app does not exist.
			// let's prepare a link to the app in the relevant store
			if (URLLink == null || URLLink.isEmpty()) {
				// Only "amazon" and "google" can build a store link. Any other store name logs an
				// error and opens nothing.
				if (store.compareTo("amazon") == 0)
					URLLink = AMAZON_PREFIX + appPackageName;
				else if (store.compareTo("google") == 0)
					URLLink = GOOGLE_PREFIX + appPackageName;
				else {
					Log.e(TAG, "unknow store: " + store);
					return;
				}
			} else {
				// make sure the link starts with http
				if (! URLLink.startsWith("http://") && !URLLink.startsWith("https://")) {
					URLLink = "http://" + URLLink;
				}
			}
			
			// open browser with the link 
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			browserIntent.setData(Uri.parse(URLLink));
			context.startActivity(browserIntent);
		}		
	}
}
