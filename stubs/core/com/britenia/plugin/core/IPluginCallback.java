package com.britenia.plugin.core;

/**
 * Stand-in for the host framework's plug-in callback; this plug-in calls none of its members.
 */
public interface IPluginCallback {
}
