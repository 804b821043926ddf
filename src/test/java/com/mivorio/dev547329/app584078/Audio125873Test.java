/*
 * Runs Audio125873 under Robolectric as the launcher starts it, covering its list, playback
 * controls, blinking time while paused, shuffle and repeat, track info for a remote file and a
 * live stream, the alarm sound, sharing and caching. Its list has four rows and no refresh item. A
 * fresh launch starts the first track within 200 ms of main-looper time. The helpers pick, rows,
 * item, shown, press, text, menuItem and shared come from ScreenTest, and trackInfo overrides the
 * version there. Tests drain services, the background executor and the looper before they assert.
 */
package com.mivorio.dev547329.app584078;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio125873 as the launcher starts it: list, controls, modes, track info, sounds, share, cache entries, saved state. */
@RunWith(RobolectricTestRunner.class)
public class Audio125873Test extends ScreenTest<Audio125873> {
    /**
     * URI of the remote row at index 2, used to key its metadata tags and to check the share and
     * cache results.
     */
    static final String BELL = "http://media.example.com/audio/bell.wav";

    public Audio125873Test() {
        super(Audio125873.class);
    }

    /** Shows the track info of a row once its lookup is done. */
    @Override
    Dialog trackInfo(int row) {
        // The lookup runs on the background executor and its result reaches the dialog only after
        // the main looper idles, so both steps are needed before dialog id 2 is read.
        pick(row, R.string.audio_context_menu_track_info);
        background.runAll();
        shadowOf(getMainLooper()).idle();
        return shadowOf(screen).getDialogById(2);
    }

    @Test
    public void opensWithItsTitleRowsAndControlsAndPlaysTheFirstTrack() {
        assertEquals("Audio 125873", screen.getTitle().toString());
        assertEquals(4, rows().getAdapter().getItemCount());
        // Row 2 is the remote file and item 3 the live stream.
        assertEquals("Bell", ((TextView) rows().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Example Radio", item(3).title);
        // Each of these five controls must be visible on open.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // A list built from its arrays has nothing to refresh.
        assertNull(menuItem(R.id.refresh));
        assertNotNull(menuItem(R.id.share));
        // Once the player is bound, a fresh launch plays the first track.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Tone A", shown(R.id.track_title));
        assertTrue(StartScreen.bound(AudioService.class).isPlaying());
    }

    @Test
    public void tappingARowPlaysItAndNextAndPreviousFollow() {
        // Row 1 is Tone B; 1150 ms of looper time shows 0:01 of its 0:10.
        rows().getChildAt(1).performClick();
        StartScreen.runServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1150));
        assertEquals("Tone B", shown(R.id.track_title));
        assertEquals("0:01", shown(R.id.time_current));
        assertEquals("0:10", shown(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Next moves from row 1 to row 2, and prev goes back to row 1.
        press(R.id.next, 200);
        assertEquals("Bell", shown(R.id.track_title));
        press(R.id.prev, 200);
        assertEquals("Tone B", shown(R.id.track_title));
    }

    @Test
    public void theTimeBlinksWhilePausedOnly() {
        View time = screen.findViewById(R.id.time_current);
        // The first track is playing before pause is pressed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        press(R.id.pause, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        boolean hidden = false;
        // While paused, the time view is checked four times at 500 ms steps, 2 s in all; a single
        // hidden check is enough, since the phase of the blink is not fixed.
        for (int i = 0; i < 4; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);

        press(R.id.play, 0);
        // After play, each of four checks over 2 s must find the time visible.
        for (int i = 0; i < 4; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossRecreation() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Each tap reports its new mode in a toast.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu then sets repeat to all tracks.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, StartScreen.bound(AudioService.class).getRepeatMode());

        // Here the modes must survive recreation of the same screen, not a new launch.
        controller.recreate();
        screen = controller.get();
        StartScreen.runServices();
        screen.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfARemoteFileLeavesTheTrackAndSurvivesRecreation() {
        // Title, artist and album tags for the remote file are all given.
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ring");
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        Dialog info = trackInfo(2);
        assertEquals("Ring", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertEquals("A remote file", text(info, R.id.description_text));
        // The tags are only shown: the row's item keeps its own title and gets no artist.
        assertEquals("Bell", item(2).title);
        assertNull(item(2).artist);

        controller.recreate();
        screen = controller.get();
        StartScreen.runServices();
        // After recreation the dialog is read back as the latest one and must still show the
        // album.
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Bells", text(info, R.id.album_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() {
        Dialog info = trackInfo(3);
        // For the stream, the title field puts the row title, a blank line and the stream's
        // current title.
        assertEquals("Example Radio\n\nMivorio Radio - Evening Tone", text(info, R.id.title_text));
        // The status text begins with the online state and the listener counts.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 1 (7 unique)\n"));
    }

    @Test
    public void alarmSoundAsksForStorageThenSetsTheTrack() {
        // Write settings is already allowed, so only the storage permission is asked for, with
        // request code 3.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(1, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted, then the result is replayed with request code 3, and the
        // service run sets a default alarm sound.
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        StartScreen.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTrackFromTheContextMenuAndTheCurrentTrackFromTheOptionsMenu() {
        pick(2, R.string.audio_context_menu_share);
        // The remote row is shared with its URI from the context menu; the options menu shares the
        // current first track by title.
        assertEquals("Listening to Bell " + BELL, shared());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void cacheThenDeleteFromTheContextMenu() {
        AudioCacheService cache = StartScreen.bound(AudioCacheService.class);
        // Caching the row and running services marks the URI cached.
        pick(2, R.string.audio_context_menu_cache);
        StartScreen.runServices();
        assertTrue(cache.isCached(BELL));

        pick(2, R.string.audio_context_menu_delete_download);
        // Delete work is drained on the executor and then the looper before the cache is checked.
        background.runAll();
        shadowOf(getMainLooper()).idle();
        assertFalse(cache.isCached(BELL));
    }
}
