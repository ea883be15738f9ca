/*
 * Checks the proxy's parsing rules without opening sockets. It covers how Config.builder treats
 * bad or missing values, how Request.convert turns raw request text into GET or OPTIONS requests
 * with ids appended, and which URIs ZlzpApi claims. Runs under Robolectric so the Android classes
 * the proxy code uses load on the JVM.
 */
package com.britenia.libs.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.britenia.libs.proxy.cache.GetRequest;
import com.britenia.libs.proxy.cache.OptionsRequest;
import com.britenia.libs.proxy.cache.Request;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyRulesTest {

    private static Request convert(String request) {
        // Feeds the text as UTF-8 bytes, the way a socket stream would deliver it.
        return Request.convert(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void configBuilderKeepsDefaultsForBadValuesAndNeedsCacheRoot() {
        Config config = Config.builder().cacheRoot(new File("c")).targetHost("").proxyPort(999)
                .debugMode(0).injectHeaders(null).build();
        // An empty host, port 999 and debug mode 0 are each replaced by the builder's own values,
        // and a null injector by one that adds nothing.
        assertEquals("https://target.example", config.targetHost);
        assertEquals(8876, config.proxyPort);
        assertEquals(2, config.debugMode);
        assertTrue(config.headerInjector.addHeaders("u").isEmpty());
        assertEquals(6, Config.builder().cacheRoot(new File("c")).debugMode(9).build().debugMode);
        // Building without cacheRoot throws.
        assertThrows(NullPointerException.class, () -> Config.builder().build());
    }

    @Test
    public void requestConvertAppendsIdsOnceAndKeepsRange() {
        Request get = convert("GET /v/a.mp4 HTTP/1.1\r\nHost: x\r\nRange: bytes=100-\r\n\r\n");
        assertTrue(get instanceof GetRequest);
        // The leading slash is dropped and the ids are appended once, here with empty values.
        assertEquals("v/a.mp4?qeid=&quid=&qut=terminal", get.getUri());
        assertEquals(100, ((GetRequest) get).rangeOffset);
        assertFalse(((GetRequest) convert("GET /v/a.mp4 HTTP/1.1\r\n\r\n")).partial);
        assertEquals("v/a.mp4?x=1&qeid=&quid=&qut=terminal", convert("GET /v/a.mp4?x=1 HTTP/1.1\r\n\r\n").getUri());
        // A query that already carries quid is left unchanged.
        assertEquals("v/a.mp4?quid=9", convert("GET /v/a.mp4?quid=9 HTTP/1.1\r\n\r\n").getUri());
        assertTrue(convert("OPTIONS /v/a.mp4 HTTP/1.1\r\n\r\n") instanceof OptionsRequest);
        // POST is not handled and converts to null.
        assertNull(convert("POST /v/a.mp4 HTTP/1.1\r\n\r\n"));
    }

    @Test
    public void zlzpApiMatchesItsPathsWithoutLeadingSlash() {
        ZlzpApi api = new ZlzpApi(Config.builder().cacheRoot(new File("c")).build());
        assertTrue(api.isZlzpRequest("zlzpapi/status?qeid=&quid="));
        assertTrue(api.isZlzpRequest("zlzpapi/querycache"));
        // A leading slash does not match, since converted URIs have none.
        assertFalse(api.isZlzpRequest("/zlzpapi/status"));
        assertFalse(api.isZlzpRequest("zlzpapi/other"));
        assertFalse(api.isZlzpRequest(null));
    }
}
