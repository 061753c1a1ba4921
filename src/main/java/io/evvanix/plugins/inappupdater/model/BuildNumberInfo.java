package io.evvanix.plugins.inappupdater.model;

/**
 * An update of the web pages: the app version it belongs to and its update number.
 */
public class BuildNumberInfo {
    public PackageVersion packageVersion;
    /**
     * 0 when only the version was stored; see DataStore.
     */
    public int buildNumber;
}
