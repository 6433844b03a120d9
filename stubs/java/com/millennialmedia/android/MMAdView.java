// Stand-in for the Millennial Media 5 SDK MMAdView: a plain View; no ad network here, a request answers with a fill.
package com.millennialmedia.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * getAd() always posts requestCompleted and never requestFailed, which the Millennial SDK can
 * report; the apid, request and size set here are stored but never read.
 */
public class MMAdView extends View implements MMAd {
    private String mApid;
    private MMRequest mRequest;
    private int mAdWidth;
    private int mAdHeight;
    private RequestListener mListener;

    public MMAdView(Activity activity) {
        super(activity);
    }

    public void setApid(String apid) {
        mApid = apid;
    }

    public void setMMRequest(MMRequest request) {
        mRequest = request;
    }

    public void setWidth(int width) {
        mAdWidth = width;
    }

    public void setHeight(int height) {
        mAdHeight = height;
    }

    public void setListener(RequestListener listener) {
        mListener = listener;
    }

    public void getAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.requestCompleted(MMAdView.this);
                }
            }
        });
    }
}
