/*
 * Implements ExternalConfigurationService by forwarding each query to the configuration service
 * held by the ServiceManager singleton, looking that service up again on every call.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

@Singleton
public class ExternalConfigurationMgrBridge implements ExternalConfigurationService {
    /**
     * Returns null when no ServiceManager instance exists; the two overrides call through without
     * a check, so they require one.
     */
    private ExternalConfigurationService getExternalConfigurationMgrService() {
        ServiceManager serviceManager = ServiceManager.instance();
        if(serviceManager != null) {
            return serviceManager.getExtConfiguration();
        }
        
        return null;
    }
    
    @Override
    public boolean isBuyMePopupEnabled() {
        return getExternalConfigurationMgrService().isBuyMePopupEnabled();
    }

    @Override
    public boolean isRateMePopupEnabled() {
        return getExternalConfigurationMgrService().isRateMePopupEnabled();
    }
}
