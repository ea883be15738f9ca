/*
 * Supplies no extra request headers for any URL.
 */
package com.britenia.libs.proxy.headers;

import java.util.Collections;
import java.util.Map;

/**
 * Adds no header.
 */
public class EmptyHeadersInjector implements HeaderInjector {

    @Override
    public Map<String, String> addHeaders(String url) {
        // A shared immutable empty map; callers must not add to it.
        return Collections.emptyMap();
    }
}
