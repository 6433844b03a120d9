/*
 * Answers every Source query with false and ignores enable and setLocation. As a result, isEnabled
 * keeps the base value true while isLocationReady and show never succeed.
 */
package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

// The "none" source: a location mapped to it never shows.
public class None extends Source {

	public None(PublishingSDKAppInfo appInfo) {
		super(appInfo);
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public void enable(boolean enable) {
	}

	@Override
	public boolean isClosedByBackButton() {
		return false;
	}

	@Override
	public boolean isLocationReady(String location) {
		return false;
	}

	@Override
	public void setLocation(String location) {
	}

	@Override
	public boolean show(String location) {
		return false;
	}
}
