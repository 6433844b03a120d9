/*
 * Implements the SDK's BannersDelegate natively: banner shown, hidden, failed and
 * configuration-update events go straight to native code.
 */
package com.privotec.mobile.services;

import com.privotec.publishingsdk.services.BannersDelegate;

public class BannersDelegateWrapperJni implements BannersDelegate
{
	@Override
	public native void onBannerShown();

	@Override
	public native void onBannerHidden();

	@Override
	public native void onBannerConfigurationUpdate();

	@Override
	public native void onBannerFailed();
}
