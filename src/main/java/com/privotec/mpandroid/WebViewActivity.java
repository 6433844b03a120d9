/*
 * Builds its whole view in code from the intent extras WebViewService sets: a RelativeLayout
 * holding the web view, and an image button placed at absolute margins. Missing float extras fall
 * back to 0, so an intent without a size gives a zero-sized web view. Whatever ends the activity,
 * onDestroy reports it to the WebViewService the root injector gives.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.privotec.mobile.acs.services.WebViewService;
import com.privotec.mobile.acs.services.di.DI;

import java.io.File;

// The game's web page (WebViewService.openWebViewWithUrl): a web view at the frame it is given (in pixels) and a close
// button. It closes on the button, on Back, or when the service asks (WebViewService.closeWebView), and tells the service.
public class WebViewActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        RelativeLayout layout = new RelativeLayout(this);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The float extras are truncated to whole pixels, e.g. a width of 320.7 gives 320.
        RelativeLayout.LayoutParams frame = new RelativeLayout.LayoutParams((int) intent.getFloatExtra(WebViewService.EXTRA_WIDTH, 0), (int) intent.getFloatExtra(WebViewService.EXTRA_HEIGHT, 0));
        frame.leftMargin = (int) intent.getFloatExtra(WebViewService.EXTRA_X, 0);
        frame.topMargin = (int) intent.getFloatExtra(WebViewService.EXTRA_Y, 0);
        layout.addView(webView, frame);

        ImageButton closeButton = new ImageButton(this);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        // decodeFile returns null when the file can't be read or decoded, leaving a transparent
        // button with no image.
        closeButton.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra(WebViewService.EXTRA_CLOSE_BTN_FILENAME)));
        RelativeLayout.LayoutParams button = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        button.leftMargin = (int) intent.getFloatExtra(WebViewService.EXTRA_CLOSE_BTN_X, 0);
        button.topMargin = (int) intent.getFloatExtra(WebViewService.EXTRA_CLOSE_BTN_Y, 0);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String soundFile = intent.getStringExtra(WebViewService.EXTRA_CLOSE_BTN_SOUND_FILE);
                // MediaPlayer.create returns null when the file can't be played, so the null check
                // also covers a bad sound file.
                MediaPlayer sound = soundFile == null ? null : MediaPlayer.create(WebViewActivity.this, Uri.fromFile(new File(soundFile)));
                if (sound != null) {
                    sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            // The player releases itself once the sound ends, which may be after
                            // the activity has finished.
                            player.release();
                        }
                    });
                    sound.start();
                }
                // The activity closes whether or not a sound plays.
                finish();
            }
        });
        // Added after the web view, so the button is drawn on top of it.
        layout.addView(closeButton, button);

        setContentView(layout);
        webView.loadUrl(intent.getStringExtra(WebViewService.EXTRA_URL));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent reaching the running instance only closes it when it carries "finish" true;
        // any other intent is ignored and the page is not reloaded.
        if (intent.getBooleanExtra("finish", false)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // This runs however the activity ends, including when the system destroys it.
        DI.getRootInjector().getInstance(WebViewService.class).onWebViewClosed();
        super.onDestroy();
    }
}
