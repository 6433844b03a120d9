// Stand-in for the AppLovin 6 SDK AppLovinAd: a loaded ad, passed back to render or show it.
package com.applovin.sdk;

public interface AppLovinAd {
}
