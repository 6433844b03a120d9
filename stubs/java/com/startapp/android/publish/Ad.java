// Stand-in for the StartApp 2 SDK Ad: the ad a StartApp listener is told about.
package com.startapp.android.publish;

public abstract class Ad {
}
