package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.Set;

// A source of pop-ups that the LocationMgr shows at its locations, with the appearance counters the LocationMgr keeps per source.
public abstract class Source extends AppLifeCycleDelegate {

	// False when the source can not show (e.g. not configured).
	protected boolean mEnabled = true;

	// True until the source handled its first configuration fetch.
	protected Boolean mFirstConfigurationFetched = Boolean.TRUE;

	// Holds the connectivity state, shared with the source's ads services.
	protected boolean[] mConnectivity;

	private int mFirstDisplayAtSession = 1;
	private int mConfiguredNumOfAppearancesInSession = Integer.MAX_VALUE;
	private int mTotalNumOfAppearancesInSession = 0;

	public Source(PublishingSDKAppInfo appInfo) {
		mConnectivity = new boolean[] { Utils.isNetworkAvailable(appInfo.getActivity()) };
	}

	public abstract boolean close();
	public abstract void enable(boolean enable);
	public abstract boolean isClosedByBackButton();
	public abstract boolean isLocationReady(String location);
	public abstract void setLocation(String location);
	public abstract boolean show(String location);

	public void clearLocations() {
	}

	// The locations the source keeps itself, null when it keeps none.
	public Set<String> getLocations() {
		return null;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setFirstDisplayAtSession(int firstDisplayAtSession) {
		mFirstDisplayAtSession = firstDisplayAtSession;
	}

	public int getFirstDisplayAtSession() {
		return mFirstDisplayAtSession;
	}

	public void setConfiguredNumOfAppearancesInSession(int numOfAppearancesInSession) {
		mConfiguredNumOfAppearancesInSession = numOfAppearancesInSession;
	}

	public int getConfiguredNumOfAppearancesInSession() {
		return mConfiguredNumOfAppearancesInSession;
	}

	public int getTotalNumOfAppearancesInSession() {
		return mTotalNumOfAppearancesInSession;
	}

	public void incrementTotalNumOfAppearancesInSession() {
		++mTotalNumOfAppearancesInSession;
	}

	public void resetTotalNumOfAppearancesInSession() {
		mTotalNumOfAppearancesInSession = 0;
	}
}
