/*
 * Logger that writes to Android's log under a fixed tag and drops any message below the current
 * level. Each public method maps to one android.util.Log priority. The Throwable overloads append
 * the stack trace on a new line. The varargs overloads run String.format before the level check,
 * so formatting costs time, and a bad pattern throws, even for messages that are then dropped.
 */
package com.britenia.libs.proxy.log;

import android.util.Log;

class AndroidLogger implements Logger {

    private final String tag;

    /**
     * Minimum priority in android.util.Log terms, which rise from VERBOSE to ERROR; for example,
     * Log.INFO drops VERBOSE and DEBUG. setLevel can change it at any time.
     */
    private int level;

    AndroidLogger(String tag, int level) {
        this.tag = tag;
        this.level = level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void verbose(String verbose) {
        log(Log.VERBOSE, verbose);
    }

    @Override
    public void verbose(String verbose, Throwable t) {
        log(Log.VERBOSE, buildThrowableString(verbose, t));
    }

    @Override
    public void verbose(String verbose, Object... params) {
        log(Log.VERBOSE, String.format(verbose, params));
    }

    @Override
    public void debug(String debug) {
        log(Log.DEBUG, debug);
    }

    @Override
    public void debug(String debug, Throwable t) {
        log(Log.DEBUG, buildThrowableString(debug, t));
    }

    @Override
    public void debug(String debug, Object... params) {
        log(Log.DEBUG, String.format(debug, params));
    }

    @Override
    public void info(String info) {
        log(Log.INFO, info);
    }

    @Override
    public void info(String info, Throwable t) {
        log(Log.INFO, buildThrowableString(info, t));
    }

    @Override
    public void info(String info, Object... params) {
        log(Log.INFO, String.format(info, params));
    }

    @Override
    public void warn(String warning) {
        log(Log.WARN, warning);
    }

    @Override
    public void warn(String warning, Throwable t) {
        log(Log.WARN, buildThrowableString(warning, t));
    }

    @Override
    public void warn(String warning, Object... params) {
        log(Log.WARN, String.format(warning, params));
    }

    @Override
    public void error(String error) {
        log(Log.ERROR, error);
    }

    @Override
    public void error(String error, Throwable t) {
        log(Log.ERROR, buildThrowableString(error, t));
    }

    @Override
    public void error(String error, Object... params) {
        log(Log.ERROR, String.format(error, params));
    }

    private void log(int priority, String msg) {
        if (priority < level) {
            return;
        }
        Log.println(priority, tag, msg);
    }

    private static String buildThrowableString(String msg, Throwable t) {
        // Log.getStackTraceString gives an empty string for a null throwable, leaving the message
        // and a trailing newline.
        return msg + '\n' + Log.getStackTraceString(t);
    }
}
