/*
 * Extracts the plugin APK into a private directory once, then copies one named native library for
 * a fixed ABI from its lib folder into a "libs" directory in the host app's data directory.
 * copyNativeLib2Target calls prepareNativeLib first, so extraction always comes before the copy,
 * and an existing copy is reused when its length and MD5 match the source. prepareNativeLib unzips
 * only while the marker file "unziped.rd" is absent. unzip empties the target directory first and
 * rejects entries that resolve outside it. Everything here reads the host context through
 * MyPlugin.i(), which is set in MyPlugin.onPluginClassLoad.
 */
package com.britenia.plugin.proxy;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.ValueCallback;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibHelper {

    public static final String TAG = "ProxyLibHelper";

    /**
     * The value is fixed rather than read from the device, so only the armeabi-v7a subfolder of
     * the extracted lib directory is ever searched.
     */
    public static String getRuntimeAbi() {
        return "armeabi-v7a";
    }

    /**
     * Returns the target path even when the copy fails, so callers cannot tell a missing source
     * from a successful copy.
     */
    public static String copyNativeLib2Target(String libname) {
        String runtimeAbi = getRuntimeAbi();
        String libDir = prepareNativeLib();
        // For example, with libname libzlzpproxy.so this resolves to
        // <extract_apk>/lib/armeabi-v7a/libzlzpproxy.so.
        File file = new File(libDir + "/" + runtimeAbi, libname);
        File fileDir = MyPlugin.i().getHostContext().getDir("file", Context.MODE_PRIVATE);
        // getDir returns a child of the app's data directory, so its parent is that data directory
        // and the libraries land in <data dir>/libs.
        File targetDir = new File(fileDir.getParentFile(), "libs");
        File targetFile = new File(targetDir, file.getName());
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        if (targetFile.exists()) {
            long sourceLength = file.length();
            long targetLength = targetFile.length();
            String sourceMd5 = Utils.getFileMd5(file);
            String targetMd5 = Utils.getFileMd5(targetFile);
            Log.i(TAG, "targetFile.length " + targetLength);
            Log.i(TAG, "      file.length " + sourceLength);
            Log.i(TAG, "         file.MD5 " + sourceMd5);
            Log.i(TAG, "   targetFile.MD5 " + targetMd5);
            boolean sameLength = targetLength != -1 && targetLength == sourceLength;
            // The copy is skipped only when both length and MD5 agree; any difference falls
            // through to delete and rewrite the file.
            if (sameLength && sourceMd5.equals(targetMd5)) {
                return targetFile.getAbsolutePath();
            }
            Log.i(TAG, "so updated");
            // Deleting first means a changed library replaces the old one instead of being written
            // over it in place.
            targetFile.delete();
        }
        FileInputStream in = null;
        try {
            // copy closes both streams itself once both are open.
            in = new FileInputStream(file);
            copy(in, new FileOutputStream(targetFile), null);
        } catch (FileNotFoundException e) {
            closeQuietly(in);
            e.printStackTrace();
        }
        return targetFile.getAbsolutePath();
    }

    /**
     * Streams everything from is into fos in 4 KB chunks and returns true, or false on an
     * IOException; both streams are closed in every case. A non-null callback gets progress values
     * and a final 1.0 after the end of the stream.
     */
    private static boolean copy(InputStream is, FileOutputStream fos, ValueCallback<Float> callback) {
        long readSum = 0L;
        int readLen = 0;
        long lastUpdateTime = 0;
        byte[] tmpBytes = new byte[4096];
        try {
            while ((readLen = is.read(tmpBytes)) >= 0) {
                fos.write(tmpBytes, 0, readLen);
                readSum += readLen;
                if (null != callback) {
                    if (SystemClock.uptimeMillis() - lastUpdateTime > 500) {
                        callback.onReceiveValue(1.0f * readSum / is.available());
                    }
                }
            }
            if (null != callback) {
                callback.onReceiveValue(1.0f);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() + "");
            return false;
        } finally {
            closeQuietly(is);
            closeQuietly(fos);
        }
        return true;
    }

    /**
     * Builds paths from the plugin's id and version, e.g.
     * <zlzp-miniapp-dir>/zlzp_proxy/2.6.2/extracted_miniapp/android/plugin.apk, so each version
     * extracts into its own folder.
     */
    public static String prepareNativeLib() {
        File zlzpMiniappDir = MyPlugin.i().getHostContext().getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE);
        String miniappId = MyPlugin.i().id();
        String version = MyPlugin.i().version();
        String unzipstring = String.format("%s/%s/%s/extracted_miniapp/android/plugin.apk", zlzpMiniappDir.getAbsolutePath(), miniappId, version);
        String extractpath = String.format("%s/%s/%s/extracted_miniapp/android/extract_apk", zlzpMiniappDir.getAbsolutePath(), miniappId, version);
        File unzipFile = new File(unzipstring);
        File extractFile = new File(extractpath);
        File rdFile = new File(extractpath, "unziped.rd");
        // The marker is what makes extraction happen only once per version directory.
        if (rdFile.exists()) {
            Log.i(TAG, "apk has been extracted.");
            return new File(extractFile, "lib").getAbsolutePath();
        }
        try {
            Log.i(TAG, "extracting apk.");
            unzip(unzipFile, extractFile);
            // The marker is written only after unzip returns normally; on an IOException none is
            // written, so the next call extracts again, and the lib path is returned either way.
            if (!rdFile.exists()) {
                rdFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new File(extractFile, "lib").getAbsolutePath();
    }

    public static void unzip(File unzipFile, File extractPath) throws IOException {
        ZipFile zipFile = null;
        try {
            String storePath = unzipFile.getAbsolutePath();//APK文件路径
            String unzipPath = extractPath.getAbsolutePath();//解压出来的文件存放目录
            // Emptying the directory first removes files left by an earlier partial extraction.
            clearDir(new File(unzipPath));
            String canonicalUnzipPath = new File(unzipPath).getCanonicalPath();
            zipFile = new ZipFile(storePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry next = entries.nextElement();
                File dstFile = new File(unzipPath + "/" + next.getName());
                String canonicalDstPath = dstFile.getCanonicalPath();
                // Rejects zip slip: an entry named "../x" resolves to a canonical path outside the
                // target, so the whole unzip aborts with an IOException and any files already
                // written stay in place.
                if (!canonicalDstPath.equals(canonicalUnzipPath)
                        && !canonicalDstPath.startsWith(canonicalUnzipPath + File.separator)) {
                    throw new IOException("Zip entry outside of target dir: " + next.getName());
                }
                if (next.isDirectory()) {
                    dstFile.mkdirs();
                    continue;
                }

                File parentFile = dstFile.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }

                // An existing file at the destination is removed so each entry starts from an
                // empty file.
                if (dstFile.exists()) {
                    delete(dstFile);
                }
                dstFile.createNewFile();

                InputStream in = zipFile.getInputStream(next);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(dstFile);
                    byte[] buffer = new byte[8 * 1024];
                    int read;
                    while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                        fos.write(buffer, 0, read);
                    }
                } finally {
                    closeQuietly(fos);
                    closeQuietly(in);
                }

            }
        } finally {
            // ZipFile is a Closeable only from API 19, so closeQuietly can be used on it only
            // there; before that it is closed directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                closeQuietly(zipFile);
            } else if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage() + "");
                }
            }
        }
    }

    /**
     * Deletes the contents but not the directory itself; returns false for null or a plain file
     * and true otherwise, including when listFiles gives null.
     */
    public static boolean clearDir(File file) {
        if (null == file || file.isFile()) {
            return false;
        }
        File[] files = file.listFiles();
        if (null != files && files.length > 0) {
            for (File file2 : files) {
                delete(file2);
            }
        }
        return true;
    }

    /**
     * Recurses through clearDir for directories, so a tree is emptied bottom-up before each
     * directory is removed; returns false for null or a missing file.
     */
    public static boolean delete(File file) {
        if (null != file && file.exists()) {
            if (file.isFile()) {
                return file.delete();
            }
            if (file.isDirectory()) {
                clearDir(file);
                return file.delete();
            }
        }

        return false;
    }


    /**
     * Close failures are logged and never thrown, which lets the finally blocks above close
     * several streams in a row.
     */
    public static void closeQuietly(Closeable closeable) {
        if (null == closeable) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }
}
