/*
 * Gets the advertising id and the limit-ad-tracking flag by binding to the Play services
 * advertising id service and talking to its binder through raw parcels. getAdvertisingIdInfo
 * checks that the services package is installed, binds, and waits up to ten seconds for the binder
 * to arrive through a one-slot queue. It then runs two transactions and unbinds on every path
 * after a successful bind. Any failure reaches the caller as an exception.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Reads the advertising id from Google Play services' advertising id service. Blocking: call it off the main thread.
public class AdvertisingIdClient {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static final class AdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Activity activity) throws Exception {
        // Service connection callbacks are delivered on the main thread, so a wait on the queue
        // from that thread could never be answered and would always time out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("cannot be called from the main thread");
        }

        // Throws NameNotFoundException when the Play services package is absent, which ends the
        // call before any bind.
        activity.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

        // With capacity one, the first binder offered is kept; offer drops any later one instead
        // of blocking the main thread.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION).setPackage(GMS_PACKAGE);
        if (!activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("advertising id service not available");
        }
        try {
            // A null result means no connection arrived within 10 seconds.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IllegalStateException("advertising id service did not connect");
            }
            // Transaction 1 is read as the id string and transaction 2 as the limit-tracking flag,
            // in AdInfo's constructor order.
            return new AdInfo(transactString(binder, 1), transactBoolean(binder, 2));
        } finally {
            // Runs on success, timeout and remote error alike, so the binding never outlives this
            // call.
            activity.unbindService(connection);
        }
    }

    private static Parcel transact(IBinder binder, int code, boolean withArgument) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_INTERFACE);
            // Only the boolean query writes this extra int of 1.
            if (withArgument) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            // A remote exception reported by the service is rethrown here, before any value is
            // read.
            reply.readException();
            // The reply is returned unrecycled, so the caller owns it; both typed helpers recycle
            // it in their finally blocks.
            return reply;
        } finally {
            data.recycle();
        }
    }

    private static String transactString(IBinder binder, int code) throws Exception {
        Parcel reply = transact(binder, code, false);
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }

    private static boolean transactBoolean(IBinder binder, int code) throws Exception {
        Parcel reply = transact(binder, code, true);
        try {
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
        }
    }
}
