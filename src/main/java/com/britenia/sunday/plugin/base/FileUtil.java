package com.britenia.sunday.plugin.base;

import com.britenia.plugin.proxy.LibHelper;

import java.io.File;

public class FileUtil {

    /**
     * Deletes a file, or a folder with everything in it. Returns false when nothing was there.
     */
    public static boolean delete(File file) {
        return LibHelper.delete(file);
    }
}
