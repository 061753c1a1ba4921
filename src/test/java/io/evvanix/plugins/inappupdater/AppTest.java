/*
 * Runs the plugin inside a Robolectric activity through the CordovaApp helper, which starts
 * MainActivity, invokes plugin actions with JSON argument strings and collects each callback's
 * results. Tests use call when they read a result right away, and send with waitUntil when results
 * arrive later, as with dialogs. start creates a fresh app for each test. The tests cover the
 * start page, local versions read through DataStore, the running status, both dialog kinds with
 * their error codes, the network flags, termination and the storage setting.
 */
package io.evvanix.plugins.inappupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.evvanix.plugins.inappupdater.model.BuildNumberInfo;
import io.evvanix.plugins.inappupdater.model.PackageVersion;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The actions that need no update server, through MainActivity and the plugin Cordova created.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    CordovaApp app;

    @Before
    public void start() throws Exception {
        app = new CordovaApp();
    }

    /**
     * Parses the message of the callback's latest result as JSON; the test errors if there is no
     * result or the message is not an object.
     */
    static JSONObject json(CordovaApp.Callback callback) throws Exception {
        return new JSONObject(callback.last().getMessage());
    }

    static void assertError(int code, CordovaApp.Callback callback) throws Exception {
        // getStatus returns the status as an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
        assertEquals(code, json(callback).getInt("code"));
    }

    @Test
    public void startLoadsTheBundledPageWithThePluginCreated() {
        // MainActivity has loaded the bundled start page, and the plugin was created during init.
        assertEquals("file:///android_asset/www/index.html", app.loadedUrl());
        assertTrue(app.plugin() instanceof UpdaterPlugin);
    }

    @Test
    public void localVersionWithAndWithoutDownload() throws Exception {
        JSONObject local = json(app.call("getLocalVersionAction", "[]"));
        assertEquals("1.0.0", local.getString("myVersion"));
        // With no stored records, the running build reports update number 0 and no downloaded
        // fields.
        assertEquals(0, local.getInt("myUpdateNumber"));
        assertFalse(local.has("downloadedUpdateNumber"));

        BuildNumberInfo info = new BuildNumberInfo();
        info.packageVersion = PackageVersion.create("1.0.0");
        info.buildNumber = 3;
        // Storing a downloaded record straight into DataStore is what makes the downloaded fields
        // appear.
        DataStore.storeDownloadedBuildNumberInfo(app.activity, info);
        local = json(app.call("getLocalVersionAction", "[]"));
        assertEquals("1.0.0", local.getString("downloadedVersion"));
        assertEquals(3, local.getInt("downloadedUpdateNumber"));
    }

    @Test
    public void statusShowsTheRunningOperation() throws Exception {
        assertFalse(json(app.call("statusAction", "[]")).getBoolean("running"));
        // The 3000 ms connectDelay keeps the check running long enough for the status read that
        // follows; force stop then ends it before the test finishes.
        app.send("getServerVersionAction", "[{\"connectDelay\": 3000}]");
        JSONObject status = json(app.call("statusAction", "[]"));
        assertTrue(status.getBoolean("running"));
        assertEquals("getServerVersion", status.getString("status"));
        app.call("forceStopGetServerVersionAction", "[]");
    }

    @Test
    public void alertDialogEvents() throws Exception {
        String args = "[{\"title\": \"Update\", \"message\": \"Ready\", \"button\": {\"label\": \"OK\"}}]";
        final CordovaApp.Callback shown = app.send("showAlertDialogAction", args);
        // The first result comes only once the dialog is shown, so the test waits before looking
        // up the dialog.
        CordovaApp.waitUntil(() -> shown.last() != null);
        assertEquals(1, json(shown).getInt("type"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        // A second show while a dialog is open fails with code 12.
        assertError(12, app.call("showAlertDialogAction", args));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click adds two results, so the callback holds three: type 1, then type 3, then type
        // 2 last.
        CordovaApp.waitUntil(() -> shown.results.size() == 3);
        assertEquals(3, new JSONObject(shown.results.get(1).getMessage()).getInt("type"));
        assertEquals(2, json(shown).getInt("type"));
        // After the click the dialog is gone, so dismiss reports code 13.
        assertError(13, app.call("dismissAlertDialogAction", "[]"));

        final CordovaApp.Callback again = app.send("showAlertDialogAction", "[{}]");
        CordovaApp.waitUntil(() -> again.last() != null);
        assertEquals(PluginResult.Status.OK.ordinal(), app.call("dismissAlertDialogAction", "[]").last().getStatus());
        CordovaApp.waitUntil(() -> again.results.size() == 2);
        // Dismissing from JavaScript also ends the show callback with type 2, the same last event
        // as a button click.
        assertEquals(2, json(again).getInt("type"));
    }

    @Test
    public void progressDialogShowChangeDismiss() throws Exception {
        // Before any show, both change and dismiss fail with code 15.
        assertError(15, app.call("changeProgressDialogAction", "[{\"progress\": 5}]"));
        assertError(15, app.call("dismissProgressDialogAction", "[]"));

        final CordovaApp.Callback shown = app.send("showProgressDialogAction", "[{\"title\": \"Downloading\", \"max\": 200}]");
        CordovaApp.waitUntil(() -> shown.last() != null);
        assertEquals(1, json(shown).getInt("type"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(200, dialog.getMax());
        // A second show while one is open fails with code 14.
        assertError(14, app.call("showProgressDialogAction", "[{}]"));

        assertEquals(PluginResult.Status.OK.ordinal(), app.call("changeProgressDialogAction", "[{\"progress\": 50}]").last().getStatus());
        assertEquals(50, dialog.getProgress());
        assertEquals(PluginResult.Status.OK.ordinal(), app.call("dismissProgressDialogAction", "[]").last().getStatus());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void networkStatusFollowsTheActiveNetwork() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each shadow network is connected; only the type differs between the first two cases.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JSONObject status = json(app.call("networkStatusAction", "[]"));
        assertEquals("{\"network\":true,\"wifi\":true,\"mobile\":false}", status.toString());

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("{\"network\":true,\"wifi\":false,\"mobile\":true}", json(app.call("networkStatusAction", "[]")).toString());

        shadowOf(manager).setActiveNetworkInfo(null);
        // With no active network, all three flags are false.
        assertEquals("{\"network\":false,\"wifi\":false,\"mobile\":false}", json(app.call("networkStatusAction", "[]")).toString());
    }

    @Test
    public void terminateAppFinishesTheActivity() throws Exception {
        // NO_RESULT means the action sends no answer of its own.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), app.call("terminateAppAction", "[]").last().getStatus());
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void externalStorageSettingChoosesTheExternalCache() throws Exception {
        UpdaterPlugin plugin = app.plugin();
        // By default the zip goes under the internal cache dir.
        assertTrue(plugin.getZipFile(app.activity, plugin.externalStorageType()).getPath().startsWith(app.activity.getCacheDir().getPath()));

        // Cordova keeps preference names as config.xml gives them, lower-cased.
        CordovaPreferences preferences = new CordovaPreferences();
        preferences.set("evvanix:androidUseExternalStorage", "true");
        // Replacing the plugin's settings map with one that holds the flag moves the zip into the
        // external cache dir.
        plugin.mConfigSettings = preferences.getAll();
        assertTrue(plugin.getZipFile(app.activity, plugin.externalStorageType()).getPath().startsWith(app.activity.getExternalCacheDir().getPath()));
    }
}
