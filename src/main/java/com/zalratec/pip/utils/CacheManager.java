package com.zalratec.pip.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store for the app's small settings (base URL, click counts, cached frame list),
 * backed by one SharedPreferences file. init must be called once, from the Application, before
 * getInstance is used.
 */
public class CacheManager {

    private static final String PREFS_NAME = "pip_cache";

    private static CacheManager instance;

    private final SharedPreferences preferences;

    private CacheManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        instance = new CacheManager(context.getApplicationContext());
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("CacheManager.init(Context) has not been called");
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
