package com.privotec.mobile.acs.services;

import android.app.Activity;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class VideoPlayerService {
    
    @Inject
    ApplicationService applicationService;
    Activity mainActivity;
    Class<? extends Activity> playerActivityClass;
    
    public void initAndPlay(String filepath) {
        
    }
    
    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }
    
    public void setPlayerActivityClass(Class<? extends Activity> claz) {
        playerActivityClass = claz;
    }

}
