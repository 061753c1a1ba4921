/*
 * Runs the plugin's check, download, stop and apply actions against a live HTTP server and asserts
 * what each call sends back. Before the first test, a separate JVM process starts
 * stubs/UpdateServer.java on port 8765 over a temporary folder holding updates 1, 2 and 3 of app
 * version 1.0.0 and update 1 of 1.1.0. That one process serves every test and is destroyed after
 * the last one. Each test gets a new CordovaApp, drives the actions through call or send, and
 * reads the stored state back through getLocalVersionAction and statusAction. Failures are
 * asserted by their plugin error number.
 */
package io.evvanix.plugins.inappupdater;

import static io.evvanix.plugins.inappupdater.AppTest.assertError;
import static io.evvanix.plugins.inappupdater.AppTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import io.evvanix.plugins.inappupdater.model.BuildNumberInfo;
import io.evvanix.plugins.inappupdater.model.PackageVersion;
import io.evvanix.plugins.inappupdater.util.DecompressZip;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checking, downloading and applying updates against the update server's stand-in, started on
 * the port that config.xml names.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Shared by all tests: started once in startServer and destroyed in stopServer.
     */
    static Process server;
    /**
     * Rebuilt before each test; a test may replace it to imitate a restart of the app.
     */
    CordovaApp app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Each file's content is its own relative path, so files from different updates differ in
        // content and therefore in hash.
        Path folder = Files.createTempDirectory("updates");
        for (String page : new String[] {"1.0.0/1/www/index.html", "1.0.0/2/www/index.html", "1.0.0/2/www/js/app.js", "1.0.0/3/www/index.html", "1.1.0/1/www/index.html"}) {
            Files.createDirectories(folder.resolve(page).getParent());
            Files.write(folder.resolve(page), page.getBytes(StandardCharsets.UTF_8));
        }
        // Uses the JDK that runs the tests to launch the server as a single-file source program;
        // the relative path means the tests must run from the project folder.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", "8765", folder.toString()).inheritIO().start();
        // Polls up to 100 times, 200 ms apart, which is about 20 seconds in all. If no connection
        // ever succeeds, the loop just ends, and the tests then fail on their calls instead.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void start() throws Exception {
        app = new CordovaApp();
    }

    /**
     * Stores a record saying that update buildNumber of 1.0.0 is already applied, without
     * downloading anything.
     */
    void storeMyBuild(int buildNumber) {
        BuildNumberInfo info = new BuildNumberInfo();
        info.packageVersion = PackageVersion.create("1.0.0");
        info.buildNumber = buildNumber;
        DataStore.storeMyBuildNumberInfo(app.activity, info);
    }

    /**
     * Used after errors and force-stops to check that the plugin no longer reports a task as
     * running.
     */
    boolean running() throws Exception {
        return json(app.call("statusAction", "[]")).getBoolean("running");
    }

    String updatePage(int buildNumber) {
        return "file://" + app.activity.getCacheDir() + "/unzipped/1.0.0/" + buildNumber + "/www/index.html";
    }

    @Test
    public void serverVersionFromTheServersFolder() throws Exception {
        // Nothing is applied, so myUpdateNumber is 0. The server offers 1.1.0, which is above
        // myVersion 1.0.0. latestUpdateNumber is 3, the highest update of the app's own version
        // 1.0.0, not of 1.1.0.
        JSONObject version = json(app.call("getServerVersionAction", "[]"));
        assertTrue(version.getBoolean("needsUpdate"));
        assertTrue(version.getBoolean("updatable"));
        assertEquals("1.1.0", version.getString("latestVersion"));
        assertEquals("1.0.0", version.getString("myVersion"));
        assertEquals(3, version.getInt("latestUpdateNumber"));
        assertEquals(0, version.getInt("myUpdateNumber"));
        assertEquals(3, version.getJSONObject("updateInfo").getInt("update_number"));
    }

    @Test
    public void serverVersionWhenBusyOrUnanswered() throws Exception {
        // A 500 ms connectDelay keeps the first check open, so a second check arriving meanwhile
        // is refused with error 3; the first one still ends with OK.
        CordovaApp.Callback first = app.send("getServerVersionAction", "[{\"connectDelay\": 500}]");
        assertError(3, app.call("getServerVersionAction", "[]"));
        CordovaApp.waitUntil(first::ended);
        assertEquals(PluginResult.Status.OK.ordinal(), first.last().getStatus());

        // Binding port 0 and closing the socket right away gives a port that most likely has no
        // listener, so connections to it are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Its result is unused here; the put that follows replaces the check URL in
        // mConfigSettings with one on the closed port.
        app.plugin().getUpdateJsonUrl();
        app.plugin().mConfigSettings.put("evvanix:updater_checkupdateurl", "http://127.0.0.1:" + closedPort + "/check");
        // A refused connection gives error 6, and the plugin then reports nothing running.
        assertError(6, app.call("getServerVersionAction", "[]"));
        assertFalse(running());
    }

    @Test
    public void forceStopServerVersion() throws Exception {
        // A 3 second connectDelay keeps the check in progress while it is force-stopped. The stop
        // itself answers OK and the stopped check ends with error 6. A second stop, with nothing
        // left to stop, gives error 4.
        CordovaApp.Callback check = app.send("getServerVersionAction", "[{\"connectDelay\": 3000}]");
        assertEquals(PluginResult.Status.OK.ordinal(), app.call("forceStopGetServerVersionAction", "[]").last().getStatus());
        CordovaApp.waitUntil(check::ended);
        assertError(6, check);
        assertFalse(running());
        assertError(4, app.call("forceStopGetServerVersionAction", "[]"));
    }

    @Test
    public void downloadWithProgressThenErrors() throws Exception {
        // With a 64-byte bufferSize, even this small zip is expected to produce several progress
        // results before the final result that carries the file path, hence more than two results.
        CordovaApp.Callback download = app.call("downloadAction", "[{\"updateNumber\": 2, \"bufferSize\": 64}]");
        assertTrue(download.results.size() > 2);
        assertEquals("progress", new JSONObject(download.results.get(0).getMessage()).getString("type"));
        assertEquals("result", json(download).getString("type"));
        assertTrue(new File(json(download).getString("path")).isFile());
        // A finished download is recorded as downloadedUpdateNumber 2 but is not applied.
        assertEquals(2, json(app.call("getLocalVersionAction", "[]")).getInt("downloadedUpdateNumber"));

        // A missing updateNumber makes execute throw JSONException instead of sending an error. An
        // update the server lacks, such as 9, gets a 404 and gives error 6.
        assertThrows(JSONException.class, () -> app.send("downloadAction", "[{}]"));
        assertError(6, app.call("downloadAction", "[{\"updateNumber\": 9}]"));
        assertFalse(running());
    }

    @Test
    public void forceStopDownloadKeepsTheAppliedBuild() throws Exception {
        // Build 1 is stored as applied first, so the later check that myUpdateNumber is still 1
        // shows that stopping a download leaves the applied build alone. A second stop with no
        // download running gives error 7.
        storeMyBuild(1);
        CordovaApp.Callback download = app.send("downloadAction", "[{\"updateNumber\": 2, \"connectDelay\": 3000}]");
        assertEquals(PluginResult.Status.OK.ordinal(), app.call("forceStopDownloadAction", "[]").last().getStatus());
        CordovaApp.waitUntil(download::ended);
        assertError(6, download);
        assertFalse(running());
        assertEquals(1, json(app.call("getLocalVersionAction", "[]")).getInt("myUpdateNumber"));
        assertError(7, app.call("forceStopDownloadAction", "[]"));
    }

    @Test
    public void rulesOfTheServersAnswer() throws Exception {
        UpdaterPlugin plugin = app.plugin();
        // Besides "latest", the version keys are 1.0.0 and 1.2.0. 1.2.0 is the largest even though
        // its list is empty, and an answer with only "latest" gives null.
        JSONObject answer = new JSONObject("{\"latest\": [{\"update_number\": 9}], \"1.0.0\": [{\"update_number\": 1}, {\"update_number\": 4, \"size\": 10}], \"1.2.0\": []}");
        assertEquals("1.2.0", plugin.getMaxPackageVersion(answer).toString());
        assertNull(plugin.getMaxPackageVersion(new JSONObject("{\"latest\": []}")));
        // Within 1.0.0 the largest update_number is 4, and its entry carries size 10. An empty
        // list (1.2.0) or an absent version (2.0.0) gives 0, and no entry exists for number 0.
        assertEquals(4, plugin.getMaxBuildNumber(answer, PackageVersion.create("1.0.0")));
        assertEquals(10, plugin.getUpdateInfo(answer, PackageVersion.create("1.0.0"), 4).getInt("size"));
        assertEquals(0, plugin.getMaxBuildNumber(answer, PackageVersion.create("1.2.0")));
        assertNull(plugin.getUpdateInfo(answer, PackageVersion.create("1.2.0"), 0));
        assertEquals(0, plugin.getMaxBuildNumber(answer, PackageVersion.create("2.0.0")));
    }

    @Test
    public void updateAndRestartOpensTheUpdateNowAndLater() throws Exception {
        // updateAndRestart sends progress results and then ends with NO_RESULT. The switch to the
        // new page happens later on the main thread, hence the wait for the loaded URL.
        app.call("downloadAction", "[{\"updateNumber\": 2}]");
        CordovaApp.Callback update = app.call("updateAndRestartAction", "[]");
        assertEquals("progress", new JSONObject(update.results.get(0).getMessage()).getString("type"));
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), update.last().getStatus());
        CordovaApp.waitUntil(() -> app.loadedUrl().equals(updatePage(2)));
        assertEquals(updatePage(2), app.loadedUrl());
        // Extraction keeps subfolders, so js/app.js is in place. Applying sets myUpdateNumber to 2
        // and clears downloadedUpdateNumber.
        File extracted = new File(app.activity.getCacheDir(), "unzipped/1.0.0/2/www");
        assertTrue(new File(extracted, "js/app.js").isFile());
        JSONObject local = json(app.call("getLocalVersionAction", "[]"));
        assertEquals(2, local.getInt("myUpdateNumber"));
        assertFalse(local.has("downloadedUpdateNumber"));

        // The web view's history is cleared only once the update page has finished loading, not
        // when the load is started.
        assertFalse(shadowOf(app.webView()).wasClearHistoryCalled());
        app.finishPageLoad();
        assertTrue(shadowOf(app.webView()).wasClearHistoryCalled());

        // A new CordovaApp imitates a restart; it opens the applied update's page straight away.
        app = new CordovaApp();
        assertEquals(updatePage(2), app.loadedUrl());

        // Applying update 3 over update 2 deletes update 2's extracted folder.
        app.call("downloadAction", "[{\"updateNumber\": 3}]");
        app.call("updateAndRestartAction", "[]");
        assertTrue(CordovaApp.waitUntil(() -> app.loadedUrl().equals(updatePage(3))));
        assertFalse(extracted.exists());
    }

    @Test
    public void updateWithAChangedFileIsRefused() throws Exception {
        app.call("downloadAction", "[{\"updateNumber\": 2}]");
        // Rewrites the downloaded zip with other bytes in www/index.html but the same
        // evvanix.signature, so that file's hash no longer matches what was signed.
        File zip = app.plugin().getZipFile(app.activity, 2);
        File changed = new File(zip.getPath() + ".changed");
        try (ZipFile in = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(changed))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(entry.getName().equals("www/index.html") ? "changed".getBytes(StandardCharsets.UTF_8) : in.getInputStream(entry).readAllBytes());
            }
        }
        assertTrue(changed.renameTo(zip));

        // The altered update gives error 10. Its extracted folder is removed, nothing counts as
        // applied, and the bundled page stays loaded.
        assertError(10, app.call("updateAndRestartAction", "[]"));
        assertFalse(new File(app.activity.getCacheDir(), "unzipped/1.0.0/2").exists());
        assertEquals(0, json(app.call("getLocalVersionAction", "[]")).getInt("myUpdateNumber"));
        assertEquals("file:///android_asset/www/index.html", app.loadedUrl());
    }

    @Test
    public void updateErrors() throws Exception {
        // Error 8 when nothing is downloaded, error 9 when the downloaded update 2 is already the
        // applied one, and error 3 while a server check is in progress; the final stop ends the
        // pending check started just above.
        assertError(8, app.call("updateAndRestartAction", "[]"));

        app.call("downloadAction", "[{\"updateNumber\": 2}]");
        storeMyBuild(2);
        assertError(9, app.call("updateAndRestartAction", "[]"));

        app.send("getServerVersionAction", "[{\"connectDelay\": 3000}]");
        assertError(3, app.call("updateAndRestartAction", "[]"));
        app.call("forceStopGetServerVersionAction", "[]");
    }

    @Test
    public void verificationRules() throws Exception {
        app.call("downloadAction", "[{\"updateNumber\": 2}]");
        File dir = Files.createTempDirectory("verify").toFile();
        // Extracts the zip by hand and then deletes evvanix.signature from www, so that verify
        // sees only the files the server signed.
        new DecompressZip(app.plugin().getZipFile(app.activity, 2).getPath(), dir.getPath() + "/", (count, total) -> { }).unzip();
        Verification verification = new Verification();
        File www = new File(dir, "www");
        File signature = new File(www, "evvanix.signature");
        String signatureText = new String(verification.readFileToByte(signature.getPath()), StandardCharsets.UTF_8);
        assertTrue(signature.delete());
        assertTrue(verification.verify(www.getPath(), PublicKeyData.text, signatureText));

        String otherKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        // The same signature must fail under a newly generated RSA key, with an extra file
        // present, and after one file's bytes change.
        assertFalse(verification.verify(www.getPath(), otherKey, signatureText));

        File added = new File(www, "added.html");
        Files.write(added.toPath(), new byte[] {1});
        assertFalse(verification.verify(www.getPath(), PublicKeyData.text, signatureText));
        assertTrue(added.delete());

        Files.write(new File(www, "js/app.js").toPath(), new byte[] {1});
        assertFalse(verification.verify(www.getPath(), PublicKeyData.text, signatureText));
    }
}
