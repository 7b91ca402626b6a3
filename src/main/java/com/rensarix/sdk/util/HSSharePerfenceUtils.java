/*
 * Reads screen width and height from the private "data" SharedPreferences file through one lazily
 * created, process-wide instance.
 */
package com.rensarix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class HSSharePerfenceUtils {

    public final static String FILE_NAME = "data";

    public static final String SCREEN_WIDTH = "screenwidth";

    public static final String SCREEN_HEIGHT = "screenheight";

    private static HSSharePerfenceUtils instance;

    /**
     * Only the first call's context is used to open the preferences, and later calls return that
     * same instance whatever context they pass.
     */
    public static HSSharePerfenceUtils getInstance(Context context) {
        if (instance == null) {
            instance = new HSSharePerfenceUtils(context);
        }
        return instance;
    }

    private SharedPreferences preferences;

    public HSSharePerfenceUtils(Context context) {
        this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Yields 0 when no width has been stored under this key.
     */
    public int getScreenWidth() {
        return this.preferences.getInt(SCREEN_WIDTH, 0);
    }


    /**
     * Yields 0 when no height has been stored.
     */
    public int getScreenHeight() {
        return this.preferences.getInt(SCREEN_HEIGHT, 0);
    }



}
