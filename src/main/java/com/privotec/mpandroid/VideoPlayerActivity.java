/*
 * Shows a VideoView as the activity's whole content and plays the file whose path arrives in the
 * launching intent's EXTRA_FILEPATH extra. The completion listener is registered before playback
 * starts, and it closes the activity when the clip ends, which returns the user to the screen that
 * started it.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import com.privotec.mobile.acs.services.VideoPlayerService;

// Plays the game's video (VideoPlayerService.initAndPlay) full screen and finishes at its end.
public class VideoPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                finish();
            }
        });
        setContentView(videoView);
        videoView.setVideoPath(getIntent().getStringExtra(VideoPlayerService.EXTRA_FILEPATH));
        videoView.start();
    }
}
