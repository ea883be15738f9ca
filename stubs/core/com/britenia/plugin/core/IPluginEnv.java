package com.britenia.plugin.core;

import android.content.Context;

/**
 * Stand-in for the host framework's plug-in environment: only the members this plug-in calls.
 */
public interface IPluginEnv {
    Context getHostContext();

    IPlugin getPluginHostApp();

    IManager getPluginManager();
}
