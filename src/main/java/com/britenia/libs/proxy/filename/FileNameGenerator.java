package com.britenia.libs.proxy.filename;

/**
 * file name generator
 */
public interface FileNameGenerator {

    /**
     * Maps a URL to a cache file name; JavaProxy's implementation ignores the query.
     */
    String generate(String url);

}
