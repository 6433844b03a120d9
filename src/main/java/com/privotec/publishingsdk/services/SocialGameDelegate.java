/*
 * Callbacks around the social game screens: achievements, leaderboard or connect dialog about to
 * show or closed, with whether a connection was made, plus a connection success or a failure with
 * its error text.
 */
package com.privotec.publishingsdk.services;

public interface SocialGameDelegate {
    public void achievementsWillShow();
    public void leaderboardWillShow();
    public void connectDialogWillShow();
    public void achievementsDidClose(boolean didConnect);
    public void leaderboardDidClose(boolean didConnect);
    public void connectDialogDidClose();
    public void socialServiceConnected();
    public void connectionFailed(String error);
}
