package com.xiaomi.nfc;

import android.os.IBinder;

/**
 * Holds only the remote binder, which asBinder returns unchanged.
 */
class IMiNfcAdapterProxy implements IMiNfcAdapter {
    private IBinder mRemote;

    IMiNfcAdapterProxy(IBinder remote) {
        this.mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }
}
