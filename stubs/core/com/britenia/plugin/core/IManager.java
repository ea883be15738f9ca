package com.britenia.plugin.core;

/**
 * Stand-in for the host framework's plug-in manager: only the member this plug-in calls.
 */
public interface IManager {
    String invoke(String instanceId, String caller, String params);
}
