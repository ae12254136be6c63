/*
 * Binds to the Play services advertising id service and waits on a one-slot queue for the binder
 * that onServiceConnected delivers. It then sends one transaction, reads the id string from the
 * reply and unbinds.
 */
package com.sellevia.hypnosisandroid.feature.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the advertising id from Google Play services. Call it off the main thread; it throws
 * where Google Play services are not installed.
 */
public final class AdvertisingIdClient {

    public static final class AdInfo {
        private final String advertisingId;

        AdInfo(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        public String getId() {
            return advertisingId;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // ServiceConnection callbacks arrive on the main thread, so a blocking take there would
        // wait forever for a callback that can never run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // This throws NameNotFoundException when the package is absent, before any binding is
        // tried.
        context.getPackageManager().getPackageInfo("com.google.android.gms", 0);

        AdvertisingConnection connection = new AdvertisingConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // When bindService returns false no connection will arrive, so the code fails here instead
        // of waiting.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services connection failed");
        }
        try {
            // This blocks with no timeout until the service connects.
            IBinder binder = connection.queue.take();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1, data, reply, 0);
                // Any exception the remote side wrote into the reply is rethrown here, before the
                // id string is read.
                reply.readException();
                return new AdInfo(reply.readString());
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            // Unbinding in finally releases the connection on every path after a successful bind,
            // including failed reads and an interrupted wait.
            context.unbindService(connection);
        }
    }

    private static final class AdvertisingConnection implements ServiceConnection {
        /**
         * With capacity 1, offer drops any extra binder instead of blocking the main thread.
         */
        final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(1);

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            queue.offer(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
