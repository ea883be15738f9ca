package com.britenia.libs.proxy.diskusage;

import com.britenia.libs.proxy.ProxyStats;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps the cache folder within a policy: each touch marks a file as used now, then offers every
 * cached file, least recently used first, to accept, and deletes the ones it refuses.
 */
public abstract class LruDiskUsage implements DiskUsage {

    private final File cacheRoot;

    public LruDiskUsage(File cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    protected File cacheRoot() {
        return cacheRoot;
    }

    @Override
    public synchronized void touch(File file) throws IOException {
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
        }
        File[] files = cacheRoot.listFiles(File::isFile);
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long totalSize = 0;
        for (File cached : files) {
            totalSize += cached.length();
        }
        int totalCount = files.length;
        for (File cached : files) {
            if (accept(cached, totalSize, totalCount)) {
                continue;
            }
            long length = cached.length();
            if (cached.delete()) {
                totalSize -= length;
                totalCount--;
                ProxyStats.deleteCount.incrementAndGet();
            }
        }
    }

    /**
     * Whether the file may stay, given the size and count of everything still cached.
     */
    protected abstract boolean accept(File file, long totalSize, int totalCount);
}
