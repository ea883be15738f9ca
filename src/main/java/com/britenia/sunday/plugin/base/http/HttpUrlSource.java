/*
 * Wraps one HttpURLConnection request. Headers, timeouts and an optional body are set first; open
 * then sends the request and records the status, body stream and length. read and close work on
 * that same connection. Error replies are kept rather than thrown, so callers check
 * getResponseCode themselves. head makes a separate HEAD request with the same headers and
 * timeouts and closes it before returning.
 */
package com.britenia.sunday.plugin.base.http;

import com.britenia.libs.proxy.exception.ProxyCacheException;
import com.britenia.libs.proxy.source.HttpHeadSource;
import com.britenia.libs.proxy.source.Source;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request to a URL: the proxy reads the origin through it as a {@link Source}, and
 * UrlFetcher sends requests with it.
 */
public class HttpUrlSource implements Source, Closeable {

    private final String url;
    private final String method;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;
    /**
     * Both stay 0 until setTimeout is called, which HttpURLConnection takes as no timeout.
     */
    private int readTimeout;
    private int connectTimeout;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private int responseCode;
    /**
     * Stays -1 until open has run.
     */
    private long length = -1;

    public HttpUrlSource(String url) {
        this(url, "GET");
    }

    public HttpUrlSource(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void setTimeout(int readTimeout, int connectTimeout) {
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void open() throws ProxyCacheException {
        open(0);
    }

    /**
     * Sends the request, asking for the bytes from offset on when it is above 0. A reply with an
     * error status is kept too: its body is read from the error stream.
     */
    @Override
    public void open(long offset) throws ProxyCacheException {
        try {
            connection = connect(method);
            if (offset > 0) {
                // Set after the stored headers, so it replaces any Range given through setHeader.
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            if (body != null) {
                // The body must be written before getResponseCode, which is what sends the request
                // and reads the reply.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            responseCode = connection.getResponseCode();
            // For status 400 and above the body is in the error stream, which may be null when the
            // reply has none; read then returns -1.
            inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // -1 when the reply has no Content-Length.
            length = connection.getContentLengthLong();
        } catch (IOException e) {
            // Only I/O failures are wrapped; an error status is not an exception.
            throw new ProxyCacheException("Error opening connection for " + url + " with offset " + offset, e);
        }
    }

    private HttpURLConnection connect(String requestMethod) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(requestMethod);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        return conn;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The body of the reply; null when an error reply has none.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * The reply's headers, each name's values in the order they came.
     */
    public Map<String, List<String>> getResponseHeaders() {
        Map<String, List<String>> responseHeaders = new LinkedHashMap<>();
        // Needs open first, since connection is set only there. Index 0 is the status line, whose
        // null key is skipped. For example, two X-Multi headers "a" and "b" give X-Multi -> [a,
        // b].
        for (int i = 0; connection.getHeaderField(i) != null; i++) {
            String name = connection.getHeaderFieldKey(i);
            if (name != null) {
                responseHeaders.computeIfAbsent(name, key -> new ArrayList<>()).add(connection.getHeaderField(i));
            }
        }
        return responseHeaders;
    }

    /**
     * The reply's Content-Length, or -1 when it has none.
     */
    @Override
    public long length() throws ProxyCacheException {
        return length;
    }

    @Override
    public int read(byte[] buffer) throws ProxyCacheException {
        // An error reply without a body reads as empty.
        if (inputStream == null) {
            return -1;
        }
        try {
            return inputStream.read(buffer);
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading data from " + url, e);
        }
    }

    @Override
    public void close() throws ProxyCacheException {
        // Nothing to close when open was never called.
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public HttpHeadSource head() throws ProxyCacheException {
        HttpURLConnection conn = null;
        try {
            // Uses a fresh connection, so it does not disturb one opened by open; the body is not
            // sent with it.
            conn = connect("HEAD");
            HttpHeadSource headSource = new HttpHeadSource(url);
            headSource.setResponseCode(conn.getResponseCode());
            headSource.setContentLength(conn.getContentLengthLong());
            headSource.setResponseHeaders(conn.getHeaderFields());
            return headSource;
        } catch (IOException e) {
            throw new ProxyCacheException("Error fetching info from " + url, e);
        } finally {
            // Closed in every case; the returned HttpHeadSource holds the values copied out before
            // this.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
