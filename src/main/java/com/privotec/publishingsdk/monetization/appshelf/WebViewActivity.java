package com.privotec.publishingsdk.monetization.appshelf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.ServiceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

// Shows the app shelf in an activity of its own (appShelf "openOnNewActivity"). It tells the WebViewService receivers of
// this process that the shelf is shown, which sound to play, that its start animation ended and how it closed (the
// parameters of privotec://appshelf: close, or a click on an app), and closes on a close, a click or Back.
public class WebViewActivity extends Activity
{
	private static final String PREFIX = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.";

	/**
	 * The action gets PREFIX, and setPackage keeps the broadcast inside this app. Each query
	 * parameter becomes a string extra; with no uri only processId is sent.
	 */
	private void broadcast(String action, Uri uri)
	{
		Intent intent = new Intent(PREFIX + action);
		intent.setPackage(getPackageName());
		intent.putExtra("processId", String.valueOf(android.os.Process.myPid()));
		for (String name : null == uri ? new HashSet<String>() : uri.getQueryParameterNames())
		{
			intent.putExtra(name, uri.getQueryParameter(name));
		}
		sendBroadcast(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Sent each time a page finishes loading, not once per show.
				broadcast("APPSHELF_SHOW", null);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Uri uri = Uri.parse(url);
				// Other schemes load in this web view as usual.
				if (false == "privotec".equals(uri.getScheme()))
				{
					return false;
				}

				if ("appshelf".equals(uri.getHost()))
				{
					broadcast(null == uri.getQueryParameter("close") ? "APPSHELF_CLICK" : "APPSHELF_CLOSE", uri);
					finish();
				}
				else if ("playSound".equals(uri.getHost()))
				{
					broadcast("APPSHELF_PLAY_SOUND", uri);
				}
				else if ("startAnimationEnded".equals(uri.getHost()))
				{
					broadcast("APPSHELF_START_ANIMATION_ENDED", null);
				}
				else if ("analytics".equals(uri.getHost()) && null != uri.getQueryParameter("event_name"))
				{
					Map<String, String> params = new HashMap<String, String>();
					for (String name : uri.getQueryParameterNames())
					{
						params.put(name, uri.getQueryParameter(name));
					}
					// Removed so the remaining parameters become the event's properties.
					String eventName = params.remove("event_name");
					ServiceManager.instance().getAnalytics().logEvent(3, eventName, new JSONObject(params), false);
				}
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(PREFIX + "url"));
	}

	@Override
	public void onBackPressed()
	{
		// Back is reported as a close with close=back.
		broadcast("APPSHELF_CLOSE", Uri.parse("privotec://appshelf?close=back"));
		finish();
	}
}
