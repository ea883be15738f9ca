package com.britenia.plugin.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin entry point. The static instance is set only in onPluginClassLoad, and the helper classes
 * reach the host context through i(). i() returns null before that call.
 */
public class MyPlugin implements IPlugin {

    public static final String TAG = "ZlzpProxy@Plugin";
    private static final String ID = "zlzp_proxy";
    private static final String NAME = "zlzpProxy";
    private static final String VERSION = "2.6.2";
    private static MyPlugin instance;
    /**
     * One reference id per class load, returned to every addRef caller. releaseRef does nothing
     * with it.
     */
    private static final String REF_ID = randomId();
    private String instanceId;
    private IPluginEnv pluginEnv;
    private ProxyFactory.Proxy proxy;

    public static MyPlugin i() {
        return instance;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String version() {
        return VERSION;
    }

    @Override
    public int type() {
        return 0;
    }

    @Override
    public void onPluginClassLoad(String path, IPluginEnv pluginEnv) {
        instance = this;
        this.pluginEnv = pluginEnv;
    }

    @Override
    public void onPluginDestroy() {
        // The proxy is shut down only if runInstance started one in this instance.
        if (proxy != null) {
            proxy.shutdown();
            proxy = null;
        }
    }

    @Override
    public String addRef(IPluginCallback callback) {
        return REF_ID;
    }

    @Override
    public void releaseRef(String refId) {
    }

    @Override
    public String runInstance(String instanceArgs, String initArgs, IPluginCallback callback, String callerId) {
        // Only the first call starts the proxy. Later calls return the same id with no further
        // effect.
        if (instanceId != null) {
            return instanceId;
        }
        instanceId = randomId();
        // ProxyFactory asks the host whether to run the proxy and, when it may, asks the host to
        // stop its own proxy; null means the host keeps its own.
        ProxyFactory.Proxy created = ProxyFactory.create();
        if (created != null) {
            // This thread then waits one second before preparing and starting this proxy. The
            // wait blocks the caller.
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cache cleanup runs on its own thread and can overlap with the steps below.
            ProxyHelper.checkDiskSpaceAndClear();
            created.prepare();
            created.start();
            proxy = created;
        }
        return instanceId;
    }

    @Override
    public void destroyInstance(String instanceId) {

    }

    /**
     * Returns "true" for queryCacheEnabled and "ERROR" for any other func. Returns null when func
     * is empty or params is not valid JSON.
     */
    @Override
    public String invoke(String instanceId, String caller, String params) {
        String func = null;
        try {
            JSONObject jsonObject = new JSONObject(params);
            func = jsonObject.optString("func");
            if (TextUtils.isEmpty(func)) {
                return null;
            }
            switch (func) {
                case "queryCacheEnabled":
                    return "true";
                default:
                    return "ERROR";
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Logs the error and hands {"code": code, "msg": msg} to the plugin manager as "reportError".
     */
    public void reportErrorLogic(String code, String msg) {
        Log.e(TAG, code + " " + msg);
        JSONObject args = new JSONObject();
        try {
            args.put("code", code);
            args.put("msg", msg);
        } catch (JSONException ignore) {
        }
        invokeManager("reportError", args);
    }

    public void traceInfo(String msg) {
        Log.i(TAG, msg);
    }

    private static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public Context getHostContext() {
        return pluginEnv.getHostContext();
    }

    public IPluginEnv getPluginEnv() {
        return pluginEnv;
    }

    /**
     * Sends {"func": func, "args": args} to the plugin manager. "args" is omitted when null.
     * Returns null for an empty func or when there is no manager.
     */
    public String invokeManager(String func, JSONObject args) {
        if (TextUtils.isEmpty(func)) {
            return null;
        }
        IManager manager = pluginEnv.getPluginManager();
        if (manager == null) {
            return null;
        }
        JSONObject argsJO = new JSONObject();
        try {
            argsJO.put("func", func);
            if (args != null) {
                argsJO.put("args", args);
            }
        } catch (JSONException ignore) {
        }
        return manager.invoke(null, null, argsJO.toString());
    }

}
