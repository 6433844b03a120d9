// Stand-in for cocos2d-x's Cocos2dxActivity (the game engine, not rebuilt here): an Activity that loads the game's native library.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Only loads the native library; the engine's activity also builds its OpenGL view.
 */
public class Cocos2dxActivity extends Activity {
    private static final String TAG = Cocos2dxActivity.class.getSimpleName();

    public static boolean LOG_ENABLE = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String libName = info.metaData.getString("android.app.lib_name");
            System.loadLibrary(libName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no meta-data android.app.lib_name - " + e.getMessage());
        }
    }
}
