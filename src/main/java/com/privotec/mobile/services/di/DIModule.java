/*
 * Guice module built with the application Context. It binds ApplicationService to one instance
 * around that Context, the banner interface to PSDKBannersServiceWrapper, and the in-app purchase
 * base type to AmazonInAppPurchaseService.
 */
package com.privotec.mobile.services.di;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;

public class DIModule extends AbstractModule {

    private Context context;

    public DIModule(Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        bind(ApplicationService.class).toInstance(new ApplicationService(context));
        bind(IBannersServiceWrapper.class).to(PSDKBannersServiceWrapper.class);
        // Scoping the concrete class as a singleton makes requests for InAppPurchaseServiceBase
        // and for AmazonInAppPurchaseService share one object.
        bind(AmazonInAppPurchaseService.class).in(Singleton.class);
        bind(InAppPurchaseServiceBase.class).to(AmazonInAppPurchaseService.class);
    }
}
