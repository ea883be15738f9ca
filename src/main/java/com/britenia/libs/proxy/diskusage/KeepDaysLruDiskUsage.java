/*
 * LRU cache policy whose accept decides per file whether it stays. A file last modified at least
 * the most-keep period ago is rejected, and any other file is accepted. The constructor validates
 * the day counts and the free-size trigger and converts days to milliseconds.
 */
package com.britenia.libs.proxy.diskusage;

import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * keep days lru disk usage
 */
public class KeepDaysLruDiskUsage extends LruDiskUsage {

    private final long leastKeepMillis;
    private final long mostKeepMillis;
    private final long triggerFreeSize;

    public KeepDaysLruDiskUsage(File cacheRoot, int leastKeepDays, int mostKeepDays, long triggerFreeSize) {
        super(cacheRoot);

        if (leastKeepDays < 0) {
            throw new IllegalArgumentException("Keep least days must be positive number!");
        }
        if (mostKeepDays < 0) {
            throw new IllegalArgumentException("Keep most days must be positive number!");
        }
        // Least days may be zero, but most must exceed least, so (0, 0) throws while (2, 30)
        // passes.
        if (mostKeepDays <= leastKeepDays) {
            throw new IllegalArgumentException("Keep most days must be greater than keep least days");
        }
        if (triggerFreeSize < 0) {
            throw new IllegalArgumentException("Trigger Free Size must be positive number!");
        }

        this.leastKeepMillis = TimeUnit.DAYS.toMillis(leastKeepDays);
        this.mostKeepMillis = TimeUnit.DAYS.toMillis(mostKeepDays);
        this.triggerFreeSize = triggerFreeSize;
    }

    private long diskFreeSize() {
        File cacheDir = cacheRoot();
        StatFs statFs = new StatFs(cacheDir.getAbsolutePath());
        // getAvailableBytes exists from API 18. Older releases multiply block size by the free
        // block count, cast to long first so the product does not overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getAvailableBytes();
        } else {
            return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
        }
    }

    @Override
    protected boolean accept(File file, long totalSize, int totalCount) {
        long lastModify = file.lastModified();
        long now = System.currentTimeMillis();
        // With 30 days most-keep, a file modified 31 days ago gives lastModify plus 30 days
        // earlier than now, so it is rejected.
        if (mostKeepMillis + lastModify <= now) {
            //超过最大保存时间，删除
            return false;
        }
        diskFreeSize();

        return true;
    }

}
