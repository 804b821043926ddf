package com.mivorio.dev547329.app584078;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER. A reply
 * whose content type is in UNACCEPTABLE_MIME_TYPES is not stored. The data goes to TO_PATH.tmp,
 * which is renamed to TO_PATH only when the download is complete. Broadcasts DOWNLOADING, then
 * DOWNLOADED (with AUTOPLAY echoed), CANCELLED or ERROR (with ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev547329.app584078.extra.";
    // URL whose download is to stop. CANCEL sets it; the copy loop checks it.
    private volatile String cancelUrl;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread: queued like a download, it would only be handled
     * after the download it means had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && "com.mivorio.dev547329.app584078.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            this.cancelUrl = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() != null) {
            // CANCEL, already handled in onStartCommand
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        if (url.equals(this.cancelUrl)) {
            this.cancelUrl = null;
            sendBroadcast(broadcast("CANCELLED", url));
            return;
        }
        Intent localIntent = broadcast("DOWNLOADING", url);
        localIntent.putExtra(EXTRA + "TO_PATH", path);
        sendBroadcast(localIntent);
        File temp = new File(path + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!url.equals(this.cancelUrl) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                }
            }
            if (url.equals(this.cancelUrl)) {
                this.cancelUrl = null;
                temp.delete();
                sendBroadcast(broadcast("CANCELLED", url));
                return;
            }
            if (!temp.renameTo(new File(path))) {
                throw new IOException("Unable to write " + path);
            }
            localIntent = broadcast("DOWNLOADED", url);
            localIntent.putExtra(EXTRA + "TO_PATH", path);
            localIntent.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            sendBroadcast(localIntent);
        } catch (IOException e) {
            temp.delete();
            localIntent = broadcast("ERROR", url);
            localIntent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            sendBroadcast(localIntent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent broadcast(String name, String url) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev547329.app584078.FileDownloader.broadcast." + name);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA + "FROM_URI", url);
        return localIntent;
    }
}
