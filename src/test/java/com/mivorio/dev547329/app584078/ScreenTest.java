package com.mivorio.dev547329.app584078;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev547329.app584078.stubs.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.Closeable;
import java.time.Duration;

/** The harness of the screen tests: a screen launched through StartScreen with the stub media host as the proxy. */
abstract class ScreenTest<T extends MivorioActivity> {
    final Application app = RuntimeEnvironment.getApplication();
    final PausedExecutorService background = new PausedExecutorService();
    private final Class<T> type;
    private final Runnable clearPlaylist;
    Closeable host;
    AudioCacheService cache;
    AudioService player;
    ActivityController<T> controller;
    T screen;

    /** clearPlaylist drops what the screen's playlist manager keeps across tests. */
    ScreenTest(Class<T> type, Runnable clearPlaylist) {
        this.type = type;
        this.clearPlaylist = clearPlaylist;
    }

    ScreenTest(Class<T> type) {
        this(type, () -> { });
    }

    @Before
    public void startHost() throws Exception {
        // The track-info, delete and other AsyncTasks run when a test lets them.
        ShadowPausedAsyncTask.overrideExecutor(background);
        host = MediaHost.startAsProxy();
        start();
    }

    /** Launches the screen and takes the services it binds. */
    void start() {
        controller = StartScreen.launch(type);
        screen = controller.get();
        cache = StartScreen.bound(AudioCacheService.class);
        player = StartScreen.bound(AudioService.class);
    }

    @After
    public void stopHost() throws Exception {
        host.close();
        clearPlaylist.run();
    }

    static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void runServices() {
        StartScreen.runServices();
    }

    void finishTasks() {
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    AudioItem item(int row) {
        return ((PlaylistAdapter) rows().getAdapter()).getItem(row);
    }

    String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Clicks a control and lets the player answer for the time given. */
    void press(int id, long millis) {
        screen.findViewById(id).performClick();
        StartScreen.runServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Long-presses a row and picks the context-menu entry with the label given. */
    void pick(int row, int label) {
        rows().getChildAt(row).performLongClick();
        shadowOf(getMainLooper()).idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().toString().equals(screen.getString(label))) {
                shadowOf(menu).performItemClick(i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail("No entry " + screen.getString(label));
    }

    /** Shows the track info of a row; Robolectric prepares a managed dialog only when it creates it, so the last one is dropped first. */
    Dialog trackInfo(int row) {
        screen.removeDialog(2);
        pick(row, R.string.audio_context_menu_track_info);
        finishTasks();
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    /** The text of a view in the dialog, or null when it is hidden. */
    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The text the screen sent to share. */
    String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}
