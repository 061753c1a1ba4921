/*
 * Builds each error the plugin reports as an InAppUpdaterException with a fixed code and message:
 * one factory per failure, numbered 1 to 16. Each call makes a new instance. The codes are what
 * JavaScript receives in the "code" field, so changing one breaks any caller that checks it;
 * AppTest checks 12 to 15 directly.
 */
package io.evvanix.plugins.inappupdater;

import io.evvanix.plugins.inappupdater.model.InAppUpdaterException;

/**
 * Every error the plugin sends, each with its own code.
 */
public class ExceptionGenerator {

    public static InAppUpdaterException createServerURLIsEmptyException() {
        return new InAppUpdaterException(1, "The server URL is empty.");
    }

    public static InAppUpdaterException createUnknownVersionException() {
        // VersionDownloader gives this when the server's answer does not parse as a JSON object.
        return new InAppUpdaterException(2, "The server answered no readable version data.");
    }

    public static InAppUpdaterException createBusyException() {
        return new InAppUpdaterException(3, "Another operation is running.");
    }

    public static InAppUpdaterException createNoGetServerVersionTask() {
        return new InAppUpdaterException(4, "No server version check is running.");
    }

    public static InAppUpdaterException createInnerStorageException() {
        return new InAppUpdaterException(5, "The storage could not be written.");
    }

    public static InAppUpdaterException createDownloadException() {
        // VersionDownloader and ZipFileDownloader give this for every other failed request,
        // including HTTP errors and cancellation.
        return new InAppUpdaterException(6, "The download failed.");
    }

    public static InAppUpdaterException createNoDownloadTaskException() {
        return new InAppUpdaterException(7, "No download is running.");
    }

    public static InAppUpdaterException createNoDownloadedDataException() {
        return new InAppUpdaterException(8, "No downloaded data.");
    }

    public static InAppUpdaterException createUpdateVersionIsNotDownloadedException() {
        return new InAppUpdaterException(9, "The downloaded update is not newer than the running one.");
    }

    public static InAppUpdaterException createSignatureError() {
        return new InAppUpdaterException(10, "The signature of the update does not match.");
    }

    public static InAppUpdaterException createUnzipException() {
        return new InAppUpdaterException(11, "The update could not be unpacked.");
    }

    public static InAppUpdaterException createAlertDialogAlreadyExistsException() {
        // AppTest expects this when a second alert dialog is requested while one is still open.
        return new InAppUpdaterException(12, "An alert dialog already exists.");
    }

    public static InAppUpdaterException createAlertDialogDoesntExistException() {
        return new InAppUpdaterException(13, "No alert dialog exists.");
    }

    public static InAppUpdaterException createProgressDialogAlreadyExistsException() {
        return new InAppUpdaterException(14, "A progress dialog already exists.");
    }

    public static InAppUpdaterException createProgressDialogDoesntExistException() {
        return new InAppUpdaterException(15, "No progress dialog exists.");
    }

    public static InAppUpdaterException createInvalidJson() {
        // The number is returned to JavaScript as the error code, so it must stay distinct from
        // the codes above.
        return new InAppUpdaterException(16, "The arguments are not valid JSON.");
    }
}
