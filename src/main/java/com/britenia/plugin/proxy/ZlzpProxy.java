/*
 * JNA binding: ins loads libzlzpproxy.so on first use, and each method calls the native function
 * of the same name, passing and returning strings.
 */
package com.britenia.plugin.proxy;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface ZlzpProxy extends Library {
    ZlzpProxy ins = Native.load("zlzpproxy", ZlzpProxy.class);
    String zlzpProxyInit(String string);
    String zlzpProxySetConfigTargetHost(String string);
    String zlzpProxySetConfigCachePath(String string);
    String zlzpProxySetConfigProxyPort(String string);
    String zlzpProxySetConfig(String string, String value);
    String zlzpProxyRun();
    String zlzpProxyExit();
}
