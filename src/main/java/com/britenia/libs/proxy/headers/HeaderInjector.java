/*
 * Contract that maps a request URL to extra header names and values.
 */
package com.britenia.libs.proxy.headers;

import java.util.Map;

public interface HeaderInjector {
    Map<String, String> addHeaders(String url);
}
