package io.evvanix.plugins.common;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;

/**
 * Base class of the evvanix plugins. A plugin may replace the app's launch URL; the plugin with
 * the highest priority that answers a URL wins.
 */
public class EvvanixPlugin extends CordovaPlugin {

    /**
     * Subclasses override this to rank their answer. A higher number wins, and among equal numbers
     * the plugin met first keeps the URL.
     */
    public Integer evvanixLaunchUrlPriority() {
        return 0;
    }

    /**
     * Returns the URL to launch instead of launchUrl, or null to keep it.
     */
    public String evvanixLaunchUrl(String launchUrl) {
        return null;
    }

    /**
     * Asks every EvvanixPlugin that the PluginManager holds. None answering keeps launchUrl.
     */
    public static String chooseLaunchUrl(PluginManager pluginManager, String launchUrl) {
        String url = launchUrl;
        Integer bestPriority = null;
        for (PluginEntry entry : pluginManager.getPluginEntries()) {
            CordovaPlugin plugin = pluginManager.getPlugin(entry.service);
            if (plugin instanceof EvvanixPlugin) {
                EvvanixPlugin evvanixPlugin = (EvvanixPlugin) plugin;
                // Every plugin is asked with the original launchUrl, never with another plugin's
                // answer.
                String answer = evvanixPlugin.evvanixLaunchUrl(launchUrl);
                Integer priority = evvanixPlugin.evvanixLaunchUrlPriority();
                // Strictly greater, so on a tie the earlier entry in getPluginEntries order stays.
                if (answer != null && (bestPriority == null || priority > bestPriority)) {
                    url = answer;
                    bestPriority = priority;
                }
            }
        }
        return url;
    }
}
