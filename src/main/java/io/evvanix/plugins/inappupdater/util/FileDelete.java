package io.evvanix.plugins.inappupdater.util;

import java.io.File;

public class FileDelete {

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delete(File file) {
        // listFiles gives null for a plain file. Children are removed first because only an empty
        // folder can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
