// Stand-in for the Millennial Media 5 SDK MMInterstitial: no ad network here; a fetch answers with a fill, a display launches and closes the overlay.
package com.millennialmedia.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MMInterstitial implements MMAd {
    private String mApid;
    private MMRequest mRequest;
    private RequestListener mListener;

    public MMInterstitial(Activity activity) {
    }

    public void setApid(String apid) {
        mApid = apid;
    }

    public void setMMRequest(MMRequest request) {
        mRequest = request;
    }

    public void setListener(RequestListener listener) {
        mListener = listener;
    }

    // The listener is read when the answer arrives, so one set just after fetch() still hears it.
    public void fetch() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.requestCompleted(MMInterstitial.this);
                }
            }
        });
    }

    public void display() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.MMAdOverlayLaunched(MMInterstitial.this);
                }
            }
        });
        handler.post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.MMAdOverlayClosed(MMInterstitial.this);
                }
            }
        });
    }
}
