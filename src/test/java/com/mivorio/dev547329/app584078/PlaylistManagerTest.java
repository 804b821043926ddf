/*
 * Runs the Audio125868 playlist manager's intents by calling onHandleIntent on the test thread and
 * records the broadcasts each one sends and the status it stores. Playlists pass in and out
 * through the manager's static current playlist: SAVE writes it to a JSON file in the app's files
 * directory and LOAD reads it back, and the age check is exercised by rewriting the file's
 * timestamp. EXPAND runs with MediaHost started as a proxy, so the podcast feed it fetches comes
 * from MediaHost. A CANCEL sent through onStartCommand is shown to affect the intents handled
 * after it, and a last test covers the Audio125870 manager loading a file saved directly.
 */
package com.mivorio.dev547329.app584078;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mivorio.dev547329.app584078.stubs.MediaHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers' LOAD, EXPAND, SAVE and CANCEL intents, with their broadcasts and stored status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Playlist id; its part before the slash is what loaded and expanded playlists report as their
     * folder.
     */
    private static final String ID = "Audio125868/playlist_584078_547329_125868";
    private static final String FILE = "Audio125868_playlist.json";
    /**
     * Prefix for this manager's actions and broadcasts; extras use the shared EXTRA prefix
     * instead.
     */
    private static final String MANAGER = "com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev547329.app584078.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetPlaylist() {
        // The current playlist is static and outlives a test, so each test starts with none.
        Audio125868_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Playlist sample() {
        // Three tracks, one of each kind checked after loading, as named in the last array: asset,
        // remote file and live stream.
        return new Playlist.PlaylistExpander(ID, "Sample").addTracks(
                new String[] { "tone_a.wav", "http://media.example.com/audio/chime.wav", "http://radio.example.com:8000/stream" },
                new String[] { "Tone A", "Chime", "Radio" }, new String[] { "A tone", "A file", "A stream" },
                new String[] { "asset", "remote", "live" }).build();
    }

    private static Intent intent(String action) {
        // Every request names the same file, so a SAVE and a later LOAD share it.
        return new Intent(MANAGER + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Audio125868_PlaylistManager manager() {
        // Only created, not started: the tests call onHandleIntent themselves, so the LOAD intent
        // given to the builder is never handled.
        return Robolectric.buildIntentService(Audio125868_PlaylistManager.class, intent("LOAD")).create().get();
    }

    /** Handles the intent and returns the broadcasts it sent, as "ACTION STATUS". */
    private List<String> run(Audio125868_PlaylistManager manager, Intent intent) {
        // Cleared first so the result holds only this intent's broadcasts; STATUS reads as null
        // for broadcasts that do not carry it.
        shadowOf(app).clearBroadcastIntents();
        manager.onHandleIntent(intent);
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sent.add(broadcast.getAction().replace(MANAGER + "broadcast.", "") + " " + broadcast.getStringExtra(EXTRA + "STATUS"));
        }
        return sent;
    }

    private void assertLoad(Intent load, String broadcast, PlaylistStatus status) {
        assertEquals(List.of(broadcast), run(manager(), load));
        // The status stored for the application is checked as well as the broadcast.
        assertEquals(status, Audio125868_PlaylistManager.getStatus(app));
    }

    private void setSavedTime(long timestamp) throws Exception {
        File file = app.getFileStreamPath(FILE);
        // Rewrites only the timestamp field of the saved JSON, so LOAD judges the file by its age
        // alone.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
    }

    @Test
    public void loadTakesAFreshFileAndTellsStaleMissingAndBrokenOnesApart() throws Exception {
        // Nothing has been saved yet, so the file is absent.
        assertLoad(intent("LOAD"), "PLAYLIST_NOT_LOADED NOT_FOUND", PlaylistStatus.NOT_FOUND);

        Playlist saved = sample();
        saved.setCurrentIndex(2);
        saved.playbackState = AudioService.PlaybackState.Paused;
        Audio125868_PlaylistManager.setCurrentPlaylist(saved);
        // A successful save broadcasts without a STATUS extra.
        assertEquals(List.of("PLAYLIST_SAVED null"), run(manager(), intent("SAVE")));
        assertEquals(PlaylistStatus.SAVED, Audio125868_PlaylistManager.getStatus(app));

        // Cleared so that the playlist seen next can only come from the file.
        Audio125868_PlaylistManager.setCurrentPlaylist(null);
        assertLoad(intent("LOAD"), "PLAYLIST_LOADED null", PlaylistStatus.FRESH);
        Playlist loaded = Audio125868_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals("Audio125868", loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, loaded.playbackState);
        // The kinds of the items survive the round trip: an asset, a cacheable remote file and a
        // live stream.
        assertTrue(loaded.getItem(0).isAsset() && loaded.getItem(1).isCacheable() && loaded.getItem(2).source.isLiveStream());

        // Older than the default day, or from the future: stale, unless the age check is off.
        setSavedTime(System.currentTimeMillis() - 2 * 86400000L);
        assertLoad(intent("LOAD"), "PLAYLIST_NOT_LOADED STALE", PlaylistStatus.STALE);
        // A MAX_AGE_MILLISECS of 0 accepts the same two-day-old file.
        assertLoad(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), "PLAYLIST_LOADED null", PlaylistStatus.FRESH);
        // One hour ahead of now.
        setSavedTime(System.currentTimeMillis() + 3600000L);
        assertLoad(intent("LOAD"), "PLAYLIST_NOT_LOADED STALE", PlaylistStatus.STALE);

        // A truncated JSON object, so parsing fails and the status is ERROR_LOADING rather than
        // NOT_FOUND.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        assertLoad(intent("LOAD"), "PLAYLIST_NOT_LOADED ERROR_LOADING", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandReplacesThePodcastEntryWithTheFeedsEpisodesSavesAndALoadReadsThemBack() throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        // Only the id is set by hand on this template; the tracks come from the resource arrays
        // named in the EXPAND intent.
        template.id = ID;
        Audio125868_PlaylistManager.setCurrentPlaylist(template.build());
        // SAVE_AFTER_EXPANDING adds the second broadcast, PLAYLIST_SAVED, and leads to the SAVED
        // status checked after the block.
        Intent expand = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio125868_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio125868_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio125868_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio125868_track_types);
        // MediaHost answers the feed requests only while it is open, and the try block closes it
        // after the expansion.
        try (Closeable host = MediaHost.startAsProxy()) {
            assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), run(manager(), expand));
            // An address that MediaHost does not serve makes a playlist whose only entry is a
            // podcast build to null.
            assertNull(new Playlist.PlaylistExpander(ID, null).addTracks(new String[] { "http://podcast.example.com/none.xml" },
                    new String[] { "" }, new String[] { "" }, new String[] { "podcast" }).build());
        }
        assertEquals(PlaylistStatus.SAVED, Audio125868_PlaylistManager.getStatus(app));
        Playlist expanded = Audio125868_PlaylistManager.getCurrentPlaylist();
        String[] types = app.getResources().getStringArray(R.array.Audio125868_track_types);
        assertEquals("podcast", types[types.length - 1]);
        // The last resource entry is the podcast, and the feed's episodes replace it: types.length
        // - 1 kept entries plus two episodes gives types.length + 1, so the second episode sits at
        // index types.length.
        assertEquals(types.length + 1, expanded.size());
        AudioItem episode = expanded.getItem(types.length);
        assertEquals("Episode 2: E", episode.title);
        assertEquals("A one-second 660 Hz tone.", episode.description);
        assertEquals("http://media.example.com/audio/episode2.wav", episode.uri);
        assertTrue(episode.isCacheable() && expanded.getItem(0).isAsset());
        assertEquals("Audio125868", expanded.folder);
        // The playlist takes its title from the feed, not from the resource arrays.
        assertEquals("Mivorio Tone Podcast", expanded.title);

        Audio125868_PlaylistManager.setCurrentPlaylist(null);
        assertLoad(intent("LOAD"), "PLAYLIST_LOADED null", PlaylistStatus.FRESH);
        Playlist loaded = Audio125868_PlaylistManager.getCurrentPlaylist();
        // Creator, image and episode descriptions from the feed survive a save and a load.
        assertTrue(loaded.matches(expanded));
        assertEquals("Mivorio", loaded.creator);
        assertEquals("http://podcast.example.com/cover.png", loaded.image);
        assertEquals("A one-second 660 Hz tone.", loaded.getItem(types.length).description);
    }

    @Test
    public void expandWithoutAPlaylistFails() {
        // No current playlist is set, so there is nothing to expand.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(manager(), intent("EXPAND")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio125868_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelStopsTheWorkThatFollows() {
        Audio125868_PlaylistManager manager = manager();
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        // The one CANCEL stays in effect for both intents handled after it.
        assertEquals(List.of("ERROR CANCELLED_LOADING"), run(manager, intent("LOAD")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio125868_PlaylistManager.getStatus(app));
        // A playlist is supplied so that the expansion fails only because of the cancel, not with
        // ERROR_EXPANDING.
        Audio125868_PlaylistManager.setCurrentPlaylist(sample());
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), run(manager, intent("EXPAND")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio125868_PlaylistManager.getStatus(app));
    }

    @Test
    public void theAudio125870ManagerLoads() throws Exception {
        // Saved directly with PlaylistLoader, without a SAVE intent.
        new Playlist.PlaylistLoader(sample()).save(app, "Audio125870_playlist.json");
        Intent load = new Intent("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.action.LOAD")
                .putExtra(EXTRA + "FILENAME", "Audio125870_playlist.json");
        // The Audio125870 manager has its own action prefix and its own static status and
        // playlist.
        Robolectric.buildIntentService(Audio125870_PlaylistManager.class, load).create().get().onHandleIntent(load);
        assertEquals(PlaylistStatus.FRESH, Audio125870_PlaylistManager.getStatus(app));
        assertTrue(Audio125870_PlaylistManager.getPlaylist().matches(sample()));
    }
}
