package com.britenia.host;

import android.content.Context;
import android.content.Intent;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.proxy.MainActivity;
import com.britenia.plugin.proxy.MyPlugin;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.plugin.base.CacheHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the host app that loads this plug-in (the real host app is not rebuilt); Robolectric
 * gives it its Android context. It fills the host cache, puts the plug-in package where the plug-in
 * looks for it, hands the plug-in an IPluginEnv, and answers the plug-in's calls to the host app
 * (enableNativeProxy, stopProxy, restartApp) and to the plug-in manager (indexUrl).
 * Settings, as system properties: zlzp.indexUrl (the origin, default http://127.0.0.1:8000/),
 * zlzp.javaProxy (true: the host turns on app.features.transferserver.java), zlzp.seconds (how
 * long the proxy stays up, default 60).
 * Starts: {@link #start()} runs the plug-in as the host does; {@link #launcher()} starts the
 * plug-in package's MainActivity as its launcher would.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp implements IPluginEnv {

    public String indexUrl = System.getProperty("zlzp.indexUrl", "http://127.0.0.1:8000/");
    public boolean javaProxy = Boolean.getBoolean("zlzp.javaProxy");
    /**
     * The host app's answer to enableNativeProxy.
     */
    public String enableNativeProxy = "true";
    /**
     * Every func the plug-in sent to the host app or the plug-in manager, in order, with its args.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MyPlugin plugin = load();
        plugin.runInstance(null, null, null, "host");
        long seconds = Long.getLong("zlzp.seconds", 60);
        System.out.println("plug-in running for " + seconds + " s, origin " + indexUrl);
        Thread.sleep(seconds * 1000);
        plugin.onPluginDestroy();
        System.out.println("plug-in destroyed; host calls: " + calls);
    }

    @Test
    public void launcher() throws IOException {
        ShadowLog.stream = System.out;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(getHostContext(), MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        File log = new File(getHostContext().getCacheDir(), "zlzpProxyLog/zlzpproxy.log");
        System.out.println("native proxy log " + log + ":\n" + new String(Files.readAllBytes(log.toPath())));
    }

    /**
     * The host's part up to handing the plug-in in: host cache, plug-in package, onPluginClassLoad.
     */
    public MyPlugin load() throws IOException {
        IndexUrlHelper.indexUrl = indexUrl;
        getHostContext().getSharedPreferences(CacheHelper.CACHE_NAME, Context.MODE_PRIVATE).edit()
                .putString("EnterpriseId", "enterprise1")
                .putString("UserId", "user1")
                .putBoolean("app.features.transferserver.java", javaProxy)
                .commit();
        MyPlugin plugin = new MyPlugin();
        plugin.onPluginClassLoad(installPluginPackage().getAbsolutePath(), this);
        return plugin;
    }

    /**
     * Writes plugin.apk, holding lib/armeabi-v7a/libzlzpproxy.so (the native stand-in found on
     * java.library.path), where the plug-in's version folder is.
     */
    public File installPluginPackage() throws IOException {
        File dir = new File(getHostContext().getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE),
                "zlzp_proxy/2.6.2/extracted_miniapp/android");
        dir.mkdirs();
        File apk = new File(dir, "plugin.apk");
        File lib = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0], "libzlzpproxy.so");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/armeabi-v7a/libzlzpproxy.so"));
            if (lib.isFile()) {
                zip.write(Files.readAllBytes(lib.toPath()));
            }
            zip.closeEntry();
        }
        return apk;
    }

    @Override
    public Context getHostContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public IPlugin getPluginHostApp() {
        return hostApp;
    }

    @Override
    public IManager getPluginManager() {
        return (instanceId, caller, params) -> {
            String func = record(params);
            return "indexUrl".equals(func) ? indexUrl : null;
        };
    }

    private String record(String params) {
        try {
            JSONObject call = new JSONObject(params);
            String func = call.optString("func");
            calls.add(call.has("args") ? func + " " + call.get("args") : func);
            return func;
        } catch (JSONException e) {
            return null;
        }
    }

    private final IPlugin hostApp = new IPlugin() {
        @Override
        public String invoke(String instanceId, String caller, String params) {
            return "enableNativeProxy".equals(record(params)) ? enableNativeProxy : null;
        }

        @Override
        public String id() {
            return "host";
        }

        @Override
        public String name() {
            return "host";
        }

        @Override
        public String version() {
            return "1";
        }

        @Override
        public int type() {
            return 0;
        }

        @Override
        public void onPluginClassLoad(String path, IPluginEnv pluginEnv) {
        }

        @Override
        public void onPluginDestroy() {
        }

        @Override
        public String addRef(IPluginCallback callback) {
            return null;
        }

        @Override
        public void releaseRef(String refId) {
        }

        @Override
        public String runInstance(String instanceArgs, String initArgs, IPluginCallback callback, String callerId) {
            return null;
        }

        @Override
        public void destroyInstance(String instanceId) {
        }
    };
}
