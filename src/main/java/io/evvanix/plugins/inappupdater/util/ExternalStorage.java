package io.evvanix.plugins.inappupdater.util;

import android.content.Context;

import java.io.File;

public class ExternalStorage {

    /**
     * Returns the named folder, created, in the external cache dir (external 1) or in the
     * internal cache dir (anything else).
     */
    public static File getSDCacheDir(Context context, String name, int external) {
        // mkdirs leaves an existing folder and its contents as they are.
        File cacheDir = external == 1 ? context.getExternalCacheDir() : context.getCacheDir();
        File dir = new File(cacheDir, name);
        dir.mkdirs();
        return dir;
    }
}
