package com.privotec.mobile.acs.services;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

// the game's activity base: what the services ask of the running game activity
public class BaseActivity extends Cocos2dxActivity {
    private static final String TAG = "TT";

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
}
