/*
 * Drives AudioService and its SoundboardService subclass by calling onStartCommand directly with
 * the actions each service names, then advances Robolectric's main looper so the shadow media
 * player can prepare, play and complete tracks. Every test shares one three-track playlist, an
 * asset and two remote files, built in setUp, and a bound AudioCacheService obtained in start.
 * Results are read from the service's getters, the shared Playlist object, the foreground
 * notification and the broadcasts the service sends. sent and states filter those broadcasts by
 * action, and states also marks how many have been consumed, so later checks see only new ones.
 */
package com.mivorio.dev547329.app584078;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService and SoundboardService through their intents, on Robolectric's media player. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by actions, extras and broadcasts: sent builds broadcast actions as P +
     * "broadcast." + name and extras as P + "extra." + name.
     */
    private static final String P = "com.mivorio.dev547329.app584078.";
    /**
     * Soundboard actions are fixed strings, while AudioService's actions are fetched from the
     * service's get...Action methods.
     */
    private static final String SOUND = P + "soundboard.action.";

    private Playlist playlist;
    private AudioCacheService cache;
    /**
     * Count of broadcasts already consumed by states. sent skips everything before this index, so
     * sent alone never consumes, and each states call hides earlier broadcasts from the next
     * check.
     */
    private int broadcastsSeen;

    @Before
    public void setUp() {
        // Every source is a 10 s track that takes 100 ms to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // With a 100 ms prepare and a 10000 ms length, idle(100) after a play reaches Playing, and
        // each further millisecond idled moves the position by one.
        playlist = new Playlist();
        // The folder matters for asset items: reportsATrackThatCannotBeOpened changes only this
        // value, and that is enough to make the asset at index 0 unopenable.
        playlist.folder = "Audio125868";
        playlist.add(new AudioItem("Tone A", null, "tone_a.wav", AudioItem.Source.ASSET));
        playlist.add(new AudioItem("Song B", null, "http://media.example.com/audio/b.wav", AudioItem.Source.REMOTE));
        playlist.add(new AudioItem("Song C", null, "http://media.example.com/audio/c.wav", AudioItem.Source.REMOTE));
    }

    private <T extends AudioService> T start(Class<T> type) {
        // Kept in cache so that a test can seed entries for the playlist's URIs.
        cache = TestServices.bind(AudioCacheService.class);
        T service = Robolectric.buildService(type).create().get();
        // The service plays from this same Playlist instance, so its index and state changes can
        // be checked on playlist.
        service.setPlaylist(playlist);
        return service;
    }

    private static void send(AudioService service, Intent intent) {
        // Handles the action at once on the test thread, without startService; only asynchronous
        // work such as preparing or completing needs idle.
        service.onStartCommand(intent, 0, 1);
    }

    private static void play(AudioService service, int index) {
        // The track index travels in an extra. Playing the index that is already loaded resumes it
        // in AudioService, but SoundboardService starts it over from 0.
        send(service, new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs the shadow player's prepare and
        // completion callbacks that fall due within that time; idle(0) runs only what is already
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Values of one extra in the broadcasts of one action sent since the last call. */
    private List<Object> sent(String action, String extra) {
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<Object> values = new ArrayList<>();
        // Every matching broadcast must carry CATEGORY_DEFAULT or the helper's assertion fails. A
        // broadcast without extras adds null, so the list still has one entry per broadcast.
        for (Intent intent : all.subList(broadcastsSeen, all.size())) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                values.add(intent.getExtras() != null ? intent.getExtras().get(P + "extra." + extra) : null);
            }
        }
        return values;
    }

    private List<Object> states() {
        List<Object> states = sent("STATE_CHANGED", "STATE");
        // Marks every broadcast so far as seen, including those of other actions such as
        // POSITION_CHANGED, so none of them reaches a later sent call.
        broadcastsSeen = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        return states;
    }

    @Test
    public void playsAnAssetTrackOfItsPlaylist() {
        AudioService service = start(AudioService.class);
        assertTrue(service.isStopped());
        play(service, 0);
        assertEquals("Tone A", service.getNowPlayingText());
        // The duration is -1 until the 100 ms preparation finishes, and the media info's 10000
        // after it.
        assertEquals(-1, service.getDuration());
        idle(100);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying() && service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals(10000, service.getDuration());
        assertSame(playlist, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Tone A (playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
    }

    @Test
    public void pausesResumesSeeksSkipsRewindsAndStops() {
        AudioService service = start(AudioService.class);
        play(service, 0);
        // 100 ms to prepare plus 2000 ms of playback, so the pause lands at position 2000; the
        // following idle(1000) shows that a paused player does not advance.
        idle(2100);
        send(service, new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        idle(1000);
        assertEquals(2000, service.getPosition());
        // Playing the loaded track again resumes it where it was
        play(service, 0);
        idle(500);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        // Playback resumes at 2000 with no new preparation, so 500 ms later the position is 2500.
        assertEquals(2500, service.getPosition());
        service.seekTo(6000);
        idle(0);
        // The seek reports its target in a POSITION_CHANGED broadcast and sends no state change,
        // as the next states call shows only the skip's Preparing and Playing.
        assertEquals(List.of(6000), sent("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(6000, service.getPosition());

        send(service, new Intent(service.getSkipAction()));
        idle(100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isStreaming());
        assertEquals("Song B", service.getCurrentItem().title);
        send(service, new Intent(service.getRewindAction()));
        idle(100);
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(service.isStreaming());

        send(service, new Intent(service.getStopAction()));
        // No states call followed the rewind, so the rewind's Preparing and Playing come before
        // the stop's Stopped.
        assertEquals(List.of("Preparing", "Playing", "Stopped"), states());
        assertFalse(service.hasTrack());
        // Stopping sets the current item to the shared empty instance but keeps the playlist.
        assertSame(AudioItem.empty(), service.getCurrentItem());
        assertSame(playlist, service.getPlaylist());
    }

    @Test
    public void followsTheRepeatModeAtTheEndOfATrack() {
        AudioService service = start(AudioService.class);
        play(service, 1);
        // 10200 ms: 100 to prepare index 1, 10000 to play it, then 100 to prepare index 2, which
        // is playing by the end.
        idle(10200);
        assertEquals("OFF moves on", 2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Index 2 started playing at 10200 and ends at 20200, exactly at the end of this idle;
        // with OFF, the end of the last track stops the service.
        idle(10000);
        assertTrue("OFF stops after the last track", service.isStopped());
        assertSame(playlist, service.getPlaylist());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(service, 2);
        // Same timing as above: index 2 ends, and ALL_TRACKS wraps to index 0, which plays after
        // its own 100 ms preparation.
        idle(10200);
        assertEquals("ALL_TRACKS wraps", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Discards the broadcasts so far, so that only the repeat of index 0 is counted below.
        states();
        // Index 0 began playing at the end of the previous idle, so this idle covers its 10000 ms
        // plus the 100 ms to prepare it again.
        idle(10200);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), states());
    }

    @Test
    public void pausesWhileAnotherAppHoldsAudioFocus() {
        AudioService service = start(AudioService.class);
        play(service, 0);
        idle(100);
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        // Calls the service's focus listener directly in place of another app: a transient loss
        // pauses playback, and regaining focus resumes it.
        service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // An explicit pause gives focus up
        send(service, new Intent(service.getPauseAction()));
        assertEquals(AudioService.FocusState.UNFOCUSED, service.focusState);
    }

    @Test
    public void reportsATrackThatCannotBeOpened() {
        playlist.folder = "Missing";
        AudioService service = start(AudioService.class);
        play(service, 0);
        // Opening fails within the play command itself, so the error and Stopped arrive without
        // any idling.
        assertEquals(List.of("Cannot play Tone A"), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(List.of("Stopped"), states());
    }

    @Test
    public void soundboardAnswersEachAction() {
        SoundboardService service = start(SoundboardService.class);
        play(service, 0);
        idle(3000);
        assertTrue(service.isPlaying());
        // Both the Preparing and the Playing broadcast carry this extra, each with the value 2 for
        // the soundboard.
        assertEquals(List.of(2, 2), sent("STATE_CHANGED", "PLAYER_TYPE"));
        // Played again while playing, the sound starts over
        play(service, 0);
        idle(0);
        // A second play of the playing sound seeks back to 0; idle(0) lets that take effect before
        // the position is read.
        assertEquals(0, service.getPosition());
        send(service, new Intent(SOUND + "PAUSE"));
        assertTrue(service.isPaused());
        // Each conditional action is sent while its condition holds, so both of them change the
        // state.
        send(service, new Intent(SOUND + "PLAY_IF_PAUSED"));
        assertTrue(service.isPlaying());
        send(service, new Intent(SOUND + "PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());
        send(service, new Intent(SOUND + "SKIP"));
        assertEquals(1, playlist.getCurrentIndex());
        send(service, new Intent(SOUND + "REWIND"));
        assertEquals(0, playlist.getCurrentIndex());
        // The URL action carries its address as the intent's data, not as an extra, and plays it
        // as a stream; the now-playing text becomes the last path segment.
        send(service, new Intent(SOUND + "URL", Uri.parse("http://media.example.com/audio/d.wav")));
        idle(100);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("d.wav", service.getNowPlayingText());
        send(service, new Intent(SOUND + "STOP"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playsACachedTrackFromItsFileWhenADownloadAsksForAutoplay() throws Exception {
        AudioService service = start(AudioService.class);
        // The URI of index 2. The cache is seeded by hand with an existing empty file and marked
        // complete, so a download request finds the track already held.
        String url = playlist.getUri(2);
        File file = new File(cache.createFilePath(url));
        file.getParentFile().mkdirs();
        file.createNewFile();
        cache.setFilePath(url, file.getPath());
        cache.setComplete(url, true);
        // Consumes earlier broadcasts, so only the autoplay playback is counted below.
        states();
        // Asking the cache for a track it already holds answers ALREADY_IN_CACHE with AUTOPLAY
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true), 0, 1);
        idle(100);
        // The cache's autoplay answer selects the matching track in the service's playlist and
        // plays it from the local file, which is why the service is not streaming.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(List.of("Preparing", "Playing"), states());
    }
}
