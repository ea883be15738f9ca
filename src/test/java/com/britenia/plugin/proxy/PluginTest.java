/*
 * Drives MyPlugin as the host would: HostApp.load hands it the environment, and the tests call its
 * identity methods, invoke, runInstance and onPluginDestroy. Results are checked through the calls
 * HostApp records in order, the native log and whether port 8876 is free again.
 * ProxyFactory.create is checked to return NativeProxy, JavaProxy or null depending on the
 * host-cache flags. nativeLog and assertPortFree are shared with NativeTest.
 */
package com.britenia.plugin.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.britenia.TestOrigin;
import com.britenia.host.HostApp;
import com.britenia.sunday.plugin.base.CacheHelper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    /**
     * Reads the whole log from ProxyHelper's log dir; callers check its tail or a contained line
     * rather than the full text.
     */
    static String nativeLog() throws Exception {
        return Files.readString(new File(ProxyHelper.getProxyLogDir(), "zlzpproxy.log").toPath());
    }

    /**
     * Binding port 8876 on loopback succeeds only if nothing still listens there, so an exception
     * here means a proxy was left running.
     */
    static void assertPortFree() throws Exception {
        new ServerSocket(8876, 1, InetAddress.getByName("127.0.0.1")).close();
    }

    @Test
    public void hostLoadsPluginAndInvokesIt() throws Exception {
        MyPlugin plugin = new HostApp().load();
        assertEquals("zlzp_proxy zlzpProxy 2.6.2 0", plugin.id() + " " + plugin.name() + " " + plugin.version() + " " + plugin.type());
        assertEquals(plugin.addRef(null), plugin.addRef(null));
        assertEquals("true", plugin.invoke(null, null, "{\"func\": \"queryCacheEnabled\"}"));
        assertEquals("ERROR", plugin.invoke(null, null, "{\"func\": \"other\"}"));
        assertNull(plugin.invoke(null, null, "{}"));
        assertNull(plugin.invoke(null, null, "not json"));
    }

    @Test
    public void runInstanceStartsJavaProxyOnceAndDestroyStopsIt() throws Exception {
        try (TestOrigin origin = new TestOrigin()) {
            HostApp host = new HostApp();
            host.indexUrl = origin.url() + "/index.html";
            host.javaProxy = true;
            MyPlugin plugin = host.load();
            String id = plugin.runInstance(null, null, null, "host");
            assertEquals(id, plugin.runInstance(null, null, null, "host"));
            assertEquals("200 content of /plugin/a.txt", TestOrigin.get("http://127.0.0.1:8876/plugin/a.txt", "GET"));
            assertEquals(List.of("enableNativeProxy", "stopProxy", "indexUrl"), host.calls);
            plugin.onPluginDestroy();
            assertPortFree();
        }
    }

    @Test
    public void runInstanceStartsNativeProxyAndDestroyStopsIt() throws Exception {
        MyPlugin plugin = new HostApp().load();
        plugin.runInstance(null, null, null, "host");
        assertTrue(nativeLog().contains("setConfig targetHost http://127.0.0.1:8000\n"));
        assertTrue(nativeLog().endsWith("run - -\n"));
        plugin.onPluginDestroy();
        assertTrue(nativeLog().endsWith("exit - -\n"));
    }

    @Test
    public void factoryChoosesProxyFromHostAnswerAndFlags() throws Exception {
        HostApp host = new HostApp();
        host.load();
        assertTrue(ProxyFactory.create() instanceof NativeProxy);
        host.javaProxy = true;
        host.load();
        assertTrue(ProxyFactory.create() instanceof JavaProxy);
        host.getHostContext().getSharedPreferences(CacheHelper.CACHE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("app.features.transferserver", false).commit();
        assertNull(ProxyFactory.create());
        host = new HostApp();
        host.enableNativeProxy = "false";
        MyPlugin plugin = host.load();
        plugin.runInstance(null, null, null, "host");
        assertEquals(List.of("enableNativeProxy"), host.calls);
        assertPortFree();
    }
}
