// Stand-in for the StartApp 2 SDK AdDisplayListener (the 2.x one, without adNotDisplayed): how a show reports back.
package com.startapp.android.publish;

public interface AdDisplayListener {
    void adHidden(Ad ad);

    void adDisplayed(Ad ad);

    void adClicked(Ad ad);
}
