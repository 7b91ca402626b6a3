package com.rensarix.nativereflect.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.sdk.util.HSSharePerfenceUtils;

/**
 * The app's settings, in the same file as the SDK's (so the screen size the SDK stores is read
 * here too). Unset values read as "", false, 0, and -1 for a game's config id.
 */
public class SharePerfenceUtils {
    private static final String DEFAULT_CONFIG = "default_config";
    private static final String APP_CONFIG = "app_config_";
    private static SharePerfenceUtils instance;
    private Context context;
    private SharedPreferences preferences;

    /**
     * One per application instance, as DBUtils.
     */
    public static synchronized SharePerfenceUtils getInstance() {
        if (instance == null || instance.context != MyApplication.getApplication()) {
            instance = new SharePerfenceUtils(MyApplication.getApplication());
        }
        return instance;
    }

    private SharePerfenceUtils(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(HSSharePerfenceUtils.FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getValue(String key) {
        return preferences.getString(key, "");
    }

    public void putValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getConfig(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putConfig(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getIntValue(String key) {
        return preferences.getInt(key, 0);
    }

    /**
     * The id of the config chosen for the game, -1 when none was chosen.
     */
    public long getAppConfig(String pkgName) {
        return preferences.getLong(APP_CONFIG + pkgName, -1);
    }

    public void putAppConfig(String pkgName, long id) {
        preferences.edit().putLong(APP_CONFIG + pkgName, id).apply();
    }

    /**
     * The key map JSON used for a game whose chosen config is gone; "" when none is stored.
     */
    public String getDefaultConfig() {
        return preferences.getString(DEFAULT_CONFIG, "");
    }
}
