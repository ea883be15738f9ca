/*
 * Contract for a byte source offering open at an offset, read, length, head and close, each able
 * to throw the unchecked ProxyCacheException.
 */
package com.britenia.libs.proxy.source;

import com.britenia.libs.proxy.exception.ProxyCacheException;

/**
 * source
 */
public interface Source {
    void open(long offset) throws ProxyCacheException;

    void close() throws ProxyCacheException;

    long length() throws ProxyCacheException;

    int read(byte[] buffer) throws ProxyCacheException;

    HttpHeadSource head() throws ProxyCacheException;
}
