/*
 * SourceInfoStorage kept in a ConcurrentHashMap keyed by URL.
 */
package com.britenia.libs.proxy.source;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * memory source info storage
 */
public class MemorySourceInfoStorage implements SourceInfoStorage {

    /**
     * Static, so all instances share one map and release on any instance clears it for all. A null
     * url or SourceInfo throws NullPointerException.
     */
    private static final Map<String, SourceInfo> storage = new ConcurrentHashMap<String, SourceInfo>();

    @Override
    public SourceInfo get(String url) {
        return storage.get(url);
    }

    @Override
    public void put(String url, SourceInfo sourceInfo) {
        storage.put(url, sourceInfo);
    }

    @Override
    public void release() {
        storage.clear();
    }

}
