/*
 * Mutable holder for a URL's response status, content length and header fields, filled in through
 * setters after construction; until set, length and status read 0 and headers read null.
 */
package com.britenia.libs.proxy.source;

import java.util.List;
import java.util.Map;

/**
 * http head source
 */
public class HttpHeadSource {

    private String url;
    private long contentLength;
    private int httpStatus;
    private Map<String, List<String>> headerFields;

    public HttpHeadSource(String url) {
        this.url = url;
    }

    public void setResponseCode(int code) {
        this.httpStatus = code;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }

    public int getResponseCode() {
        return httpStatus;
    }

    /**
     * Keeps the given map reference, so later changes by the caller show through getHeaderFields.
     */
    public void setResponseHeaders(Map<String, List<String>> headerFields) {
        this.headerFields = headerFields;
    }

    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

}
