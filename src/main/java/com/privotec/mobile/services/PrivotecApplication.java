/*
 * At process start, builds the app-wide Guice injector through DI with a module holding the
 * application context, then fills this object's injected fields.
 */
package com.privotec.mobile.services;

import android.support.multidex.MultiDexApplication;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.di.DIModule;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PrivotecApplication extends MultiDexApplication 
{
    @Inject
    ConfigurationService configurationService;
  
    @Override
    public void onCreate()
    {
      super.onCreate();
  
      try
      {
        Injector injector = DI.createInjector(new DIModule(getApplicationContext()));
        injector.injectMembers(this);
      }
      catch (Exception e)
      {
        // A failed injector is only logged, and only when logging is on; configurationService then
        // stays null.
        if (Cocos2dxActivity.LOG_ENABLE)
        {
          System.out.println("PrivotecApplication - Injector failed.");
        }
      }
    }
	
}
