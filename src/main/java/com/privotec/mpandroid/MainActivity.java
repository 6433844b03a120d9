/*
 * Hands this activity to the root injector's services in onCreate, registers the publishing SDK's
 * delegates, and then starts the SDK. Later lifecycle, activity-result, permission and back-button
 * events go to AmazonInAppPurchaseService, the SDK's AppLifeCycleMgr and the social game service.
 * It also serves other threads: waitForSurfaceCreation blocks until the first frame after a
 * resume, and takeScreenShot and displayMuteAlert do their work on the UI thread.
 * DI.createInjector must already have run, because onCreate calls getInstance on the root injector
 * without a null check.
 */
package com.privotec.mpandroid;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotec.mobile.acs.services.BaseActivity;
import com.privotec.mobile.acs.services.DynamicAppExpansionDelegateWrapperJni;
import com.privotec.mobile.acs.services.EmailComposerService;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.RewardedAdsDelegateWrapperJni;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.TakeScreenShotInterface;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.VideoPlayerService;
import com.privotec.mobile.acs.services.WebViewDelegateWrapperJni;
import com.privotec.mobile.acs.services.WebViewService;
import com.privotec.mobile.acs.services.XmlService;
import com.privotec.mobile.acs.services.YouTubeServiceBridge;
import com.privotec.mobile.acs.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.AudioManagerService;
import com.privotec.mobile.services.AudioRecorder;
import com.privotec.mobile.services.BannersDelegateWrapperJni;
import com.privotec.mobile.services.LocalNotificationReceiver;

import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mobile.services.SocialGameDelegateWrapper;
import com.privotec.mobile.services.StartupDelegateImpl;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

public class MainActivity extends BaseActivity implements TakeScreenShotInterface {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Starts at one and is counted down by the first frame after a resume; from then on it stays
     * open for the whole life of this activity.
     */
    private final CountDownLatch mSurfaceCreated = new CountDownLatch(1);
    /**
     * Assigned in onCreate and used by onStart and onResume, which Android calls only after
     * onCreate.
     */
    private AmazonInAppPurchaseService mInAppPurchaseService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the game's services get the activity
        DI.getRootInjector().getInstance(KeyValueStorage.class).setMainActivity(this);
        // These services, and the others down to CameraService, all get this activity before
        // ServiceManager.start at the end of onCreate.
        DI.getRootInjector().getInstance(RepositoryService.class).setMainActivity(this);
        DI.getRootInjector().getInstance(S3Service.class).setMainActivity(this);
        DI.getRootInjector().getInstance(UtilsService.class).setMainActivity(this);
        XmlService.setMainActivity(this);
        DI.getRootInjector().getInstance(AudioManagerService.class).setMainActivity(this);
        DI.getRootInjector().getInstance(AudioRecorder.class).setMainActivity(this);
        EmailComposerService emailComposerService = DI.getRootInjector().getInstance(EmailComposerService.class);
        emailComposerService.setMainActivity(this);
        // This activity is the screenshot source, through takeScreenShot below.
        emailComposerService.setScreenShotInterface(this);
        WebViewService webViewService = DI.getRootInjector().getInstance(WebViewService.class);
        webViewService.setMainActivity(this);
        webViewService.setWebViewActivityClass(WebViewActivity.class);
        VideoPlayerService videoPlayerService = DI.getRootInjector().getInstance(VideoPlayerService.class);
        videoPlayerService.setMainActivity(this);
        videoPlayerService.setPlayerActivityClass(VideoPlayerActivity.class);
        // Resource ids from this app's R class are put in static fields before initService is
        // called with this activity.
        ProgressDialogService.progress_dialog = R.layout.progress_dialog;
        ProgressDialogService.TransparentProgressDialog = R.style.TransparentProgressDialog;
        DI.getRootInjector().getInstance(ProgressDialogService.class).initService(this);
        // DIModule binds InAppPurchaseServiceBase to this same singleton, so BaseActivity's
        // purchase calls reach the object started here.
        mInAppPurchaseService = DI.getRootInjector().getInstance(AmazonInAppPurchaseService.class);
        mInAppPurchaseService.init(this);
        mInAppPurchaseService.start(false);
        // An empty full-screen layout added over the content and handed to YouTubeServiceBridge
        // below.
        RelativeLayout youTubeLayout = new RelativeLayout(this);
        addContentView(youTubeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        YouTubeServiceBridge youTubeServiceBridge = DI.getRootInjector().getInstance(YouTubeServiceBridge.class);
        youTubeServiceBridge.setActivity(this);
        youTubeServiceBridge.setRelativeLayout(youTubeLayout);
        LocalNotificationService localNotificationService = DI.getRootInjector().getInstance(LocalNotificationService.class);
        localNotificationService.setMainActivity(this);
        localNotificationService.setLocalNotificationReceiverClass(LocalNotificationReceiver.class);
        LocalNotificationReceiver.setMainActivity(this);
        // A launch whose intent carries notification_id is reported with state 1.
        if (getIntent().hasExtra("notification_id")) {
            handleNotification(getIntent(), 1);
        }
        DI.getRootInjector().getInstance(CameraService.class).setMainActivity(this);

        // the publishing SDK's delegates, registered before its start
        DI.getRootInjector().getInstance(PSDKBannersServiceWrapper.class).init(this);
        // The banners delegate is given the activity's root content view as its layout.
        ServiceManager.setBannersDelegateAndLayout((ViewGroup) findViewById(android.R.id.content), new BannersDelegateWrapperJni());
        LocationMgrServiceBridge locationMgrServiceBridge = DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
        locationMgrServiceBridge.setMainActivity(this);
        ServiceManager.setLocationMgrDelegate(locationMgrServiceBridge);
        ServiceManager.setRewardedAdsDelegate(new RewardedAdsDelegateWrapperJni());
        ServiceManager.setDynamicAppExpansionDelegate(new DynamicAppExpansionDelegateWrapperJni());
        ServiceManager.setWebViewDelegate(new WebViewDelegateWrapperJni());
        ServiceManager.setSocialGameDelegate(new SocialGameDelegateWrapper());

        // A null result is only logged and onCreate continues; later callbacks cope with a missing
        // ServiceManager through getAppLifeCycleMgr.
        if (ServiceManager.start(this, new StartupDelegateImpl(this)) == null) {
            Log.e(TAG, "the publishing SDK failed to start");
        }
    }

    /**
     * Null when ServiceManager has no instance, so each lifecycle callback checks before
     * forwarding.
     */
    private AppLifeCycleMgr getAppLifeCycleMgr() {
        ServiceManager serviceManager = ServiceManager.instance();
        return serviceManager == null ? null : serviceManager.getAppLifeCycleMgr();
    }

    // the engine's surface exists from the first frame drawn after the activity is resumed
    public void waitForSurfaceCreation() {
        try {
            // Returns at once after the first frame. On the UI thread before that frame, it would
            // block forever, because the frame callback that opens the latch runs on that same
            // thread.
            mSurfaceCreated.await();
        } catch (InterruptedException e) {
            // An interrupt is logged, and the method returns as if the wait had finished.
            Log.e(TAG, "waitForSurfaceCreation interrupted");
        }
    }

    // the mute alert of AudioManagerService, asked for from the engine's thread
    public void displayMuteAlert(final String title, final String message, final String ok, final String cancel, final String imageFilename) {
        // Both buttons have null listeners, so they only close the dialog and report no choice
        // back.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(Drawable.createFromPath(imageFilename))
                        .setPositiveButton(ok, null)
                        .setNegativeButton(cancel, null)
                        .show();
            }
        });
    }

    // the screen as the activity draws it, cut to the frame (in percent of the screen), drawn on the UI thread
    @Override
    public Bitmap takeScreenShot(final float originX, final float originY, final float width, final float height) {
        // The work is wrapped in a FutureTask so a caller on another thread can post it to the UI
        // thread and wait for the bitmap.
        FutureTask<Bitmap> screenShot = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                View view = getWindow().getDecorView();
                // The whole decor view is drawn into a full-size ARGB_8888 bitmap first, then
                // cropped.
                Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(screen));
                // Percent to pixels: on a 1080x1920 view, origin (10, 20) and size (50, 25) give x
                // 108, y 384, width 540, height 480. The origin rounds down and the size rounds
                // up.
                return Bitmap.createBitmap(screen, (int) (screen.getWidth() * originX / 100), (int) (screen.getHeight() * originY / 100),
                        (int) Math.ceil(screen.getWidth() * width / 100), (int) Math.ceil(screen.getHeight() * height / 100));
            }
        });
        // On the UI thread, runOnUiThread runs the task at once; from other threads it is queued
        // and get below waits for it.
        runOnUiThread(screenShot);
        try {
            // Any failure, such as a frame that reaches past the bitmap's edge, ends here and
            // returns null.
            return screenShot.get();
        } catch (Exception e) {
            Log.e(TAG, "takeScreenShot failed - " + e.getMessage());
            return null;
        }
    }

    // a tap on a local notification brings the game back with the notification's extras
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the one that launched
        // the activity.
        setIntent(intent);
        if (intent.hasExtra("notification_id")) {
            handleNotification(intent, 2);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The purchase service gets this activity on every start, before the SDK's lifecycle
        // manager is told.
        mInAppPurchaseService.activityStart(this);
        AppLifeCycleMgr appLifeCycleMgr = getAppLifeCycleMgr();
        if (appLifeCycleMgr != null) {
            appLifeCycleMgr.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInAppPurchaseService.activityResumes();
        AppLifeCycleMgr appLifeCycleMgr = getAppLifeCycleMgr();
        if (appLifeCycleMgr != null) {
            appLifeCycleMgr.onResume();
        }
        // back in the game: the notifications issued while it was away have been seen
        LocalNotificationService localNotificationService = DI.getRootInjector().getInstance(LocalNotificationService.class);
        // The counter is zeroed and the stored messages are cleared on every resume, the first one
        // included.
        localNotificationService.setNotificationsIssuedCounter(0);
        localNotificationService.getNotificationMessages().clear();
        // Posted on each resume. The first frame drawn opens the latch, and later posts find it
        // already open.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                mSurfaceCreated.countDown();
            }
        });
    }

    @Override
    protected void onPause() {
        // Pause, stop and destroy tell the SDK first and call super last, the reverse of start and
        // resume.
        AppLifeCycleMgr appLifeCycleMgr = getAppLifeCycleMgr();
        if (appLifeCycleMgr != null) {
            appLifeCycleMgr.onPaused();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        AppLifeCycleMgr appLifeCycleMgr = getAppLifeCycleMgr();
        if (appLifeCycleMgr != null) {
            appLifeCycleMgr.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppLifeCycleMgr appLifeCycleMgr = getAppLifeCycleMgr();
        if (appLifeCycleMgr != null) {
            appLifeCycleMgr.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, reaches the SDK's lifecycle manager and then
        // the social game service.
        super.onActivityResult(requestCode, resultCode, data);
        AppLifeCycleMgr appLifeCycleMgr = getAppLifeCycleMgr();
        if (appLifeCycleMgr != null) {
            appLifeCycleMgr.onActivityResult(requestCode, resultCode, data);
        }
        // the sign-in resolution and the achievements and leaderboards screens answer the social game
        ServiceManager serviceManager = ServiceManager.instance();
        if (serviceManager != null && serviceManager.getSocialGameService() != null) {
            serviceManager.getSocialGameService().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Recording continues only for the record request code, with a non-empty result that
        // PermissionsManager counts as granted; a denial does nothing here.
        if (requestCode == PermissionsManager.RECORD_REQUEST_CODE && grantResults.length > 0 && PermissionsManager.getInstance().hasGranted(grantResults)) {
            try {
                // A failure to start the recorder is only logged.
                DI.getRootInjector().getInstance(AudioRecorder.class).startAfterPermissions();
            } catch (IOException e) {
                Log.e(TAG, "the recording failed to start - " + e.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        AppLifeCycleMgr appLifeCycleMgr = getAppLifeCycleMgr();
        // When the SDK's lifecycle manager reports that it handled the press, the default back
        // behaviour of finishing the activity is skipped.
        if (appLifeCycleMgr != null && appLifeCycleMgr.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
