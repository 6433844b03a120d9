// Stand-in for Google Play services' GoogleApiClient (the Play Games sign-in): no Google server here; a connect answers
// on the main looper: connected while the device has a network, else failed with NETWORK_ERROR.
package com.google.android.gms.common.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

/**
 * Whether a connect succeeds rests only on whether the device has a connected network, unlike Play
 * services, which signs in through its own service.
 */
public class GoogleApiClient {
    private static final String TAG = "GoogleApiClient";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private ConnectionCallbacks mConnectionCallbacks;
        private OnConnectionFailedListener mOnConnectionFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The argument is ignored, unlike the SDK, whose builder takes Api and Scope objects and
         * needs at least one API added.
         */
        public Builder addApi(String api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        /**
         * Only the last callbacks object is kept, unlike the SDK, which registers each one added.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mOnConnectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final ConnectionCallbacks mConnectionCallbacks;
    private final OnConnectionFailedListener mOnConnectionFailedListener;
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mOnConnectionFailedListener = builder.mOnConnectionFailedListener;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnecting || mConnected) {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network != null && network.isConnected()) {
                    mConnected = true;
                    Log.d(TAG, "connected");
                    mConnectionCallbacks.onConnected(null);
                } else {
                    Log.d(TAG, "connection failed: no network");
                    mOnConnectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
