// Stand-in for cocos2d-x's Cocos2dxHelper (the game engine, not rebuilt here): its sound effects are logged, not played.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
    private static final String TAG = Cocos2dxHelper.class.getSimpleName();

    private static int sEffectId = 0;

    // returns the id of the effect played
    public static int playEffectWithPitch(String path, float pitch, float pan, float gain, int loop) {
        Log.d(TAG, "playEffectWithPitch " + path + " pitch " + pitch + " pan " + pan + " gain " + gain + " loop " + loop);
        return ++sEffectId;
    }
}
