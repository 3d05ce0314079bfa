package com.xiaomi.nfc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's mi_nfc system service, which is part of the device and not of this
 * project. It notes each config name it is asked to load and answers 0 (loaded). Under
 * Robolectric it is registered with
 * ShadowServiceManager.addBinderService("mi_nfc", IMiNfcAdapter.class, service).
 */
public class MiNfcService extends IMiNfcAdapter.Stub {
    public final List<String> loadedConfigs = new ArrayList<String>();

    @Override
    public int setConfig(String config) {
        loadedConfigs.add(config);
        return 0;
    }
}
