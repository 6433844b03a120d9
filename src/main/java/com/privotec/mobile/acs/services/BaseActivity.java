package com.privotec.mobile.acs.services;

import android.content.Intent;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

// the game's activity base: what the services ask of the running game activity
public class BaseActivity extends Cocos2dxActivity {
    private static final String TAG = "TT";

    private boolean mForeground = false;

    public boolean isLogEnable() {
        return Cocos2dxActivity.LOG_ENABLE;
    }

    public void log(String message) {
        if (isLogEnable()) {
            Log.d(TAG, message);
        }
    }

    // the app shelf ("moreApps") was closed: the game's screen is back
    public void onAppshelfClosed() {
        log("onAppshelfClosed");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mForeground = true;
    }

    @Override
    protected void onPause() {
        mForeground = false;
        super.onPause();
    }

    public boolean isForeground() {
        return mForeground;
    }

    // a local notification reached the game; state: 1 a tap started the game, 2 a tap brought it back,
    // 3 it fired while the game was in the foreground (LocalNotificationReceiver)
    public void handleNotification(Intent intent, int state) {
        log("handleNotification " + intent.getStringExtra("notification_id") + " state " + state);
        new LocalNotificationWrapperJni().notificationReceived(intent.getStringExtra("notification_id"),
                intent.getStringExtra("extra_params"), state);
    }
}
