/*
 * Applies an NFC configuration that arrives through cloud settings data, or one already on disk,
 * and rolls it back if NFC does not stay enabled. enableCloudConfig checks the first Xiaomi
 * account against a cloud allow list and writes the cloud text to CLOUD_CONFIG_PATH. It then
 * records the mode in persist.nfc.cloud.config, asks the mi_nfc service through reflection to load
 * "CloudControl", waits, and checks that NFC is still enabled. enableCloudConfigByLocal does the
 * same with a file already on disk. closeCloudConfig and recoverTodefault reset the property and
 * remove the files, and the public methods block the calling thread for 2 to 20 seconds.
 */
package com.miui.cloudconfig;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.SystemProperties;
import android.provider.MiuiSettings;
import android.util.Log;

import com.xiaomi.nfc.MiNfcAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public abstract class NfcCloudConfigUtils {
    /**
     * Gates logging of the full cloud config string; it is read once, when the class loads.
     */
    final static boolean DBG = SystemProperties.getBoolean("persist.nfc.debug_enabled", false);

    /**
     * Only this path is written, but reset deletes both paths.
     */
    private final static String CLOUD_CONFIG_PATH = "/data/nfc/libnfc-cloudTransit.conf";
    private final static String CLOUD_CONFIG_VENDOR_PATH = "/data/vendor/nfc/libnfc-cloudTransit.conf";
    private final static String CLOUD_CONFIG_CATEGORY = "nfc_config";
    private final static String CLOUD_CONFIG_STRING = "NFC_CONFIG";
    private final static String SUPPORT_CLOUD_LIST = "MID";

    private final static String TAG = "NfcCloudConfigUtils";
    /**
     * Values stored in persist.nfc.cloud.config: ENABLE after a cloud write, LOCAL after a local
     * enable, DEFAULT on close or recover; each enable method checks for the other's value before
     * it starts.
     */
    private final static int CLOUD_CONFIG_ENABLE = 0x1;
    private final static int CLOUD_CONFIG_DEFAULT = 0x0;
    private final static int CLOUD_CONFIG_LOCAL = 0x5;
    /**
     * Waits in milliseconds: 2000 after the reload request on the cloud path and in close, 3000 on
     * the local path, 20000 in recoverTodefault.
     */
    private final static int RETRY_INTERVAL_TIME = 2000;
    private final static int RETRY_INTERVAL_TIME_LOCAL = 3000;
    private final static int RECOVER_INTERVAL_TIME = 20000;
    private final static String ACCOUNT_TYPE_MIUI = "com.xiaomi";

    /**
     * True only when the trimmed allow list holds the exact name of the first com.xiaomi account;
     * later accounts are ignored, and a null context, no account or any exception gives false.
     */
    private static boolean isAllowUpdateConfig(Context context) {
        try {
            if (context == null) {
                Log.e(TAG, "isAllowUpdateConfig context is null");

                return false;
            }

            String payload = MiuiSettings.SettingsCloudData.getCloudDataString(context.getContentResolver(), CLOUD_CONFIG_CATEGORY, SUPPORT_CLOUD_LIST, "");
            if (payload == null) {
                return false;
            }

            String[] mIds = payload.split(",");
            // For example " u1 , u2" becomes ["u1", "u2"], so an account named "u2" matches.
            for (int idIndex = 0; idIndex < mIds.length; idIndex++) {
                mIds[idIndex] = mIds[idIndex].trim();
            }
            List<String> cloudConfigList = Arrays.asList(mIds);

            /* Get the first Xiaomi account on the device */
            AccountManager am = AccountManager.get(context);
            Account miuiAccount[] = am.getAccountsByType(ACCOUNT_TYPE_MIUI);
            Account account = null;
            if (miuiAccount != null && miuiAccount.length > 0) {
                account = miuiAccount[0];
            }

            if (account == null || cloudConfigList.size() == 0 || !cloudConfigList.contains(account.name)) {
                return false;
            }
            Log.i(TAG, "MI Account is matched!");

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Missing files are skipped and failed deletes are only logged, so callers never learn of a
     * failure.
     */
    private static void deleteCloudConfig() {
        try {
            File cloudConfig = new File(CLOUD_CONFIG_PATH);
            File cloudConfigVendor = new File(CLOUD_CONFIG_VENDOR_PATH);
            if (cloudConfig.exists()) {
                boolean deleteResult = cloudConfig.delete();
                if (!deleteResult) {
                    Log.i(TAG,"delete CLOUD_CONFIG_PATH failed");
                }
            }
            if (cloudConfigVendor.exists()) {
                boolean deleteResult = cloudConfigVendor.delete();
                if (!deleteResult) {
                    Log.i(TAG,"delete CLOUD_CONFIG_VENDOR_PATH failed");
                }
            }
        } catch (Exception e) {
            Log.d(TAG,"deleteCloudConfig faild");
            e.printStackTrace();
        }
    }

    /**
     * The stream opens without append, so an earlier config is replaced; the text is encoded in
     * the platform default charset, and true is returned once the write succeeds, even if close
     * then fails.
     */
    private static boolean saveConfigStringtoFile(String cloudConfigString) {
        if (cloudConfigString == null) {
            Log.d(TAG, "cloud config string is null");

            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(CLOUD_CONFIG_PATH);
            fos.write(cloudConfigString.getBytes());

            return true;
        } catch (Exception e) {
            Log.e(TAG,"saveConfigStringtoFile faild");
            e.printStackTrace();

            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the cloud NFC_CONFIG value, or null when the lookup throws; a null makes
     * saveConfigStringtoFile return false, which stops enableCloudConfig.
     */
    private static String getCloudConfigString(Context context) {
        String cloudConfigStr = null;

        try {
            cloudConfigStr = MiuiSettings.SettingsCloudData.getCloudDataString(context.getContentResolver(), CLOUD_CONFIG_CATEGORY, CLOUD_CONFIG_STRING, "");
            if (DBG) {
                Log.d(TAG, "NFC cloudConfigString = " + cloudConfigStr );
            }
        } catch (Exception e) {
            Log.e(TAG,"GetCloudConfigString faild");
            e.printStackTrace();
        }

        return cloudConfigStr;
    }


    /**
     * The default adapter is used without a null check, so this is reached only through
     * isNfcNormal, which checks for null first.
     */
    private static boolean isNfcEnabled(Context context) {
        return NfcAdapter.getDefaultAdapter(context).isEnabled();
    }

    /**
     * Builds a MiNfcAdapter and calls setConfig through reflection; any failure, including the
     * constructor throwing when the mi_nfc service is absent, yields 255, which callers treat as
     * failure.
     */
    private static int setConfig(Context context, String config) {
        int status = 255;
        try {
            Constructor constructor = MiNfcAdapter.class.getDeclaredConstructor(Context.class);
            Object miNfcAdapter = constructor.newInstance(context);
            Method setConfigMethod = MiNfcAdapter.class.getDeclaredMethod("setConfig", String.class);
            status = (Integer) setConfigMethod.invoke(miNfcAdapter, config);
        } catch (Exception e) {
            e.printStackTrace();
            status = 255;
        }

        return status;
    }

    /**
     * Order: clear the written file, set the mode to DEFAULT, request a reload, wait 2 s, then
     * delete both files; the reload status is ignored. An interrupt restores the thread's flag and
     * skips the delete; any other exception falls back to recoverTodefault.
     */
    public static void closeCloudConfig(Context context) {
        try {
            FileUtils.clearFileContentIfExist(CLOUD_CONFIG_PATH);
            SystemProperties.set("persist.nfc.cloud.config", String.valueOf(CLOUD_CONFIG_DEFAULT));
            setConfig(context, "CloudControl");
            Thread.sleep(RETRY_INTERVAL_TIME);
            deleteCloudConfig();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG,"closeCloudConfig faild");
            recoverTodefault(context);
            e.printStackTrace();
        }
    }

    /**
     * Returns 255 if the account is not allowed, the write fails or an exception occurs. It
     * returns the setConfig status when that status is not 255 and NFC is on after 2 s; otherwise
     * it rolls back and returns 17. For example, status 0 with NFC on gives 0, and status 255
     * gives a rollback and 17. An interrupt during the wait returns the status unchecked.
     */
    public static int enableCloudConfig(Context context) {
        int code = 255;
        try {
            if (!isAllowUpdateConfig(context)) {
                return code;
            }
            String curNfcConfigMode = SystemProperties.get("persist.nfc.cloud.config", "");
            // A local config is reset first, which blocks for the 20 s recovery wait before the
            // cloud text overwrites the file.
            if (String.valueOf(CLOUD_CONFIG_LOCAL).equals(curNfcConfigMode)) {
                NfcCloudConfigUtils.recoverTodefault(context);
            }

            if (!saveConfigStringtoFile(getCloudConfigString(context))) {
                return code;
            }
            // The mode is recorded only after a successful write, so a failed write leaves the
            // property unchanged.
            SystemProperties.set("persist.nfc.cloud.config", String.valueOf(CLOUD_CONFIG_ENABLE));
            code = setConfig(context, "CloudControl");

            Thread.sleep(RETRY_INTERVAL_TIME);

            if (code != 255 && isNfcNormal(context)) {
                return code;
            }
            Log.i(TAG,"update Nfc Config failed, restore the original config!");
            code = 17;
            closeCloudConfig(context);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG,"enableCloudConfig faild");
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Returns 0 at once, changing nothing, while the mode is ENABLE, and 255 when the file is
     * missing or empty. Otherwise it follows enableCloudConfig's reload, check and rollback to 17,
     * using the file on disk and a 3 s wait.
     */
    public static int enableCloudConfigByLocal(Context context) {
        int code = 255;
        try {
            String curNfcConfigMode = SystemProperties.get("persist.nfc.cloud.config", "");
            if (String.valueOf(CLOUD_CONFIG_ENABLE).equals(curNfcConfigMode)) {
                Log.i(TAG,"enableCloudConfigByLocal return as clould config is open.");
                return 0;
            }

            if (!FileUtils.isFileExistsAndNotEmpty(CLOUD_CONFIG_PATH)) {
                return code;
            }
            SystemProperties.set("persist.nfc.cloud.config", String.valueOf(CLOUD_CONFIG_LOCAL));
            code = setConfig(context, "CloudControl");

            Thread.sleep(RETRY_INTERVAL_TIME_LOCAL);
            if (code != 255 && isNfcNormal(context)) {
                return code;
            }
            Log.i(TAG,"enableCloudConfigByLocal failed, restore the original config!");
            code = 17;
            closeCloudConfig(context);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG,"enableCloudConfigByLocal faild");
            e.printStackTrace();
        }

        return code;
    }

    /**
     * Resets the mode and deletes both files but sends no reload request, unlike closeCloudConfig;
     * it then blocks for 20 s.
     */
    public static void recoverTodefault(Context context) {
        try {
            SystemProperties.set("persist.nfc.cloud.config", String.valueOf(CLOUD_CONFIG_DEFAULT));
            deleteCloudConfig();
            Thread.sleep(RECOVER_INTERVAL_TIME);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG,"recoverTodefault faild");
            e.printStackTrace();
        }
    }

    /**
     * The null test must come first; the || short-circuits, so isNfcEnabled is never called
     * without an adapter.
     */
    public static boolean isNfcNormal(Context context) {
        if (NfcAdapter.getDefaultAdapter(context) == null || !isNfcEnabled(context)) {
            Log.e(TAG,"NFC is off or error");
            return false;
        }
        return true;
    }
}
