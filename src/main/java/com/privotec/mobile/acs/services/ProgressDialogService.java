/*
 * Shows a non-cancelable spinner dialog for the activity given to initService, normally after a
 * delay read from the busyIndicatorDelay config value, with a default of 2 seconds.
 * showProgressDialog schedules a Timer task, and hideProgressDialog clears shouldShowDialog and
 * cancels that task, so a hide that comes before the delay ends keeps the dialog from appearing.
 * Pause hides a visible or pending dialog, and resume brings it back with the delay. initService
 * must run before showProgressDialog, because the show path uses the activity and dialog it
 * stores.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.WindowManager;

import com.google.analytics.tracking.android.Log;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.di.DI;

import java.util.Timer;
import java.util.TimerTask;

@Singleton
public class ProgressDialogService {
    /**
     * Public, non-final static ints: the theme is read in initService and the layout when the
     * dialog is shown; both are 0 until assigned.
     */
    public static int progress_dialog;
    public static int TransparentProgressDialog;

    /**
     * Volatile so that isProgressDialogShown, which is not synchronized, sees changes made under
     * the lock or on the timer thread.
     */
    private volatile boolean isDialogShown = false;

    private Activity mActivity;
    private TimerTask timerTask;
    private Timer dialogTimer;
    @Inject
    UtilsService mUtilsService;

    private ProgressDialog dialog;
    @Inject
    ConfigurationService configurationService;
    /**
     * Seconds before a delayed show; the default of 2 becomes 2000 ms in showProgressDialog.
     */
    private float delay = 2;
    private volatile boolean shouldShowDialog = false;
    private volatile boolean isPaused = false;
    /**
     * isDialogShown is cleared at once, but the real hide is posted to the UI thread and checks
     * isShowing there, because it can run after other queued UI work.
     */
    public synchronized void hideProgressDialog(){
        shouldShowDialog = false;
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = null;
        if (isDialogShown) {
            isDialogShown = false;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.hide();
                    }
                }
            });
        }
    }

    public void initService(Activity activity){
        mActivity = activity;
        dialog = new ProgressDialog(mActivity, TransparentProgressDialog);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        // A missing, empty or unparsable value leaves delay at its current value, 2 seconds on the
        // first call.
        String delayString = configurationService.get("busyIndicatorDelay");
        if(delayString != null && !delayString.isEmpty()){
            try {
                delay = Float.parseFloat(delayString);
            } catch (NumberFormatException e) {
                Log.e("ProgressDialogService: failed to parse busyIndicatorDelay property from config.json");
            }
        }
        mUtilsService = DI.getRootInjector().getInstance(UtilsService.class);
    }

    public boolean isProgressDialogShown(){
        return isDialogShown;
    }

    /**
     * Only marks the dialog as paused when it is visible or pending, so a resume after an idle
     * pause does nothing.
     */
    public synchronized void pauseProgressDialog(){
        if(isDialogShown || shouldShowDialog){
            if (timerTask != null) {
                timerTask.cancel();
            }
            isPaused = true;
            hideProgressDialog();
        }
    }

    /**
     * Shows the dialog again with the configured delay rather than immediately, then clears the
     * paused flag.
     */
    public synchronized void resumeProgressDialogIfNeeded(){
        if(isPaused){
            showProgressDialog(false);
            isPaused = false;
        }
    }

    /**
     * Any pending task is cancelled first so only the latest request can fire; the Timer is
     * created once and reused, and its task runs on the timer thread.
     */
    public synchronized void showProgressDialog(boolean showImmediately){
        shouldShowDialog = true;
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (showImmediately) {
            showProgressDialogAfterDelay();
        } else {
            if (dialogTimer == null) {
                dialogTimer = new Timer();
            }
            timerTask = new TimerTask() {
                public void run() {
                    showProgressDialogAfterDelay();
                }
            };
            // With a delay of 1.5, this is (long) 1500.0, so 1500 ms; fractions of a millisecond
            // are dropped.
            dialogTimer.schedule(timerTask, (long) (1000 * delay));
        }
    }
    /**
     * Checks shouldShowDialog again under the lock, so a timer task that fires after
     * hideProgressDialog finds it false and shows nothing.
     */
    public synchronized void showProgressDialogAfterDelay(){
        if (shouldShowDialog) {
            isDialogShown = true;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // All window work runs inside this posted Runnable, on mActivity's UI thread.
                    dialog.onStart();
                    // Show the window unfocusable so the system UI can be hidden before it takes focus.
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.show();
                    mUtilsService.hideSystemUI(dialog.getWindow());
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.setContentView(progress_dialog);
                }
            });
        }
    };
}
