/*
 * Activity that shows an empty layout and starts the native proxy with literal settings. It loads
 * the library and initialises logging under the app cache dir. It then sets cache path, target
 * host, port and ids, runs the proxy and logs each call's integer result. Any Throwable, including
 * a failed library load, is reported to the plug-in when one exists and then printed.
 */
package com.britenia.plugin.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.britenia.proxy.ZlzpProxy;

import java.io.File;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        setContentView(layout);
        startLoad();
    }

    void startLoad() {
        // Catches Throwable, not Exception, because a missing library raises UnsatisfiedLinkError,
        // which is an Error.
        try {
            // The native methods below need the library loaded first.
            System.loadLibrary("zlzpproxy");
            // init comes before every setConfig and run comes last, the same order
            // NativeProxy.start uses.
            int zlzpProxyInit = ZlzpProxy.init(new File(getCacheDir(), "zlzpProxyLog").getAbsolutePath());
            Log.i(TAG, "zlzpProxyInit " + zlzpProxyInit);

            int zlzpProxySetConfigCachePath = ZlzpProxy.setConfig("cachePath", new File(getCacheDir(), "cachePath").getAbsolutePath());
            Log.i(TAG, "zlzpProxySetConfigCachePath " + zlzpProxySetConfigCachePath);

            // Host, port and ids are literals here, whereas NativeProxy takes them from the
            // plug-in and host cache.
            int zlzpProxySetConfigTargetHost = ZlzpProxy.setConfig("targetHost", "https://beta.example");
            Log.i(TAG, "zlzpProxySetConfigTargetHost " + zlzpProxySetConfigTargetHost);

            int zlzpProxySetConfigProxyPort = ZlzpProxy.setConfig("proxyPort", "9988");
            Log.i(TAG, "zlzpProxySetConfigProxyPort " + zlzpProxySetConfigProxyPort);

            int zlzpProxySetConfigEnterpriseId = ZlzpProxy.setConfig("enterpriseId", "xxxxxx");
            Log.i(TAG, "zlzpProxySetConfigEnterpriseId " + zlzpProxySetConfigEnterpriseId);

            int zlzpProxySetConfigUserId = ZlzpProxy.setConfig("userId", "yyyyy");
            Log.i(TAG, "zlzpProxySetConfigUserId " + zlzpProxySetConfigUserId);
            
            // Every result is only logged; no return value stops the later calls.
            int zlzpProxyRun = ZlzpProxy.run();
            Log.i(TAG, "zlzpProxyRun " + zlzpProxyRun);
        } catch (Throwable e) {
            // Started from the launcher, no host has loaded the plug-in, so there is none to tell.
            if (MyPlugin.i() != null) {
                MyPlugin.i().reportErrorLogic("2017", "代理初始化出现异常");
            }
            e.printStackTrace();
        }
    }
}
