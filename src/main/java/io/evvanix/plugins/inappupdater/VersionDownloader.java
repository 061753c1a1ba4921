package io.evvanix.plugins.inappupdater;

import io.evvanix.plugins.inappupdater.model.InAppUpdaterException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[getBufferSize()];
            int length;
            while ((length = in.read(buffer)) > 0) {
                text.write(buffer, 0, length);
            }
        } finally {
            in.close();
        }
        return new JSONObject(text.toString("UTF-8"));
    }

    @Override
    protected InAppUpdaterException toError(Exception exception) {
        if (exception instanceof JSONException) {
            return ExceptionGenerator.createUnknownVersionException();
        }
        return ExceptionGenerator.createDownloadException();
    }
}
