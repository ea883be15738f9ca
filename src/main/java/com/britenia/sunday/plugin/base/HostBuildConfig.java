package com.britenia.sunday.plugin.base;

import android.content.Context;

public class HostBuildConfig {

    /**
     * The host app's BuildConfig class, found by its package name; throws when the host has none.
     */
    public static Class<?> get(Context context) throws ClassNotFoundException {
        return Class.forName(context.getPackageName() + ".BuildConfig");
    }
}
