package com.britenia.libs.proxy.file;

import com.britenia.libs.proxy.diskusage.DiskUsage;
import com.britenia.libs.proxy.utils.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One cached file. A download lands in a temporary file beside it and takes the final name only
 * when whole, so a file under the final name is always complete.
 */
public class FileCache {

    private static final String TEMP_POSTFIX = ".download";

    private final File file;
    private final DiskUsage diskUsage;
    private File tempFile;

    public FileCache(File file, DiskUsage diskUsage) {
        this.file = Preconditions.checkNotNull(file);
        this.diskUsage = Preconditions.checkNotNull(diskUsage);
    }

    public boolean isCompleted() {
        return file.isFile();
    }

    public File getFile() {
        return file;
    }

    /**
     * A new temporary file for a download; each download has its own.
     */
    public OutputStream openTemp() throws IOException {
        File dir = file.getParentFile();
        dir.mkdirs();
        tempFile = File.createTempFile(file.getName(), TEMP_POSTFIX, dir);
        return new FileOutputStream(tempFile);
    }

    /**
     * The whole download takes the final name, and the disk usage policy is told of its use.
     */
    public void complete() throws IOException {
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("Error renaming " + tempFile + " to " + file);
        }
        touch();
    }

    public void discard() {
        if (tempFile != null) {
            tempFile.delete();
        }
    }

    public void touch() throws IOException {
        diskUsage.touch(file);
    }
}
