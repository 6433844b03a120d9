/*
 * Implements the SDK's DynamicAppExpansionDelegate with native methods, so its load-finished,
 * load-failed and progress callbacks for named content go straight to native code.
 */
package com.privotec.mobile.acs.services;

import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LoadingStatus;

import java.util.List;

// The engine's side of the dynamic app expansion's events
public class DynamicAppExpansionDelegateWrapperJni implements DynamicAppExpansionDelegate
{
	@Override
	public native void contentDidLoad(List<String> names);

	@Override
	public native void contentFailedToLoad(List<String> names, LoadingStatus status);

	@Override
	public native void contentLoadProgressUpdate(List<String> names, int loaded);
}
