package com.xiaomi.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IMiNfcAdapter extends IInterface {

    public static abstract class Stub extends Binder implements IMiNfcAdapter {
        private static final String DESCRIPTOR = "com.xiaomi.nfc.IMiNfcAdapter";

        /**
         * A null binder gives null. A binder in this process that implements the interface is
         * returned as is; any other binder is wrapped in a proxy.
         */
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
    }
}
