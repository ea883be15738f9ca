/*
 * Exercises UrlFetcher.fetch, which returns "SUCCESS" or "ERROR" and hands an HttpResponse to a
 * callback. The fetch helper asserts SUCCESS, collects responses in a blocking queue, waits up to
 * 10 s for one and parses its toString as JSON. The tests cover a POST with headers and body, an
 * error status, an unreachable port and rejected input.
 */
package com.britenia.plugin.proxy;

import static org.junit.Assert.assertEquals;

import com.britenia.TestOrigin;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlFetcherTest {

    /**
     * A timeout makes poll return null, so the helper's toString call throws instead of passing
     * silently.
     */
    private final LinkedBlockingQueue<UrlFetcher.HttpResponse> responses = new LinkedBlockingQueue<>();

    private JSONObject fetch(String url, UrlFetcher.ConnConfig config) throws Exception {
        assertEquals("SUCCESS", UrlFetcher.fetch(url, config, responses::add));
        return new JSONObject(responses.poll(10, TimeUnit.SECONDS).toString());
    }

    @Test
    public void fetchSendsRequestAndCallsBackWithResponse() throws Exception {
        try (TestOrigin origin = new TestOrigin()) {
            UrlFetcher.ConnConfig config = UrlFetcher.defaultConfig().setMethod("POST").setData("payload")
                    .setHeaders(new JSONObject().put("X-Test", "t1")).setConnectTimeout(2000).setReadTimeout(2000);
            JSONObject response = fetch(origin.url() + "/f/a", config);
            assertEquals(List.of("POST /f/a t1 payload"), origin.requests);
            assertEquals(200, response.getInt("statusCode"));
            assertEquals("content of /f/a", response.getString("body"));
            assertEquals(origin.url() + "/f/a", response.getString("url"));
            assertEquals("a b", response.getJSONObject("headers").getString("X-multi"));
        }
    }

    @Test
    public void errorStatusUnreachableAndBadInput() throws Exception {
        try (TestOrigin origin = new TestOrigin()) {
            JSONObject missing = fetch(origin.url() + "/missing", null);
            assertEquals(404, missing.getInt("statusCode"));
            assertEquals("no such file", missing.getString("body"));
        }
        int closedPort;
        // Port 0 lets the system pick a free port; closing the socket leaves that port with
        // nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(500, fetch("http://127.0.0.1:" + closedPort + "/x", null).getInt("statusCode"));
        assertEquals("ERROR", UrlFetcher.fetch("http://127.0.0.1/x", null, null));
        assertEquals("ERROR", UrlFetcher.fetch("", null, responses::add));
    }
}
