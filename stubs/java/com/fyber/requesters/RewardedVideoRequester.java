// Stand-in for the Fyber 8 SDK RewardedVideoRequester: no ad network here; a request answers on the main looper
// with a fill, an Intent for the video. Nothing plays that Intent here, so no activity result comes back.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoRequester {
    private final RequestCallback mCallback;
    private boolean mNotifyUserOnCompletion = true;

    private RewardedVideoRequester(RequestCallback callback) {
        mCallback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester notifyUserOnCompletion(boolean notify) {
        mNotifyUserOnCompletion = notify;
        return this;
    }

    public void request(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mCallback.onAdAvailable(new Intent());
            }
        });
    }
}
