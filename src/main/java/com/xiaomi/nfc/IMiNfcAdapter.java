/*
 * Binder contract for a single call, setConfig(String), which returns an int status. Stub serves
 * incoming calls, and asInterface returns the local object in the same process or wraps a remote
 * binder in IMiNfcAdapterProxy.
 */
package com.xiaomi.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMiNfcAdapter extends IInterface {

    public static abstract class Stub extends Binder implements IMiNfcAdapter {
        static final String DESCRIPTOR = "com.xiaomi.nfc.IMiNfcAdapter";
        /**
         * The proxy sends this same code; onTransact hands any other code to Binder's default
         * handling.
         */
        static final int TRANSACTION_setConfig = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IMiNfcAdapter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IMiNfcAdapter)) {
                return new IMiNfcAdapterProxy(obj);
            }
            return (IMiNfcAdapter) iin;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_setConfig) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the token and then the string, in the order the proxy writes them, then
            // replies with a no-exception marker followed by the status.
            data.enforceInterface(DESCRIPTOR);
            int status = setConfig(data.readString());
            reply.writeNoException();
            reply.writeInt(status);
            return true;
        }
    }

    int setConfig(String config) throws RemoteException;
}
