// Stand-in for the Fyber 8 SDK entry point Fyber: no ad network here; starting it keeps the app id and token.
package com.fyber;

import android.app.Activity;

public class Fyber {
    private final String mAppId;
    private String mSecurityToken;

    public static class Settings {
    }

    private Fyber(String appId) {
        mAppId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId);
    }

    public Fyber withSecurityToken(String securityToken) {
        mSecurityToken = securityToken;
        return this;
    }

    public Settings start() {
        return new Settings();
    }
}
