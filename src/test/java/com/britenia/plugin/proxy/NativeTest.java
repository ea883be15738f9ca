/*
 * Checks the plug-in's native-library path by reading zlzpproxy.log through PluginTest.nativeLog,
 * which records each setConfig key and value and each run and exit call in order. Tests assert on
 * the log's tail, since earlier calls in the same run may have written to it. Other tests cover
 * copying the library out of the plug-in package, refusing a zip entry that leaves its target
 * folder, the low-space cache cleaner and MainActivity's fixed settings. Each test loads the
 * plug-in through a fresh HostApp, so the host cache and plug-in package exist first.
 */
package com.britenia.plugin.proxy;

import static com.britenia.plugin.proxy.PluginTest.nativeLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.britenia.host.HostApp;
import com.britenia.proxy.ZlzpProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void nativeProxyHandsSettingsToLibrary() throws Exception {
        HostApp host = new HostApp();
        host.load();
        assertTrue(ZlzpProxy.initLibrary());
        NativeProxy proxy = new NativeProxy();
        proxy.prepare();
        proxy.start();
        String cachePath = new File(ProxyFactory.getCacheRoot(), "zlzpProxy").getAbsolutePath() + File.separator;
        assertTrue(nativeLog().endsWith("setConfig cachePath " + cachePath + "\n"
                + "setConfig targetHost http://127.0.0.1:8000\nsetConfig proxyPort 8876\n"
                + "setConfig enterpriseId enterprise1\nsetConfig userId user1\nrun - -\n"));
        proxy.updateUserInfo("e2", "u2");
        proxy.shutdown();
        assertTrue(nativeLog().endsWith("setConfig userId u2\nsetConfig enterpriseId e2\nexit - -\n"));
    }

    @Test
    public void nativeProxyWithoutOriginReports2016() throws Exception {
        HostApp host = new HostApp();
        host.indexUrl = null;
        host.load();
        NativeProxy proxy = new NativeProxy();
        proxy.prepare();
        proxy.start();
        assertTrue(host.calls.get(host.calls.size() - 1).startsWith("reportError {\"code\":\"2016\""));
    }

    @Test
    public void initLibraryCopiesLibraryOutOfPluginApkOncePerVersion() throws Exception {
        HostApp host = new HostApp();
        host.load();
        assertTrue(ZlzpProxy.initLibrary());
        File target = new File(host.getHostContext().getDir("file", Context.MODE_PRIVATE).getParentFile(), "libs/libzlzpproxy.so");
        File lib = new File(System.getProperty("java.library.path"), "libzlzpproxy.so");
        assertEquals(Utils.getFileMd5(lib), Utils.getFileMd5(target));
        byte[] changed = Files.readAllBytes(lib.toPath());
        changed[0]++;
        Files.write(target.toPath(), changed);
        host.installPluginPackage().delete();
        LibHelper.copyNativeLib2Target("libzlzpproxy.so");
        assertEquals(Utils.getFileMd5(lib), Utils.getFileMd5(target));
    }

    @Test
    public void unzipRefusesEntryOutsideTarget() throws Exception {
        File apk = folder.newFile("evil.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("../outside.so"));
            zip.closeEntry();
        }
        File target = folder.newFolder("extract_apk");
        assertThrows(IOException.class, () -> LibHelper.unzip(apk, target));
        assertFalse(new File(folder.getRoot(), "outside.so").exists());
    }

    @Test
    public void diskCleanerDeletesOldestFilesUnder80MiBFree() throws Exception {
        Context context = new HostApp().load().getHostContext();
        File cacheDir = CacheCompat.getCacheDir(context, "zlzpProxy");
        cacheDir.mkdirs();
        File[] files = {new File(cacheDir, "oldest"), new File(cacheDir, "older"), new File(cacheDir, "newest")};
        for (int i = 0; i < files.length; i++) {
            try (RandomAccessFile file = new RandomAccessFile(files[i], "rw")) {
                file.setLength(50L * 1024 * 1024);
            }
            FileTime time = FileTime.fromMillis(1_000_000L * (i + 1));
            Files.getFileAttributeView(files[i].toPath(), BasicFileAttributeView.class).setTimes(time, time, time);
        }
        ShadowStatFs.registerStats(CacheCompat.getDiskCacheDir(context), 100, 10, 10);
        ProxyHelper.checkDiskSpaceAndClear();
        // Polls up to 100 times 50 ms, about 5 s, for "older" to vanish, since the cleaner's work
        // may finish after checkDiskSpaceAndClear returns.
        for (int i = 0; i < 100 && files[1].exists(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of(false, false, true), List.of(files[0].exists(), files[1].exists(), files[2].exists()));
    }

    @Test
    public void proxyHelperJnaInitAndExitReachLibrary() throws Exception {
        new HostApp().load();
        ProxyHelper.init();
        assertTrue(nativeLog().endsWith("setConfig targetHost http://127.0.0.1:8000\nsetConfig proxyPort 8876\nrun - -\n"));
        ProxyHelper.exit();
        assertTrue(nativeLog().endsWith("exit - -\n"));
    }

    @Test
    public void mainActivityHandsFixedSettingsToLibrary() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String log = Files.readString(new File(activity.getCacheDir(), "zlzpProxyLog/zlzpproxy.log").toPath());
        assertTrue(log.endsWith("setConfig targetHost https://beta.example\nsetConfig proxyPort 9988\n"
                + "setConfig enterpriseId xxxxxx\nsetConfig userId yyyyy\nrun - -\n"));
    }
}
