/*
 * Launches a player activity to play a file. setMainActivity and setPlayerActivityClass must both
 * be called before initAndPlay, which passes the path in the EXTRA_FILEPATH extra.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class VideoPlayerService {
    
    @Inject
    ApplicationService applicationService;
    Activity mainActivity;
    Class<? extends Activity> playerActivityClass;
    public static final String EXTRA_FILEPATH = "filepath";
    
    public void initAndPlay(String filepath) {
        Intent intent = new Intent(mainActivity, playerActivityClass);
        intent.putExtra(EXTRA_FILEPATH, filepath);
        mainActivity.startActivity(intent);
    }
    
    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }
    
    public void setPlayerActivityClass(Class<? extends Activity> claz) {
        playerActivityClass = claz;
    }

}
