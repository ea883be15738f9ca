/*
 * Configures and starts the native proxy through ZlzpProxy, keeps its disk cache in check, and
 * copies the native libraries it loads. init reads the target URL from the plugin manager, then
 * passes the log path, cache path, target host and port in that order before starting the run.
 * checkDiskSpaceAndClear returns immediately and, on a background thread, deletes the oldest cache
 * files when free storage is low. All methods reach the host context through MyPlugin.i(), so the
 * plugin instance must be set first.
 */
package com.britenia.plugin.proxy;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyHelper {
    public static final String TAG = "ProxyHelper";
    private static Pattern urlPattern = Pattern.compile("^(http(?:s)?://[^/:]+(?::\\d+)?)(:?/.*)?$");

    private static String tryGetIndexUrl() {
        // Goes through invokeManager, so the result is null when the plugin environment has no
        // manager.
        return MyPlugin.i().invokeManager("indexUrl", null);
    }

    /**
     * The native proxy's log folder, created when missing.
     */
    public static File getProxyLogDir() {
        File cacheDirLog = CacheCompat.getCacheDir(MyPlugin.i().getHostContext(), "zlzpProxyLog");
        if (!cacheDirLog.exists()) {
            cacheDirLog.mkdirs();
        }
        return cacheDirLog;
    }

    /**
     * Returns without touching the native library when no index URL is available; any Exception
     * thrown during setup is printed and swallowed.
     */
    public static void init() {
        try {
            Context context = MyPlugin.i().getHostContext();
            File cacheDirLog = getProxyLogDir();
            File cacheDir = CacheCompat.getCacheDir(context, "zlzpProxy");

            String updatedTargetUrl = null;
            String targetHost = tryGetIndexUrl();
            if (TextUtils.isEmpty(targetHost)) {
                return;
            }
            if (!TextUtils.isEmpty(targetHost)) {
                Matcher matcher = urlPattern.matcher(targetHost);
                // When the URL does not match the pattern, updatedTargetUrl stays null and null is
                // what the native host setter receives.
                if (matcher.matches()) {
                    updatedTargetUrl = matcher.group(1);
                }
            }

            //log文件夹路径（先调用）
            String logPath = cacheDirLog.getAbsolutePath() + File.separator;
            String initResult = ZlzpProxy.ins.zlzpProxyInit(logPath);
            Log.i(TAG, "zlzpProxyInit " + initResult);

            //缓存文件路径（后调用）
            String cachePath = cacheDir.getAbsolutePath() + File.separator;
            String cachePathResult = ZlzpProxy.ins.zlzpProxySetConfigCachePath(cachePath);
            Log.i(TAG, "zlzpProxySetConfigCachePath " + cachePathResult);

            //重定向目标地址
            String targetHostResult = ZlzpProxy.ins.zlzpProxySetConfigTargetHost(updatedTargetUrl);
            Log.i(TAG, "zlzpProxySetConfigTargetHost " + targetHostResult);

            //运行，进程端口号
            String proxyPortResult = ZlzpProxy.ins.zlzpProxySetConfigProxyPort("8876");
            Log.i(TAG, "zlzpProxySetConfigProxyPort " + proxyPortResult);
            String runResult = ZlzpProxy.ins.zlzpProxyRun();
            Log.i(TAG, "zlzpProxyRun " + runResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; the check and cleanup run on a new thread each call, so callers such as
     * MyPlugin.runInstance are not blocked.
     */
    public static void checkDiskSpaceAndClear() {
        new Thread("Proxy Cleaner") {
            @Override
            public void run() {
                super.run();
                long deviceAvailStorage = getDeviceAvailStorage();
                // 1024 * 1024 * 80 is 83,886,080 bytes; it is computed in int but fits, so no
                // overflow occurs before widening to long.
                long SIZE_80M = 1024 * 1024 * 80;
                if (deviceAvailStorage < SIZE_80M) {
                    // The same 80 MB is used as the amount to delete, so cleanup frees at least
                    // that much cache when enough files exist.
                    quietCleanOldFile(SIZE_80M);
                }
            }
        }.start();
    }

    /**
     * Walks the tree breadth-first, using subFileDir as a queue of directories and collecting only
     * regular files.
     */
    private static List<File> listAllFile(File file) {
        List<File> list = new ArrayList<>();
        if (file == null) {
            return list;
        }
        List<File> subFileDir = new ArrayList<>();
        subFileDir.add(file);//根目录入队
        while (subFileDir.size() != 0) {//根目录入队后,循环到根目录下没有目录为止
            File fileDir = subFileDir.remove(0);//取出目录
            File[] files = fileDir.listFiles();
            for (File child : files) {
                if (child.isFile()) {//child若为文件则入文件集合
                    list.add(child);
                } else if (child.isDirectory()) {//child若为目录,则入目录队列
                    subFileDir.add(child);
                }
            }
        }
        return list;
    }

    /**
     * On API 26 and later it compares by last access time, then last modified, then creation time,
     * whichever both files have; if attributes cannot be read, or on older devices, it falls back
     * to File.lastModified.
     */
    private static void sortFileByTimeAsc(List<File> fileList) {
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Path path1 = f1.toPath();
                    Path path2 = f2.toPath();
                    try {
                        BasicFileAttributes bfa1 = Files.readAttributes(path1, BasicFileAttributes.class);
                        BasicFileAttributes bfa2 = Files.readAttributes(path2, BasicFileAttributes.class);
                        FileTime fat1 = bfa1.lastAccessTime();
                        FileTime fat2 = bfa2.lastAccessTime();
                        if (null != fat1 && null != fat2) {
                            return fat1.compareTo(fat2);
                        }
                        FileTime fmt1 = bfa1.lastModifiedTime();
                        FileTime fmt2 = bfa2.lastModifiedTime();
                        if (null != fmt1 && null != fmt2) {
                            return fmt1.compareTo(fmt2);
                        }
                        FileTime fct1 = bfa1.creationTime();
                        FileTime fct2 = bfa2.creationTime();
                        if (null != fct1 && null != fct2) {
                            return fct1.compareTo(fct2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Long fl1 = f1.lastModified();
                Long fl2 = f2.lastModified();
                return fl1.compareTo(fl2);
            }
        });
    }

    /**
     * Deletes files oldest first until the running total exceeds sizeWantToClean, e.g. 50 MB then
     * 40 MB stops after the second file at 90 MB; any Throwable ends the cleanup silently.
     */
    private static void quietCleanOldFile(long sizeWantToClean) {
        try {
            Context context = MyPlugin.i().getHostContext();
            File cacheDir = CacheCompat.getCacheDir(context, "zlzpProxy");
            List<File> fileList = listAllFile(cacheDir);
            sortFileByTimeAsc(fileList);
            long delSize = 0;
            Iterator<File> iterator = fileList.iterator();
            while (iterator.hasNext()) {
                File next = iterator.next();
                iterator.remove();
                // Length is read before deleting because a deleted file reports 0.
                long length = next.length();
                deleteFile(next);
                delSize += length;
                if (delSize > sizeWantToClean) {
                    break;
                }
            }
        } catch (Throwable throwable) {
            //ignore
        }
    }

    private static void deleteFile(File file) {
        if (file.exists()) {
            // The info is gathered before the delete because its attributes can no longer be read
            // afterwards.
            String fileInfo = dumpFileInfo(file);
            file.delete();
            Log.i(TAG, fileInfo);
        }
    }

    private static String dumpFileInfo(File file) {
        String absolutePath = file.getAbsolutePath();
        int index = absolutePath.indexOf("zlzpProxy");
        // For a path like /data/.../cache/zlzpProxy/a/b the log shows zlzpProxy/a/b; when the name
        // is absent, indexOf gives -1 and the full path is kept.
        if (index <= 0) {
            index = 0;
        }
        String fileReadablePath = absolutePath.substring(index);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Path path = file.toPath();
            try {
                BasicFileAttributes bfa = Files.readAttributes(path, BasicFileAttributes.class);
                FileTime creationTime = bfa.creationTime();
                FileTime lastModifiedTime = bfa.lastModifiedTime();
                FileTime lastAccessTime = bfa.lastAccessTime();
                long fileSize = bfa.size();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("\n").append(fileReadablePath);
                stringBuilder.append("\n").append("fileSize").append(":").append(Formatter.formatFileSize(MyPlugin.i().getHostContext(), fileSize));
                stringBuilder.append("\n").append("creationTime").append(":").append(creationTime);
                stringBuilder.append("\n").append("lastModifiedTime").append(":").append(lastModifiedTime);
                stringBuilder.append("\n").append("lastAccessTime").append(":").append(lastAccessTime);
                return stringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n").append(fileReadablePath);
        stringBuilder.append("\n").append("fileSize").append(":").append(Formatter.formatFileSize(MyPlugin.i().getHostContext(), file.length()));
        stringBuilder.append("\n").append("lastAccessTime").append(":").append(new Date(file.lastModified()));
        return stringBuilder.toString();
    }

    /**
     * StatFs is given the disk cache directory, so this measures free space on that volume as
     * available blocks times block size.
     */
    public static long getDeviceAvailStorage() {
        //use diskCacheDir
        StatFs sf = new StatFs(CacheCompat.getDiskCacheDir(MyPlugin.i().getHostContext()));
        long blockSize, availSpace;
        // The long getters exist only from API 18; older devices use the int versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = sf.getBlockSizeLong();
            availSpace = sf.getAvailableBlocksLong();
        } else {
            blockSize = sf.getBlockSize();
            availSpace = sf.getAvailableBlocks();
        }
        return availSpace * blockSize;
    }

    /**
     * libjnidispatch.so is JNA's native part and libzlzpproxy.so is what ZlzpProxy loads, so both
     * are copied before the proxy starts.
     */
    public static void prepareLib() {
        String[] libNames = new String[] {
                "libjnidispatch.so",
                "libzlzpproxy.so",
                };
        for (String libName : libNames) {
            LibHelper.copyNativeLib2Target(libName);
        }
    }

    /**
     * Errors, such as a failed native library load when ZlzpProxy is first touched, are printed
     * instead of thrown.
     */
    public static void exit() {
        try {
            ZlzpProxy.ins.zlzpProxyExit();
        } catch (Error error) {
            error.printStackTrace();
        }
    }
}
