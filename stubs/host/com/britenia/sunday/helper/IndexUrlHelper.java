package com.britenia.sunday.helper;

/**
 * Stand-in for the host app's class that knows its index URL; the plug-in reads it by reflection.
 * HostApp sets it when it loads the plug-in.
 */
public class IndexUrlHelper {

    public static String indexUrl;

    public static String getIndexUrl() {
        return indexUrl;
    }
}
