package com.britenia.sunday.plugin.base;

import android.content.Context;

import java.io.File;

public class PluginFileHandler {

    /**
     * Deletes every file the host installed for the plugin: the folder named by its id in the
     * host's "zlzp-miniapp-dir", all versions included.
     */
    public static void cleanPluginDir(Context context, String pluginId) {
        File pluginDir = new File(context.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE), pluginId);
        FileUtil.delete(pluginDir);
    }
}
