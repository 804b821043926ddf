/*
 * Tests AudioCacheService through intents sent to a service built with Robolectric and through the
 * service object reached via its binder. The HTTP proxy system properties point every request at a
 * local HttpServer, so the media.example.com URL is answered by the handler defined here.
 * Downloads are handed to an IntentService that the service starts; the test builds that service
 * from the started intent and calls onHandleIntent itself, on this thread or on a worker. Results
 * are observed by polling sent broadcasts while idling the main looper. The proxy properties are
 * saved before each test and restored afterwards.
 */
package com.mivorio.dev547329.app584078;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService through its intents and binder, with a local HTTP server as the proxy for media.example.com. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.mivorio.dev547329.app584078.";
    private static final String URL = "http://media.example.com/audio/tone.wav";
    private static final byte[] BODY = "RIFF-tone".getBytes();
    /**
     * Proxy properties replaced for each test. savedProxy keeps their prior values by index.
     */
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    private final String[] savedProxy = new String[PROXY.length];
    private HttpServer server;
    /**
     * Read on the server thread, so a test can switch the reply's content type without a stale
     * read.
     */
    private volatile String contentType = "audio/wav";
    /**
     * The Accept header of the last request, written by the server thread.
     */
    private volatile String accept;
    // Set for the cancel test: the server sends one chunk, then waits for release
    private volatile CountDownLatch firstChunk;
    /**
     * Lets the handler send its second chunk in the cancel test. tearDown also releases it so a
     * blocked handler can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the proxy port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of 0 makes the server send a chunked body of open length, needed when a
            // second chunk follows. Otherwise the fixed body length is announced.
            exchange.sendResponseHeaders(200, firstChunk == null ? BODY.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
                if (firstChunk != null) {
                    // Flushing before signalling makes the first chunk reach the client while the
                    // handler waits up to 5 s.
                    out.flush();
                    firstChunk.countDown();
                    release.await(5, TimeUnit.SECONDS);
                    out.write(BODY);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // An empty nonProxyHosts means no host bypasses the proxy, so every request reaches the
        // local server.
        String[] values = {"127.0.0.1", String.valueOf(server.getAddress().getPort()), ""};
        for (int i = 0; i < PROXY.length; i++) {
            savedProxy[i] = System.getProperty(PROXY[i]);
            System.setProperty(PROXY[i], values[i]);
        }
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder's serviceRef gives the service object whose cache state the tests inspect
        // directly.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        // A property that was unset before the test is cleared, not set to null, which setProperty
        // rejects.
        for (int i = 0; i < PROXY.length; i++) {
            if (savedProxy[i] == null) {
                System.clearProperty(PROXY[i]);
            } else {
                System.setProperty(PROXY[i], savedProxy[i]);
            }
        }
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra." + extra, value);
        // Extras are keyed by the prefix, and each command is delivered with flags 0 and start id
        // 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Builds the next service AudioCacheService started, with its intent parcelled as the system does. */
    private IntentService nextService(Intent[] intentOut) throws Exception {
        // getNextStartedService removes the intent, so each call takes the next service
        // AudioCacheService started.
        Intent started = shadowOf(app).getNextStartedService();
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The parcel round trip makes the extras unparcel as they would in another process. The
        // class loader lets app-defined parcelables be read back.
        intentOut[0] = Intent.CREATOR.createFromParcel(parcel);
        intentOut[0].setExtrasClassLoader(getClass().getClassLoader());
        parcel.recycle();
        // The service class is taken from the intent's component, so whichever IntentService was
        // started is built.
        Class<? extends IntentService> type = Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
        return Robolectric.buildIntentService(type, intentOut[0]).create().get();
    }

    private static void handle(IntentService target, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is reached by reflection and run on the calling
        // thread.
        Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(target, intent);
    }

    /** Runs the next started IntentService's work, then waits for the given broadcast. */
    private Intent runNext(String broadcast) throws Exception {
        Intent[] intent = new Intent[1];
        handle(nextService(intent), intent[0]);
        return await(broadcast);
    }

    private Intent await(String action) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps, about 5 s. Each round idles the main looper so
        // posted broadcasts are sent before the list is searched.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ((P + action).equals(sent.getAction())) {
                    return sent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private Intent download() throws Exception {
        send("DOWNLOAD", "FROM_URI", URL);
        return runNext("AudioCache.broadcast.DOWNLOADED");
    }

    @Test
    public void downloadStoresFileAndSecondDownloadAnswersAlreadyInCache() throws Exception {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", URL).putExtra(P + "extra.AUTOPLAY", true);
        controller.withIntent(intent).startCommand(0, 1);
        Intent downloaded = runNext("AudioCache.broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // The request asked for audio, and the stored file holds exactly the served body.
        assertEquals("audio/*", accept);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(URL).state);

        // A second request for a cached URL reports the same path and starts no downloader.
        send("DOWNLOAD", "FROM_URI", URL);
        assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlReplyIsRefused() throws Exception {
        // An HTML reply must end in an ERROR broadcast naming the type, with nothing left in the
        // cache directory.
        contentType = "text/html; charset=utf-8";
        send("DOWNLOAD", "FROM_URI", URL);
        assertTrue(runNext("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(URL));
        assertFalse(service.isCached(URL));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // Setting the latch makes the server send a chunked body and hold the second chunk.
        firstChunk = new CountDownLatch(1);
        send("DOWNLOAD", "FROM_URI", URL);
        Intent[] intent = new Intent[1];
        IntentService downloader = nextService(intent);
        // The download runs on a worker thread so this thread can cancel it while the transfer is
        // held open.
        Thread worker = new Thread(() -> {
            try {
                handle(downloader, intent[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // The first chunk has been sent and DOWNLOADING reported before the cancel.
        assertTrue(firstChunk.await(5, TimeUnit.SECONDS));
        await("AudioCache.broadcast.DOWNLOADING");
        service.cancelDownload(URL);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel intent goes to the same downloader instance with start id 2. The release then
        // lets the transfer continue so the worker can notice the cancel.
        downloader.onStartCommand(cancel, 0, 2);
        release.countDown();
        worker.join(5000);
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(URL));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelDropsAQueuedDownload() throws Exception {
        send("DOWNLOAD", "FROM_URI", URL);
        Intent[] intent = new Intent[1];
        IntentService downloader = nextService(intent);
        // A cancel sent straight to the downloader, as Audio125871 sends it, before the download starts.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", URL), 0, 2);
        handle(downloader, intent[0]);
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(URL));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedStillReports() throws Exception {
        download();
        // The paused executor holds the delete task until runAll(), so the task ends only after
        // the service is destroyed.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        send("DELETE", "FROM_URI", URL);
        controller.destroy();
        background.runAll();
        await("AudioCache.broadcast.DELETED");
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        String path = download().getStringExtra(P + "extra.TO_PATH");
        send("DELETE", "FROM_URI", URL);
        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        // After deletion the file is gone and the entry returns to READY rather than being
        // removed.
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(URL));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(URL));
    }

    @Test
    public void saveThenLoadRoundTripsIndex() throws Exception {
        String path = download().getStringExtra(P + "extra.TO_PATH");
        // Progress 42 is saved. The entry is then changed to 7 and incomplete, so the load must
        // restore 42, complete and DOWNLOADED with the same path.
        service.setProgress(URL, 42);
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        assertEquals("test_cache.dat", runNext("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        service.setProgress(URL, 7);
        service.setComplete(URL, false);

        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runNext("AudioCache.broadcast.LOADED");
        CacheItem item = service.getItem(URL);
        assertEquals(42, item.progress);
        assertTrue(item.complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, service.getFilePath(URL));
    }

    @Test
    public void offlineDownloadQueuesNothing() {
        // With no active network, the download request starts no service and adds no entry.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("DOWNLOAD", "FROM_URI", URL);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.containsItem(URL));
    }
}
