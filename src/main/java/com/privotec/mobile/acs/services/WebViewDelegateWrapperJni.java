package com.privotec.mobile.acs.services;

import com.privotec.publishingsdk.services.WebViewDelegate;

// tells the game what the promotion page and the app shelf ask of it: a sound to play, the end of their start animation
public class WebViewDelegateWrapperJni implements WebViewDelegate
{
	@Override
	public native void onPlaySound(String soundName);

	@Override
	public native void onStartAnimationEnded();
}
