/*
 * Implements the SDK's RewardedAdsDelegate with native methods, forwarding ad readiness, reward
 * decisions and show/close events straight to native code.
 */
package com.privotec.mobile.acs.services;

import com.privotec.publishingsdk.services.RewardedAdsDelegate;

public class RewardedAdsDelegateWrapperJni implements RewardedAdsDelegate
{
	@Override
	public native void adIsNotReady();

	@Override
	public native void adIsReady();

	@Override
	public native void adShouldReward();

	@Override
	public native void adShouldNotReward();

	@Override
	public native void adWillShow();

	@Override
	public native void adDidClose();
}
