/*
 * Process-wide counters held in public static AtomicLong fields, so any thread can update them
 * without locking; ZlzpApi reads all of them into its status response.
 */
package com.britenia.libs.proxy;

import java.util.concurrent.atomic.AtomicLong;

public class ProxyStats {

    public static final String version = "1.2.0";

    public static AtomicLong hitCount = new AtomicLong();

    public static AtomicLong cacheCount = new AtomicLong();

    public static AtomicLong proxyCount = new AtomicLong();

    public static AtomicLong errorCount = new AtomicLong();

    public static AtomicLong preloadCount = new AtomicLong();

    /**
     * Sizes are kept in bytes; the status response divides by 1024 to report whole kilobytes.
     */
    public static AtomicLong hitSize = new AtomicLong();

    public static AtomicLong cacheSize = new AtomicLong();

    // 请求url文件404的情况
    public static AtomicLong r404Count = new AtomicLong();

    public static AtomicLong r500Count = new AtomicLong();

    public static AtomicLong deleteCount = new AtomicLong();

}
