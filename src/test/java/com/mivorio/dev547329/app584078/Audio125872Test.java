/*
 * Drives the Audio125872 screen under Robolectric through its jobs: opening, playback, shuffle and
 * repeat modes, track info lookups, setting a notification sound, sharing, refreshing and caching.
 * Each test acts through taps, context menu picks or menu clicks. It then drains queued services
 * with StartScreen.runServices, the background executor with background.runAll and the main looper
 * with idle or idleFor, and only then asserts. The constructor passes ScreenTest a lambda that
 * sets the current playlist of Audio125872_PlaylistManager to null. The lookup test and the
 * recreation test both go through the trackInfo helper.
 */
package com.mivorio.dev547329.app584078;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The screen jobs through Audio125872: its expandable list with a remote file and a stream that has no status page. */
@RunWith(RobolectricTestRunner.class)
public class Audio125872Test extends ScreenTest<Audio125872> {
    /**
     * URI of the remote row; the metadata shadow keys its tags on it, and the share and cache
     * checks compare against it.
     */
    static final String BELL = "http://media.example.com/audio/bell.wav";

    public Audio125872Test() {
        super(Audio125872.class, () -> Audio125872_PlaylistManager.setCurrentPlaylist(null));
    }

    /** The text of a view, or null when it is hidden. */
    static String text(View parent, int id) {
        // The cast throws if the id names a view that is not a TextView.
        TextView view = (TextView) parent.findViewById(id);
        // Any visibility other than VISIBLE reads as null, so INVISIBLE and GONE fields both count
        // as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Shows the track info of a row; Robolectric prepares a managed dialog only when it creates it, so the last one is dropped first. */
    View trackInfo(int row, int lookups) {
        screen.removeDialog(2);
        pick(row, R.string.audio_context_menu_track_info);
        // runAll returns how many background tasks it ran, and lookups is the count the caller
        // expects: 1 for a fresh lookup, 0 when the screen already knows the answer.
        assertEquals(lookups, background.runAll());
        shadowOf(getMainLooper()).idle();
        // Dialog 3 must not exist, so the lookup did not end in that other dialog.
        assertNull(shadowOf(screen).getDialogById(3));
        // The decor view is returned so that text can find the dialog's fields by id.
        return shadowOf(screen).getDialogById(2).getWindow().getDecorView();
    }

    @Test
    public void opensWithItsTitleAndTheExpandedList() {
        assertEquals("Audio 125872", screen.getTitle().toString());
        // The expanded list holds five rows: row 1 is the remote file and row 2 the stream without
        // a status page.
        assertEquals(5, rows().getAdapter().getItemCount());
        assertEquals("Bell", text(rows().getChildAt(1), R.id.row_title));
        assertEquals("Quiet Radio", text(rows().getChildAt(2), R.id.row_title));
        // Item 4 is read from the adapter, not from a laid-out child view.
        assertEquals("Episode 2: E", ((PlaylistAdapter) rows().getAdapter()).getItem(4).title);
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        rows().getChildAt(1).performClick();
        StartScreen.runServices();
        // 1150 ms of main-looper time lets playback run past one second, which the current time
        // shows as 0:01, against a total of 0:10.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1150));
        assertTrue(StartScreen.bound(AudioService.class).isPlaying());
        assertEquals("Bell", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:10", text(screen.getWindow().getDecorView(), R.id.time_total));
        // While playing, pause is shown and play is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() {
        // One tap turns shuffle on; one tap on repeat moves it to one track, as the assertion
        // below checks.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, StartScreen.bound(AudioService.class).getRepeatMode());
        // The menu then sets repeat to all tracks, and that value, not the tapped one, must
        // survive.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The screen is torn down and its pending services drained before a new launch reads the
        // kept modes.
        controller.pause().stop().destroy();
        StartScreen.runServices();

        screen = StartScreen.launch(Audio125872.class).get();
        // Invalidating and idling rebuilds the options menu, so its check marks reflect the modes
        // the new screen read.
        screen.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsRemoteTagsAndAStreamWithoutStatusIsAskedOnce() {
        // Only artist and year tags are given, so the album field stays hidden and the title shown
        // is the row's own.
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringer");
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Row 1 needs exactly one background lookup.
        View info = trackInfo(1, 1);
        assertEquals("Bell", text(info, R.id.title_text));
        assertEquals("Ringer", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(text(info, R.id.album_text));
        // The finished lookup is no longer pending, so a recreation does not look it up again.
        Bundle state = new Bundle();
        screen.onSaveInstanceState(state);
        assertFalse(state.containsKey("GettingTrackInfo"));

        // On the first pass a lookup runs (1 - 0 = 1); on the second 1 - 1 = 0, because the stream
        // found to have no status page is not asked again.
        for (int time = 0; time < 2; time++) {
            info = trackInfo(2, 1 - time);
            assertEquals("Quiet Radio", text(info, R.id.title_text));
            // No stream status is shown, only the description for a stream without a status page.
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("A live stream without a status page", text(info, R.id.description_text));
        }
    }

    void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package in the shadow
        // AppOpsManager: the test uses MODE_DEFAULT to make the screen ask and MODE_ALLOWED to let
        // it go on.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void notificationSoundAsksForWriteSettingsThenSetsTheSound() {
        // Mounted storage and a granted storage permission leave write settings as the only
        // permission to ask for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_DEFAULT);
        pick(0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Accepting the dialog makes the screen open the write settings page for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the app op now allowed, returning from settings with result code 0 lets the request
        // go on and start the service that sets the sound.
        shadowOf(screen).receiveResult(settings, 0, null);
        Intent set = shadowOf(app).peekNextStartedService();
        // The folder extra carries the screen's own name.
        assertEquals("Audio125872", set.getStringExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER"));
        StartScreen.runServices();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> sent.getAction().endsWith("SetRingtoneService.RINGTONE_SET")));

        // A live stream is refused before the service is started.
        pick(2, R.string.audio_context_menu_notification_sound);
        // The toast joins a fixed phrase with the notification sound string, and no service is
        // queued for the stream.
        assertEquals("Unable to set a live stream as " + screen.getString(R.string.notification_sound), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void shareSendsTheTrackFromTheContextMenuAndThePlayingTrackFromTheOptionsMenu() {
        pick(1, R.string.audio_context_menu_share);
        // A remote row is shared from the context menu as its title followed by its URI.
        assertEquals("Listening to Bell " + BELL, shared());
        // After 200 ms the first track is current, so the options menu shares it by title alone.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void refreshExpandsTheListAndTheListReloadsOnReturn() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh starts the EXPAND action and shows a progress bar as the refresh item's action
        // view.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertTrue(MenuItemCompat.getActionView(menuItem(R.id.refresh)) instanceof ProgressBar);
        StartScreen.runServices();
        // Once the service has run, the action view is cleared again.
        assertNull(MenuItemCompat.getActionView(menuItem(R.id.refresh)));

        // Stopping the screen and draining services must leave the playlist SAVED.
        controller.pause().stop();
        StartScreen.runServices();
        assertEquals(PlaylistStatus.SAVED, Audio125872_PlaylistManager.getStatus(screen));
        controller.restart().start().resume();
        // Coming back starts the LOAD action.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.LOAD"));
        // Earlier broadcasts are cleared, so only the one sent by this load can pass the check
        // below.
        shadowOf(app).clearBroadcastIntents();
        StartScreen.runServices();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> sent.getAction().endsWith("PLAYLIST_LOADED")));
        // The reloaded list has the same five rows as the expanded one.
        assertEquals(5, rows().getAdapter().getItemCount());
    }

    @Test
    public void cacheCancelAndDeleteFromTheContextMenu() {
        AudioCacheService cache = StartScreen.bound(AudioCacheService.class);
        pick(1, R.string.audio_context_menu_cache);
        StartScreen.runServices();
        assertTrue(cache.isCached(BELL));
        File file = new File(cache.getFilePath(BELL));
        // The cache path points at a file that really exists.
        assertTrue(file.exists());

        // The row is forced into DOWNLOADING so that the cancel entry applies to it.
        cache.setStatus(BELL, CacheItem.CacheState.DOWNLOADING);
        pick(1, R.string.audio_context_menu_cancel_download);
        // Cancel reaches FileDownloader as a started service with its CANCEL action.
        assertEquals("com.mivorio.dev547329.app584078.FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());

        pick(1, R.string.audio_context_menu_delete_download);
        // Both the background executor and the main looper are drained before the file and the
        // cache entry are checked.
        background.runAll();
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(BELL));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheStreamWithoutStatus() {
        trackInfo(2, 1);
        // The track title is read before recreation, and the new screen must show the same one.
        String title = text(screen.getWindow().getDecorView(), R.id.track_title);
        controller.recreate();
        screen = controller.get();
        StartScreen.runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Quiet Radio", text(info.getWindow().getDecorView(), R.id.title_text));
        // lastBadHtml still holds the URI of the stream that had no status page after the screen
        // is recreated.
        assertEquals("http://quiet.example.com:8000/stream", screen.lastBadHtml);
        assertEquals(title, text(screen.getWindow().getDecorView(), R.id.track_title));
    }
}
