/*
 * Runs the Java proxy against a local TestOrigin and checks what reaches the origin, what is
 * cached and what the proxy answers. start() has HostApp load the plug-in with the Java-proxy flag
 * and the origin's index URL, then prepares and starts the proxy; stop() shuts the proxy down and
 * closes the origin after every test. Requests go through TestOrigin.get, whose result the tests
 * compare as status code, a space, then body. ProxyStats counters are static and outlive a single
 * test, so each test reads them first and asserts on the change. The last test drives
 * KeepDaysLruDiskUsage directly on a temporary folder.
 */
package com.britenia.plugin.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.britenia.TestOrigin;
import com.britenia.host.HostApp;
import com.britenia.libs.proxy.Config;
import com.britenia.libs.proxy.ProxyServer;
import com.britenia.libs.proxy.ProxyStats;
import com.britenia.libs.proxy.diskusage.KeepDaysLruDiskUsage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaProxyTest {

    /**
     * Base of every proxied request on the proxy's port 8876; tests append the path the origin
     * should serve.
     */
    private static final String PROXY = "http://127.0.0.1:8876/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * TestOrigin's constructor throws a checked exception, so it is built in the test-class
     * constructor; JUnit makes a fresh instance per test, so each test has its own origin.
     */
    private final TestOrigin origin;
    /**
     * stop() calls shutdown on this after every test, including the disk-usage test that never
     * starts it.
     */
    private final JavaProxy proxy = new JavaProxy();

    public JavaProxyTest() throws Exception {
        origin = new TestOrigin();
    }

    /**
     * load() runs first because it sets IndexUrlHelper.indexUrl and writes the ids and the
     * Java-proxy flag into the host cache before prepare() and start() run.
     */
    private void start() throws Exception {
        HostApp host = new HostApp();
        host.indexUrl = origin.url() + "/index.html";
        host.javaProxy = true;
        host.load();
        proxy.prepare();
        proxy.start();
    }

    @After
    public void stop() {
        proxy.shutdown();
        origin.close();
    }

    @Test
    public void getIsFetchedOnceThenAnsweredFromCache() throws Exception {
        start();
        long hits = ProxyStats.hitCount.get();
        long r404 = ProxyStats.r404Count.get();
        assertEquals("200 content of /job3/a.txt", TestOrigin.get(PROXY + "job3/a.txt", "GET"));
        // As the UrlFetcherTest record shows, each entry is method, path with query, the X-Test
        // header and the body; here the proxy appended qeid, quid and qut built from the host
        // cache ids, with no X-Test header (null) and no body.
        assertEquals(List.of("GET /job3/a.txt?qeid=enterprise1&quid=user1&qut=terminal null "), origin.requests);
        // File names are not checked, only that some file in the zlzpProxyV2 folder holds the
        // origin's body.
        File[] cached = new File(ProxyFactory.getCacheRoot(), "zlzpProxyV2").listFiles();
        assertTrue(List.of(cached).stream().anyMatch(f -> readQuietly(f).equals("content of /job3/a.txt")));
        assertEquals("200 content of /job3/a.txt", TestOrigin.get(PROXY + "job3/a.txt?other=1", "GET"));
        // "content of " is 11 characters, so a range from byte 11 gives just "/job3/a.txt" with
        // status 206, still without a second origin request.
        assertEquals("206 /job3/a.txt", TestOrigin.get(PROXY + "job3/a.txt", "GET", "Range", "bytes=11-"));
        assertEquals(1, origin.requests.size());
        assertEquals(hits + 2, ProxyStats.hitCount.get());
        // A path the origin lacks comes back as 404 with an empty body and is counted in
        // r404Count.
        assertEquals("404 ", TestOrigin.get(PROXY + "missing.txt", "GET"));
        assertEquals(r404 + 1, ProxyStats.r404Count.get());
    }

    /**
     * Returns an empty string for an entry that cannot be read, such as a subfolder, so one such
     * entry does not break the anyMatch scan.
     */
    private static String readQuietly(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void statusQueryCacheAndOptionsAreAnswered() throws Exception {
        start();
        long cacheCount = ProxyStats.cacheCount.get();
        TestOrigin.get(PROXY + "job4/b.txt", "GET");
        JSONObject status = new JSONObject(TestOrigin.get(PROXY + "zlzpapi/status", "GET").substring(4));
        assertEquals(origin.url(), status.getJSONObject("config").getString("targetHost"));
        assertEquals("user1", status.getJSONObject("config").getString("UserId"));
        assertEquals(cacheCount + 1, status.getJSONObject("gstat").getLong("cacheCount"));
        assertTrue(status.getJSONObject("diskstatus").getLong("all") > 0);
        assertEquals("200 hit:hit", TestOrigin.get(PROXY + "zlzpapi/querycache?file=job4/b.txt", "GET"));
        assertEquals("200 hit:nohit", TestOrigin.get(PROXY + "zlzpapi/querycache?file=job4/c.txt", "GET"));
        // Opened by hand to send an OPTIONS request with an Origin header; the proxy must answer
        // 204 with a wildcard allow-origin.
        java.net.HttpURLConnection options = (java.net.HttpURLConnection) new java.net.URL(PROXY + "job4/b.txt").openConnection();
        options.setRequestMethod("OPTIONS");
        options.setRequestProperty("Origin", "http://page.test");
        assertEquals(204, options.getResponseCode());
        assertEquals("*", options.getHeaderField("Access-Control-Allow-Origin"));
    }

    @Test
    public void updateServerRestartsOnNewOriginAndUserInfoReachesOrigin() throws Exception {
        start();
        try (TestOrigin second = new TestOrigin()) {
            Config running = ProxyServer.getConfig();
            proxy.updateServer("not a url");
            proxy.updateServer(origin.url() + "/other/page.html");
            assertSame(running, ProxyServer.getConfig());
            proxy.updateServer(second.url() + "/index.html");
            assertEquals(second.url(), ProxyServer.getConfig().targetHost);
            proxy.updateUserInfo("e2", "u2");
            TestOrigin.get(PROXY + "job5/c.txt", "GET");
            assertEquals(List.of("GET /job5/c.txt?qeid=e2&quid=u2&qut=terminal null "), second.requests);
            assertTrue(origin.requests.isEmpty());
        }
    }

    @Test
    public void keepDaysDiskUsageDropsFilesUnusedFor30Days() throws Exception {
        File old = folder.newFile("old");
        File recent = folder.newFile("recent");
        File touched = folder.newFile("touched");
        long now = System.currentTimeMillis();
        old.setLastModified(now - TimeUnit.DAYS.toMillis(30));
        recent.setLastModified(now - TimeUnit.DAYS.toMillis(29));
        touched.setLastModified(now - TimeUnit.DAYS.toMillis(40));
        long deleted = ProxyStats.deleteCount.get();
        new KeepDaysLruDiskUsage(folder.getRoot(), 2, 30, 200L).touch(touched);
        assertFalse(old.exists());
        assertTrue(recent.exists() && touched.exists());
        assertEquals(deleted + 1, ProxyStats.deleteCount.get());
    }
}
