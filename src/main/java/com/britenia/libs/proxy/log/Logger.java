/*
 * Levelled logging contract with five levels, each taking a plain message, a message with
 * Throwable, or a format with arguments, plus setLevel to change which messages pass.
 */
package com.britenia.libs.proxy.log;

public interface Logger {

    /**
     * The meaning of the level value is left to the implementation; AndroidLogger compares it with
     * Log priorities.
     */
    void setLevel(int level);

    void verbose(String verbose);

    void verbose(String verbose, Throwable t);

    void verbose(String verbose, Object... params);

    void debug(String debug);

    void debug(String debug, Throwable t);

    void debug(String debug, Object... params);

    void info(String info);

    void info(String info, Throwable t);

    void info(String info, Object... params);

    void warn(String warning);

    void warn(String warning, Throwable t);

    void warn(String warning, Object... params);

    void error(String error);

    void error(String error, Throwable t);

    void error(String error, Object... params);

}
