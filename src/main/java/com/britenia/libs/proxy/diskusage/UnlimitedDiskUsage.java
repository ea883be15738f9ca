/*
 * Disk usage policy that never limits the cache: touch ignores every file and never throws.
 */
package com.britenia.libs.proxy.diskusage;

import java.io.File;
import java.io.IOException;

/**
 * unlimited disk usage
 */
public class UnlimitedDiskUsage implements DiskUsage {

    @Override
    public void touch(File file) throws IOException {
        // do nothing
    }

}
