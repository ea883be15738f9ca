/*
 * Holds the settings a local caching proxy is created with: target host, cache directory,
 * disk-usage policy, header injector, cache file naming, listen port, log level and two identity
 * strings. Instances come only from Builder, whose setters return the builder for chaining and
 * quietly ignore values they reject, so defaults survive bad input. build() requires a cache root
 * and copies the builder's current values into the private constructor.
 */
package com.britenia.libs.proxy;

import android.text.TextUtils;
import android.util.Log;

import com.britenia.libs.proxy.diskusage.DiskUsage;
import com.britenia.libs.proxy.diskusage.UnlimitedDiskUsage;
import com.britenia.libs.proxy.filename.FileNameGenerator;
import com.britenia.libs.proxy.filename.Md5FileNameGenerator;
import com.britenia.libs.proxy.headers.EmptyHeadersInjector;
import com.britenia.libs.proxy.headers.HeaderInjector;
import com.britenia.libs.proxy.utils.Preconditions;

import java.io.File;

/**
 * Configuration for proxy cache.
 */
public class Config {

    public final String targetHost;
    public final File cacheRoot;
    public final DiskUsage diskUsage;
    public final HeaderInjector headerInjector;
    public final FileNameGenerator fileNameGenerator;
    public final int proxyPort;
    public final int debugMode;
    /**
     * Unlike the other fields, userId and enterpriseId are not final, so they can be reassigned
     * after build(); both stay null unless the builder set them.
     */
    public String userId;
    public String enterpriseId;

    /**
     * Stores values exactly as given and validates nothing; all checks live in Builder.
     */
    private Config(String targetHost, int proxyPort, int debugMode, String userId, String enterpriseId,
               File cacheRoot, DiskUsage diskUsage, HeaderInjector headerInjector, FileNameGenerator fileNameGenerator) {
        this.targetHost = targetHost;
        this.cacheRoot = cacheRoot;
        this.diskUsage = diskUsage;
        this.headerInjector = headerInjector;
        this.fileNameGenerator = fileNameGenerator;
        this.proxyPort = proxyPort;
        this.debugMode = debugMode;
        this.userId = userId;
        this.enterpriseId = enterpriseId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts with default injector, disk-usage and file-name generator objects, which the
     * null-guarded setters can replace but never clear.
     */
    public static class Builder {

        private HeaderInjector headerInjector = new EmptyHeadersInjector();
        private DiskUsage diskUsage = new UnlimitedDiskUsage();
        private FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();
        private File cacheRoot = null;

        private String targetHost = "https://target.example"; // 默认的目标host

        // 本地代理监听的端口（默认8876，可以在外部更改）
        private int proxyPort = 8876;
        // 日志级别（取值 2~6），默认 4 即 info
        private int debugMode = Log.INFO;

        private String userId = null;
        private String enterpriseId = null;

        public Builder targetHost(String targetHost) {
            // A null or empty host is ignored and the previous value is kept, so passing an unset
            // value leaves the default in place.
            if (TextUtils.isEmpty(targetHost)) {
                return this;
            }
            this.targetHost = targetHost;
            return this;
        }

        public Builder injectHeaders(HeaderInjector headerInjector) {
            if (headerInjector == null) {
                return this;
            }
            this.headerInjector = headerInjector;
            return this;
        }

        public Builder diskUsage(DiskUsage diskUsage) {
            if (diskUsage == null) {
                return this;
            }
            this.diskUsage = diskUsage;
            return this;
        }

        public Builder filenameGenerator(FileNameGenerator fileNameGenerator) {
            if (fileNameGenerator == null) {
                return this;
            }
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        /**
         * No null check here: a null cacheRoot is accepted and only rejected by build().
         */
        public Builder cacheRoot(File cacheRoot) {
            this.cacheRoot = cacheRoot;
            return this;
        }

        public Builder proxyPort(int proxyPort) {
            // Ports below 1000 are ignored rather than rejected: proxyPort(80) keeps 8876, or
            // whichever port was last accepted.
            if (proxyPort < 1000) {
                return this;
            }
            this.proxyPort = proxyPort;
            return this;
        }

        public Builder debugMode(int debugMode) {
            // Clamps into 2..6 instead of ignoring: debugMode(0) stores 2, debugMode(9) stores 6,
            // and 4 passes through unchanged.
            if (debugMode <= 2) {
                debugMode = 2;
            }
            if (debugMode >= 6) {
                debugMode = 6;
            }
            this.debugMode = debugMode;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder enterpriseId(String enterpriseId) {
            this.enterpriseId = enterpriseId;
            return this;
        }

        public Config build() {
            // The cache directory has no default, so it is checked with Preconditions.checkNotNull
            // before any Config is created.
            Preconditions.checkNotNull(cacheRoot);
            return new Config(targetHost, proxyPort, debugMode, userId, enterpriseId, cacheRoot,
                    diskUsage, headerInjector, fileNameGenerator);
        }
    }
}
