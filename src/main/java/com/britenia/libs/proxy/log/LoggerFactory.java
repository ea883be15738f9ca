package com.britenia.libs.proxy.log;

import android.util.Log;

public class LoggerFactory {

    /**
     * A logger that prints at info level and above until its level is changed.
     */
    public static Logger getLogger(String tag) {
        return new AndroidLogger(tag, Log.INFO);
    }
}
