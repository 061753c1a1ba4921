/*
 * Extracts every entry of a zip file under a location prefix and calls the delegate after each
 * entry with the running count and the total. The target path is the location string joined
 * directly to the entry name, so location must end with a separator for files to land inside that
 * folder. Directory entries are created as folders. File entries get their parent folders created
 * and are copied in 8192-byte chunks.
 */
package io.evvanix.plugins.inappupdater.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip file into a folder, reporting each entry as it goes.
 */
public class DecompressZip {

    public interface DecompressZipDelegate {
        void process(int count, int total);
    }

    private final String zipFile;
    private final String location;
    private final DecompressZipDelegate delegate;

    public DecompressZip(String zipFile, String location, DecompressZipDelegate delegate) {
        this.zipFile = zipFile;
        this.location = location;
        this.delegate = delegate;
    }

    public void unzip() throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            // total counts all entries, folders included, so the last process call has count equal
            // to total.
            int total = zip.size();
            int count = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(location + entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Creating the parent covers archives that list a file without a separate
                    // entry for its folder.
                    target.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    OutputStream out = new FileOutputStream(target);
                    try {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    } finally {
                        // Both streams are closed for each entry, even when the copy fails; the
                        // outer finally then closes the zip.
                        out.close();
                        in.close();
                    }
                }
                count++;
                // The delegate runs on the thread that calls unzip, once per entry, after that
                // entry is written.
                delegate.process(count, total);
            }
        } finally {
            zip.close();
        }
    }
}
