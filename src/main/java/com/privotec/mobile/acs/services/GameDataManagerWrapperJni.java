/*
 * Declares native methods that store and read named integer scores, check whether a score exists
 * and read the current level.
 */
package com.privotec.mobile.acs.services;

public class GameDataManagerWrapperJni {
    public native void setScore(String scoreName, int score);
    public native int getScore(String scoreName);
    public native int getLevel();
    public native boolean scoreExists(String scoreName);
}
