/*
 * Resolves writable Android directories by trying external storage first, then app-internal
 * storage, then a private "cache_backup" directory. getDiskCacheDir picks a cache root: the
 * external app cache when storage is mounted and the directory exists or can be created, otherwise
 * the internal cache. If that path is empty or a "test" subdirectory cannot be made in it, the
 * backup directory is used instead. getExternalStorage applies the same steps to the public
 * Documents directory, with the internal files directory as its fallback. getCacheDir and
 * getExternalDir only append a name to these roots and do not create that final child.
 */
package com.britenia.plugin.proxy;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class CacheCompat {
	private final static String TAG = "CacheCompat";
	
	/**
	 * 获取缓存目录下的指定子目录
	 * 1、首先尝试放在外部缓存目录
	 * 2、如果外部缓存无法获取路径，放内部缓存目录
	 * 3、如果以上目录都不可用，放备用目录
	 * 4、再在此基础上加上特定的缓存目录<b>/cacheDir</b>
	 * 
	 * @param context
	 * @param cacheDir 缓存目录名
	 * @return (外部|内部|备用)缓存目录
	 */
	public static File getCacheDir(Context context, String cacheDir) {
		String cachePath = getDiskCacheDir(context);
        return new File(cachePath, cacheDir);
	}
	
	/**
	 * Places dirName under a "britenia" folder in the public Documents directory when external
	 * storage is mounted. Only the "britenia" folder is created; dirName itself is not.
	 */
	public static File getExternalDir(Context context, String dirName) {
		File externalCache = getExternalStorage(context);
		// The root may be Documents, the internal files directory or the backup directory,
		// depending on what getExternalStorage found usable; the result of mkdirs is not checked.
		File externalBritenia = new File(externalCache, "britenia");
		if (!externalBritenia.exists()) {
			externalBritenia.mkdirs();
		}
        return new File(externalBritenia, dirName);
	}
	
	public static String getDiskCacheDir(Context context) {
		boolean isExternalMounted = false;
		try {
			// If reading the state throws, isExternalMounted stays false and the internal
			// directory is tried.
			isExternalMounted = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			Log.e(TAG, "read external storage state exception ", e);
		}
		String cachePath;
		if (isExternalMounted) {
			cachePath = getExternalCacheDir(context);
			if (cachePath == null) {
				Log.w(TAG, "external cache dir invalid. try internal cache dir");
				cachePath = getInternalCacheDir(context);
			}
		} else {
			Log.w(TAG, "no external storage mounted.");
			cachePath = getInternalCacheDir(context);
		}
		// A null from getInternalCacheDir also lands here, because TextUtils.isEmpty treats null
		// as empty.
		if (!checkCacheAvailable(cachePath)) {
			Log.w(TAG, "external and internal cache dir invalid, use backup dir.");
			cachePath = getBackUpPath(context);
		}
        return cachePath;
    }
	
	private static String getExternalCacheDir(Context context) {
		File extCacheDir = context.getExternalCacheDir();
		if (extCacheDir == null) {
			return null;
		}
		// mkdirs returns false for a directory that already exists, so the exists check separates
		// an existing directory from a real failure.
		if (!extCacheDir.mkdirs() && !extCacheDir.exists()) {
			return null;
		}
		return extCacheDir.getPath();
    }
	
	private static String getInternalCacheDir(Context context) {
		File innCacheDir = context.getCacheDir();
		if (!innCacheDir.mkdirs() && !innCacheDir.exists()) {
			return null;
		}
		return innCacheDir.getPath();
	}
	
	private static boolean checkCacheAvailable(String cachePath) {
		if (TextUtils.isEmpty(cachePath)) {
			return false;
		}
		// The probe directory stays in place, so later calls pass through the exists branch
		// without creating anything.
		File cacheDir = new File(cachePath, "test");
		if (cacheDir.exists()) {
			return true;
		}
		return cacheDir.mkdirs() && cacheDir.exists();
	}
	
	private static String getBackUpPath(Context context) {
		File back = context.getDir("cache_backup", Context.MODE_PRIVATE);
		if (!back.exists()) {
			back.mkdirs();
		}
		return back.getAbsolutePath();
	}
	
	private static File getExternalStorage(Context context) {
		boolean isExternalMounted = false;
		try {
			isExternalMounted = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			Log.e(TAG, "read external storage state exception ", e);
		}
		File externalCache;
		if (isExternalMounted) {
			externalCache = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			if (externalCache == null) {
				Log.w(TAG, "external storage dir invalid. try internal storage dir");
				externalCache = context.getFilesDir();
			}
		} else {
			Log.w(TAG, "no external storage mounted.");
			externalCache = context.getFilesDir();
		}
		if (!checkCacheAvailable(externalCache.getAbsolutePath())) {
			Log.w(TAG, "external and internal file dir invalid, use backup dir.");
			externalCache = new File(getBackUpPath(context));
		}
        return externalCache;
    }
}
