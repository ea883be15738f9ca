/*
 * Turns an HTTP request head read from a stream into a Request. It reads lines up to the first
 * empty one and takes the method and path from the request line. When neither id is already in the
 * query, it appends enterprise and user parameters from the proxy config. It then builds a
 * GetRequest or OptionsRequest and sets its method and URI. A read failure, or text the pattern
 * does not match, yields null.
 */
package com.britenia.libs.proxy.cache;

import android.text.TextUtils;

import com.britenia.libs.proxy.Config;
import com.britenia.libs.proxy.ProxyServer;
import com.britenia.libs.proxy.log.Logger;
import com.britenia.libs.proxy.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * request
 */
public abstract class Request {

    private static Logger LOG = LoggerFactory.getLogger("Request");
    /**
     * Group 1 is the method and group 2 the path after the leading slash, up to the last " HTTP"
     * on that line, e.g. "GET /a/b?x=1 HTTP/1.1" gives "a/b?x=1".
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(GET|OPTIONS) /(.*) HTTP");

    private String method;
    private String uri;

    private void setUri(String uri) {
        this.uri = uri;
    }

    private void setMethod(String method) {
        this.method = method;
    }

    public String getUri() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    public static Request convert(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            // Stops at the blank line that ends the headers, or at end of stream where readLine
            // returns null; no body is read.
            while (!TextUtils.isEmpty(line = reader.readLine())) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        String stringRequest = sb.toString();

        String method = null;

        String url = null;
        Matcher m = URL_PATTERN.matcher(stringRequest);
        if (m.find()) {
            method = m.group(1);
            url = m.group(2);
            // If either qeid or quid is already present, nothing is added. An existing '?' makes
            // the suffix start with '&', so "a?x=1" becomes "a?x=1&qeid=E&quid=U&qut=terminal",
            // while "a" becomes "a?qeid=E&quid=U&qut=terminal".
            if (!url.contains("qeid=") && !url.contains("quid=")) {
                String append = "?";
                if (url.contains("?")) {
                    append = "&";
                }
                String enterpriseId = "";
                String userId = "";
                Config config = ProxyServer.getConfig();
                // With no config, or an id that was never set, that id is appended as an empty value.
                if (config != null) {
                    enterpriseId = config.enterpriseId == null ? "" : config.enterpriseId;
                    userId = config.userId == null ? "" : config.userId;
                }
                url = url + append + "qeid=" + enterpriseId + "&quid=" + userId + "&qut=terminal";
            }
        }

        if (!TextUtils.isEmpty(method)) {
            Request request = null;
            switch (method) {
                case "GET":
                    request = new GetRequest(stringRequest);
                    break;
                case "OPTIONS":
                    request = new OptionsRequest(stringRequest);
                    break;
                default:
                    LOG.warn(String.format("unsupported %s request: %s", method, url));
                    return null;
            }
            // Method and URI are set after construction, so subclass constructors cannot read
            // them.
            request.setMethod(method);
            request.setUri(url);
            return request;
        } else {
            LOG.warn("unsupported request info, " + stringRequest);
            return null;
        }
    }

}
