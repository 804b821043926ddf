package com.mivorio.dev547329.app584078;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev547329.app584078.stubs.MediaHost;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio125873 as the launcher starts it, bound to the player and the cache, with the stub media host as proxy. */
@RunWith(RobolectricTestRunner.class)
public class Audio125873Test {
    private static final String P = "com.mivorio.dev547329.app584078.";
    private static final String BELL = "http://media.example.com/audio/bell.wav";

    private final PausedExecutorService background = new PausedExecutorService();
    private Closeable host;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio125873> controller;
    private Audio125873 screen;

    @Before
    public void setUp() throws Exception {
        host = MediaHost.startAsProxy();
        // Every track is 10 s long and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = RuntimeEnvironment.getApplication();
        // The screen binds both the player and the cache, so each binder is registered for its own intent.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio125873.class);
        controller = Robolectric.buildActivity(Audio125873.class, launcher).setup();
        screen = controller.get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean select(int group, int position) {
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(group);
        return screen.onContextItemSelected(menuItem);
    }

    /** The last started service whose action or class is the name given, or null; all started ones are taken. */
    private Intent started(String name) {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (name.equals(intent.getAction()) || name.equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    private void runIntentService(Intent intent) throws Exception {
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        IntentService service = Robolectric.buildIntentService(type, intent).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    private void awaitBroadcast(String action) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            background.runAll();
            idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ((P + action).equals(sent.getAction())) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private void broadcastState(AudioService.PlaybackState state) {
        app.sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", state.name()));
        idle();
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        assertEquals("Audio 125873", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = list();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Tone A", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.row_title));
        assertEquals("Example Radio", text(list.findViewHolderForAdapterPosition(3).itemView, R.id.row_title));
        assertNotNull(screen.findViewById(R.id.seekbar));
        // Once the player is bound, a fresh launch queues the first track.
        assertEquals(0, started(audio.getPlayAction()).getIntExtra(P + "extra.TRACK_INDEX", -1));
        // A list built from its arrays has nothing to refresh.
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = started(audio.getPlayAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        audio.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Tone B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        screen.findViewById(R.id.pause).performClick();
        audio.onStartCommand(started(audio.getPauseAction()), 0, 2);
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        audio.onStartCommand(started(audio.getSkipAction()), 0, 3);
        idle();
        assertEquals("Bell", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        screen.findViewById(R.id.prev).performClick();
        assertNotNull(started(audio.getRewindAction()));
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));

        controller.recreate();
        screen = controller.get();
        assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        Menu menu = optionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void timeLabelBlinksOnlyWhilePaused() {
        View time = screen.findViewById(R.id.time_current);
        broadcastState(AudioService.PlaybackState.Preparing);
        broadcastState(AudioService.PlaybackState.Paused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);

        broadcastState(AudioService.PlaybackState.Playing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void trackInfoShowsRemoteTagsAndLeavesTheItem() {
        DataSource bell = DataSource.toDataSource(BELL);
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ring");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        assertTrue(select(6, 2));
        background.runAll();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ring", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Band", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Bell", item(2).title);
        assertNull(item(2).artist);

        // Rotation keeps the dialog with its tags.
        controller.recreate();
        screen = controller.get();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Album", text(dialog.getWindow().getDecorView(), R.id.album_text));
    }

    @Test
    public void trackInfoOfLiveStreamShowsItsStatus() {
        assertTrue(select(6, 3));
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            background.runAll();
            idle();
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(text(info, R.id.title_text).endsWith("Mivorio Radio - Evening Tone"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void alarmSoundAsksForStorageThenStartsSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(select(3, 1));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(started(P + "SetRingtoneService"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent intent = started(P + "SetRingtoneService");
        assertEquals(4, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone B", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio125873", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void shareFromOptionsAndContextMenu() {
        assertTrue(select(4, 2));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Bell " + BELL, sent.getStringExtra(Intent.EXTRA_TEXT));
        // Nothing plays yet: the options menu shares the current track, the first.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadThenDeleteFromContextMenu() throws Exception {
        assertTrue(select(12, 2));
        runIntentService(started(P + "FileDownloader"));
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
        assertTrue(cache.isCached(BELL));

        assertTrue(select(19, 2));
        awaitBroadcast("AudioCache.broadcast.DELETED");
        assertFalse(cache.isCached(BELL));
    }
}
