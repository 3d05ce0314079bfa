/*
 * Client side of IMiNfcAdapter that marshals setConfig across a binder.
 */
package com.xiaomi.nfc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IMiNfcAdapterProxy implements IMiNfcAdapter {
    private IBinder mRemote;

    IMiNfcAdapterProxy(IBinder remote) {
        this.mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }

    @Override
    public int setConfig(String config) throws RemoteException {
        // Writes the token and then the string, then reads the exception marker and then the int,
        // mirroring Stub.onTransact; readException rethrows a remote failure, and finally recycles
        // both parcels either way.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(IMiNfcAdapter.Stub.DESCRIPTOR);
            data.writeString(config);
            mRemote.transact(IMiNfcAdapter.Stub.TRANSACTION_setConfig, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
