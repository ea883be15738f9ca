/*
 * Unchecked exception for proxy cache failures; every constructor appends the version suffix to
 * the message.
 */
package com.britenia.libs.proxy.exception;

/**
 * Common exception for all cases while work of proxy cache.
 */
public class ProxyCacheException extends RuntimeException {

    private static final String LIBRARY_VERSION = ". Version: 1.2.0";

    public ProxyCacheException(String message) {
        super(message + LIBRARY_VERSION);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message + LIBRARY_VERSION, cause);
    }

    public ProxyCacheException(Throwable cause) {
        // With only a cause, the message becomes a fixed placeholder text followed by the version
        // suffix.
        this("No explanation error", cause);
    }

}
