/*
 * Looks up the "mi_nfc" system service and forwards setConfig to it through the IMiNfcAdapter
 * binder interface.
 */
package com.xiaomi.nfc;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.se.omapi.SEService;

public final class MiNfcAdapter{

    private static final String NFC_ADAPTER = "mi_nfc";

    private final SEService.OnConnectedListener mListener = new MiNfcAdapterListener(this);

    private Context mContext;
    private IMiNfcAdapter mMiNfcAdapter;

    private IMiNfcAdapter getServiceInterface(){
        // ServiceManager gives null when no service has this name, and the constructor turns that
        // null into an exception.
        IBinder nfcAdapterBinder = ServiceManager.getService(NFC_ADAPTER);
        if(nfcAdapterBinder == null)
            return null;
        return IMiNfcAdapter.Stub.asInterface(nfcAdapterBinder);
    }

    public MiNfcAdapter(Context context) {
        mContext = context;
        mMiNfcAdapter = getServiceInterface();
        // Because of this throw, every constructed instance holds a non-null interface, so
        // setConfig needs no null check.
        if(mMiNfcAdapter==null)
            throw new UnsupportedOperationException("Doesn't support MI NFC APIs");
    }

    /**
     * Asks the mi_nfc service to load the named config and returns its status.
     */
    public int setConfig(String config) throws RemoteException {
        return mMiNfcAdapter.setConfig(config);
    }

}
