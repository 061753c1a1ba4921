package io.evvanix.plugins.inappupdater;

/**
 * The version of this plugin, sent to the update server as plugin_version.
 */
public class PluginVersionData {
    /**
     * Sent as this exact text; no parsing happens here.
     */
    public static final String text = "1.0.0";
}
