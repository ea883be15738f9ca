/*
 * Chooses which proxy the plug-in runs. create asks the host app whether the native proxy is
 * enabled and checks a cached feature switch; if both allow it, it sends the host a stopProxy
 * call. It then returns a JavaProxy when the Java flag is set, a NativeProxy when the native
 * library loads, otherwise a JavaProxy; when not allowed it returns null. The static helpers
 * supply the target host and cache root that both proxies read in prepare.
 */
package com.britenia.plugin.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.proxy.ZlzpProxy;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.StorageUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 代理工厂
 */
public class ProxyFactory {

    private static final String TAG = "ProxyFactory";

    /**
     * 创建代理
     */
    public static Proxy create() {
        // Needs the plug-in already attached, since MyPlugin.i() and its environment are used
        // without null checks.
        IPluginEnv env = MyPlugin.i().getPluginEnv();

        Context context = env.getHostContext();
        IPlugin plugin = env.getPluginHostApp();

        //查询主程序配置支持开启本地代理
        String enabledNative = plugin.invoke(null, null, "{\n" +
                "            \"func\": \"enableNativeProxy\"\n" +
                "        }");

        //判断开关
        boolean enable = CacheHelper.getCacheBoolean(context, "app.features.transferserver", true);
        // The host reply must be exactly "true"; the switch counts as on when never stored.
        if ("true".equals(enabledNative) && enable) {
            Log.i(TAG, "running new native proxy.");
            plugin.invoke(null, null, "{\n" +
                    "\"func\": \"stopProxy\"\n" +
                    "}");

            // The Java flag defaults to off, so the native proxy is tried first unless it is set.
            boolean isV2 = CacheHelper.getCacheBoolean(context, "app.features.transferserver.java", false);
            if (isV2) {
                return new JavaProxy();
            } else {
                // A failed library load falls back to the Java proxy instead of returning null.
                boolean loaded = ZlzpProxy.initLibrary();//代理库初始化成功返回true
                if (loaded) {
                    return new NativeProxy();
                } else {
                    Log.i(TAG, "init native proxy error");
                    return new JavaProxy();
                }
            }
        } else {
            Log.w(TAG, "native proxy disabled by host config or old app version");
            return null;
        }
    }

    public interface Proxy {
        /**
         * prepare
         */
        void prepare();

        /**
         * start
         */
        void start();

        /**
         * shutdown
         */
        void shutdown();

        /**
         * update server
         */
        void updateServer(String pathUrl);

        /**
         * 更新用户信息
         */
        void updateUserInfo(String enterpriseId, String userId);
    }

    public static String tryGetIndexUrl() {
        // The stored storage access prefix is tried first; only when it yields no host is the
        // plug-in manager asked for indexUrl. Both are cut to protocol, host and port.
        String access_prefix = CacheHelper.getCacheString(MyPlugin.i().getHostContext(), "file_storage_access_prefix", null);
        access_prefix = getServerByUrl(access_prefix);
        if (TextUtils.isEmpty(access_prefix)) {
            access_prefix = MyPlugin.i().invokeManager("indexUrl", null);
        }
        return getServerByUrl(access_prefix);
    }

    public static String getCacheRoot() {
        return StorageUtils.getStorageDir(MyPlugin.i().getHostContext());
    }

    /**
     * 获取 http://host.example:80/&path -> http://host.example:80
     */
    public static final String getServerByUrl(String url) {
        // new URL rejects null or unparsable text with MalformedURLException, so both return null.
        try {
            URL pathUrl = new URL(url);
            String protocol = pathUrl.getProtocol();
            String host = pathUrl.getHost();
            int port = pathUrl.getPort();
            URL indexUrl = new URL(protocol, host, port, "");
            return indexUrl.toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
