/*
 * Tests StorageUtils, CacheCompat and AppInfo against Robolectric's application context.
 * StorageUtils and AppInfo keep results in static fields, so clear() nulls them by reflection
 * before a case is read and after the fallback test, so each case reads fresh inputs.
 * replaceWithFile turns a cache folder into a plain file to push getStorageDir to its next choice.
 */
package com.britenia.sunday.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.britenia.plugin.proxy.CacheCompat;
import com.britenia.sunday.helper.IndexUrlHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only static fields work here, since set is called with a null target.
     */
    private static void clear(Class<?> owner, String... fields) throws Exception {
        for (String name : fields) {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Deletes the folder and creates a plain file at the same path, so the folder can no longer be
     * used as a directory.
     */
    private static void replaceWithFile(File dir) throws Exception {
        FileUtil.delete(dir);
        assertTrue(dir.createNewFile());
    }

    @Test
    public void storageDirFallsBackFromExternalToInternalToBackup() throws Exception {
        clear(StorageUtils.class, "storageDir");
        context.getSharedPreferences(CacheHelper.CACHE_NAME, 0).edit().putBoolean("sdcard_storage", true).commit();
        File external = context.getExternalCacheDir();
        assertEquals(external.getAbsolutePath(), StorageUtils.getStorageDir(context));
        assertTrue(new File(external, ".nomedia").exists());
        clear(StorageUtils.class, "storageDir");
        replaceWithFile(external);
        File internal = context.getCacheDir();
        assertEquals(internal.getAbsolutePath(), StorageUtils.getStorageDir(context));
        clear(StorageUtils.class, "storageDir");
        replaceWithFile(internal);
        assertEquals(context.getDir("cache_backup", Context.MODE_PRIVATE).getAbsolutePath(), StorageUtils.getStorageDir(context));
        clear(StorageUtils.class, "storageDir");
    }

    @Test
    public void lowBytesIsCappedAndPathsBuild() {
        // On the root volume the value is capped at 520 MiB, 545,259,520 bytes; for a path that
        // does not exist it is 0. buildPath with a null base gives a relative path.
        assertEquals(520L * 1024 * 1024, StorageUtils.getLowBytes("/"));
        assertEquals(0, StorageUtils.getLowBytes("/no/such/volume"));
        assertEquals(new File("a/b"), StorageUtils.buildPath(null, "a", "b"));
        assertEquals(new File("/r/a"), StorageUtils.buildPath(new File("/r"), "a"));
    }

    @Test
    public void cacheCompatUsesExternalOnlyWhenMounted() {
        assertEquals(new File(context.getCacheDir(), "x"), CacheCompat.getCacheDir(context, "x"));
        assertEquals(new File(context.getFilesDir(), "britenia/d"), CacheCompat.getExternalDir(context, "d"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(new File(context.getExternalCacheDir(), "x"), CacheCompat.getCacheDir(context, "x"));
    }

    @Test
    public void appInfoReadsHostAndFallsBack() throws Exception {
        String[][] cases = {{"http://h.test:8080/index.html", "http://h.test:8080"},
                {"https://h.test:443/a", "https://h.test"}, {"http://h.test/a", "http://h.test"}};
        for (String[] c : cases) {
            // Cleared each round so getHostPrefix reads the new IndexUrlHelper.indexUrl rather
            // than a value kept from the round before.
            clear(AppInfo.class, "indexUrl", "hostUrl");
            IndexUrlHelper.indexUrl = c[0];
            assertEquals(c[1], AppInfo.getHostPrefix());
        }
        assertFalse(AppInfo.getOfflineModeDefault(context));
        // The mutable package info is what Robolectric's package manager hands out, so later reads
        // by AppInfo see the new version name and code.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.versionName = "5.3";
        info.setLongVersionCode(52553);
        assertEquals("5.3", AppInfo.getVersionName(context));
        assertTrue(AppInfo.getOfflineModeDefault(context));
        assertFalse(AppInfo.isXiechengVersion());
        assertEquals("", AppInfo.getSystemWebViewVersion());
        assertNull(AppInfo.getSpCode(context));
        assertFalse(AppInfo.isSystemEngine(context));
    }
}
