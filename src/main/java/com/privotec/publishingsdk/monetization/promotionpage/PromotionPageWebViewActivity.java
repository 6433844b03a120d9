package com.privotec.publishingsdk.monetization.promotionpage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows a promotion page in an activity of its own (promotionPage "openOnNewActivity"). It tells the PromotionPageWebView
// receivers of this process that the page is shown, hands them each privotec:// response and closes on a close or click action or Back.
public class PromotionPageWebViewActivity extends Activity
{
	private static final String PREFIX = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.";

	/**
	 * The response extra is added only when there is one.
	 */
	private void broadcast(String action, String response)
	{
		Intent intent = new Intent(PREFIX + action);
		intent.setPackage(getPackageName());
		intent.putExtra("processId", String.valueOf(android.os.Process.myPid()));
		if (response != null)
		{
			intent.putExtra("response", response);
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
				broadcast("PROMOTION_PAGE_SHOW", null);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Uri uri = Uri.parse(url);
				if (false == "privotec".equals(uri.getScheme()))
				{
					return false;
				}

				String response = uri.getQueryParameter("response");
				// Broadcast before any finish, so receivers get even a closing response.
				broadcast("PROMOTION_PAGE_RESPONSE", response);
				// A missing response, or one containing the quoted word "close" or "click"
				// anywhere, ends the activity. Any other response leaves the page open.
				if (response == null || response.contains("\"close\"") || response.contains("\"click\""))
				{
					finish();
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
		// Back is reported as a close with no response.
		broadcast("PROMOTION_PAGE_CLOSE", null);
		finish();
	}
}
