// Stand-in for the Vungle 3 SDK VunglePub: no ad network here; init answers with a fill (an ad becomes playable),
// a play reports the ad started, then (the video having played) viewed to the end and ended.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
    private static final int VIDEO_MILLIS = 1000;
    private static final VunglePub INSTANCE = new VunglePub();

    private EventListener[] mListeners = new EventListener[0];
    private boolean mPlayable;

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String applicationId) {
        mPlayable = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mPlayable = true;
                for (EventListener listener : mListeners) {
                    listener.onAdPlayableChanged(true);
                }
            }
        });
    }

    public void setEventListeners(EventListener... listeners) {
        mListeners = listeners;
    }

    public boolean isAdPlayable() {
        return mPlayable;
    }

    public void playAd() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                for (EventListener listener : mListeners) {
                    listener.onAdStart();
                }
            }
        });
        handler.postDelayed(new Runnable() {
            public void run() {
                for (EventListener listener : mListeners) {
                    listener.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
                    listener.onAdEnd(false);
                }
            }
        }, VIDEO_MILLIS);
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
