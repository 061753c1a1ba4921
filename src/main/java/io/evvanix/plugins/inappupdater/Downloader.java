/*
 * Runs one HTTP GET on a new thread and reports the outcome through callbacks. loadAsync builds
 * the URL from the base and an encoded query, sets the timeouts and headers, and requires status
 * 200. It then hands the connection to the subclass's read. Any exception on the way is turned
 * into an Error by toError and passed to fail; otherwise the read result goes to success. doCancel
 * may run on another thread: it sets the flag, interrupts the worker and disconnects, and the
 * worker checks the flag before and after reading. The fields are volatile so both threads see
 * each other's writes.
 */
package io.evvanix.plugins.inappupdater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * An HTTP GET on a background thread. success, fail and progress are called from that thread; a
 * cancelled request ends in fail.
 */
public abstract class Downloader<Result, Error> {

    /**
     * One holder is reused for every progress call of a read; count grows by each chunk's length.
     */
    public class Progress {
        public long total;
        public long count;
    }

    /**
     * Once set it stays true, and nothing resets it, so an instance serves a single request.
     */
    private volatile boolean cancelled = false;
    private volatile Thread thread = null;
    private volatile HttpURLConnection connection = null;

    public abstract void success(Result result);

    public abstract void fail(Error error);

    /**
     * Called while the answer is read; total is -1 when the server does not tell the length.
     */
    public void progress(Progress progress) {
    }

    /**
     * Size in bytes of the read buffer; subclasses may override it.
     */
    protected int getBufferSize() {
        return 8192;
    }

    /**
     * Reads the answer of a request that succeeded.
     */
    protected abstract Result read(HttpURLConnection connection) throws Exception;

    protected abstract Error toError(Exception exception);

    protected boolean isCancelled() {
        return cancelled;
    }

    /**
     * Streams the answer into out with the buffer size, reporting progress after each part.
     */
    protected void readTo(HttpURLConnection connection, OutputStream out) throws IOException {
        Progress progress = new Progress();
        // getContentLengthLong gives -1 when the answer has no Content-Length header.
        progress.total = connection.getContentLengthLong();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[getBufferSize()];
            int length;
            // The loop stops at end of stream, where read returns -1.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
                progress.count += length;
                progress(progress);
            }
        } finally {
            // Both streams are closed even when a read or write throws; out is closed first.
            out.close();
            in.close();
        }
    }

    public void loadAsync(final String url, final Integer connectDelay, final Integer connectTimeout, final Integer readTimeout, final Map<String, String> headers, final Map<String, String> parameters) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Result result;
                try {
                    // A delay of 0 or less skips the sleep. An interrupt from doCancel during the
                    // sleep throws InterruptedException, which ends in fail.
                    if (connectDelay > 0) {
                        Thread.sleep(connectDelay);
                    }
                    connection = (HttpURLConnection) new URL(url + "?" + encode(parameters)).openConnection();
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // This is checked before getResponseCode, the call that actually connects, so
                    // a cancel arriving during setup stops the request before any traffic.
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    int code = connection.getResponseCode();
                    // Any status other than 200, including other 2xx codes, is treated as a
                    // failure.
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP status " + code);
                    }
                    result = read(connection);
                    // A cancel that lands while read runs still ends in fail, even if read has
                    // finished.
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(toError(e));
                    return;
                } finally {
                    // This runs on both paths, so the connection is released before success or
                    // fail is called.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                success(result);
            }
        });
        thread.start();
    }

    /**
     * Needs loadAsync to have run first, because thread is only set there.
     */
    public void doCancel() throws IOException {
        cancelled = true;
        thread.interrupt();
        // Disconnecting here lets a connect or read that is blocked in the worker end with an
        // exception, which then reaches fail.
        if (connection != null) {
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // A parameter without a value, such as a missing project id, is not sent.
            if (parameter.getValue() != null) {
                // The separator goes only between pairs, so the query never starts with '&'.
                if (query.length() > 0) {
                    query.append('&');
                }
                // Keys and values are encoded as UTF-8 form data.
                query.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }
        }
        return query.toString();
    }
}
