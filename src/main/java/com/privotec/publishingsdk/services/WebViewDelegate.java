/*
 * Callbacks for a web view asking for a named sound and for the end of its start animation.
 */
package com.privotec.publishingsdk.services;

public interface WebViewDelegate {
    public void onPlaySound(String soundName);
    public void onStartAnimationEnded();
}
