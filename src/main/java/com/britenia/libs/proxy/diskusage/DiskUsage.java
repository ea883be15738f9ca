/*
 * Contract for disk usage policies, each handed a file through touch, which may throw IOException.
 */
package com.britenia.libs.proxy.diskusage;

import java.io.File;
import java.io.IOException;

public interface DiskUsage {
    void touch(File file) throws IOException;
}
