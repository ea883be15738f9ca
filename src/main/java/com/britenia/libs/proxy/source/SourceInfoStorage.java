package com.britenia.libs.proxy.source;

/**
 * source info storage
 */
public interface SourceInfoStorage {

    /**
     * Get {@link SourceInfo} with some id.
     *
     * @param url for source.
     * @return the stored {@link SourceInfo}, or null if there is none.
     */
    SourceInfo get(String url);

    /**
     * Remember {@link SourceInfo} in this {@link SourceInfoStorage}.
     *
     * @param url    for source.
     * @param sourceInfo non null {@link SourceInfo}.
     */
    void put(String url, SourceInfo sourceInfo);

    /**
     * release cache
     */
    void release();

}
