/*
 * Bridges JavaScript calls into a web-content update flow: ask a server which updates exist,
 * download an update zip, unpack it, check its signature, then reload the web view from the
 * unpacked folder. Alongside that it shows native alert and progress dialogs, reports network
 * state and can close the activity. The mStatus field, guarded by statusLock, is a busy flag with
 * one slot, so only one of the getServerVersion, downloading or updateAndRestart operations runs
 * at a time, and each clears the flag on every exit path. The calls have an order: downloadAction
 * stores a BuildNumberInfo for the zip, and updateAndRestartAction only applies it if it matches
 * the running app version and has a higher number. A successful update stores the new build number
 * and base URL, which evvanixLaunchUrl reads on later launches to open the unpacked build instead
 * of the bundled assets.
 */
package io.evvanix.plugins.inappupdater;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import io.evvanix.plugins.common.EvvanixPlugin;
import io.evvanix.plugins.inappupdater.model.BuildNumberInfo;
import io.evvanix.plugins.inappupdater.model.InAppUpdaterException;
import io.evvanix.plugins.inappupdater.model.PackageVersion;
import io.evvanix.plugins.inappupdater.util.DecompressZip;
import io.evvanix.plugins.inappupdater.util.ExternalStorage;
import io.evvanix.plugins.inappupdater.util.FileDelete;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdaterPlugin extends EvvanixPlugin {

    /**
     * Application context set in initialize and shared statically; every DataStore, Network and
     * PackageManager call here reads it, so none of them works before initialize has run.
     */
    public static Context mContext;
    /**
     * Action names that execute compares against; a caller must pass one of these exact strings
     * for anything to happen.
     */
    public static final String DOWNLOAD_ACTION = "downloadAction";
    public static final String GET_SERVER_VERSION_ACTION = "getServerVersionAction";
    public static final String GET_LOCAL_VERSION_ACTION = "getLocalVersionAction";
    public static final String FORCE_STOP_DOWNLOAD_ACTION = "forceStopDownloadAction";
    public static final String FORCE_STOP_GET_SERVER_VERSION_ACTION = "forceStopGetServerVersionAction";
    public static final String UPDATE_AND_RESTART_ACTION = "updateAndRestartAction";
    public static final String INIT_ACTION = "initAction";
    public static final String STATUS_ACTION = "statusAction";
    public static final String SHOW_ALERT_DIALOG_ACTION = "showAlertDialogAction";
    public static final String DISMISS_ALERT_DIALOG_ACTION = "dismissAlertDialogAction";
    public static final String SHOW_PROGRESS_DIALOG_ACTION = "showProgressDialogAction";
    public static final String CHANGE_PROGRESS_DIALOG_ACTION = "changeProgressDialogAction";
    public static final String DISMISS_PROGRESS_DIALOG_ACTION = "dismissProgressDialogAction";
    public static final String NETWORK_STATUS_ACTION = "networkStatusAction";
    public static final String TERMINATE_APP_ACTION = "terminateAppAction";
    /**
     * Launch URLs with this prefix point into the bundled assets; evvanixLaunchUrl keeps the part
     * after it as the start page path.
     */
    private static final String PREFIX_ASSETS = "file:///android_asset/";

    /**
     * Preference names looked up in the map returned by readConfigXml.
     */
    private final String EVVANIX_PROJECT_ID = "evvanix:projectid";
    private final String URL_CHECK_UPDATE = "evvanix:updater_checkupdateurl";
    private final String URL_DOWNLOAD = "evvanix:updater_downloadurl";
    private final String USE_EXTERNAL_STORAGE = "evvanix:androiduseexternalstorage";
    /**
     * Returned by getUpdateJsonUrl when config.xml has no check-update preference.
     */
    private final String URL_DEFAULT_CHECK_UPDATE = "---";
    private final String URL_DEFAULT_DOWNLOAD = "---";
    public Object statusLock = new Object(); // use for clearStatus, setStatusIfStatusIsNull and getStatus.
    /**
     * Null means idle; otherwise it holds the name of the running operation ("getServerVersion",
     * "downloading" or "updateAndRestart"), which statusAction reports.
     */
    public String mStatus = null;
    /**
     * Start page path relative to the asset root, such as "www/index.html", captured in
     * evvanixLaunchUrl and reused by getLaunchUrl to open the same page inside an unpacked build.
     */
    public String mLaunchPath = null;
    public AlertDialog alertDialog = null; // create in updaterPlugin.showAlertDialogAction
    public ProgressDialog progressDialog = null; // create in updaterPlugin.showProgressDialogAction
    /**
     * Static lock and list shared by loadCordovaApp and onMessage; the list holds URLs whose first
     * finished load should wipe the web view history, newest first.
     */
    static Object lockForClearHistory = new Object();
    static List<String> clearHistoryTargets = null;
    /**
     * Bound to the looper of the thread that constructs the plugin; dialog work and loadUrl are
     * posted here because Android requires them on the UI thread.
     */
    protected Handler handler = new Handler();

    // for downloading
    VersionDownloader versionDownloader = null;
    /**
     * Non-null only while a request is in flight; the force-stop actions test these fields and the
     * success and fail callbacks null them.
     */
    ZipFileDownloader zipFileDownloader = null;

    // cache
    public Map<String, String> mConfigSettings = null;
    /**
     * Every exit of the three busy operations must reach this, including error paths; if one were
     * missed, every later operation would be answered with a busy error.
     */
    protected void clearStatus() {
        synchronized (statusLock) {
            mStatus = null;
        }
    }

    /**
     * Test-and-set done under the lock: if two calls race, only the first gets true and the second
     * gets false, which callers turn into a busy error.
     */
    protected boolean setStatusIfStatusIsNull(String status) {
        synchronized (statusLock) {
            if (mStatus == null) {
                mStatus = status;
                return true;
            }
            return false;
        }
    }

    /**
     * Reads under the same lock so the value is the one last written by clearStatus or
     * setStatusIfStatusIsNull.
     */
    protected String getStatus() {
        synchronized(statusLock) {
            return mStatus;
        }
    }

    /**
     * Stores the application context rather than the activity, so the static reference does not
     * hold on to an activity; status and alertDialog start out empty.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mContext = this.cordova.getActivity().getApplicationContext();
        this.clearStatus();
        alertDialog = null;
    }

    /**
     * Dispatches on the action name and returns true for every name, even one no branch matches,
     * in which case nothing is sent on the callback. Handlers answer through the callback
     * themselves, many of them later from another thread.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext command) throws JSONException {
        if (GET_SERVER_VERSION_ACTION.equals(action)) {
            getServerVersionAction(args, command);
        } else if (FORCE_STOP_GET_SERVER_VERSION_ACTION.equals(action)) {
            forceStopServerVersionAction(args, command);
        } else if (GET_LOCAL_VERSION_ACTION.equals(action)) {
            getLocalVersionAction(args, command);
        } else if (DOWNLOAD_ACTION.equals(action)) {
            downloadAction(args, command);
        } else if (FORCE_STOP_DOWNLOAD_ACTION.equals(action)) {
            forceStopDownloadAction(args, command);
        } else if (UPDATE_AND_RESTART_ACTION.equals(action)) {
            updateAndRestartAction(args, command);
        } else if (STATUS_ACTION.equals(action)) {
            statusAction(args, command);
        } else if (SHOW_ALERT_DIALOG_ACTION.equals(action)){
            showAlertDialogAction(args, command);
        } else if (DISMISS_ALERT_DIALOG_ACTION.equals(action)){
            dismissAlertDialogAction(args, command);
        } else if (SHOW_PROGRESS_DIALOG_ACTION.equals(action)){
            showProgressDialogAction(args, command);
        } else if (CHANGE_PROGRESS_DIALOG_ACTION.equals(action)) {
            changeProgressDialogAction(args, command);
        } else if (DISMISS_PROGRESS_DIALOG_ACTION.equals(action)){
            dismissProgressDialogAction(args, command);
        } else if (NETWORK_STATUS_ACTION.equals(action)) {
            networkStatusAction(args, command);
        } else if (TERMINATE_APP_ACTION.equals(action)) {
            terminateAppAction(args, command);
        }
        return true;
    }

    /**
     * Asks the update server what exists and replies with needsUpdate, updatable, latestVersion,
     * myVersion, latestUpdateNumber, myUpdateNumber and, when found, updateInfo. The optional
     * args[0] object may set connectDelay, connectTimeout, readTimeout and additionalHeaders. The
     * busy flag is taken before the request and released in success, in fail, or when reading the
     * options throws.
     */
    public void getServerVersionAction(JSONArray args, final CallbackContext command) throws JSONException {
        final String url = getUpdateJsonUrl();
        if (url == null) {
            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createServerURLIsEmptyException().toJson()));
        } else if (setStatusIfStatusIsNull("getServerVersion")){
            try {
                JSONObject json = null;
                // args[0] is optional; a missing or non-object first argument leaves json null and
                // the defaults below apply.
                if (args.length() > 0) {
                    json = args.optJSONObject(0);
                }
                if (json == null) {
                    json = new JSONObject();
                }
                // Defaults: no delay, a connect timeout of 60000, and a read timeout of 7 × 24 ×
                // 60 × 60 × 1000 = 604,800,000, well within the int range of 2,147,483,647.
                final Integer connectDelay = json.optInt("connectDelay", 0);
                final Integer connectTimeout = json.optInt("connectTimeout", 60000);
                final Integer readTimeout = json.optInt("readTimeout", 7 * 24 * 60 * 60 * 1000);
                // A missing additionalHeaders object becomes an empty map, so the downloader
                // always gets a non-null header map.
                final Map<String, String> additionalHeaders = convertFromJSONObject(json.optJSONObject("additionalHeaders"));
                // Passing 0 leaves update_number out of the query; only the current build, app
                // version and identifiers are sent.
                final Map<String, String> parameters = getAccessParameters(0);

                // The callbacks clear versionDownloader first, so a force-stop arriving after
                // completion finds no task instead of cancelling a finished one.
                versionDownloader = new VersionDownloader() {
                    @Override
                    public void success(JSONObject result) {
                        versionDownloader = null;

                        final JSONObject json = new JSONObject();
                        try {
                            // Both values are read when the reply arrives, not when the request
                            // starts, so an update applied in between would be reflected.
                            final PackageVersion myVersion = getMyVersion();
                            final int myBuildNumber = getMyBuildNumber();

                            // compute latest version
                            final PackageVersion latestPackageVersion = getMaxPackageVersion(result);
                            final PackageVersion maxPackageVersion;
                            if (latestPackageVersion == null) {
                                maxPackageVersion = myVersion;
                            } else {
                                maxPackageVersion = latestPackageVersion;
                            }

                            // compute latest number
                            int latestBuildNumber = getMaxBuildNumber(result, myVersion);
                            boolean updatable = false;
                            if (latestBuildNumber > myBuildNumber) {
                                updatable = true;
                            }

                            // needsUpdate compares app versions, updatable compares update
                            // numbers; in the example above 1.3.0 is larger than 1.2.0, so both
                            // come out true.
                            boolean needsUpdate = false;
                            if (maxPackageVersion.largerThan(myVersion)) {
                                needsUpdate = true;
                            }

                            // The server entry whose update_number equals the latest number, sent
                            // back unchanged so the caller can read any extra fields the server
                            // put there.
                            JSONObject updateInfo = getUpdateInfo(result, myVersion, latestBuildNumber);

                            json.put("needsUpdate", needsUpdate);
                            json.put("updatable", updatable);
                            json.put("latestVersion", maxPackageVersion.toString());
                            json.put("myVersion", myVersion.toString());
                            json.put("latestUpdateNumber", latestBuildNumber);
                            json.put("myUpdateNumber", myBuildNumber);

                            if (updateInfo != null) {
                                json.put("updateInfo", updateInfo);
                            }

                            // Status is cleared before the reply is sent, so a caller that starts
                            // the next operation on receiving this result is not told the plugin
                            // is busy.
                            clearStatus();
                            command.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            clearStatus();
                            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createUnknownVersionException().toJson()));
                        }
                    }

                    @Override
                    public void fail(InAppUpdaterException result) {
                        versionDownloader = null;
                        clearStatus();
                        command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toJson()));
                    }
                };
                // Returns at once; the outcome arrives later through success or fail.
                versionDownloader.loadAsync(url, connectDelay, connectTimeout, readTimeout, additionalHeaders, parameters);
            } catch (JSONException e) {
                clearStatus();
                throw e;
            }
        } else {
                command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createBusyException().toJson()));
        }
    }

    public void forceStopServerVersionAction(JSONArray args, final CallbackContext command) throws JSONException {
        // Cancels the pending version request and drops the reference; an IOException from the
        // cancel is only logged and the caller still gets OK.
        if(versionDownloader != null){
            try {
                versionDownloader.doCancel();
            } catch (IOException e) {
                e.printStackTrace();
            }
            versionDownloader = null;
            command.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else {
            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createNoGetServerVersionTask().toJson()));
        }
    }

    /**
     * Reports the installed app version and current update number, plus the version and number of
     * a downloaded but not yet applied update when one is stored. It does not check the busy flag,
     * so it answers even while another operation runs.
     */
    public void getLocalVersionAction(JSONArray args, final CallbackContext command) throws JSONException {

        final JSONObject json = new JSONObject();

        PackageVersion version = getMyVersion();
        int number = getMyBuildNumber();
        json.put("myVersion", version.toString());
        json.put("myUpdateNumber", number);

        // Set by a successful download, and cleared by a failed download and by a completed
        // update.
        BuildNumberInfo info = DataStore.loadDownloadedBuildNumberInfo(mContext);
        if (info != null) {
            PackageVersion downloadedVersion = info.packageVersion;
            json.put("downloadedVersion", downloadedVersion.toString());
            json.put("downloadedUpdateNumber", info.buildNumber);
        }

        command.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
    }

    /**
     * Downloads the update zip for args[0].updateNumber and reports progress messages followed by
     * one result carrying the zip path. args[0] is required and may also hold url (defaults to the
     * config.xml download URL), bufferSize (default 8192) and the same timeout and header options
     * as getServerVersionAction. On success the zip is recorded as belonging to the current app
     * version and the given number.
     */
    public void downloadAction(JSONArray args, final CallbackContext command) throws JSONException {
        if (setStatusIfStatusIsNull("downloading")) {
            try {
                // The storage choice is read once and used for both files, so the temp file and
                // the final zip sit in the same folder.
                final int storageType = this.externalStorageType();

                final File tmpFile;
                final File zipFile;
                try {
                    // createTempFile makes a uniquely named file in the zip folder; if the folder
                    // cannot be used, the flag is released and an inner-storage error is sent.
                    tmpFile = getTmpFile(mContext, storageType);
                    zipFile = getZipFile(mContext, storageType);
                } catch (IOException e) {
                    clearStatus();
                    command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createInnerStorageException().toJson()));
                    return;
                }

                // getJSONObject(0) and getInt throw when args[0] or updateNumber is missing; the
                // outer catch then releases the flag and rethrows.
                JSONObject json = args.getJSONObject(0);
                final int buildNumber = json.getInt("updateNumber");
                // optString with a null fallback returns null when url is absent, which selects
                // the configured download URL below.
                String urlTemp = json.optString("url", null);
                int bufferSizeTemp = 8192;
                if (json.has("bufferSize")) {
                    bufferSizeTemp = json.getInt("bufferSize");
                }
                final int bufferSize = bufferSizeTemp;

                final String url;
                if (urlTemp == null) {
                    url = getZipFileUrl();
                } else {
                    url = urlTemp;
                }

                // Reads the same args[0] object again for the connection options; the defaults
                // match those in getServerVersionAction.
                json = null;
                if (args.length() > 0) {
                    json = args.getJSONObject(0);
                }
                if (json == null) {
                    json = new JSONObject();
                }
                final Integer connectDelay = json.optInt("connectDelay", 0);
                final Integer connectTimeout = json.optInt("connectTimeout", 60000);
                final Integer readTimeout = json.optInt("readTimeout", 7 * 24 * 60 * 60 * 1000);
                final Map<String, String> additionalHeaders = convertFromJSONObject(json.optJSONObject("additionalHeaders"));
                // A positive number adds update_number to the query; 0 or less leaves it out.
                final Map<String, String> parameters = getAccessParameters(buildNumber);

                zipFileDownloader = new ZipFileDownloader(tmpFile, zipFile) {
                    @Override
                    public void success(Void result) {
                        zipFileDownloader = null;
                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", "result");
                            json.put("path", zipFile.toString());
                            // save the next buildNumber
                            BuildNumberInfo info = new BuildNumberInfo();
                            info.packageVersion = getMyVersion();
                            info.buildNumber = buildNumber;
                            DataStore.storeDownloadedBuildNumberInfo(mContext, info);

                            clearStatus();
                            // This result is sent without keepCallback, so it is the last message
                            // on the callback after the progress messages.
                            command.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            clearStatus();
                            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createDownloadException().toJson()));
                        }
                    }

                    @Override
                    public void fail(InAppUpdaterException result) {
                        zipFileDownloader = null;
                        // clear cache
                        DataStore.storeDownloadedBuildNumberInfo(mContext, null);
                        clearStatus();
                        command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toJson()));
                    }

                    @Override
                    public void progress(Downloader<Void, InAppUpdaterException>.Progress progress) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", "progress");
                            json.put("total", progress.total);
                            json.put("count", progress.count);
                            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                            result.setKeepCallback(true);
                            command.sendPluginResult(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected int getBufferSize() {
                        return bufferSize;
                    }
                };
                zipFileDownloader.loadAsync(url, connectDelay, connectTimeout, readTimeout, additionalHeaders, parameters);
            } catch (JSONException e) {
                clearStatus();
                throw e;
            }
        } else {
            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createBusyException().toJson()));
        }
    }

    public void forceStopDownloadAction(JSONArray args, final CallbackContext command) throws JSONException {
        // Same pattern as forceStopServerVersionAction: cancel, log any IOException, drop the
        // reference, and reply OK; with no running download it replies with an error.
        if(zipFileDownloader != null){
            try {
                zipFileDownloader.doCancel();
            } catch (IOException e) {
                e.printStackTrace();
            }
            zipFileDownloader = null;
            command.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else {
            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createNoDownloadTaskException().toJson()));
        }
    }

    /**
     * Applies the downloaded update: checks that the stored download matches the running app
     * version and is newer, unzips it off the UI thread, checks its signature, removes the
     * previous build's folder, stores the new build number and base URL, and reloads the web view.
     * Every error path releases the busy flag before replying.
     */
    public void updateAndRestartAction(JSONArray args, final CallbackContext command) throws JSONException {
        if (this.setStatusIfStatusIsNull("updateAndRestart")) {

            final int storageType = this.externalStorageType();

            final BuildNumberInfo downloadedBuildNumberInfo = DataStore.loadDownloadedBuildNumberInfo(mContext);
            // Without stored download info there is nothing to apply; the flag is released before
            // the error is sent.
            if (downloadedBuildNumberInfo == null) {
                clearStatus();
                command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createNoDownloadedDataException().toJson()));
                return;
            }

            final PackageVersion downloadedVersion = downloadedBuildNumberInfo.packageVersion;
            final int downloadedBuildNumber = downloadedBuildNumberInfo.buildNumber;
            final PackageVersion myVersion = getMyVersion();
            final int myBuildNumber = getMyBuildNumber();

            // Example: app 1.2.0 at build 2. A download stored as {1.2.0, 3} passes; {1.2.0, 2}
            // fails because it is not newer, and {1.1.0, 5} fails because it was taken for another
            // app version.
            if ((!myVersion.equals(downloadedVersion)) || downloadedBuildNumber <= myBuildNumber) {
                clearStatus();
                command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createUpdateVersionIsNotDownloadedException().toJson()));
                return;
            }

            // Unzipping and verifying run on Cordova's thread pool so the bridge thread is not
            // blocked; only the final reload goes back through the handler.
            UpdaterPlugin.this.cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Unzip progress is relayed as "progress" messages with keepCallback, so the
                    // same callback later receives the final result.
                    DecompressZip.DecompressZipDelegate callback = new DecompressZip.DecompressZipDelegate() {
                        @Override
                        public void process(int count, int total) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("type", "progress");
                                json.put("count", count);
                                json.put("total", total);
                                PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                                result.setKeepCallback(true);
                                command.sendPluginResult(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // Same storage type as the download, so this resolves to the update.zip
                    // written by downloadAction.
                    File zipFile = getZipFile(UpdaterPlugin.mContext, storageType);
                    // Each build unpacks into its own folder, unzipped/<version>/<number>, for
                    // example unzipped/1.2.0/3, which lets the old build's folder be deleted
                    // separately afterwards.
                    File extractDir = getExtractDir(UpdaterPlugin.mContext, storageType, downloadedBuildNumberInfo);
                    DecompressZip decomp = new DecompressZip(zipFile.getPath(), extractDir.getPath() + File.separator, callback);

                    try {
                        decomp.unzip();
                        // The zip is deleted only after unzip returns without throwing; on an
                        // IOException the catch below runs and the zip stays.
                        zipFile.delete();

                        // Snapshot of the build that is running now, used below to find and delete
                        // its folder once the new one is accepted.
                        BuildNumberInfo myBuildNumberInfo = new BuildNumberInfo();
                        myBuildNumberInfo.packageVersion = myVersion;
                        myBuildNumberInfo.buildNumber = myBuildNumber;

                        final String newBaseDir = getBaseURL(mContext, storageType, downloadedBuildNumberInfo);

                        // execute signature verify
                        String verifyTargetDir = newBaseDir + File.separator + "www";
                        String signaturePath = verifyTargetDir + File.separator + "evvanix.signature";
                        Boolean verificationResult = false;
                        try {
                            // read public key
                            String publicKeyText = PublicKeyData.text;

                            // read signature
                            Verification verification = new Verification();
                            String signatureText = new String(verification.readFileToByte(signaturePath), "UTF-8");
                            deleteFile(signaturePath);

                            verificationResult = verification.verify(verifyTargetDir, publicKeyText, signatureText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        System.out.println(verificationResult);

                        // A failed check deletes the whole new build folder and reports a
                        // signature error; the stored build number and base URL are untouched, so
                        // the app keeps running the previous build.
                        if(verificationResult == false){
                            // remove data
                            File downloadedDir = new File(getBaseDir(mContext, storageType, downloadedBuildNumberInfo));
                            FileDelete.delete(downloadedDir);
                            clearStatus();
                            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createSignatureError().toJson()));
                            return;
                        }
                        // Build number 0 means the app is running from the bundled assets, which
                        // have no unpacked folder to delete.
                        if (myBuildNumberInfo.buildNumber > 0) {
                            // remove old build data
                            File oldDir = new File(getBaseDir(mContext, storageType, myBuildNumberInfo));
                            FileDelete.delete(oldDir);
                        }
                        // clear download build number
                        DataStore.storeDownloadedBuildNumberInfo(mContext, null);
                        // change cached build number
                        DataStore.storeMyBuildNumberInfo(mContext, downloadedBuildNumberInfo);
                        // The stored base URL is what evvanixLaunchUrl uses on later launches, so
                        // a restart opens the new build without downloading again.
                        final String newBaseURL = getBaseURL(mContext, storageType, downloadedBuildNumberInfo);
                        DataStore.storeBaseURL(mContext, newBaseURL);

                        // The flag is released and the callback closed before the reload, since
                        // the page that made the call is about to be replaced.
                        clearStatus();
                        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                        command.sendPluginResult(result);

                        // loadUrl has to run on the UI thread, so the reload is posted to the
                        // handler instead of running on this pool thread.
                        UpdaterPlugin.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadCordovaApp(newBaseURL);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        clearStatus();
                        command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createUnzipException().toJson()));
                    }
                }
            });
        } else {
            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createBusyException().toJson()));
        }
    }

    /**
     * Reports whether an operation is running and, if so, its name; the answer is a snapshot and
     * may be out of date as soon as it is sent.
     */
    public void statusAction(JSONArray args, final CallbackContext command) throws JSONException {
        JSONObject json = new JSONObject();
        String status = getStatus();
        json.put("running", status != null);
        if (status != null) {
            json.put("status", status);
        }
        command.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
    }

    /**
     * Shows a native alert built from args[0]: title and message (both default to empty), and
     * optional button and cancel objects, each with a required label. The callback stays open and
     * gets type 1 once shown, 3 for the positive button, 4 for the negative button, and 2 when the
     * dialog is dismissed, which is the last message. The work is posted to the handler because
     * dialogs must be built and shown on the UI thread.
     */
    public void showAlertDialogAction(final JSONArray args, final CallbackContext command) throws JSONException {
        UpdaterPlugin.this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                UpdaterPlugin.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only one alert at a time; a second request while one is on screen
                            // gets an error and the first is left alone.
                            if (alertDialog != null && alertDialog.isShowing()) {
                                command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createAlertDialogAlreadyExistsException().toJson()));
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UpdaterPlugin.this.cordova.getActivity());

                                JSONObject json = args.getJSONObject(0);

                                String tmpString;
                                tmpString = "";
                                if (json.has("title")) {
                                    tmpString = json.getString("title");
                                }
                                final String title = tmpString;

                                tmpString = "";
                                if (json.has("message")) {
                                    tmpString = json.getString("message");
                                }
                                final String message = tmpString;

                                builder.setTitle(title);
                                builder.setMessage(message);
                                // Not cancelable, so back and outside taps do nothing; the dialog
                                // closes only through its buttons or dismissAlertDialogAction.
                                builder.setCancelable(false);

                                // create a button
                                if (json.has("button")) {
                                    // getString("label") throws when the label is missing, which
                                    // ends in the invalid-JSON error below.
                                    String button = json.getJSONObject("button").getString("label");
                                    builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Pressing a button also dismisses the dialog, so the
                                            // caller receives type 3 or 4 followed by type 2 from
                                            // the dismiss listener.
                                            alertDialog = null;
                                            // type: 3
                                            JSONObject res = new JSONObject();
                                            try {
                                                res.put("type", 3);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            PluginResult result = new PluginResult(PluginResult.Status.OK, res);
                                            result.setKeepCallback(true);
                                            command.sendPluginResult(result);
                                        }
                                    });
                                }
                                if (json.has("cancel")) {
                                    String cancel = json.getJSONObject("cancel").getString("label");
                                    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog = null;
                                            // type: 4
                                            JSONObject res = new JSONObject();
                                            try {
                                                res.put("type", 4);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            PluginResult result = new PluginResult(PluginResult.Status.OK, res);
                                            result.setKeepCallback(true);
                                            command.sendPluginResult(result);
                                        }
                                    });
                                }
                                alertDialog = builder.create();
                                // The listener is attached before show, so every way the dialog
                                // can close reports type 2.
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // type: 2
                                        JSONObject res = new JSONObject();
                                        try {
                                            res.put("type", 2);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Sent without keepCallback, so this is the final message
                                        // on the callback that opened the dialog.
                                        command.sendPluginResult(new PluginResult(PluginResult.Status.OK, res));
                                    }
                                });
                                alertDialog.show();
                                // type: 1
                                JSONObject res = new JSONObject();
                                res.put("type", 1);
                                PluginResult result = new PluginResult(PluginResult.Status.OK, res);
                                result.setKeepCallback(true);
                                command.sendPluginResult(result);
                            }
                        } catch (JSONException e) {
                            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createInvalidJson().toJson()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Closes the alert opened by showAlertDialogAction: cancel dismisses it, so that action's
     * callback gets its type 2 message, and this callback gets OK; with no alert showing it
     * replies with an error.
     */
    public void dismissAlertDialogAction(final JSONArray args, final CallbackContext command) throws JSONException {
        UpdaterPlugin.this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                UpdaterPlugin.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(alertDialog != null && alertDialog.isShowing()){
                            alertDialog.cancel();
                            alertDialog = null;
                            command.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                        } else {
                            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createAlertDialogDoesntExistException().toJson()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a horizontal progress dialog built from args[0]: title and message (default empty),
     * max (default 100), progress (default 0) and an optional cancel object whose label defaults
     * to "Cancel". As with the alert, the callback stays open and gets type 1 when shown, 3 when
     * the cancel button is pressed, and 2 when the dialog is dismissed.
     */
    public void showProgressDialogAction(final JSONArray args, final CallbackContext command) throws JSONException {
        UpdaterPlugin.this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                UpdaterPlugin.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only one progress dialog at a time; a second request while one is
                            // showing gets an error.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createProgressDialogAlreadyExistsException().toJson()));
                            } else {
                                progressDialog = new ProgressDialog(UpdaterPlugin.this.cordova.getActivity());

                                JSONObject json = args.getJSONObject(0);

                                String tmpString;
                                int tmpInt;

                                tmpString = "";
                                if (json.has("title")) {
                                    tmpString = json.getString("title");
                                }
                                final String title = tmpString;

                                tmpString = "";
                                if (json.has("message")) {
                                    tmpString = json.getString("message");
                                }
                                final String message = tmpString;

                                tmpInt = 100;
                                if (json.has("max")) {
                                    tmpInt = json.getInt("max");
                                }
                                final int max = tmpInt;

                                tmpInt = 0;
                                if (json.has("progress")) {
                                    tmpInt = json.getInt("progress");
                                }
                                final int progress = tmpInt;

                                // create a button
                                if (json.has("cancel")) {
                                    JSONObject cancel = json.getJSONObject("cancel");
                                    final String label;
                                    if (cancel.has("label")){
                                        label = cancel.getString("label");
                                    } else {
                                        label = "Cancel";
                                    }
                                    progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, label, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Pressing cancel dismisses the dialog, so type 3 is
                                            // followed by type 2 from the dismiss listener.
                                            progressDialog = null;
                                            // type: 3
                                            JSONObject res = new JSONObject();
                                            try {
                                                res.put("type", 3);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            PluginResult result = new PluginResult(PluginResult.Status.OK, res);
                                            result.setKeepCallback(true);
                                            command.sendPluginResult(result);
                                        }
                                    });
                                }

                                // Determinate horizontal bar that the user cannot close with back
                                // or an outside tap; with the defaults it starts at 0 of 100.
                                progressDialog.setMax(max);
                                progressDialog.setTitle(title);
                                progressDialog.setMessage(message);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setCancelable(false);
                                progressDialog.setIndeterminate(false);
                                progressDialog.setProgress(progress);

                                if (!progressDialog.isShowing()) {
                                    progressDialog.show();
                                }

                                // Attached after show, and it still fires on any later dismiss,
                                // including one from dismissProgressDialogAction.
                                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // type: 2
                                        JSONObject res = new JSONObject();
                                        try {
                                            res.put("type", 2);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        command.sendPluginResult(new PluginResult(PluginResult.Status.OK, res));
                                    }
                                });

                                // The task started successfully. Please make a note of this callbackContext and
                                // use it to invoke plugin callback multiple times
                                // type: 1
                                JSONObject res = new JSONObject();
                                res.put("type", 1);
                                PluginResult result = new PluginResult(PluginResult.Status.OK, res);
                                result.setKeepCallback(true);
                                command.sendPluginResult(result);
                            }
                        } catch (JSONException e) {
                            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createInvalidJson().toJson()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Updates only the fields present in args[0], for example {"progress":40} with max 100 moves
     * the bar to 40 percent; with no progress dialog showing it replies with an error.
     */
    public void changeProgressDialogAction(final JSONArray args, final CallbackContext command) throws JSONException {
        UpdaterPlugin.this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                UpdaterPlugin.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                JSONObject json = args.getJSONObject(0);
                                if (json.has("title")) {
                                    progressDialog.setTitle(json.getString("title"));
                                }
                                if (json.has("message")) {
                                    progressDialog.setMessage(json.getString("message"));
                                }
                                if (json.has("max")) {
                                    progressDialog.setMax(json.getInt("max"));
                                }
                                if (json.has("progress")) {
                                    progressDialog.setProgress(json.getInt("progress"));
                                }
                                if (!progressDialog.isShowing()) {
                                    progressDialog.show();
                                }
                                command.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                            } else {
                                command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createProgressDialogDoesntExistException().toJson()));
                            }
                        } catch (JSONException e) {
                            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createInvalidJson().toJson()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Closes the progress dialog; dismiss fires the listener, so the callback of
     * showProgressDialogAction gets its final type 2 message and this callback gets OK.
     */
    public void dismissProgressDialogAction(final JSONArray args, final CallbackContext command) throws JSONException {
        UpdaterPlugin.this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                UpdaterPlugin.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null && progressDialog.isShowing()){
                            progressDialog.dismiss();
                            progressDialog = null;
                            command.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                        } else {
                            command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createProgressDialogDoesntExistException().toJson()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Replies with three booleans from the Network helper for general, Wi-Fi and mobile
     * connectivity.
     */
    public void networkStatusAction(JSONArray args, final CallbackContext command) throws JSONException {
        boolean networkValue = Network.isConnected(mContext);
        boolean wifiValue = Network.isConnectedWifi(mContext);
        boolean mobileValue = Network.isConnectedMobile(mContext);
        JSONObject json = new JSONObject();
        json.put("network", networkValue);
        json.put("wifi", wifiValue);
        json.put("mobile", mobileValue);
        command.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
    }

    /**
     * Replies first and then finishes the activity, since the web view that would receive a later
     * reply goes away with it.
     */
    public void terminateAppAction(JSONArray args, final CallbackContext command) throws JSONException {
        command.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
        this.cordova.getActivity().finish();
    }

    /**
     * A new uniquely named file, download…tmp, in the zip folder; each call makes another file.
     */
    public File getTmpFile(Context context, int external) throws IOException {
        return File.createTempFile("download", ".tmp", getZipDir(context, external));
    }

    /**
     * Same path for a given storage type every time, which is how updateAndRestartAction finds the
     * file that downloadAction produced.
     */
    public File getZipFile(Context context, int external) {
        return new File(getZipDir(context, external).getPath() + "/update.zip");
    }

    /**
     * Example: version 1.2.0, number 3 gives <cache>/unzipped/1.2.0/3 under the chosen storage.
     */
    public File getExtractDir(Context context, int external, BuildNumberInfo info) {
        File dir = ExternalStorage.getSDCacheDir(context, "unzipped", external);
        return new File(dir.toString() + File.separator + info.packageVersion.toString() + File.separator + info.buildNumber);
    }

    public File getZipDir(Context context, int external) {
        return ExternalStorage.getSDCacheDir(context, "zipped", external);
    }

    /**
     * Ends with a separator because getLaunchUrl appends the page path directly, for example
     * <dir>/ + www/index.html.
     */
    public String getBaseURL(Context context, int external, BuildNumberInfo info) {
        return getBaseDir(context, external, info) + File.separator;
    }

    public String getBaseDir(Context context, int external, BuildNumberInfo info) {
        return getExtractDir(context, external, info).getPath();
    }

    /**
     * Example: build number 3 gives "3.zip".
     */
    public String getFilename(BuildNumberInfo info) {
        return info.buildNumber + ".zip";
    }

    /**
     * The server answers {"<app version>": [{"update_number": 1, ...}, ...], ...}. Keys that are no
     * version are passed over; null when there is none.
     */
    public PackageVersion getMaxPackageVersion(JSONObject result) {
        // Keys that PackageVersion.create cannot parse give null and are skipped. Example: keys
        // "1.2.0", "1.10.0" and "notes" yield whichever of the two versions largerThan ranks
        // higher, and "notes" is ignored.
        PackageVersion maxVersion = null;
        Iterator<String> it = result.keys();
        while (it.hasNext()) {
            PackageVersion version = PackageVersion.create(it.next());
            if (version != null && (maxVersion == null || version.largerThan(maxVersion))) {
                maxVersion = version;
            }
        }
        return maxVersion;
    }

    /**
     * The largest update_number listed for the version, 0 when there is none.
     */
    public int getMaxBuildNumber(JSONObject result, PackageVersion version) {
        // Entries that are not objects are skipped, and entries without update_number count as 0.
        // Example: [{"update_number":2},{"update_number":5},"x"] gives 5.
        int maxBuildNumber = 0;
        JSONArray updates = getUpdates(result, version);
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.optJSONObject(i);
            if (update != null) {
                maxBuildNumber = Math.max(maxBuildNumber, update.optInt("update_number", 0));
            }
        }
        return maxBuildNumber;
    }

    /**
     * What the server knows of the update of the version with that number, null when it has none.
     */
    public JSONObject getUpdateInfo(JSONObject result, PackageVersion version, int buildNumber) {
        // Linear scan; the first entry with the matching number wins if the server lists it more
        // than once.
        JSONArray updates = getUpdates(result, version);
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.optJSONObject(i);
            if (update != null && update.optInt("update_number", 0) == buildNumber) {
                return update;
            }
        }
        return null;
    }

    /**
     * Keys are matched by turning each into a PackageVersion and comparing with equals, not by
     * comparing raw strings. Returning an empty array when nothing matches lets both callers loop
     * without a null check.
     */
    private JSONArray getUpdates(JSONObject result, PackageVersion version) {
        Iterator<String> it = result.keys();
        while (it.hasNext()) {
            String key = it.next();
            JSONArray updates = result.optJSONArray(key);
            if (updates != null && version.equals(PackageVersion.create(key))) {
                return updates;
            }
        }
        return new JSONArray();
    }


    /**
     * Looking up the app's own package is expected to succeed, so a NameNotFoundException is
     * turned into an unchecked exception instead of being passed to callers.
     */
    public PackageVersion getMyVersion() {
        try {
            return this.getBuiltinVersion();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("PackageManager.NameNotFoundException is thrown");
        }
    }

    /**
     * The stored number only counts while it was stored for the running app version. Example:
     * stored {1.2.0, 3} with the app now at 1.3.0 gives 0, which makes evvanixLaunchUrl fall back
     * to the bundled assets.
     */
    public int getMyBuildNumber() {
        PackageVersion version = getMyVersion();

        int buildNumber = 0;
        BuildNumberInfo info = DataStore.loadMyBuildNumberInfo(mContext);
        if (info != null && version.equals(info.packageVersion)) {
            buildNumber = info.buildNumber;
        }

        return buildNumber;
    }

    /**
     * Check-update URL from config.xml, or the fallback when the preference is absent.
     */
    public String getUpdateJsonUrl() {
        String url = readConfigXml().get(URL_CHECK_UPDATE);
        if (url == null) {
            url = URL_DEFAULT_CHECK_UPDATE;
        }
        return url;
    }

    /**
     * Used by downloadAction only when args[0] has no url.
     */
    public String getZipFileUrl() {
        String url = readConfigXml().get(URL_DOWNLOAD);
        if (url == null) {
            url = URL_DEFAULT_DOWNLOAD;
        }
        return url;
    }

    /**
     * The preference is compared in upper case, so "yes", "Yes", "true" and "1" all select 1; a
     * missing preference or any other value keeps 2.
     */
    public int externalStorageType() {
        // 2: inner storage, 1: external storage
        int external = 2;
        String useExternalStorage = readConfigXml().get(USE_EXTERNAL_STORAGE);
        if (useExternalStorage != null) {
            String text = useExternalStorage.toUpperCase();
            if ("YES".equals(text) || "TRUE".equals(text) || "1".equals(text)) {
                external = 1;
            }
        }
        return external;
    }

    /**
     * Parses the versionName from the app's package info into a PackageVersion.
     */
    public PackageVersion getBuiltinVersion() throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        return PackageVersion.create(pInfo.versionName);
    }

    /**
     * Parses config.xml from the activity on first use and keeps the resulting preference map in
     * mConfigSettings for every later lookup.
     */
    private Map<String, String> readConfigXml() {
        if (mConfigSettings == null) {
            // read config.xml
            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(this.cordova.getActivity());
            CordovaPreferences preferences = parser.getPreferences();
            mConfigSettings = preferences.getAll();
        }
        return mConfigSettings;
    }

    @Override
    public Integer evvanixLaunchUrlPriority() {
        return 10;
    }

    @Override
    public String evvanixLaunchUrl(String launchUrl) {
        // A launch URL outside the assets leaves mLaunchPath as it was, which can be null, and
        // null makes this method return null below.
        if (launchUrl.startsWith(PREFIX_ASSETS)) {
            String path = launchUrl.substring(PREFIX_ASSETS.length());
            mLaunchPath = path;
        }

        if (getMyBuildNumber() > 0) {
            String url = DataStore.loadBaseURL(mContext);
            if (url != null) {
                if (mLaunchPath != null) {
                    return getLaunchUrl(url, mLaunchPath);
                }
            }
        }
        return null;
    }

    public String getLaunchUrl(String url, String path) {
        if (path == null) {
            path = "www/index.html";
        }
        return url == null ? PREFIX_ASSETS + path : "file://" + url + path;
    }

    private void terminateApp() {
        this.cordova.getActivity().finish();
    }

    /**
     * Loads the start page from the new build and records its URL at the front of the history
     * list, so onMessage can wipe the history once it finishes loading and the back button cannot
     * return to the previous build's pages.
     */
    protected void loadCordovaApp(String baseURL) {
        if (baseURL != null) {
            String targetUrl = getLaunchUrl(baseURL, mLaunchPath);
            this.webView.loadUrl(targetUrl);
            synchronized (lockForClearHistory) {
                if (clearHistoryTargets == null) {
                    clearHistoryTargets = new ArrayList<String>();
                }
                clearHistoryTargets.add(0, targetUrl);
            }
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        // On the first onPageFinished whose URL is in the list, history is cleared and that entry
        // plus every later, older entry is removed. Example: list [C, B, A] and B finishes:
        // history cleared, list becomes [C].
        if ("onPageFinished".equals(id)) {
            synchronized (lockForClearHistory) {
                String url = (String)data;
                if (clearHistoryTargets != null) {
                    Iterator<String> iterator = clearHistoryTargets.iterator();
                    while (iterator.hasNext()) {
                        String targetUrl = iterator.next();
                        if (targetUrl.equals(url)) {
                            webView.clearHistory();
                            iterator.remove();
                            // clean list
                            while (iterator.hasNext()) {
                                iterator.next();
                                iterator.remove();
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Always handed on to the parent class, whether or not the message was handled here.
        return super.onMessage(id, data);
    }

    /**
     * A null object gives an empty map; each value is read with getString and stored as a string.
     */
    public static Map<String, String> convertFromJSONObject(JSONObject json) throws JSONException {
        Map<String, String> hash  = new HashMap<String, String>();
        if (json != null) {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = json.getString(key);
                hash.put(key, value);
            }
        }
        return hash;
    }

    /**
     * A null map gives an empty object; a null value makes put drop that key.
     */
    public static JSONObject convertFromMap(Map<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        if (map != null) {
            for(String key : map.keySet()){
                String value = map.get(key);
                json.put(key, value);
            }
        }
        return json;
    }

    public String getEvvanixProjectId() {
        return readConfigXml().get(EVVANIX_PROJECT_ID);
    }

    /**
     * Query parameters sent with both requests. Example: updateNumber 3, stored build 2, app 1.2.0
     * gives update_number "3", my_update_number "2", os "android", build_type "release",
     * app_version "1.2.0", plugin_version, app_id set to the package name, and project_id.
     */
    public Map<String, String> getAccessParameters(int updateNumber) {
        Map<String, String> params = new HashMap<String, String>();

        if (updateNumber > 0) {
            params.put("update_number", String.valueOf(updateNumber));
        }
        // getMyBuildNumber looks up the app version itself, so the package manager is queried
        // again for app_version below.
        params.put("my_update_number", String.valueOf(this.getMyBuildNumber()));
        params.put("os", "android");
        params.put("build_type", "release");
        params.put("app_version", this.getMyVersion().toString());
        params.put("plugin_version", PluginVersionData.text);

        params.put("app_id", mContext.getApplicationContext().getPackageName());
        // project_id is null when config.xml has no evvanix:projectid.
        params.put("project_id", this.getEvvanixProjectId());
        return params;
    }

    /**
     * The boolean returned by delete is not checked, so a missing file or a failed delete goes
     * unreported.
     */
    public void deleteFile(String path) {
        File file = new File(path);
        file.delete();
    }
}
