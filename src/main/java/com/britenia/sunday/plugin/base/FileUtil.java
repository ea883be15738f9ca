package com.britenia.sunday.plugin.base;

import java.io.File;

public class FileUtil {

    /**
     * Deletes a file, or a folder with everything in it. Returns false when nothing was there.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
