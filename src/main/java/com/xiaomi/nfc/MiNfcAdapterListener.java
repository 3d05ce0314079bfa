package com.xiaomi.nfc;

import android.se.omapi.SEService;

class MiNfcAdapterListener implements SEService.OnConnectedListener{

    final MiNfcAdapter mAdapter;

    MiNfcAdapterListener(MiNfcAdapter mNfcEeAdapter) {
        mAdapter = mNfcEeAdapter;
    }

    @Override
    public void onConnected() {
    }

}
