package com.britenia.plugin.core;

/**
 * Stand-in for the host framework's plug-in interface (the host app hands plug-ins in through it):
 * only the members this plug-in overrides or calls.
 */
public interface IPlugin {
    String id();

    String name();

    String version();

    int type();

    void onPluginClassLoad(String path, IPluginEnv pluginEnv);

    void onPluginDestroy();

    String addRef(IPluginCallback callback);

    void releaseRef(String refId);

    String runInstance(String instanceArgs, String initArgs, IPluginCallback callback, String callerId);

    void destroyInstance(String instanceId);

    String invoke(String instanceId, String caller, String params);
}
