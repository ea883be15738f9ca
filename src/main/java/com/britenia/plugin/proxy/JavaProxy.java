/*
 * Proxy backed by the in-process ProxyServer. prepare must run before start: it resolves the
 * target host, creates the cache directory and builds the disk policy and file name generator.
 * start places these, with the stored ids, in a Config. updateServer restarts only for a new host,
 * and shutdown stops the server and clears the reference.
 */
package com.britenia.plugin.proxy;

import android.text.TextUtils;
import android.util.Log;

import com.britenia.libs.proxy.Config;
import com.britenia.libs.proxy.ProxyServer;
import com.britenia.libs.proxy.diskusage.KeepDaysLruDiskUsage;
import com.britenia.libs.proxy.filename.FileNameGenerator;
import com.britenia.libs.proxy.utils.Utils;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.FilenameUtil;

import java.io.File;

/**
 * proxy v2
 */
public class JavaProxy implements ProxyFactory.Proxy {

    private String indexUrl;
    private File cacheDir;
    private KeepDaysLruDiskUsage diskUsage;
    private FileNameGenerator fileNameGenerator;
    private ProxyServer proxyServer;

    @Override
    public void prepare() {
        indexUrl = ProxyFactory.tryGetIndexUrl();

        String cacheRoot = ProxyFactory.getCacheRoot();

        cacheDir = new File(cacheRoot, "zlzpProxyV2");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Least 2 days, most 30, free-size trigger 200; values outside the constructor's checks
        // would throw here.
        diskUsage = new KeepDaysLruDiskUsage(cacheDir, 2, 30, 200L);
        fileNameGenerator = new FileNameGenerator() {
            @Override
            public String generate(String url) {
                return build64CharFileName(url);
            }
        };
    }

    @Override
    public void start() {
        // The ids are read from the host cache at each start, so a restart from updateServer picks
        // up their latest stored values.
        Config config = Config.builder()
                .targetHost(indexUrl)
                .proxyPort(8876)
                .debugMode(Log.INFO)
                .cacheRoot(cacheDir)
                .diskUsage(diskUsage)
                .filenameGenerator(fileNameGenerator)
                .enterpriseId(CacheHelper.getCacheString(MyPlugin.i().getHostContext(), "EnterpriseId", ""))
                .userId(CacheHelper.getCacheString(MyPlugin.i().getHostContext(), "UserId", ""))
                .build();
        proxyServer = ProxyServer.run(config);
    }

    @Override
    public void shutdown() {
        if (proxyServer != null) {
            proxyServer.shutdown();
            proxyServer = null;
        }
    }

    /**
     * 获取缓存文件名
     */
    private static final String build64CharFileName(String str) {
        // Null or empty input gives an empty name.
        if (TextUtils.isEmpty(str))
            return "";
        // When indexOfQuery gives a positive index, everything from there on is dropped before
        // hashing.
        int idx = FilenameUtil.indexOfQuery(str);
        if (idx > 0) {
            str = str.substring(0, idx);
        }
        // The name is two MD5 hashes joined: one of the path as is, one with '@', '-', '_', '#'
        // and '.' removed.
        String stripped = str.replace("@", "").replace("-", "").replace("_", "").replace("#", "").replace(".", "");
        String pathMd5 = Utils.computeMD5(str);
        String strippedMd5 = Utils.computeMD5(stripped);
        return pathMd5 + strippedMd5;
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

        // start reads indexUrl, so the restart connects to the new host.
        shutdown();
        start();
    }

    @Override
    public void updateUserInfo(String enterpriseId, String userId) {
        // Valid only between start and shutdown, since proxyServer is null outside that span.
        proxyServer.updateUserInfo(enterpriseId, userId);
    }

}
