/*
 * Native callbacks for the social game service: connection success or failure, and the connect,
 * achievements and leaderboard screens opening and closing.
 */
package com.privotec.mobile.services;

public class SocialGameDelegateWrapperJni {
    public native void socialServiceConnected();
    public native void connectionFailed(String error);
    public native void connectDialogWillShow();
    public native void connectDialogDidClose();
    public native void achievementsWillShow();
    public native void achievementsDidClose(boolean showUserSettings);
    public native void leaderboardWillShow();
    public native void leaderboardDidClose(boolean showUserSettings);
}
