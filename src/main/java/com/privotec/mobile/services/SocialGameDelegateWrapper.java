/*
 * Receives the publishing SDK's social game callbacks and passes each one, with its arguments
 * unchanged, to a single SocialGameDelegateWrapperJni object created along with this wrapper; no
 * state is kept here.
 */
package com.privotec.mobile.services;

import com.privotec.publishingsdk.services.SocialGameDelegate;

public class SocialGameDelegateWrapper implements SocialGameDelegate
{
	/**
	 * Package-visible and set in the constructor; every callback relies on it being non-null.
	 */
	SocialGameDelegateWrapperJni gSDelegate = null;
	
	public SocialGameDelegateWrapper()
	{
		gSDelegate = new SocialGameDelegateWrapperJni();
	}
	
	@Override
	public void socialServiceConnected()
	{
		gSDelegate.socialServiceConnected();
	}

	@Override
	public void connectionFailed(String error)
	{
		gSDelegate.connectionFailed(error);
	}

	@Override
	public void connectDialogWillShow()
	{
		gSDelegate.connectDialogWillShow();
	}

	@Override
	public void connectDialogDidClose()
	{
		gSDelegate.connectDialogDidClose();
	}

	@Override
	public void achievementsWillShow()
	{
		gSDelegate.achievementsWillShow();
	}

	@Override
	public void achievementsDidClose(boolean showUserSettings)
	{
		gSDelegate.achievementsDidClose(showUserSettings);
	}

	@Override
	public void leaderboardWillShow()
	{
		gSDelegate.leaderboardWillShow();
	}

	@Override
	public void leaderboardDidClose(boolean showUserSettings)
	{
		gSDelegate.leaderboardDidClose(showUserSettings);	
	}

}
