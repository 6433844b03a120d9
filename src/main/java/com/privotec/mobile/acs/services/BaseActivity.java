package com.privotec.mobile.acs.services;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.di.DI;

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

    // the store's purchases go through the in-app purchase service bound for this build
    private InAppPurchaseServiceBase getInAppPurchaseService() {
        return DI.getRootInjector().getInstance(InAppPurchaseServiceBase.class);
    }

    public boolean isPurchasedImpl(String productId) {
        return getInAppPurchaseService().isPurchasedImpl(productId);
    }

    public void markInAppAsPurchasedImpl(String productId) {
        getInAppPurchaseService().markInAppAsPurchasedImpl(productId);
    }

    public void purchase() {
        getInAppPurchaseService().purchaseImpl();
    }

    public void showMessageBox(String title, String message) {
        showInfoMessage(title, message, null);
    }

    // a message with an OK button, and a button opening the url when there is one; the services call it from any thread
    public void showInfoMessage(final String title, final String message, final String url) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null);
                if (url != null) {
                    builder.setNeutralButton("Help", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    });
                }
                builder.show();
            }
        });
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
