package com.privotec.mpandroid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Choreographer;
import android.view.ViewGroup;

import com.privotec.mobile.acs.services.BaseActivity;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.RewardedAdsDelegateWrapperJni;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.XmlService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.BannersDelegateWrapperJni;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mobile.services.StartupDelegateImpl;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.concurrent.CountDownLatch;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    private final CountDownLatch mSurfaceCreated = new CountDownLatch(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DI.getRootInjector().getInstance(KeyValueStorage.class).setMainActivity(this);
        DI.getRootInjector().getInstance(RepositoryService.class).setMainActivity(this);
        DI.getRootInjector().getInstance(S3Service.class).setMainActivity(this);
        DI.getRootInjector().getInstance(UtilsService.class).setMainActivity(this);
        XmlService.setMainActivity(this);
        DI.getRootInjector().getInstance(PSDKBannersServiceWrapper.class).init(this);
        ServiceManager.setBannersDelegateAndLayout((ViewGroup) findViewById(android.R.id.content), new BannersDelegateWrapperJni());
        LocationMgrServiceBridge locationMgrServiceBridge = DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
        locationMgrServiceBridge.setMainActivity(this);
        ServiceManager.setLocationMgrDelegate(locationMgrServiceBridge);
        ServiceManager.setRewardedAdsDelegate(new RewardedAdsDelegateWrapperJni());
        DI.getRootInjector().getInstance(CameraService.class).setMainActivity(this);

        if (ServiceManager.start(this, new StartupDelegateImpl(this)) == null) {
            Log.e(TAG, "the publishing SDK failed to start");
        }
    }

    private AppLifeCycleMgr getAppLifeCycleMgr() {
        ServiceManager serviceManager = ServiceManager.instance();
        return serviceManager == null ? null : serviceManager.getAppLifeCycleMgr();
    }

    // the engine's surface exists from the first frame drawn after the activity is resumed
    public void waitForSurfaceCreation() {
        try {
            mSurfaceCreated.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "waitForSurfaceCreation interrupted");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLifeCycleMgr appLifeCycleMgr = getAppLifeCycleMgr();
        if (appLifeCycleMgr != null) {
            appLifeCycleMgr.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLifeCycleMgr appLifeCycleMgr = getAppLifeCycleMgr();
        if (appLifeCycleMgr != null) {
            appLifeCycleMgr.onResume();
        }
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                mSurfaceCreated.countDown();
            }
        });
    }

    @Override
    protected void onPause() {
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
        super.onActivityResult(requestCode, resultCode, data);
        AppLifeCycleMgr appLifeCycleMgr = getAppLifeCycleMgr();
        if (appLifeCycleMgr != null) {
            appLifeCycleMgr.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        AppLifeCycleMgr appLifeCycleMgr = getAppLifeCycleMgr();
        if (appLifeCycleMgr != null && appLifeCycleMgr.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
