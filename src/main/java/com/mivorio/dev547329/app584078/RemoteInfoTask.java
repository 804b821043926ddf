package com.mivorio.dev547329.app584078;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from the SHOUTcast v1 page "/7.html" on the stream's host. Its
 * body is one line: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle (the song title may itself hold commas).
 */
final class RemoteInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** Receives the status on the main thread. */
    interface Callback {
        /** The status, or ShoutcastInfo.empty() when there is none (also after onError). */
        void onResult(ShoutcastInfo info);

        /**
         * Called before onResult when the fetch fails. Codes -1 (the host has no status page)
         * and -3 (the page is no status line) mean that url, the stream's, is not to be queried
         * again; -2 (the fetch itself failed) may pass.
         */
        void onError(String url, int code);
    }

    private final Callback callback;
    private String url;
    private int error;

    RemoteInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // SHOUTcast servers send the status page only to browsers, the stream otherwise.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -1;
                    return null;
                }
                ShoutcastInfo info = parse(read(connection.getInputStream()));
                if (info == null) {
                    error = -3;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onResult(info != null ? info : ShoutcastInfo.empty());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line of the page with its HTML tags stripped, or null if it is none. */
    private static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5],
                fields.length > 6 ? fields[6] : "");
    }
}
