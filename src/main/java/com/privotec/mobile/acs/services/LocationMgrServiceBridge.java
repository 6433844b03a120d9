/*
 * Connects the app to the publishing SDK's location manager in both directions. Outgoing calls
 * look up the LocationMgr through the ServiceManager singleton on every call. When either is
 * missing they return false or 0, so callers get a value instead of an exception. Incoming
 * LocationMgrDelegate callbacks are each passed on through a new LocationMgrDelegateWrapperJni
 * instance, with SDK errors turned into strings. A close of the moreApps location also notifies
 * the main activity first.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.AppShelfService;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

@Singleton
public class LocationMgrServiceBridge implements LocationMgrDelegate {
    private BaseActivity mainActivity;
    
    /**
     * Returns null when the ServiceManager has not been created.
     */
    private LocationMgr getLocationMgrService() {
        ServiceManager serviceManager = ServiceManager.instance();
        if(serviceManager != null) {
            return serviceManager.getLocationMgr();
        }
        
        return null;
    }
    
    public void enable(boolean enable) {
        LocationMgr locationMgrService = this.getLocationMgrService();
        if(locationMgrService != null) {
            locationMgrService.enable(enable);
        } 
    }

    public boolean isLocationConfigured(String location) {
        LocationMgr locationMgrService = this.getLocationMgrService();
        if(locationMgrService != null) {
            return locationMgrService.isLocationConfigured(location);
        }
        
        return false;
    }

    /**
     * 0 is also the result when no location manager is available.
     */
    public long isLocationReady(String location) {
        LocationMgr locationMgrService = this.getLocationMgrService();
        if(locationMgrService != null) {
            return locationMgrService.isLocationReady(location);
        }
        
        return 0;
    }

    /**
     * As with isLocationReady, 0 is returned when no location manager is available.
     */
    public long show(String location) {
        LocationMgr locationMgrService = this.getLocationMgrService();
        if(locationMgrService != null) {
            return locationMgrService.show(location);
        }
        
        return 0;
    }


    @Override
    public void onConfigurationLoaded() {
        LocationMgrDelegateWrapperJni jniWrap = new LocationMgrDelegateWrapperJni();
        jniWrap.onConfigurationLoaded();    
    }
    
    @Override
    public void onLocationLoaded(String locationName, long handle) {
        LocationMgrDelegateWrapperJni jniWrap = new LocationMgrDelegateWrapperJni();
        jniWrap.onLocationLoaded(locationName, handle); 
    }
    
    @Override
    public void onLocationFailed(String locationName, PublishingSDKErrors error) {
        LocationMgrDelegateWrapperJni jniWrap = new LocationMgrDelegateWrapperJni();
        // The error is passed as its toString text rather than as the SDK type.
        jniWrap.onLocationFailed(locationName, error.toString());    
    }
    
    @Override
    public void onShown(String locationName, long handle) {
        LocationMgrDelegateWrapperJni jniWrap = new LocationMgrDelegateWrapperJni();
        jniWrap.onLocationShown(locationName, handle);  
    }
    
    @Override
    public void onShowFailed(String locationName, long handle) {
        LocationMgrDelegateWrapperJni jniWrap = new LocationMgrDelegateWrapperJni();
        jniWrap.onLocationShowFailed(locationName, handle);  
    }
    
    @Override
    public void onClosed(String locationName, long handle) {
        // Matched case-insensitively. The activity callback runs only if setMainActivity supplied
        // an activity, and the wrapper is told of every close either way.
        if(locationName.equalsIgnoreCase("moreApps")) {
            if(mainActivity != null) {
                mainActivity.onAppshelfClosed();
            }
        }
        LocationMgrDelegateWrapperJni jniWrap = new LocationMgrDelegateWrapperJni();
        jniWrap.onLocationClosed(locationName, handle);  
    }

    public void setMainActivity(BaseActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
    
    /**
     * Returns an empty string rather than null when the ServiceManager or the app-shelf service is
     * missing; otherwise it returns whatever the service returns.
     */
    public String getHouseAdsConfiguration() {
        String houseAds = "";
        ServiceManager serviceManager = ServiceManager.instance();
        if(serviceManager != null) {
            AppShelfService svc = serviceManager.getAppShelfService();
            
            if (svc != null) {
                houseAds = svc.getHouseAdsConfiguration();
            }
        }
        
        return houseAds;

    }
}
