/*
 * Checks NfcCloudConfigUtils against Robolectric shadows and the stub mi_nfc service. Each test
 * sets the NFC hardware and state, the cloud-data settings, the accounts and the files, then
 * asserts the return code, the persist.nfc.cloud.config property and which files exist. In these
 * tests the calls return 0 on success, 255 when a precondition is not met, and 17 when loading
 * fails and everything is rolled back. The property reads 1 after a cloud enable, 5 after a local
 * one and 0 after a rollback.
 */
package com.miui.cloudconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class NfcCloudConfigUtilsTest {
    private static final File CONFIG = new File("/data/nfc/libnfc-cloudTransit.conf");
    /**
     * The vendor copy is asserted separately because rollback and the switch to cloud mode must
     * remove it as well as the data copy.
     */
    private static final File VENDOR_CONFIG = new File("/data/vendor/nfc/libnfc-cloudTransit.conf");

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        CONFIG.getParentFile().mkdirs();
        VENDOR_CONFIG.getParentFile().mkdirs();
        CONFIG.delete();
        VENDOR_CONFIG.delete();
        // Each test starts with mode 0 and no config files, so its assertions see only what that
        // test did.
        SystemProperties.set("persist.nfc.cloud.config", "0");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        setNfc(true, true);
    }

    private void setNfc(boolean hardware, boolean enabled) {
        ShadowNfcAdapter.setNfcHardwareExists(hardware);
        if (hardware) {
            shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(enabled);
        }
    }

    /**
     * The account type is com.xiaomi, and the account name must appear in the MID list. The cloud
     * string ends in a newline so that the tests can check it is written byte for byte.
     */
    private void setCloud(String account, String mids) {
        shadowOf(AccountManager.get(context)).addAccount(new Account(account, "com.xiaomi"));
        Settings.Global.putString(context.getContentResolver(), "nfc_config_MID", mids);
        Settings.Global.putString(context.getContentResolver(), "nfc_config_NFC_CONFIG", "NFA_CONFIG=1\n");
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }

    private static String mode() {
        return SystemProperties.get("persist.nfc.cloud.config", "");
    }

    /**
     * Rollback means mode 0 with both the data and the vendor copies removed.
     */
    private static void assertRolledBack() {
        assertEquals("0", mode());
        assertFalse(CONFIG.exists());
        assertFalse(VENDOR_CONFIG.exists());
    }

    /**
     * A fresh service per test makes loadedConfigs count only that test's loads.
     */
    private static MiNfcService registerService() {
        MiNfcService service = new MiNfcService();
        ShadowServiceManager.addBinderService("mi_nfc", IMiNfcAdapter.class, service);
        return service;
    }

    @Test
    public void isNfcNormalNeedsAdapterAndNfcOn() {
        assertTrue(NfcCloudConfigUtils.isNfcNormal(context));
        setNfc(true, false);
        assertFalse(NfcCloudConfigUtils.isNfcNormal(context));
        setNfc(false, false);
        assertFalse(NfcCloudConfigUtils.isNfcNormal(context));
    }

    @Test
    public void enableCloudConfigRefusesWithoutListedAccount() {
        Settings.Global.putString(context.getContentResolver(), "nfc_config_MID", "alice, bob");
        // With no account at all, the MID list alone is not enough, so the call gives 255.
        assertEquals(255, NfcCloudConfigUtils.enableCloudConfig(context));
        setCloud("carol", "alice, bob");
        // carol is an account but is not in the list, so the call still gives 255 and writes
        // nothing.
        assertEquals(255, NfcCloudConfigUtils.enableCloudConfig(context));
        assertFalse(CONFIG.exists());
        assertEquals("0", mode());
    }

    @Test
    public void enableCloudConfigWritesCloudStringAndLoadsIt() throws Exception {
        MiNfcService service = registerService();
        setCloud("bob", "alice, bob");
        assertEquals(0, NfcCloudConfigUtils.enableCloudConfig(context));
        // The file holds the cloud string exactly, trailing newline included.
        assertEquals("NFA_CONFIG=1\n", new String(Files.readAllBytes(CONFIG.toPath())));
        assertEquals("1", mode());
        // The service is asked to load the name CloudControl, not a file path.
        assertEquals(Arrays.asList("CloudControl"), service.loadedConfigs);
    }

    @Test
    public void enableCloudConfigRollsBackWhenNfcIsOff() {
        registerService();
        setCloud("bob", "alice, bob");
        setNfc(true, false);
        // With NFC off the call returns 17, and afterwards the mode and files are back to default.
        assertEquals(17, NfcCloudConfigUtils.enableCloudConfig(context));
        assertRolledBack();
    }

    @Test
    public void enableCloudConfigLeavesLocalModeFirst() throws Exception {
        registerService();
        setCloud("bob", "bob");
        // Mode 5 and a vendor copy imitate an earlier local enable: enabling cloud must turn mode
        // 5 into 1 and delete the vendor file.
        SystemProperties.set("persist.nfc.cloud.config", "5");
        write(VENDOR_CONFIG, "local");
        assertEquals(0, NfcCloudConfigUtils.enableCloudConfig(context));
        assertEquals("1", mode());
        assertFalse(VENDOR_CONFIG.exists());
    }

    @Test
    public void enableCloudConfigByLocalNeedsFileAndNoCloudMode() throws Exception {
        SystemProperties.set("persist.nfc.cloud.config", "1");
        // In mode 1 a local enable returns 0 and leaves the mode at 1, even though no file exists.
        assertEquals(0, NfcCloudConfigUtils.enableCloudConfigByLocal(context));
        assertEquals("1", mode());
        SystemProperties.set("persist.nfc.cloud.config", "0");
        // In mode 0 with no file, the call gives 255.
        assertEquals(255, NfcCloudConfigUtils.enableCloudConfigByLocal(context));
        write(CONFIG, "");
        // An empty file counts as missing, so the call still gives 255 and the mode stays 0.
        assertEquals(255, NfcCloudConfigUtils.enableCloudConfigByLocal(context));
        assertEquals("0", mode());
    }

    @Test
    public void enableCloudConfigByLocalRollsBackWithoutService() throws Exception {
        // With mi_nfc unavailable the load cannot happen, so the call gives 17 and removes both
        // files written beforehand.
        ShadowServiceManager.setServiceAvailability("mi_nfc", false);
        write(CONFIG, "local");
        write(VENDOR_CONFIG, "local");
        assertEquals(17, NfcCloudConfigUtils.enableCloudConfigByLocal(context));
        assertRolledBack();
    }

    @Test
    public void enableCloudConfigByLocalLoadsFile() throws Exception {
        MiNfcService service = registerService();
        write(CONFIG, "local");
        assertEquals(0, NfcCloudConfigUtils.enableCloudConfigByLocal(context));
        // A successful local load sets mode 5 and asks for the same CloudControl name that the
        // cloud path uses.
        assertEquals("5", mode());
        assertEquals(Arrays.asList("CloudControl"), service.loadedConfigs);
    }

    @Test
    public void closeAndRecoverResetToDefault() throws Exception {
        MiNfcService service = registerService();
        SystemProperties.set("persist.nfc.cloud.config", "1");
        write(CONFIG, "cloud");
        write(VENDOR_CONFIG, "cloud");
        NfcCloudConfigUtils.closeCloudConfig(context);
        assertRolledBack();
        // Closing also asks the service for one CloudControl load.
        assertEquals(Arrays.asList("CloudControl"), service.loadedConfigs);

        // Recovering from local mode ends in the same rolled-back state as closing from cloud
        // mode.
        SystemProperties.set("persist.nfc.cloud.config", "5");
        write(CONFIG, "local");
        write(VENDOR_CONFIG, "local");
        NfcCloudConfigUtils.recoverTodefault(context);
        assertRolledBack();
    }
}
