/*
 * Runs the NfcCloudConfigUtils calls in the order a caller would, under Robolectric, and prints
 * after each call the cloud-config property, the config file and what the stub service was asked
 * to load. The setup turns NFC hardware on, adds an account named bob that the MID setting lists,
 * stores a cloud config string, and registers the stub under mi_nfc. Each printed line therefore
 * shows the state left by all calls before it.
 */
package com.miui.cloudconfig;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.SystemProperties;
import android.provider.Settings;

import com.xiaomi.nfc.IMiNfcAdapter;
import com.xiaomi.nfc.MiNfcService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The library used as a caller would: run with mvn -q test -Dtest=CloudConfigExample. Robolectric
 * and the stand-ins in stubs/ do the device's part.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigExample {
    private static final File CONFIG = new File("/data/nfc/libnfc-cloudTransit.conf");

    private final MiNfcService service = new MiNfcService();

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CONFIG.getParentFile().mkdirs();
        new File("/data/vendor/nfc").mkdirs();
        // Deleting the config first means the first print starts with the file absent, whatever an
        // earlier run left behind.
        CONFIG.delete();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        shadowOf(AccountManager.get(context)).addAccount(new Account("bob", "com.xiaomi"));
        // The MID setting is a comma-separated list, and bob has to appear in it for
        // enableCloudConfig to go ahead.
        Settings.Global.putString(context.getContentResolver(), "nfc_config_MID", "alice, bob");
        Settings.Global.putString(context.getContentResolver(), "nfc_config_NFC_CONFIG", "NFA_CLOUD=1");
        // Without this registration the loads would fail and each call would roll back.
        ShadowServiceManager.addBinderService("mi_nfc", IMiNfcAdapter.class, service);

        print("isNfcNormal", NfcCloudConfigUtils.isNfcNormal(context));
        print("enableCloudConfig", NfcCloudConfigUtils.enableCloudConfig(context));
        NfcCloudConfigUtils.closeCloudConfig(context);
        print("closeCloudConfig", "done");
        // Writing a non-empty local file after closeCloudConfig gives enableCloudConfigByLocal
        // something to load, because an empty or missing file makes it refuse.
        try (FileOutputStream out = new FileOutputStream(CONFIG)) {
            out.write("NFA_LOCAL=1".getBytes());
        }
        print("enableCloudConfigByLocal", NfcCloudConfigUtils.enableCloudConfigByLocal(context));
        NfcCloudConfigUtils.recoverTodefault(context);
        print("recoverTodefault", "done");
    }

    private void print(String call, Object result) throws Exception {
        // Quoting the content makes an empty file print as '' so it differs from a missing one.
        String config = CONFIG.exists() ? "'" + new String(Files.readAllBytes(CONFIG.toPath())) + "'" : "absent";
        System.out.println(call + " -> " + result + "; mode " + SystemProperties.get("persist.nfc.cloud.config", "")
                + "; config file " + config + "; service asked to load " + service.loadedConfigs);
    }
}
