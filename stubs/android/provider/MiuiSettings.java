package android.provider;

import android.content.ContentResolver;

/**
 * Stand-in for the system's cloud-data settings, which no registry serves. The value pushed for a
 * category and key is kept in Settings.Global under the name "category_key".
 */
public class MiuiSettings {

    public static class SettingsCloudData {

        public static String getCloudDataString(ContentResolver resolver, String category, String key, String defaultValue) {
            String value = Settings.Global.getString(resolver, category + "_" + key);
            return value == null ? defaultValue : value;
        }
    }
}
