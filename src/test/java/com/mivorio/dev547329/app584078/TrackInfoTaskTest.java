/*
 * Drives the app's info tasks through a paused AsyncTask executor. Each test calls execute, then
 * runs the queued background work and idles the main looper, so the callbacks append to the shared
 * reports list in the order the tasks ran. A loopback HttpServer is made the JVM's HTTP proxy for
 * every host and picks its replies by the Host header. The metadata tasks instead read tags that
 * the shadow retriever was given before they ran.
 */
package com.mivorio.dev547329.app584078;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks' own rules: status-line parsing, the -1/-3 errors, cancel, tag reads. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Background steps wait here until a test calls runAll, which lets a test cancel a task
     * between its fetch and its delivery.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Every callback appends here, so the count and order of entries show what each task reported:
     * a ShoutcastInfo, a TrackInfo, null, or a "url code" string.
     */
    private final List<Object> reports = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // This is set before any test calls execute, so every task's background step is queued in
        // the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Stands in for the radio hosts: 7.html of radio.example.com is a status line, that of
        // odd.example.com a page that is none, and quiet.example.com has none (404).
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The JVM sends every host's requests through this server, so the Host header names the
        // host the task meant.
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            // Any host starting with "radio." gets the comma-separated status line, and every
            // other host gets a page without one.
            byte[] body = host.startsWith("radio.")
                    ? "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>".getBytes(StandardCharsets.UTF_8)
                    : "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            // Only /7.html answers 200, and never on "quiet." hosts, which take the 404 branch.
            boolean found = exchange.getRequestURI().getPath().equals("/7.html") && !host.startsWith("quiet.");
            // A length of -1 sends the headers with no body, since the 404 carries nothing.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // The empty nonProxyHosts keeps any host, loopback included, from skipping the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    @After
    public void tearDown() {
        // Clearing the properties keeps later tests from sending HTTP to a stopped port.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    /**
     * A result is recorded as the ShoutcastInfo object, and an error as the URL and code joined by
     * a space.
     */
    private RemoteInfoTask statusTask() {
        return new RemoteInfoTask(new RemoteInfoTask.Callback() {
            @Override
            public void onResult(ShoutcastInfo info) {
                reports.add(info);
            }

            @Override
            public void onError(String url, int code) {
                reports.add(url + " " + code);
            }
        });
    }

    /**
     * Runs every queued background step, then idles the main looper so the post-execute callbacks
     * fire.
     */
    private void finish() {
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void statusLineFillsShoutcastInfo() {
        statusTask().execute("http://radio.example.com:8000/stream");
        finish();

        // The fields 12,1,40,100,9,128 map in order to current, online, peak, max, unique
        // listeners and bitrate. The rest, commas included, stays the song title.
        assertEquals(1, reports.size());
        ShoutcastInfo info = (ShoutcastInfo) reports.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
    }

    @Test
    public void streamWithoutStatusPageReportsItsUrlThenEmpty() {
        statusTask().execute("http://quiet.example.com:8000/stream");
        statusTask().execute("http://odd.example.com:8000/stream");
        finish();

        // Each failing task reports its error and then an empty result. Here -1 is the 404 status
        // page and -3 is a page with no status line.
        assertEquals("http://quiet.example.com:8000/stream -1", reports.get(0));
        // assertSame holds because empty() hands back one shared instance.
        assertSame(ShoutcastInfo.empty(), reports.get(1));
        assertEquals("http://odd.example.com:8000/stream -3", reports.get(2));
        assertSame(ShoutcastInfo.empty(), reports.get(3));
    }

    @Test
    public void cancelledTaskReportsNothing() {
        RemoteInfoTask task = statusTask();
        task.execute("http://radio.example.com:8000/stream");
        // Only the background fetch has run, since the main looper has not been idled yet.
        background.runAll();
        // The result is fetched but not yet delivered when the progress dialog is cancelled.
        task.cancel(true);
        // Idling now delivers nothing, because the cancelled task's result is dropped.
        shadowOf(getMainLooper()).idle();

        assertTrue(reports.isEmpty());
    }

    @Test
    public void tagsOfAssetAndRemoteFile() throws Exception {
        File file = File.createTempFile("track", ".wav");
        // The 64 zero bytes only give the descriptor a file to open, because the tags come from
        // the shadow retriever.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The shadow retriever keys its metadata by data source, so this fd, offset and length
        // must match what the asset task passes.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String url = "http://media.example.com/audio/bad.wav";
        // Reading this URL throws, which is the failure path of the remote task.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        InfoListener listener = info -> reports.add(info);

        new AssetInfoTask(listener).execute(afd);
        new RemoteMetadataTask(listener).execute(url);
        finish();

        TrackInfo tags = (TrackInfo) reports.get(0);
        assertEquals("Tone", tags.title);
        assertEquals("Band", tags.artist);
        assertEquals("Album", tags.album);
        assertEquals("2001", tags.year);
        // A remote file the retriever cannot read still reports, with no tags.
        assertEquals(2, reports.size());
        // The remote task's null comes after the asset task's TrackInfo, in the order the two ran.
        assertNull(reports.get(1));
    }
}
