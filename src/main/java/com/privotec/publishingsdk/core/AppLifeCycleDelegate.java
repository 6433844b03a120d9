/*
 * Base class whose lifecycle hooks all do nothing by default. The two boolean hooks return false,
 * meaning the event was not handled.
 */
package com.privotec.publishingsdk.core;

import android.content.Intent;

public abstract class AppLifeCycleDelegate {
	public void onResume(AppLifeCycleResumeState stateResume) { }

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

    public boolean onBackPressed() {
        return false;
    }
	public void onPaused() { }
	public void onStart() { }
	public void onStop() { }
	public void onDestroy() { }

}
