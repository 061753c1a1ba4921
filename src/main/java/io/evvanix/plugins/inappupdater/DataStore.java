/*
 * Keeps the updater's persistent state in one private SharedPreferences file: two build records,
 * the running one ("my") and a downloaded one, plus a base URL. A build record is split over two
 * keys made from a prefix, prefix + "Version" for the version text and prefix + "BuildNumber" for
 * the number. The public methods pass their prefix to the shared store or load helper. Each write
 * is committed before the method returns.
 */
package io.evvanix.plugins.inappupdater;

import android.content.Context;
import android.content.SharedPreferences;

import io.evvanix.plugins.inappupdater.model.BuildNumberInfo;
import io.evvanix.plugins.inappupdater.model.PackageVersion;

/**
 * What the updater keeps between starts, in SharedPreferences. Storing null removes the value;
 * loading what was never stored gives null.
 */
public class DataStore {

    private static final String PREFERENCES_NAME = "evvanix_inappupdater";
    private static final String MY_BUILD = "my";
    private static final String DOWNLOADED_BUILD = "downloaded";
    private static final String BASE_URL = "baseURL";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void storeBuildNumberInfo(Context context, String key, BuildNumberInfo info) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Both keys are removed together, so a cleared record never leaves a stray build number
        // behind.
        if (info == null) {
            editor.remove(key + "Version").remove(key + "BuildNumber");
        } else {
            editor.putString(key + "Version", info.packageVersion.toString()).putInt(key + "BuildNumber", info.buildNumber);
        }
        // commit writes synchronously, so a load made right after a store sees the new value.
        editor.commit();
    }

    private static BuildNumberInfo loadBuildNumberInfo(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);
        // The version key alone decides whether a record exists: a missing value or text that is
        // not dotted numbers gives null, and the build number is then not read.
        PackageVersion version = PackageVersion.create(preferences.getString(key + "Version", null));
        if (version == null) {
            return null;
        }
        BuildNumberInfo info = new BuildNumberInfo();
        info.packageVersion = version;
        // A missing build number reads as 0, for example when only the version key is present.
        info.buildNumber = preferences.getInt(key + "BuildNumber", 0);
        return info;
    }

    public static void storeMyBuildNumberInfo(Context context, BuildNumberInfo info) {
        storeBuildNumberInfo(context, MY_BUILD, info);
    }

    public static BuildNumberInfo loadMyBuildNumberInfo(Context context) {
        return loadBuildNumberInfo(context, MY_BUILD);
    }

    public static void storeDownloadedBuildNumberInfo(Context context, BuildNumberInfo info) {
        storeBuildNumberInfo(context, DOWNLOADED_BUILD, info);
    }

    public static BuildNumberInfo loadDownloadedBuildNumberInfo(Context context) {
        return loadBuildNumberInfo(context, DOWNLOADED_BUILD);
    }

    public static void storeBaseURL(Context context, String url) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (url == null) {
            editor.remove(BASE_URL);
        } else {
            editor.putString(BASE_URL, url);
        }
        editor.commit();
    }

    public static String loadBaseURL(Context context) {
        return getPreferences(context).getString(BASE_URL, null);
    }
}
