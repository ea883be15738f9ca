/*
 * Proxy that drives the native ZlzpProxy library through static calls. prepare resolves the target
 * host and makes sure the cache directory exists and passes a write test, recreating it otherwise.
 * start then initialises logging, sets cache path, host, port 8876 and the stored ids, runs the
 * proxy and traces each result. updateServer restarts only for a new host, and updateUserInfo
 * pushes ids without a restart.
 */
package com.britenia.plugin.proxy;

import android.text.TextUtils;

import com.britenia.proxy.ZlzpProxy;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.StorageUtils;

import java.io.File;

/**
 * Native Proxy
 */
public class NativeProxy implements ProxyFactory.Proxy {

    private String indexUrl;
    private File cacheDir;

    @Override
    public void prepare() {
        indexUrl = ProxyFactory.tryGetIndexUrl();

        String cacheRoot = ProxyFactory.getCacheRoot();

        cacheDir = new File(cacheRoot, "zlzpProxy");
        // Permissions are set here only on a fresh directory; an existing one is judged by the
        // write test below.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            cacheDir.setReadable(true);
            cacheDir.setWritable(true);
            cacheDir.setExecutable(true);
        }

        // A writable directory is kept with its contents; otherwise it is deleted and made again
        // with read, write and execute set.
        boolean canWrite = StorageUtils.testStorageCanWrite(cacheDir);
        if (canWrite) {
            return;
        }
        FileUtil.delete(cacheDir);
        cacheDir.mkdirs();
        cacheDir.setReadable(true);
        cacheDir.setWritable(true);
        cacheDir.setExecutable(true);
    }

    @Override
    public void start() {
        try {
            //初始化代理
            File zlzpProxyLog = ProxyHelper.getProxyLogDir();
            // With no host from tryGetIndexUrl, an error is reported and start returns before any
            // native call.
            if (TextUtils.isEmpty(indexUrl)) {
                MyPlugin.i().reportErrorLogic("2016", "获取代理地址失败");
                return;
            }
            // Both directory paths are handed to the native side with a trailing separator
            // appended.
            int zlzpProxyInit = ZlzpProxy.init(zlzpProxyLog.getAbsolutePath() + File.separator);
            MyPlugin.i().traceInfo("zlzpProxyInit " + zlzpProxyInit);

            int zlzpProxySetConfigCachePath = ZlzpProxy.setConfig("cachePath", cacheDir.getAbsolutePath() + File.separator);
            MyPlugin.i().traceInfo("zlzpProxySetConfigCachePath " + zlzpProxySetConfigCachePath);

            int zlzpProxySetConfigTargetHost = ZlzpProxy.setConfig("targetHost", indexUrl);
            MyPlugin.i().traceInfo("zlzpProxySetConfigTargetHost " + zlzpProxySetConfigTargetHost);

            int zlzpProxySetConfigProxyPort = ZlzpProxy.setConfig("proxyPort", "8876");
            MyPlugin.i().traceInfo("zlzpProxySetConfigProxyPort " + zlzpProxySetConfigProxyPort);

            String enterpriseId = CacheHelper.getCacheString(MyPlugin.i().getHostContext(), "EnterpriseId", "");
            int zlzpProxySetConfigEnterpriseId = ZlzpProxy.setConfig("enterpriseId", enterpriseId);
            MyPlugin.i().traceInfo("zlzpProxySetConfigEnterpriseId " + zlzpProxySetConfigEnterpriseId);

            String userId = CacheHelper.getCacheString(MyPlugin.i().getHostContext(), "UserId", "");
            int zlzpProxySetConfigUserId = ZlzpProxy.setConfig("userId", userId);
            MyPlugin.i().traceInfo("zlzpProxySetConfigUserId " + zlzpProxySetConfigUserId);

            int zlzpProxyRun = ZlzpProxy.run();
            MyPlugin.i().traceInfo("zlzpProxyRun " + zlzpProxyRun);
        } catch (Throwable e) {
            MyPlugin.i().reportErrorLogic("2017", "代理初始化出现异常");
            e.printStackTrace();
        }
    }

    @Override
    public void shutdown() {
        try {
            // Only Errors are caught, such as UnsatisfiedLinkError when the native method cannot
            // be linked; a RuntimeException still propagates.
            ZlzpProxy.exit();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateServer(String url) {
        String server = ProxyFactory.getServerByUrl(url);
        if (TextUtils.isEmpty(server)) {
            return;
        }
        if (TextUtils.equals(server, indexUrl)) {
            return;
        }
        this.indexUrl = server;

        // Runs exit and then the full start sequence, so the native side reinitialises with the
        // new host; prepare is not rerun, so the cache directory is kept.
        shutdown();
        start();
    }

    @Override
    public void updateUserInfo(String enterpriseId, String userId) {
        // Sets both ids in place without a restart; their return codes are not checked.
        ZlzpProxy.setConfig("userId", userId);
        ZlzpProxy.setConfig("enterpriseId", enterpriseId);
    }

}
