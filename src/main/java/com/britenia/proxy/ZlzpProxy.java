/*
 * Loads the native proxy library and declares its native entry points, keeping a persisted count
 * of consecutive load failures. initLibrary copies the .so to its target, loads it and resets the
 * count on success. When loading fails, it raises the count, and once the count passes 2 it cleans
 * the plugin directory and asks the host app to restart. The native methods can be called only
 * after the library has been loaded; before that the JVM throws UnsatisfiedLinkError.
 */
package com.britenia.proxy;

import android.content.Context;
import android.os.SystemClock;

import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.proxy.LibHelper;
import com.britenia.plugin.proxy.MyPlugin;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.PluginFileHandler;

public final class ZlzpProxy {
    public static final String KEY_LOAD_ERROR = "zlzp_proxy_load_error_cnt";

    public static native int exit();

    public static native int init(String logDir);

    public static native int run();

    public static native int setConfig(String key, String value);

    public static boolean initLibrary() {
        Context hostContext = MyPlugin.i().getHostContext();
        try {
            LibHelper.copyNativeLib2Target("libzlzpproxy.so");
            long start = SystemClock.uptimeMillis();
            System.loadLibrary("zlzpproxy");
            Log.i("ZlzpProxy", "System.loadLibrary(zlzpproxy): " + (SystemClock.uptimeMillis() - start));
            CacheHelper.putCacheInt(hostContext, KEY_LOAD_ERROR, 0);
            return true;
        } catch (Error e) {
            Log.e("ZlzpProxy", "initLibrary error \n", e);
            // After repeated load failures, wipe the plugin files and restart the host app
            int errorCnt = CacheHelper.getCacheInt(hostContext, KEY_LOAD_ERROR, 0);
            // Failures one to three read 0, 1 and 2 and store 1, 2 and 3; the fourth consecutive
            // failure reads 3 and triggers the cleanup.
            if (errorCnt > 2) {
                Log.w("ZlzpProxy", "load libzlzpproxy.so error many times, remove all plugin dir and restart.");
                PluginFileHandler.cleanPluginDir(hostContext, MyPlugin.i().id());
                CacheHelper.putCacheInt(hostContext, KEY_LOAD_ERROR, 0);
                ZlzpProxy.killAndRestart();
            } else {
                errorCnt++;
                CacheHelper.putCacheInt(hostContext, KEY_LOAD_ERROR, errorCnt);
            }
            return false;
        }
    }

    /**
     * Asks the host app to restart by sending the JSON command restartApp through its invoke entry
     * point.
     */
    public static void killAndRestart() {
        IPluginEnv pluginEnv = MyPlugin.i().getPluginEnv();
        pluginEnv.getPluginHostApp().invoke(null, null, "{\"func\": \"restartApp\"}");
    }
}
