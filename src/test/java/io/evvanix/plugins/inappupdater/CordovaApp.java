package io.evvanix.plugins.inappupdater;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * The app as a user starts it: MainActivity under Robolectric, the plugin that Cordova created
 * called as the bridge calls it, and the web view's page loads finished as a browser would.
 */
public class CordovaApp {

    public final MainActivity activity;
    public final CordovaWebView appView;

    /**
     * Records what the plugin sends back on one call.
     */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<PluginResult>();

        Callback(CordovaWebView webView) {
            super("call", webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            // As Cordova does, a result after the one that ended the call is dropped.
            if (!isFinished()) {
                results.add(result);
            }
            super.sendPluginResult(result);
        }

        public synchronized PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        /**
         * False while no result has come or only keepCallback results have, so progress messages
         * do not end a wait.
         */
        public boolean ended() {
            PluginResult last = last();
            return last != null && !last.getKeepCallback();
        }
    }

    public CordovaApp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is declared on CordovaActivity, not on MainActivity, so getDeclaredField has to
        // be asked of that class.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        // Robolectric's WebView never calls its client, so the first page load is finished here.
        // Without it, whatever the plugin does on page load would not have happened when a test
        // starts.
        finishPageLoad();
    }

    public UpdaterPlugin plugin() {
        return (UpdaterPlugin) appView.getPluginManager().getPlugin("InAppUpdater");
    }

    public WebView webView() {
        return (WebView) appView.getView();
    }

    public String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /**
     * Does as the web view does when the last loaded page has loaded.
     */
    public void finishPageLoad() {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // The client Cordova installed is called in a browser's order: started, then finished,
        // both for the last URL loaded.
        client.onPageStarted(webView(), loadedUrl(), null);
        client.onPageFinished(webView(), loadedUrl());
    }

    public Callback send(String action, String args) throws Exception {
        Callback callback = new Callback(appView);
        // execute returns on the test thread. Results from work on other threads can arrive later,
        // so the callback may still be open here.
        plugin().execute(action, new JSONArray(args), callback);
        return callback;
    }

    /**
     * Sends the call and waits for its final result, five seconds at the most.
     */
    public Callback call(String action, String args) throws Exception {
        final Callback callback = send(action, args);
        waitUntil(callback::ended);
        return callback;
    }

    /**
     * Runs the main thread's work until the condition holds, five seconds at the most.
     */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // On timeout this returns false rather than throwing, and call() ignores it. A caller that
        // must see the end has to assert the result.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // Robolectric's main looper runs posted tasks only when told to. Idling runs what is
            // due, so results and page loads posted from other threads take effect.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The pause gives background threads time to work between idles.
            Thread.sleep(10);
        }
        return false;
    }
}
