/*
 * Reads and writes the host app's private SharedPreferences file "host_cache"; every call looks
 * the file up again by name through the given Context.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The host app's key-value cache (EnterpriseId, UserId, feature flags), shared with the plugin.
 */
public class CacheHelper {

    public static final String CACHE_NAME = "host_cache";

    private static SharedPreferences cache(Context context) {
        return context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
    }

    public static String getCacheString(Context context, String key, String defValue) {
        // Returns defValue when the key is missing.
        return cache(context).getString(key, defValue);
    }

    public static boolean getCacheBoolean(Context context, String key, boolean defValue) {
        return cache(context).getBoolean(key, defValue);
    }

    public static int getCacheInt(Context context, String key, int defValue) {
        return cache(context).getInt(key, defValue);
    }

    public static void putCacheInt(Context context, String key, int value) {
        // commit writes synchronously, and its success result is dropped.
        cache(context).edit().putInt(key, value).commit();
    }
}
