/*
 * Gathers facts about the host app for plugin code, mostly by loading host classes by name and
 * calling their static methods or reading their static fields through reflection. Each reflective
 * lookup turns any failure into a neutral default (false, 0, null or an empty string) instead of
 * throwing. The index URL, and the host prefix built from it, are kept in static fields after the
 * first non-empty result, so getHostPrefix triggers getAppIndexUrl. Engine and flavor checks read
 * the class returned by HostBuildConfig.get, and version and name data come from PackageManager.
 */
package com.britenia.sunday.plugin.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class AppInfo {

    /**
     * TAG for log
     */
    private static final String TAG = "AppInfo";

    /**
     * Set by getAppIndexUrl; a null or empty value here makes the next call repeat the reflective
     * lookup.
     */
    private static String indexUrl = null;

    /**
     * Set by getHostPrefix from the parsed index URL; null or empty means it is computed again on
     * the next call.
     */
    private static String hostUrl = null;

    public static String getHostPrefix() {
        if (!TextUtils.isEmpty(hostUrl)) {
            return hostUrl;
        }
        String appIndexUrl = getAppIndexUrl();
        if (TextUtils.isEmpty(appIndexUrl)) {
            return null;
        }
        try {
            URL url = new URL(appIndexUrl);
            String host = url.getHost();
            int port = url.getPort();
            if (port != 80 && port != 443 && port > 0) {
                host += ":" + port;
            }
            String protocol = url.getProtocol();
            return hostUrl = String.format("%s://%s", protocol, host);
        } catch (Exception e) {
            // A malformed index URL yields null and leaves hostUrl unset, so parsing is retried on
            // later calls.
            Log.w(TAG, "url parse error", e);
            return null;
        }
    }

    /**
     * Calls the static no-argument getIndexUrl of the host helper; a missing class or method, or a
     * non-String result, is logged and gives null.
     */
    public static String getAppIndexUrl() {
        if (!TextUtils.isEmpty(indexUrl)) {
            return indexUrl;
        }
        try {
            Class<?> clz = Class.forName("com.britenia.sunday.helper.IndexUrlHelper");
            Method getIndexUrl = clz.getDeclaredMethod("getIndexUrl");
            return indexUrl = (String) getIndexUrl.invoke(null);
        } catch (Exception e) {
            Log.w(TAG, "getAppIndexUrl error", e);
            return null;
        }
    }

    /**
     * Same reflective pattern as the other version checks: any missing class, missing method or
     * non-boolean result makes the answer false.
     */
    public static boolean isXiechengVersion() {
        try {
            Class<?> clz = Class.forName("com.britenia.sunday.version.AppVersion");
            Method isXc = clz.getDeclaredMethod("isXiechengVersion");
            return (boolean) isXc.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the static String field FLAVOR_engine of the host build-config class; the three engine
     * checks below compare against this value, and null means no engine matches.
     */
    private static String getAppWebEngine(Context context) {
        try {
            Class<?> clz = HostBuildConfig.get(context);
            Field field = clz.getDeclaredField("FLAVOR_engine");
            return (String) field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses getLongVersionCode on API 28 and later and the int versionCode before that; returns 0
     * if the package lookup fails.
     */
    public static long getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }

            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True only when running in the process named "<package>:webview"; an unknown current process
     * (null) gives false.
     */
    public static boolean isChildProcess(Context context) {
        String childName = context.getApplicationContext().getPackageName() + ":webview";
        String currentProcess = getCurrentProcess(context);
        return childName.equals(currentProcess);
    }

    public static String getCurrentProcess(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null or an empty list, in which case the process name
        // is unknown and null is returned.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
        if (appProcesses == null || appProcesses.isEmpty()) {
            return null;
        }
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
        while (iterator.hasNext()) {
            // An exception while reading one entry is swallowed so the loop moves on to the next
            // process.
            try {
                ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                // Matches entries by this process's pid; if none match, null is returned after the
                // loop.
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static boolean isSystemEngine(Context context) {
        String engine = getAppWebEngine(context);
        // Putting the literal first keeps a null engine safe: it simply compares as false, case
        // ignored.
        return "webview".equalsIgnoreCase(engine);
    }

    public static boolean isXwalkEngine(Context context) {
        String engine = getAppWebEngine(context);
        return "xwalk".equalsIgnoreCase(engine);
    }

    public static boolean isX5Engine(Context context) {
        String engine = getAppWebEngine(context);
        return "x5".equalsIgnoreCase(engine);
    }

    public static boolean isPlayerRotated() {
        try {
            Class<?> clz = Class.forName("com.britenia.sunday.PlayerRotateHelper");
            Method isPlayerRotated = clz.getDeclaredMethod("isPlayerRotated");
            return (boolean) isPlayerRotated.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static int getSystemWebViewVersionCode() {
        try {
            Class<?> clz = Class.forName("com.britenia.sunday.version.AppVersion");
            Method m = clz.getDeclaredMethod("getSystemWebViewVersionCode");
            // The cast unboxes the returned Integer; a null result throws inside the try and ends
            // up as 0.
            return (int) m.invoke(null);
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Unlike most lookups here, failure yields an empty string rather than null, so callers can
     * use the result without a null check.
     */
    public static String getSystemWebViewVersion() {
        try {
            Class<?> clz = Class.forName("com.britenia.sunday.version.AppVersion");
            Method m = clz.getDeclaredMethod("getSystemWebViewVersion");
            return (String) m.invoke(null);
        } catch (Exception e) {
            return "";
        }
    }


    public static boolean isXWalkConfiged() {
        try {
            Class<?> clz = Class.forName("com.britenia.sunday.version.AppVersion");
            Method m = clz.getDeclaredMethod("isXWalkConfiged");
            return (boolean) m.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Not reflective: reads a stored boolean under the "app.features.x5browser" key through
     * CacheHelper, defaulting to false when nothing is stored.
     */
    public static boolean isX5Configed(Context context) {
        return CacheHelper.getCacheBoolean(context, "app.features.x5browser", false);
    }

    public static boolean isXWalkEnabled() {
        try {
            Class<?> clz = Class.forName("com.britenia.sunday.helper.BrowserEngineHelper");
            Method m = clz.getDeclaredMethod("isXWalkEnabled");
            return (boolean) m.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isX5Enabled() {
        try {
            Class<?> clz = Class.forName("com.britenia.sunday.helper.BrowserEngineHelper");
            Method m = clz.getDeclaredMethod("isX5Enabled");
            return (boolean) m.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isXJYYVersion() {
        try {
            Class<?> clz = Class.forName("com.britenia.sunday.version.AppVersion");
            Method m = clz.getDeclaredMethod("isXJYYVersion");
            return (boolean) m.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isJLSJVersion() {
        try {
            Class<?> clz = Class.forName("com.britenia.sunday.version.AppVersion");
            Method m = clz.getDeclaredMethod("isJLSJVersion");
            return (boolean) m.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when the version code is strictly greater than 52552; a failed lookup returns 0,
     * so the default is then false.
     */
    public static boolean getOfflineModeDefault(Context context) {
        long versionCode = getVersionCode(context);
        return versionCode > 52552L;
    }


    /**
     * Reads the static String field spCode from the host build-config class; failures print a
     * stack trace and return null.
     */
    public static String getSpCode(Context context) {
        try {
            Class<?> clz = HostBuildConfig.get(context);
            Field field = clz.getDeclaredField("spCode");
            return (String) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the static String field FLAVOR_spapp; isDrztVersion and isPxtxVersion compare against
     * it ignoring case.
     */
    public static String getFlavorSpApp(Context context) {
        try {
            Class<?> clz = HostBuildConfig.get(context);
            Field field = clz.getDeclaredField("FLAVOR_spapp");
            return (String) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the label shown for the app; a failed lookup yields null rather than an empty
     * string.
     */
    public static String getAppName(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = manager.getApplicationInfo(context.getPackageName(), 0);
            CharSequence label = manager.getApplicationLabel(applicationInfo);
            return label.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isPswlVersion(Context context) {
        String spCode = getSpCode(context);
        // Exact, case-sensitive match against "1212"; a null spCode gives false.
        return "1212".equals(spCode);
    }

    public static boolean isDrztVersion(Context context) {
        String flavor = getFlavorSpApp(context);
        return "drzt".equalsIgnoreCase(flavor);
    }

    public static boolean isPxtxVersion(Context context) {
        String flavor = getFlavorSpApp(context);
        return "pxtx".equalsIgnoreCase(flavor);
    }

    /**
     * True for the drzt flavor or when Build.PRODUCT equals one specific device value; every other
     * case returns false.
     */
    public static boolean isExoPlayerPreferred(Context context) {
        if (isDrztVersion(context)) {
            return true;
        }
        if (TextUtils.equals(Build.PRODUCT, "LiuLink_V310")) {
            // 对LiuLink_V310设备强制使用ExoPlayer
            return true;
        }
        return false;
    }
}
