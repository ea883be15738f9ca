/*
 * With the library load bound to fail, these tests follow what the plug-in does next: count
 * failures in the host cache and, on the fourth in a row, wipe the plug-in folder and ask the host
 * to restart; have ProxyFactory pick JavaProxy; and let MainActivity start with no plug-in loaded.
 */
package com.britenia.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.britenia.host.HostApp;
import com.britenia.plugin.proxy.JavaProxy;
import com.britenia.plugin.proxy.MainActivity;
import com.britenia.plugin.proxy.MyPlugin;
import com.britenia.plugin.proxy.ProxyFactory;
import com.britenia.sunday.plugin.base.CacheHelper;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs in its own surefire execution, without the native library on java.library.path.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryMissingTest {

    @Test
    public void fourthLoadFailureInARowWipesPluginAndRestartsHost() throws Exception {
        HostApp host = new HostApp();
        host.load();
        Context context = host.getHostContext();
        File pluginDir = new File(context.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE), "zlzp_proxy");
        for (int failures = 1; failures <= 3; failures++) {
            assertFalse(ZlzpProxy.initLibrary());
            assertEquals(failures, CacheHelper.getCacheInt(context, ZlzpProxy.KEY_LOAD_ERROR, 0));
        }
        assertTrue(pluginDir.exists());
        assertFalse(host.calls.contains("restartApp"));
        assertFalse(ZlzpProxy.initLibrary());
        assertFalse(pluginDir.exists());
        assertTrue(host.calls.contains("restartApp"));
        assertEquals(0, CacheHelper.getCacheInt(context, ZlzpProxy.KEY_LOAD_ERROR, 0));
    }

    @Test
    public void factoryFallsBackToJavaProxy() throws Exception {
        new HostApp().load();
        assertTrue(ProxyFactory.create() instanceof JavaProxy);
    }

    @Test
    public void launcherScreenWithoutPluginSurvivesMissingLibrary() throws Exception {
        Field instance = MyPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get());
    }
}
