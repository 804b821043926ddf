/*
 * Robolectric tests for the Audio125870 screen, whose list expands to five rows. setUp routes
 * every AsyncTask into a PausedExecutorService, launches the screen, binds AudioService and
 * AudioCacheService, and drains the work the launch started. The runServices helper alternates
 * between running started services and running the queued background tasks until a pass finds no
 * task, because each side can start work for the other. Tests drive clicks, long-press menus and
 * options items through small helpers. They then check playback, saved modes, dialogs, the
 * permission flow, share intents, playlist manager actions, the cache and recreation. tearDown
 * clears the manager's static playlist and closes the proxy.
 */
package com.mivorio.dev547329.app584078;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev547329.app584078.stubs.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.Closeable;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio125870 from its launcher entry: an expandable list (asset, remote file, live stream, podcast). */
@RunWith(RobolectricTestRunner.class)
public class Audio125870Test {
    private static final String P = "com.mivorio.dev547329.app584078.";
    /**
     * Prefix of the playlist manager's actions; tests append EXPAND or LOAD.
     */
    private static final String MANAGER = P + "Audio125870.PlaylistManager.action.";
    private static final String BELL = "http://media.example.com/audio/bell.wav";
    /**
     * Expected titles after expansion: the podcast entry appears as two episode rows, for five in
     * all.
     */
    private static final List<String> ROWS = List.of("Tone A", "Bell", "Example Radio", "Episode 1: A", "Episode 2: E");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tasks queue here until runAll is called; it returns how many tasks ran.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Closeable host;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio125870> controller;
    private Audio125870 screen;

    @Before
    public void setUp() throws Exception {
        // The track-info, delete and other AsyncTasks run when runServices lets them
        ShadowPausedAsyncTask.overrideExecutor(background);
        host = MediaHost.startAsProxy();
        controller = StartScreen.launch(Audio125870.class);
        screen = controller.get();
        // Instances bound by StartScreen, read directly for playback and cache state.
        player = StartScreen.bound(AudioService.class);
        cache = StartScreen.bound(AudioCacheService.class);
        // Drains the services and tasks that the launch queued, so every test starts from the
        // loaded list.
        runServices();
    }

    @After
    public void tearDown() throws Exception {
        // The playlist is held statically, so clearing it keeps one test's list out of the next.
        Audio125870_PlaylistManager.setPlaylist(null);
        host.close();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the services the app started, and its background tasks, until none is left. */
    private void runServices() {
        do {
            StartScreen.runServices();
        } while (background.runAll() > 0);
    }

    /** The action of the next service the app starts. */
    private String nextStarted() {
        // Peeks without removing the intent, and fails with a NullPointerException if no service
        // was started.
        return shadowOf(app).peekNextStartedService().getAction();
    }

    private List<String> rows() {
        // Titles come from the adapter, so rows that are not laid out are included too.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Services run right after the click so the assertions see the service's reaction.
        screen.findViewById(id).performClick();
        runServices();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks the context-menu entry with the label given. */
    private void contextMenu(int label, int row, boolean run) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        idle(0);
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().equals(screen.getString(label))) {
                shadowOf(menu).performItemClick(i);
                idle(0);
            }
        }
        if (run) {
            runServices();
        }
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    private MenuItem toolbarItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be showing; a view that is not VISIBLE yields null.
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shared() {
        // Consumes the next started activity, which must be a send intent, and returns its text.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleExpandedRowsAndControlsThenPlaysTheFirstTrack() {
        // The title comes from a string resource and is set on the support action bar.
        assertEquals(screen.getString(R.string.Audio125870_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(ROWS, rows());
        // The expansion was saved for the next launch
        assertTrue(app.getFileStreamPath("Audio125870_playlist.json").exists());
        // Lets the first track get past preparing before playback is checked.
        idle(100);
        assertEquals("Tone A", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
        assertTrue(visible(R.id.pause) && !visible(R.id.play) && visible(R.id.seekbar));
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 1 is the remote file, so the player's current URI is BELL.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        idle(100);
        assertEquals(BELL, player.getCurrentItem().uri);
        assertEquals(player.getNowPlayingText(), text(R.id.track_title));
        // Each click runs services, so the pause, next, previous and play steps each reach the
        // service before the checks.
        click(R.id.pause);
        assertTrue(player.isPaused() && visible(R.id.play) && !visible(R.id.pause));
        // Next from row 1 lands on the live stream at row 2, and previous returns to row 1.
        click(R.id.next);
        assertEquals("Example Radio", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Bell", player.getCurrentItem().title);
        click(R.id.play);
        idle(1000);
        assertTrue(player.isPlaying() && visible(R.id.pause));
        assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void shuffleAndRepeatAreSetOnTheServiceAndKept() {
        // The modes are saved as strings under PLAYLIST_MODE in this preferences file.
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Activity.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // One click on the repeat indicator gives ONE_TRACK; the menu items then set all tracks
        // and sequential order.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // After recreation the test drains services and rebuilds the menu, so the checked items
        // reflect what was saved.
        controller.recreate();
        screen = controller.get();
        runServices();
        screen.invalidateOptionsMenu();
        idle(0);
        assertTrue(toolbarItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbarItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsFileTagsAndStreamStatus() {
        DataSource bell = DataSource.toDataSource(BELL);
        // The metadata is keyed by the data source for BELL's URI, and the retriever shadow
        // returns it to the lookup.
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        contextMenu(R.string.audio_context_menu_track_info, 1, true);
        assertEquals("Bell", dialogText(R.id.title_text));
        assertEquals("Mivorio", dialogText(R.id.artist_text));
        assertEquals("2026", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
        // Cancels the info dialog before the next row's lookup.
        ShadowDialog.getLatestDialog().cancel();

        // The host prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        contextMenu(R.string.audio_context_menu_track_info, 2, true);
        // For the live stream, the dialog title ends with the stream's current title, and the
        // stream-status section is shown.
        assertTrue(dialogText(R.id.title_text).endsWith("Mivorio Radio - Evening Tone"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("A live stream", dialogText(R.id.description_text));
    }

    @Test
    public void aSoundIsSetAfterTheWriteSettingsAndStoragePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // The write-settings op is refused and storage permission is not granted yet, so both
        // checks run in order.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The row 0 entry asks for confirmation first; confirming sends the user to the system
        // write-settings screen.
        contextMenu(R.string.audio_context_menu_notification_sound, 0, true);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the op now allowed, the result leads the screen to request only
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand, and the screen then starts SetRingtoneService for row 0
        // with sound type 2.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone A", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio125870", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void sharesTheNowPlayingTextOrTheChosenTrack() {
        // Gives the first track time to start, so the options share uses the playing title alone.
        idle(100);
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), shared());
        // The row menu shares row 1 as its title followed by its URI.
        contextMenu(R.string.audio_context_menu_share, 1, true);
        assertEquals(screen.getString(R.string.listening_to, "Bell " + BELL), shared());
    }

    @Test
    public void refreshExpandsAgainAndAReturnReloadsTheSavedList() {
        // While the expansion runs, the refresh item shows a ProgressBar and an EXPAND start is
        // queued.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(toolbarItem(R.id.refresh).getActionView() instanceof ProgressBar);
        assertEquals(MANAGER + "EXPAND", nextStarted());
        runServices();
        // Once the services run, the spinner is cleared and the same five rows are shown.
        assertNull(toolbarItem(R.id.refresh).getActionView());
        assertEquals(ROWS, rows());

        // Stopping and restarting queues a LOAD. Resuming and draining services then shows the
        // saved list again.
        controller.pause().stop();
        runServices();
        controller.restart();
        assertEquals(MANAGER + "LOAD", nextStarted());
        controller.resume();
        runServices();
        assertEquals(ROWS, rows());
    }

    @Test
    public void aRemoteTrackIsDownloadedAndDeletedFromTheContextMenu() {
        // The cache entry downloads row 1 through the proxy, and the cached path then points to an
        // existing file.
        contextMenu(R.string.audio_context_menu_cache, 1, true);
        File file = new File(cache.getFilePath(BELL));
        assertTrue(cache.isCached(BELL) && file.exists());

        // Sets the status directly so the cancel entry is offered. With run false, the CANCEL
        // intent is still the next started service.
        cache.setStatus(BELL, CacheItem.CacheState.DOWNLOADING);
        contextMenu(R.string.audio_context_menu_cancel_download, 1, false);
        assertEquals(P + "FileDownloader.action.CANCEL", nextStarted());

        contextMenu(R.string.audio_context_menu_delete_download, 1, true);
        // Deleting removes both the cache record and the file.
        assertFalse(cache.isCached(BELL) || file.exists());
    }

    @Test
    public void recreationKeepsTheListThePlayerAndTheTrackInfoDialog() {
        idle(100);
        // Opens row 0's info dialog after the first track has started, then recreates the
        // activity.
        contextMenu(R.string.audio_context_menu_track_info, 0, true);
        String title = dialogText(R.id.title_text);
        controller.recreate();
        screen = controller.get();
        runServices();
        assertEquals(ROWS, rows());
        assertEquals(title, dialogText(R.id.title_text));
        assertEquals("Tone A", player.getCurrentItem().title);
        // Only a first launch starts the first track
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "Preparing".equals(i.getStringExtra(P + "extra.STATE"))).count());
    }
}
