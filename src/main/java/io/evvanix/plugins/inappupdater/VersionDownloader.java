/*
 * Specializes Downloader to fetch the server's version answer: the whole body is buffered in
 * memory, decoded as UTF-8 and parsed into a JSONObject.
 */
package io.evvanix.plugins.inappupdater;

import io.evvanix.plugins.inappupdater.model.InAppUpdaterException;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the update server which versions and updates it has; the answer is a JSON object.
 */
public abstract class VersionDownloader extends Downloader<JSONObject, InAppUpdaterException> {

    @Override
    protected JSONObject read(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        readTo(connection, text);
        return new JSONObject(text.toString("UTF-8"));
    }

    @Override
    protected InAppUpdaterException toError(Exception exception) {
        // A body that is not a JSON object gives code 2; every other failure, including HTTP
        // errors and cancellation, gives code 6.
        if (exception instanceof JSONException) {
            return ExceptionGenerator.createUnknownVersionException();
        }
        return ExceptionGenerator.createDownloadException();
    }
}
