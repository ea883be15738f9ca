/*
 * Runs HTTP requests on a background pool and reports each result through a callback instead of a
 * return value. fetch checks its arguments and returns "ERROR" at once when they are unusable;
 * otherwise it queues a task and returns "SUCCESS" before any network work starts. The task builds
 * an HttpUrlSource from a ConnConfig, sends headers and an optional body, then wraps the status,
 * body and headers in an HttpResponse for the callback. Any exception in that work becomes a
 * status 500 response with an empty body. ConnConfig comes from defaultConfig and is changed
 * through chained setters that ignore zero or empty values.
 */
package com.britenia.plugin.proxy;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UrlFetcher {
    /**
     * The queue is unbounded, and ThreadPoolExecutor adds threads beyond the core size only when
     * the queue refuses a task, so requests run one at a time in submission order on a single
     * worker.
     */
    private static final ExecutorService fetchWorker = new ThreadPoolExecutor(1, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new ThreadFactory() {
        // Gives the pool threads the names UrlFetcher0, UrlFetcher1 and so on.
        private int index = 0;

        public Thread newThread(Runnable r) {
            return new Thread(r, "UrlFetcher" + index++);
        }
    });

    /**
     * The callback runs on the worker thread, not on the caller's thread, and a fetch that
     * returned "SUCCESS" calls it once, with either the real response or the 500 fallback.
     */
    public static String fetch(final String urlString, ConnConfig config, final ValueCallback<HttpResponse> callback) {
        if (callback == null) {
            return "ERROR";
        }

        if (TextUtils.isEmpty(urlString)) {
            return "ERROR";
        }

        // A null config means GET, 5000 ms connect and read timeouts, no headers and no body.
        final ConnConfig finalConfig = config == null ? defaultConfig() : config;

        fetchWorker.submit(new Runnable() {
            public void run() {
                HttpUrlSource source = null;
                HttpResponse httpResponse;
                try {
                    source = new HttpUrlSource(urlString, finalConfig.method);
                    source.setTimeout(finalConfig.readTimeout, finalConfig.connectTimeout);
                    // Every configured header is sent, and a key repeated in setHeaders has
                    // already been reduced to its last value.
                    if (finalConfig.headers.size() > 0) {
                        Set<Map.Entry<String, String>> entries = finalConfig.headers.entrySet();
                        for (Map.Entry<String, String> entry : entries) {
                            source.setHeader(entry.getKey(), entry.getValue());
                        }
                    }
                    // data stays null unless setData got a non-empty string, so a plain GET sends
                    // no body; text is encoded with the platform default charset.
                    if (finalConfig.data != null) {
                        source.setBody(finalConfig.data.getBytes(Charset.defaultCharset()));
                    }
                    source.open();
                    int responseCode = source.getResponseCode();
                    InputStream inputStream = source.getInputStream();
                    String result = IOUtil.toString(inputStream);
                    Map<String, List<String>> responseHeaders = source.getResponseHeaders();
                    httpResponse = new HttpResponse(urlString, result, responseCode, responseHeaders);
                } catch (Exception e) {
                    Log.i("UrlFetcher", "http error", e);
                    // The real status code and headers are lost on this path, so the callback
                    // cannot tell a refused connection from a failed read.
                    httpResponse = new HttpResponse(urlString, "", 500, null);
                } finally {
                    // Runs on both paths so the connection is released before the callback is
                    // invoked.
                    IOUtil.close(source);
                }
                // Called once, outside the try, so an exception from the callback is not answered
                // with a second, 500 response.
                callback.onReceiveValue(httpResponse);
            }
        });
        // "SUCCESS" only means the request was queued; the outcome arrives later through the
        // callback.
        return "SUCCESS";
    }

    /**
     * Because the constructor is private, instances come only from defaultConfig, and each setter
     * returns this so that calls can be chained.
     */
    public static class ConnConfig {
        private String data;
        private Map<String, String> headers;
        private int connectTimeout;
        private int readTimeout;
        private String method;

        private ConnConfig() {
            headers = new HashMap<String, String>();
            connectTimeout = 5000;
            readTimeout = 5000;
            method = "GET";
        }

        /**
         * Merges into the existing header map, converting each value to a string with optString,
         * so a later call overwrites keys it shares with an earlier one.
         */
        public ConnConfig setHeaders(JSONObject headers) {
            if (headers == null) {
                return this;
            }
            Iterator<String> entries = headers.keys();
            while (entries.hasNext()) {
                String k = entries.next();
                String v = headers.optString(k);
                this.headers.put(k, v);
            }
            return this;
        }

        public ConnConfig setConnectTimeout(int connectTimeout) {
            // Zero keeps the current value, so setConnectTimeout(0) leaves 5000 ms in place; any
            // other value, including a negative one, is stored.
            if (connectTimeout != 0) {
                this.connectTimeout = connectTimeout;
            }
            return this;
        }

        public ConnConfig setReadTimeout(int readTimeout) {
            if (readTimeout != 0) {
                this.readTimeout = readTimeout;
            }
            return this;
        }

        public ConnConfig setMethod(String method) {
            // An empty or null method keeps the current one, which is GET by default.
            if (!TextUtils.isEmpty(method)) {
                this.method = method;
            }
            return this;
        }

        public ConnConfig setData(String data) {
            // Empty input is ignored, so once a body is set it cannot be cleared through this
            // setter.
            if (!TextUtils.isEmpty(data)) {
                this.data = data;
            }
            return this;
        }
    }

    public static ConnConfig defaultConfig() {
        return new ConnConfig();
    }

    public static class HttpResponse {
        private final String body;
        private final int statusCode;
        private final String url;
        private final Map<String, String> headers;

        /**
         * Only fetch builds these, and headers is always assigned, even when the source headers
         * are null.
         */
        private HttpResponse(String url, String body, int statusCode, Map<String, List<String>> headers) {
            this.headers = new HashMap<String, String>();
            this.url = url;
            this.body = body;
            this.statusCode = statusCode;
            if (headers != null) {
                Set<Map.Entry<String, List<String>>> entries = headers.entrySet();
                for (Map.Entry<String, List<String>> entry : entries) {
                    String key = entry.getKey();
                    List<String> stringList = entry.getValue();
                    // Joins a header's values with single spaces: for ["a", "b"] the loop builds "
                    // a b" and the substring drops the leading space to give "a b"; an empty list
                    // stays "".
                    String headerValue = "";
                    for (String v : stringList) {
                        headerValue = headerValue + " " + v;
                    }
                    if (headerValue.length() > 0) {
                        headerValue = headerValue.substring(1);
                    }
                    this.headers.put(key, headerValue);
                }
            }
        }

        /**
         * Produces a JSON object with body, url, statusCode and, because headers is always set, a
         * headers object that may be empty.
         */
        public String toString() {
            JSONObject resp = new JSONObject();
            try {
                resp.put("body", body);
                resp.put("url", url);
                resp.put("statusCode", statusCode);
            } catch (Exception ignore) {
            }
            if (headers != null) {
                JSONObject headersObj = new JSONObject();
                Set<Map.Entry<String, String>> entries = headers.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    // Each header is put separately, so one entry that fails is dropped without
                    // losing the others.
                    try {
                        headersObj.put(entry.getKey(), entry.getValue());
                    } catch (Exception ignore) {
                    }
                }
                try {
                    resp.put("headers", headersObj);
                } catch (Exception ignore) {
                }
            }
            return resp.toString();
        }
    }
}
