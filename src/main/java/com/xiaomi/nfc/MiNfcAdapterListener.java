/*
 * SEService connection listener tied to a MiNfcAdapter; its onConnected callback does nothing.
 */
package com.xiaomi.nfc;

import android.se.omapi.SEService;

class MiNfcAdapterListener implements SEService.OnConnectedListener{

    final MiNfcAdapter mAdapter;

    MiNfcAdapterListener(MiNfcAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void onConnected() {
    }

}
