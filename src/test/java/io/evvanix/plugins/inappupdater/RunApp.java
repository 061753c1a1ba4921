package io.evvanix.plugins.inappupdater;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app and sends the plugin the calls listed in the file named by -Dcalls,
 * one a line: an action name and its JSON args array, or "restart" to start the app anew.
 * Run it with: mvn -q test -Dtest=RunApp -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        CordovaApp app = new CordovaApp();
        System.out.println("loaded " + app.loadedUrl());
        // A relative path is resolved against the working folder.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("restart")) {
                app = new CordovaApp();
                System.out.println("restart: loaded " + app.loadedUrl());
                continue;
            }
            // Splits at the first run of spaces into an action and its args. An action alone gets
            // "[]".
            String[] parts = line.split("\\s+", 2);
            System.out.println("> " + line);
            // The URL is kept so a page load that the call starts can be seen afterwards.
            String url = app.loadedUrl();
            // call waits at most five seconds. A call that never ends prints the results it got
            // and the run goes on.
            CordovaApp.Callback callback = app.call(parts[0], parts.length > 1 ? parts[1] : "[]");
            for (PluginResult result : callback.results) {
                // getStatus gives the Status ordinal, so the status is printed by name.
                System.out.println("  " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage() + " keepCallback=" + result.getKeepCallback());
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!url.equals(app.loadedUrl())) {
                // The new page is finished as a browser would finish it, so the next line runs
                // against the loaded page.
                app.finishPageLoad();
                System.out.println("  loaded " + app.loadedUrl());
            }
        }
    }
}
