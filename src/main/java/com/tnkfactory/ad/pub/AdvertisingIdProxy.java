/*
 * Wraps a remote IBinder for the advertising ID service interface and both forwards incoming
 * transactions and makes outgoing ones. Each outgoing method obtains two Parcels, writes the
 * interface token and its arguments, calls remote.transact with a code from 1 to 4, and lets
 * reply.readException rethrow any remote failure before reading the result. onTransact accepts the
 * same four codes, checks the token, and answers by calling the matching outgoing method, so a
 * call made to this object is relayed to remote and its reply copied back. asBinder hands out
 * remote, not this object.
 */
package com.tnkfactory.ad.pub;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends Binder implements IInterface {
    /**
     * Target of every outgoing transaction; assigned once in the constructor.
     */
    public final IBinder remote;

    public AdvertisingIdProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Code 1: advertising ID 읽기
        if (code == 1) {
            // enforceInterface throws SecurityException when the caller's token differs, so
            // nothing is forwarded for a mismatched interface.
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");

            String adId = getAdvertisingId();
            reply.writeNoException();
            reply.writeString(adId);
            return true;
        }

        if (code == 2) {
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            // Any non-zero int reads as true, matching the 1 or 0 that updateTrackingPreference
            // writes.
            boolean limit = data.readInt() != 0;
            boolean trackingUpdated = updateTrackingPreference(limit);
            reply.writeNoException();
            reply.writeInt(trackingUpdated ? 1 : 0);
            return true;
        }
        if (code == 3) {
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            String adId = data.readString();
            String value = readFieldValue(adId);

            reply.writeNoException();
            reply.writeString(value);
            return true;
        }
        if (code == 4) {
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            String adId = data.readString();
            boolean limit = data.readInt() != 0;
            writeField(adId, limit);
            reply.writeNoException();
            return true;
        }
        // The reply carries the descriptor.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            return true;
        }
        // Codes other than 1 to 4 and INTERFACE_TRANSACTION fall through to Binder's default
        // handling.
        return super.onTransact(code, data, reply, flags);
    }

    private String readFieldValue(final String key) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            data.writeString(key);
            remote.transact(3, data, reply, 0);
            // readException throws if the remote side wrote an exception, so readString runs only
            // after a successful call.
            reply.readException();
            return reply.readString();
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact or
            // readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    private void writeField(final String key, final boolean b) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            data.writeString(key);
            data.writeInt(b ? 1 : 0);
            remote.transact(4, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends the flag as 1 or 0 under code 2 and returns true when the remote replies with a
     * non-zero int.
     */
    public final boolean updateTrackingPreference(final boolean limit) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            data.writeInt(limit ? 1 : 0);
            remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the interface token under code 1 and returns the string the remote writes back.
     */
    public final String getAdvertisingId() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            this.remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
