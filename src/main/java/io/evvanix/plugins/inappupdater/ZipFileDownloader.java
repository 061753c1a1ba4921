/*
 * Specializes Downloader to save an update zip. The body is streamed into tmpFile, and only a
 * complete download that was not cancelled replaces zipFile, so this class never leaves a partial
 * archive in zipFile.
 */
package io.evvanix.plugins.inappupdater;

import io.evvanix.plugins.inappupdater.model.InAppUpdaterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Downloads an update's zip into tmpFile, reporting progress, then moves it to zipFile.
 */
public abstract class ZipFileDownloader extends Downloader<Void, InAppUpdaterException> {

    private final File tmpFile;
    private final File zipFile;

    public ZipFileDownloader(File tmpFile, File zipFile) {
        this.tmpFile = tmpFile;
        this.zipFile = zipFile;
    }

    @Override
    protected Void read(HttpURLConnection connection) throws Exception {
        readTo(connection, new FileOutputStream(tmpFile));
        // A cancel during the stream leaves zipFile untouched; the exception reaches toError,
        // which deletes tmpFile.
        if (isCancelled()) {
            throw new IOException("cancelled");
        }
        // zipFile is cleared first so the rename target is free; if the rename then fails, the old
        // zipFile is already gone.
        zipFile.delete();
        if (!tmpFile.renameTo(zipFile)) {
            throw new IOException("cannot move " + tmpFile + " to " + zipFile);
        }
        return null;
    }

    @Override
    protected InAppUpdaterException toError(Exception exception) {
        // The part that was downloaded is of no use.
        tmpFile.delete();
        // Every failure maps to code 6, whatever its cause.
        return ExceptionGenerator.createDownloadException();
    }
}
