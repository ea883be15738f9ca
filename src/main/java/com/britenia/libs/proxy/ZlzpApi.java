/*
 * Answers the proxy's own management requests rather than forwarding them. isZlzpRequest decides
 * whether a path, minus its query string, is one of two endpoints, and responseToZlzpApi then
 * writes a raw HTTP response onto the client socket. The status endpoint returns JSON built from
 * Config, the static ProxyStats counters and the cache volume's disk space. The query endpoint
 * reports whether the cache file for a target URL is complete.
 */
package com.britenia.libs.proxy;

import android.text.TextUtils;

import com.britenia.libs.proxy.file.FileCache;
import com.britenia.libs.proxy.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ZlzpApi {

    private final Config config;

    /**
     * Random UUID made once per instance and reported in each status response from it.
     */
    private final String sessionId;

    public ZlzpApi(Config config) {
        this.config = config;
        sessionId = UUID.randomUUID().toString();
    }

    public boolean isZlzpRequest(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String path = url;
        // Only a '?' after the first character splits off arguments: 'zlzpapi/status?x=1' becomes
        // 'zlzpapi/status' and matches, while a url with scheme and host never matches because the
        // switch compares the whole path.
        int indexOfArgs = url.indexOf("?");
        if (indexOfArgs > 0) {
            path = url.substring(0, indexOfArgs);  // 排除args影响
        }
        switch (path) {
            case "zlzpapi/querycache":
            case "zlzpapi/status":
                return true;
            default:
                return false;
        }
    }

    public void responseToZlzpApi(String url, Socket socket) throws IOException {
        // Dispatch uses contains rather than exact matching; a url containing neither endpoint
        // writes nothing to the socket.
        if (url.contains("zlzpapi/querycache")) {
            responseCacheState(url, socket);
        } else if (url.contains("zlzpapi/status")) {
            responseProxyStats(url, socket);
        }
    }

    private void responseProxyStats(String url, Socket socket) throws IOException {
        JSONObject ret = new JSONObject();
        JSONObject configObj = new JSONObject();
        try {
            configObj.put("sessionId", sessionId);
            configObj.put("cachePath", config.cacheRoot.getAbsolutePath());
            configObj.put("targetHost", config.targetHost);
            configObj.put("proxyPort", config.proxyPort);
            configObj.put("watchDog", 0);
            configObj.put("debugMode", config.debugMode);
            configObj.put("ScreenNo", 0);
            configObj.put("UserId", config.userId);
            configObj.put("EnterpriseId", config.enterpriseId);
        } catch (JSONException ignored) {

        }
        JSONObject gstatObj = new JSONObject();
        try {
            gstatObj.put("version", ProxyStats.version);
            gstatObj.put("hitCount", ProxyStats.hitCount.get());
            gstatObj.put("cacheCount", ProxyStats.cacheCount.get());
            gstatObj.put("proxyCount", ProxyStats.proxyCount.get());
            gstatObj.put("errorCount", ProxyStats.errorCount.get());
            gstatObj.put("preloadCount", ProxyStats.preloadCount.get());
            // Integer division truncates, so 1536 bytes reports 1.
            gstatObj.put("hitSizeKB", ProxyStats.hitSize.get() / 1024);
            gstatObj.put("cacheSizeKB", ProxyStats.cacheSize.get() / 1024);
            gstatObj.put("r404Count", ProxyStats.r404Count.get());
            gstatObj.put("r500Count", ProxyStats.r500Count.get());
            gstatObj.put("deleteCount", ProxyStats.deleteCount.get());
        } catch (JSONException ignored) {

        }
        // Figures are in bytes for the volume holding cacheRoot; used is total minus free, so it
        // counts every file on that volume.
        long all = config.cacheRoot.getTotalSpace();
        long usable = config.cacheRoot.getUsableSpace();
        long free = config.cacheRoot.getFreeSpace();
        JSONObject ds = new JSONObject();
        try {
            ds.put("all", all);
            ds.put("usable", usable);
            ds.put("free", free);
            ds.put("used", all - free);
        } catch (JSONException ignored) {

        }
        try {
            ret.put("config", configObj);
            ret.put("gstat", gstatObj);
            ret.put("diskstatus", ds);
        } catch (JSONException ignored) {

        }
        // Content-Length is taken from the encoded bytes, not the string length, so multi-byte
        // characters are counted correctly.
        byte[] data = ret.toString().getBytes(Charset.defaultCharset());
        OutputStream out = socket.getOutputStream();
        String head = "HTTP/1.1 200 OK\n" +
                "Content-Type: application/json;charset=UTF-8\n" +
                String.format("Date: %s\n", new Date()) +
                String.format("Content-Length: %s\n", data.length) +
                "\n";
        out.write(head.getBytes(Charset.defaultCharset()));
        out.write(data);
    }

    private void responseCacheState(String url, Socket socket) throws IOException {
        // The uri is everything after the six characters of '?file=':
        // 'zlzpapi/querycache?file=a/b.mp4' yields 'a/b.mp4'. Without the parameter fileUri stays
        // null and is still passed to concatUrl.
        int filePart = url.indexOf("?file=");
        String fileUri = null;
        if (filePart > 0) {
            fileUri = url.substring(filePart + 6);
        }
        String targetUrl = Utils.concatUrl(config.targetHost, fileUri);
        // The lookup rebuilds the cache file name from the full target URL with the configured
        // generator, so it finds a file only if stored under that same name and root.
        String filename = config.fileNameGenerator.generate(targetUrl);
        File file = new File(config.cacheRoot, filename);
        FileCache fileCache = new FileCache(file, config.diskUsage);

        OutputStream out = socket.getOutputStream();
        out.write("HTTP/1.1 200 OK\n\n".getBytes());
        // The body after the blank line is 'hit:hit' when FileCache reports the file complete and
        // 'hit:nohit' otherwise.
        if (fileCache.isCompleted()) {
            out.write("hit:hit".getBytes());
        } else {
            out.write("hit:nohit".getBytes());
        }
    }



}
