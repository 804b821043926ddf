/*
 * Robolectric tests for Audio125880, started from its launcher entry through the ScreenTest
 * helpers. In this list a podcast entry is expanded into its feed's episodes, and the expanded
 * list can be saved and loaded by Audio125880_PlaylistManager. As in the other screen tests, each
 * action is followed by explicit runs of services, background tasks and the main looper before
 * asserting. The tests cover playback, mode persistence, track info tags and stream status,
 * setting sounds through the write settings and storage checks, sharing, refresh and reload, cache
 * actions and recreation.
 */
package com.mivorio.dev547329.app584078;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** Audio125880 through its launcher entry: each of its jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio125880Test extends ScreenTest<Audio125880> {
    /**
     * URL of the remote row. It keys both its registered tags and its cache entry.
     */
    static final String CHIME = "http://media.example.com/audio/chime.wav";

    public Audio125880Test() {
        // Besides the activity class, a hook is passed that sets Audio125880_PlaylistManager's
        // current playlist to null.
        super(Audio125880.class, () -> Audio125880_PlaylistManager.setCurrentPlaylist(null));
    }

    @Override
    String shared() {
        // getNextStartedActivity removes the intent it returns, so each call reads the share text
        // of the next share in order.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleTheExpandedListAndPlaysTheFirstTrack() {
        assertEquals("Audio 125880", screen.getTitle().toString());
        // The titles are joined with a trailing ";" after each one, so the five rows give the
        // string checked below.
        String titles = "";
        for (int i = 0; i < rows().getAdapter().getItemCount(); i++) {
            titles += item(i).title + ";";
        }
        // The podcast entry is replaced by the feed's episodes.
        assertEquals("Tone A;Chime;Example Radio;Episode 1: A;Episode 2: E;", titles);
        assertEquals("Tone A", player.getCurrentItem().title);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        rows().getChildAt(1).performClick();
        StartScreen.runServices();
        // 1150 ms shows as 0:01 against a total of 0:10. Next then moves from row 1 to row 2, the
        // stream.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1150));
        assertTrue(player.isPlaying());
        assertEquals("Chime", shown(R.id.track_title));
        assertEquals("0:01", shown(R.id.time_current));
        assertEquals("0:10", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        StartScreen.runServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Example Radio", player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() {
        // Each mode is checked right after its button, then the menu moves repeat from ONE_TRACK
        // to ALL_TRACKS.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The destroy and restart are followed by a menu rebuild, so the checked items reflect the
        // modes kept from before.
        controller.pause().stop().destroy();
        StartScreen.runServices();
        start();
        screen.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfARemoteFile() {
        // Any descriptor-backed source maps to "asset". The asset gets artist and year tags, and
        // only the remote file gets an album.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(CHIME, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        Dialog info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));

        // For the remote row the album comes from its tags. The artist stays empty because that
        // tag was registered only for the asset.
        info = trackInfo(1);
        assertEquals("Bells", text(info, R.id.album_text));
        assertNull(text(info, R.id.artist_text));

        // An asset that cannot be opened shows the track's own title and description.
        item(0).uri = "missing.wav";
        // With the row pointing at a file that does not exist, no tags are read, so neither an
        // artist nor a year can appear.
        info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndAHostWithoutOneIsNotAskedAgain() {
        Dialog info = trackInfo(2);
        // For a stream with a status page, the title gains the current song after a blank line,
        // and the status text begins with "Stream is online".
        assertEquals("Example Radio\n\nMivorio Radio - Evening Tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\n"));

        // A host without a status page is asked once.
        item(2).uri = "http://quiet.example.com:8000/stream";
        // The new host has no status page, so the status field is empty.
        assertNull(text(trackInfo(2), R.id.shoutcast_text));
        screen.removeDialog(2);
        pick(2, R.string.audio_context_menu_track_info);
        // A further pick of the same row queues no background task.
        assertEquals(0, background.runAll());
    }

    @Test
    public void setsASoundAfterWriteSettingsAndStorageButNotWithoutStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write settings left at the default mode, picking a ringtone first shows a dialog,
        // and its positive button opens the settings screen for a result.
        writeSettings(AppOpsManager.MODE_DEFAULT);
        pick(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Access and storage are granted before the settings result comes back, so that result
        // goes on to start the ringtone service with TYPE_RINGTONE.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_RINGTONE, shadowOf(app).peekNextStartedService()
                .getIntExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", 0));
        StartScreen.runServices();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> sent.getAction().endsWith("SetRingtoneService.RINGTONE_SET")));

        // With storage removed, the alarm pick only shows a toast naming the alarm sound, and no
        // service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void shareSendsTheRowFromTheContextMenuAndTheCurrentTrackFromTheOptionsMenu() {
        pick(1, R.string.audio_context_menu_share);
        // A remote track is shared with its URI.
        assertEquals("Listening to Chime " + CHIME, shared());
        // Album, artist and year follow the title, album first, each only when set.
        item(1).album = "Bells";
        item(1).year = "1999";
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Chime (Bells, 1999) " + CHIME, shared());
        // Once row 0 is playing, the options menu shares it. Only the prefix is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertTrue(shared().startsWith("Listening to Tone A"));
    }

    @Test
    public void refreshExpandsTheListAndTheListReloadsOnReturn() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh starts an EXPAND request and swaps the refresh item's action view for a progress
        // bar until the service work finishes.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertTrue(MenuItemCompat.getActionView(menuItem(R.id.refresh)) instanceof ProgressBar);
        StartScreen.runServices();
        assertNull(MenuItemCompat.getActionView(menuItem(R.id.refresh)));
        // After expansion there are 5 rows: three entries with the podcast replaced by two
        // episodes.
        assertEquals(5, rows().getAdapter().getItemCount());

        // Stopping the screen and running services leaves the playlist status SAVED. Resuming then
        // requests a LOAD.
        controller.pause().stop();
        StartScreen.runServices();
        assertEquals(PlaylistStatus.SAVED, Audio125880_PlaylistManager.getStatus(screen));
        controller.restart().start().resume();
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.LOAD"));
        // The row object is captured before the load, so the check below can tell it was replaced
        // by a new one built from the file.
        AudioItem before = item(4);
        StartScreen.runServices();
        // The rows now come from the saved file.
        assertNotSame(before, item(4));
        assertEquals("Episode 2: E", item(4).title);
    }

    @Test
    public void downloadRestartCancelAndDeleteFromTheContextMenu() {
        // Download-and-play both caches the file and makes row 1 the player's current item.
        pick(1, R.string.audio_context_menu_download_and_play);
        StartScreen.runServices();
        assertTrue(cache.isCached(CHIME));
        File file = new File(cache.getFilePath(CHIME));
        assertTrue(file.exists());
        assertEquals("Chime", player.getCurrentItem().title);

        // Progress 700 gives the restart something to reset to 0. The DOWNLOADING state is what
        // makes cancel send CANCEL to the downloader.
        cache.setProgress(CHIME, 700);
        pick(1, R.string.audio_context_menu_restart);
        assertEquals(0, cache.getItem(CHIME).progress);

        cache.setStatus(CHIME, CacheItem.CacheState.DOWNLOADING);
        pick(1, R.string.audio_context_menu_cancel_download);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev547329.app584078.FileDownloader.action.CANCEL", cancel.getAction());

        pick(1, R.string.audio_context_menu_delete_download);
        // Delete runs in the background, and the looper idle delivers its outcome before the file
        // and cache checks.
        background.runAll();
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(CHIME));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheTrackTitle() {
        // Row 0 is playing before the dialog opens, so the title captured before recreation is
        // Tone A.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        trackInfo(1);
        String title = shown(R.id.track_title);
        controller.recreate();
        // The recreated activity replaces screen. The track info dialog for row 1 must still be
        // showing, and the same track title must be shown.
        screen = controller.get();
        StartScreen.runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Tone A", title);
        assertEquals(title, shown(R.id.track_title));
    }
}
