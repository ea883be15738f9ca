/*
 * Picks and caches a writable directory for app cache files, and supplies disk-space helpers.
 * getStorageDir tries four places in order: a removable card directory (only when the cached
 * "sdcard_storage" flag is set), the app's external cache dir, the internal cache dir, then a
 * private "cache_backup" dir. It keeps the chosen path in a static field for later calls. The card
 * directory comes from a lazily built shared DeviceManager, which sorts StorageManager volume
 * paths into internal, sd, usb and sata lists and rebuilds them on media mount and removal
 * broadcasts. The remaining static methods measure space on a path and join path segments.
 */
package com.britenia.sunday.plugin.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageUtils {
    private static final String TAG = "StorageUtils";
    /**
     * Percentage of total space treated as low by getLowBytes, which combines it with the byte cap
     * below.
     */
    private static final int DEFAULT_THRESHOLD_PERCENTAGE = 6;
    private static final long DEFAULT_THRESHOLD_MAX_BYTES = DataUnit.MEBIBYTES.toBytes(520);
    /**
     * Result of the first getStorageDir call that reaches a return with a path; once set, later
     * calls return it without consulting the context or rechecking writability.
     */
    private static String storageDir = null;
    /**
     * Shared instance created on first use by getExternalSdCardDir and reused afterwards.
     */
    static DeviceManager manager = null;

    private StorageUtils() {
    }

    /**
     * Optimized options to use external cache dir
     * If use sd card dir, it will also return sd card dir else return context.getExternalCacheDir()
     */
    public static String getStorageDir(Context context) {
        // An earlier call already chose a directory, so even a null context gets a path here.
        if (!TextUtils.isEmpty(storageDir)) {
            return storageDir;
        }

        if (context == null) {
            return null;
        }

        File cacheDir = null;
        // The card is only tried when the stored flag is true; otherwise cacheDir stays null and
        // the external cache dir is used.
        boolean useSdCard = CacheHelper.getCacheBoolean(context, "sdcard_storage", false);
        if (useSdCard) {
            cacheDir = StorageUtils.getExternalSdCardDir(context);
        }

        if (cacheDir == null) {
            cacheDir = context.getExternalCacheDir();
        }

        if (cacheDir != null) {
            // The external cache path may name a directory that is missing, so it is created
            // before the exists check below decides whether to test it.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            if (cacheDir.exists()) {
                // An existing but unwritable external dir falls through to the internal cache dir
                // instead of being cached.
                boolean canWrite = StorageUtils.testStorageCanWrite(cacheDir);
                if (canWrite) {
                    storageDir = cacheDir.getAbsolutePath();
                    createNoMediaFile(storageDir);
                    return storageDir;
                }

            }
        }

        cacheDir = context.getCacheDir();
        boolean canWrite = StorageUtils.testStorageCanWrite(cacheDir);
        if (!canWrite) {
            File backupCacheDir = context.getDir("cache_backup", Context.MODE_PRIVATE);
            backupCacheDir.mkdirs();
            canWrite = StorageUtils.testStorageCanWrite(backupCacheDir);
            if(canWrite){
                cacheDir = backupCacheDir;
                Log.i(TAG, "use cache_backup dir");
            } else {
                Log.w(TAG, "this device have no dir to cache.");
            }
        }

        // If neither the internal cache dir nor cache_backup passes the test, the internal cache
        // path is still stored and returned, so callers get a path rather than null.
        storageDir = cacheDir.getAbsolutePath();
        createNoMediaFile(storageDir);
        return storageDir;
    }

    /**
     * Create dummy file '.nomedia' in cacheDir if not exist.
     * NOTE: created file may not valid due to target directory is read-only.
     */
    private static void createNoMediaFile(String cacheDir) {
        File noMediaFile = new File(cacheDir, ".nomedia");
        if (noMediaFile.exists()) {
            return;
        }
        try {
            noMediaFile.createNewFile();
        } catch (IOException e) {
            // ignore it.
        }
    }

    /**
     * Test if file canwrite.
     */
    public static boolean testStorageCanWrite(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        final String testPrefix = ".test_";
        // A name like .test_<millis> keeps the probe apart from real cache files; a leftover file
        // with the same name is removed first.
        File testFile = new File(dir, testPrefix + System.currentTimeMillis());
        if (testFile.exists()) {
            testFile.delete();
        }

        boolean success = false;
        FileOutputStream fos = null;
        try {
            testFile.createNewFile();
            fos = new FileOutputStream(testFile);
            String dataStr = System.currentTimeMillis() + "";
            fos.write(dataStr.getBytes());
            fos.flush();
            // Closing here and then nulling fos makes the close in finally a no-op on the normal
            // path, while still closing the stream when write or flush throws.
            close(fos);
            fos = null;
            // Success needs the create, open, write and flush to finish without IOException and
            // the file to still exist; any IOException leaves success false.
            if (testFile.exists()) {
                success = true;
                Log.i(TAG, "test file success: %s", dir.getAbsolutePath());
            }
        } catch (IOException e) {
            success = false;
        } finally {
            close(fos);
            // The probe file is deleted whether or not the test passed.
            testFile.delete();
        }

        if (!success) {
            Log.w(TAG, "test file failed: %s", dir.getAbsolutePath());
        }
        return success;
    }

    /**
     * Swallows any exception from close, so cleanup in finally blocks cannot replace the method's
     * own result.
     */
    private static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ex) {
            // ignore it.
        }
    }

    /**
     * Classifies storage volume paths and reports which are mounted; init replaces all its lists,
     * first from the constructor and again on each media broadcast.
     */
    public static class DeviceManager {
        private static String TAG = "DeviceManager";

        private StorageManager manager;

        // 外置SD卡路径的列表
        private ArrayList<String> sdDevicesList;

        // USB存储卡路径的列表
        private ArrayList<String> usbDevicesList;

        // 内置存储卡路径的列表
        private ArrayList<String> internalDevicesList;

        // 所有本地存储卡路径的列表
        private ArrayList<String> localDevicesList;

        // SATA存储卡路径的列表
        private ArrayList<String> sataDevicesList;

        // 上下文
        private Context mContext;

        public DeviceManager(Context context) {
            // The application context, so the static manager and its receiver hold no activity.
            mContext = context.getApplicationContext();
            // 初始化本地存储信息
            init(mContext);
            // 监听存储卡状态变化
            listenVolumeStateChange(mContext);
        }

        /**
         * 监听储存卡状态变化的监听器
         *
         * @param mContext 上下文
         */
        private BroadcastReceiver listenVolumeStateChange(Context mContext) {
            //监听广播的事件
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.MEDIA_MOUNTED");//SD卡已经插入，并已经正确装载
            filter.addAction("android.intent.action.MEDIA_REMOVED");//SD卡已经移走
            filter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");//SD卡坏掉或者没正确装载
            // The media broadcasts carry file: URIs, so without this data scheme the filter would
            // match none of them.
            filter.addDataScheme("file");//接收广播的数据类型

            // 注册广播监听
            BroadcastReceiver usbMountListener = new BroadcastReceiver() {
                // Any of the three actions triggers a full rescan; the path carried by the intent
                // is ignored.
                public void onReceive(Context context, Intent intent) {
                    // 重新初始化本地存储信息
                    init(mContext);
                }
            };
            try {
                // If registration fails, the error is ignored and the lists stay as the
                // constructor built them, with no later rescans.
                mContext.registerReceiver(usbMountListener, filter);
            } catch (Exception e) {
            }
            return usbMountListener;
        }

        /**
         * 初始化当前环境可用的存储卡路径
         *
         * @param mContext 上下文
         */
        private void init(Context mContext) {
            localDevicesList = new ArrayList<>();

            // Also refreshes the StorageManager field that getMountedDevicesList uses on releases
            // before Lollipop.
            manager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);

            List<String> volumePathList = getVolumePaths(manager);
            localDevicesList.addAll(volumePathList);

            // The primary shared storage path is the only entry in the internal list and is kept
            // out of the other categories.
            String internalPath = Environment.getExternalStorageDirectory().getPath();
            internalDevicesList = new ArrayList<>();
            internalDevicesList.add(internalPath);

            sdDevicesList = new ArrayList<>();
            usbDevicesList = new ArrayList<>();
            sataDevicesList = new ArrayList<>();
            for (int i = 0; i < localDevicesList.size(); i++) {
                String localPath = localDevicesList.get(i);
                // 内部存储不算
                if (TextUtils.equals(localPath, internalPath)) {
                    continue;
                }

                // 从mount中得到的地址
                if (localPath.contains("sd")) {
                    sdDevicesList.add(localPath);
                } else if (localPath.contains("usb")) {
                    usbDevicesList.add(localPath);
                } else if (localPath.contains("sata")) {
                    sataDevicesList.add(localPath);
                }
            }
        }

        private List<String> getVolumePaths(StorageManager storageManager) {
            try {
                // getVolumePaths is not public API, so it is looked up by reflection; any failure
                // or non-array result yields an empty list, which leaves every category list
                // empty.
                Method getVolumePaths = storageManager.getClass().getMethod("getVolumePaths");
                Object obj = getVolumePaths.invoke(storageManager);
                if (obj instanceof String[]) {
                    return Arrays.asList((String[]) obj);
                }
            } catch (Exception e) {
                Log.w(TAG, "getVolumePaths error", e);
            }
            return new ArrayList<>();
        }

        private String getVolumeState(StorageManager storageManager, String mountDir) {
            try {
                Method getVolumeState = storageManager.getClass().getMethod("getVolumeState", String.class);
                Object obj = getVolumeState.invoke(storageManager, mountDir);
                if (obj instanceof String) {
                    return (String) obj;
                }
            } catch (Exception e) {
                Log.w(TAG, "getVolumeState error", e);
            }
            // Returning MEDIA_UNKNOWN on failure means such a volume is never counted as mounted.
            return Environment.MEDIA_UNKNOWN;
        }

        /**
         * 返回已经mount上的设备列表
         *
         * @return 设备列表
         */
        public ArrayList<String> getMountedDevicesList() {
            ArrayList<String> mountedPathList = new ArrayList<>();
            try {
                for (int i = 0; i < localDevicesList.size(); i++) {
                    String storageState;
                    // From Lollipop the public per-path state query is used; earlier releases fall
                    // back to the reflective call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        storageState = Environment.getExternalStorageState(new File(localDevicesList.get(i)));
                    } else {
                        storageState = getVolumeState(manager, localDevicesList.get(i));
                    }
                    if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                        mountedPathList.add(localDevicesList.get(i));
                    }
                }
            } catch (Exception e) {
            }
            return mountedPathList;
        }

        /**
         * 验证该目录是否是内置SD卡目录
         *
         * @param devicePath 设备路径
         * @return true：内置存储卡目录
         */
        public boolean isInternalPath(String devicePath) {
            // Exact string match against the lists from the last init; a trailing slash or another
            // spelling of the same path does not match.
            if (internalDevicesList.contains(devicePath)) {
                return true;
            }
            return false;
        }

        /**
         * 验证该目录是否是外置SD卡目录
         *
         * @param devicePath 设备路径
         * @return true：外置存储卡目录
         */
        public boolean isSdStoragePath(String devicePath) {
            if (sdDevicesList.contains(devicePath)) {
                return true;
            }
            return false;
        }

        /**
         * 验证该目录是否是USB目录
         *
         * @param devicePath 设备路径
         * @return true：USB存储卡目录
         */
        public boolean isUsbStoragePath(String devicePath) {
            if (usbDevicesList.contains(devicePath)) {
                return true;
            }
            return false;
        }

        /**
         * 验证该目录是否是SATA目录
         *
         * @param devicePath 设备路径
         * @return true：SATA存储卡目录
         */
        public boolean isSataStoragePath(String devicePath) {
            if (sataDevicesList.contains(devicePath)) {
                return true;
            }
            return false;
        }
    }

    /**
     * 获取设备下的外部SD卡的缓存目录
     */
    public static File getExternalSdCardDir(Context context) {
        // The shared DeviceManager keeps the application context of the first call and registers
        // its receiver on it.
        if (manager == null) {
            manager = new DeviceManager(context);
        }
        // Paths are checked in StorageManager order, and the first non-internal one whose cache
        // dir can be created and written wins.
        ArrayList<String> devicesList = manager.getMountedDevicesList();
        if (Collections.isEmpty(devicesList)) {
            return null;
        }
        for (String devPath : devicesList) {
            if (manager.isInternalPath(devPath)) {
                continue;
            }
            File sdCardRootDir = new File(devPath);
            // Builds <volume>/Android/data/<package>/cache, the app-specific layout on that
            // volume.
            File cacheDir = buildPath(sdCardRootDir, "Android", "data", context.getPackageName(), "cache");
            // A directory that is missing and cannot be created is skipped rather than ending the
            // search.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                Log.i(TAG, "%s not exists and mkdirs false.", cacheDir.getAbsolutePath());
                continue;
            }

            boolean canWrite = testStorageCanWrite(cacheDir);
            if (!canWrite) {
                Log.i(TAG, "%s cannot write file.", cacheDir.getAbsolutePath());
                continue;
            }
            return cacheDir;
        }
        // Returning null makes getStorageDir fall back to the external cache dir.
        return null;
    }

    public static long getUsage(String dir) {
        File file = new File(dir);
        // Usable space leaves out blocks not available to this app, so the difference counts them
        // as used; a path that names no partition gives 0 for both, so 0.
        long totalSize = file.getTotalSpace();
        long freeSize = file.getUsableSpace();

        return totalSize - freeSize;
    }

    public static long getFree(String dir) {
        File file = new File(dir);
        // Returns 0 when the path names no partition.
        return file.getUsableSpace();
    }

    public static long getLowBytes(String dir) {
        File file = new File(dir);
        long totalSize = file.getTotalSpace();
        // A 10,000,000,000-byte volume gives 600,000,000 here; the smaller of that and
        // DEFAULT_THRESHOLD_MAX_BYTES is returned, so large volumes are capped.
        long threshold = totalSize * DEFAULT_THRESHOLD_PERCENTAGE / 100;

        return Math.min(threshold, DEFAULT_THRESHOLD_MAX_BYTES);
    }

    public static File buildPath(File curFile, String... segments) {
        File result = curFile;
        for (String seg : segments) {
            if (result == null) {
                // A null start makes the first segment the start of a relative path, so
                // buildPath(null, "a", "b") gives a/b.
                result = new File(seg);
            } else {
                result = new File(result, seg);
            }
        }
        return result;
    }
}
