/*
 * Fetches a URL as text, or streams it into a file, on the calling thread, with 10-second connect
 * and read timeouts. The one shared instance carries a flag that is raised for the whole of a
 * download and lowered before its callback fires, so other threads can ask whether a download is
 * running. Both requests treat any answer but 200 as a failure and disconnect in a finally block.
 */
package com.rensarix.nativereflect.utils;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.rensarix.nativereflect.inf.IDownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP over HttpURLConnection: callers run it off the main thread.
 */
public class HttpManager {
    private static final int TIMEOUT = 10000;
    private static HttpManager instance;
    /**
     * Volatile, so a thread asking isIsdownload sees the change made by the downloading thread.
     */
    private volatile boolean isdownload = false;

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /**
     * Whether this manager is downloading a file now.
     */
    public boolean isIsdownload() {
        return isdownload;
    }

    /**
     * The body of a GET answered with 200, or null when the request fails.
     */
    public String httpGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any other status, even another 2xx, gives null without reading a body, and the
            // finally block still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            try {
                // The body is decoded as UTF-8, whatever charset the response declares.
                return CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            // A bad URL, a timeout and an I/O error all end here as null.
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves url to path, telling callback the progress (total and done bytes, when the server
     * gives the length), then downloadfinish, or downloadfailed with the partial file removed.
     */
    public void httpdownload(String url, String path, IDownloadCallback callback) {
        isdownload = true;
        HttpURLConnection connection = null;
        File file = new File(path);
        boolean success = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // This is -1 when the server sends no length. In that case no progress is reported
                // and any read that completes counts as success.
                long total = connection.getContentLengthLong();
                long done = 0;
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                InputStream inputStream = connection.getInputStream();
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                        done += length;
                        // Called on this thread after every chunk of up to 8192 bytes. For
                        // example, 20000 bytes gives calls at 8192, 16384 and 20000.
                        if (total > 0 && callback != null) {
                            callback.download(total, done);
                        }
                    }
                } finally {
                    outputStream.close();
                    inputStream.close();
                }
                // A known length must be met exactly: a total of 20000 with the stream ending at
                // 16384 fails. A non-200 answer never gets here, so success stays false.
                success = total <= 0 || done == total;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!success) {
                // Removes the partly written file, so a failed download leaves nothing at path.
                file.delete();
            }
            // Lowered before the callback, so a callback that checks isIsdownload or starts
            // another download sees the manager idle.
            isdownload = false;
        }
        if (callback != null) {
            if (success) {
                callback.downloadfinish();
            } else {
                callback.downloadfailed();
            }
        }
    }
}
