package io.evvanix.plugins.inappupdater;

import android.os.Bundle;

import io.evvanix.plugins.common.EvvanixPlugin;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        // moveTaskToBack(true) sends the whole task back even when this activity is not its root.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Set by <content src="index.html" /> in config.xml; the plugins are created by init()
        // and may replace it.
        if (appView == null) {
            // init creates appView and its PluginManager, which chooseLaunchUrl reads, so it must
            // run before loadUrl.
            init();
        }
        loadUrl(EvvanixPlugin.chooseLaunchUrl(appView.getPluginManager(), launchUrl));
    }
}
