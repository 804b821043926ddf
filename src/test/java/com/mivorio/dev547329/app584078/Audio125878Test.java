/*
 * Drives the Audio125878 screen under Robolectric through the ScreenTest base, with a callback
 * that clears Audio125878_PlaylistManager's current playlist. The five rows mix a bundled asset, a
 * remote file, a live stream and two feed episodes. Tests fetch the bound AudioService and
 * AudioCacheService with StartScreen.bound and act through clicks, press, context-menu picks and
 * menu items. They then run services, background tasks and the main looper before asserting.
 * runAndAnswers checks which broadcast a service sends back. The track-info dialog uses id 2 and
 * its lookup dialog id 3.
 */
package com.mivorio.dev547329.app584078;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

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
import java.util.ArrayList;
import java.util.List;

/** Audio125878: list, controls, modes, share, refresh, cache entries, track info through its helper classes, saved state. */
@RunWith(RobolectricTestRunner.class)
public class Audio125878Test extends ScreenTest<Audio125878> {
    /**
     * URI of the second row; the metadata and cache checks are keyed by it.
     */
    static final String CHIME = "http://media.example.com/audio/chime.wav";

    public Audio125878Test() {
        // Passes the screen class and a callback that sets the manager's current playlist to null.
        super(Audio125878.class, () -> Audio125878_PlaylistManager.setCurrentPlaylist(null));
    }

    /** Runs the services started and tells whether one answered with the broadcast given. */
    boolean runAndAnswers(String action) {
        // Earlier broadcasts are cleared first, so a match can only come from services run in this
        // call. The action is matched by suffix.
        shadowOf(app).clearBroadcastIntents();
        StartScreen.runServices();
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> sent.getAction().endsWith(action));
    }

    @Test
    public void opensWithItsTitleTheExpandedListAndControls() {
        assertEquals("Audio 125878", screen.getTitle().toString());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows().getAdapter().getItemCount(); i++) {
            titles.add(item(i).title);
        }
        // The feed entry is expanded into its two episodes after the live stream row, which gives
        // five rows in this order.
        assertEquals(List.of("Tone A", "Chime", "Example Radio", "Episode 1: A", "Episode 2: E"), titles);
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        // Takes the bound service rather than an inherited field, so the asserts see the instance
        // the screen talks to.
        AudioService player = StartScreen.bound(AudioService.class);
        rows().getChildAt(1).performClick();
        StartScreen.runServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1150));
        assertTrue(player.isPlaying());
        assertEquals("Chime", shown(R.id.track_title));
        assertEquals("0:01", shown(R.id.time_current));
        assertEquals("0:10", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        press(R.id.pause, 0);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // From the second row, next goes to the live stream and previous comes back to the remote
        // file.
        press(R.id.next, 200);
        assertEquals("Example Radio", shown(R.id.track_title));
        press(R.id.prev, 200);
        assertEquals("Chime", shown(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would; 5000 ms of progress puts the player at 5000 and
        // the label at 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals("0:05", shown(R.id.time_current));
        assertEquals(5000, player.getPosition());
    }

    @Test
    public void pauseAndStopFromTheContextMenuOfThePlayingRow() {
        AudioService player = StartScreen.bound(AudioService.class);
        // The first row must be playing before its context menu offers pause and stop.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        pick(0, R.string.audio_context_menu_pause);
        StartScreen.runServices();
        assertTrue(player.isPaused());
        pick(0, R.string.audio_context_menu_stop);
        StartScreen.runServices();
        assertTrue(player.isStopped());
        // Stopping clears the track title to the empty string.
        assertEquals("", shown(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Two repeat clicks reach ALL_TRACKS. The menu then picks single, and that choice must
        // survive the relaunch.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, StartScreen.bound(AudioService.class).getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        StartScreen.runServices();

        // Relaunches a fresh activity and reassigns screen, because the old one was destroyed.
        screen = StartScreen.launch(Audio125878.class).get();
        screen.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheRowAndThePlayingTrack() {
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Chime " + CHIME, shared());
        shadowOf(screen).clickMenuItem(R.id.share);
        // No idle is needed here: the options-menu share already sends the first track, with its
        // title alone.
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void refreshExpandsTheListAndTheSavedListReloadsOnReturn() {
        // Refresh starts the EXPAND action and shows a ProgressBar in the refresh item until the
        // services have run.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertTrue(MenuItemCompat.getActionView(menuItem(R.id.refresh)) instanceof ProgressBar);
        StartScreen.runServices();
        assertNull(MenuItemCompat.getActionView(menuItem(R.id.refresh)));
        assertEquals(5, rows().getAdapter().getItemCount());

        // Stopping saves the playlist. Resuming starts LOAD, and the PLAYLIST_LOADED reply
        // confirms the list came back with its five rows.
        controller.pause().stop();
        StartScreen.runServices();
        assertEquals(PlaylistStatus.SAVED, Audio125878_PlaylistManager.readStatus(screen));
        controller.restart().start().resume();
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.LOAD"));
        assertTrue(runAndAnswers("PLAYLIST_LOADED"));
        assertEquals("Episode 2: E", item(4).title);
    }

    @Test
    public void downloadRestartCancelAndDeleteFromTheContextMenu() {
        AudioCacheService cache = StartScreen.bound(AudioCacheService.class);
        // The cache entry downloads the file through the bound cache service.
        pick(1, R.string.audio_context_menu_cache);
        StartScreen.runServices();
        assertTrue(cache.isCached(CHIME));
        File file = new File(cache.getFilePath(CHIME));
        assertTrue(file.exists());

        // Progress is set to 700 so the restart entry visibly resets it to zero.
        cache.setProgress(CHIME, 700);
        pick(1, R.string.audio_context_menu_restart);
        assertEquals(0, cache.getItem(CHIME).progress);

        // The DOWNLOADING status makes the cancel entry available; it sends FileDownloader's
        // CANCEL action.
        cache.setStatus(CHIME, CacheItem.CacheState.DOWNLOADING);
        pick(1, R.string.audio_context_menu_cancel_download);
        assertTrue(shadowOf(app).getNextStartedService().getAction().endsWith("FileDownloader.action.CANCEL"));

        pick(1, R.string.audio_context_menu_delete_download);
        // The deletion finishes in background work, which finishTasks drives before the file and
        // entry checks.
        finishTasks();
        assertFalse(file.exists());
        assertFalse(cache.isCached(CHIME));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfARemoteFile() {
        // Every file-descriptor source is keyed as "asset". The bundled row gets title, artist and
        // year tags, and the remote row gets only an album.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(CHIME, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        Dialog info = trackInfo(0);
        // The listener shows the track's own title, not the title tag.
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));

        info = trackInfo(1);
        // The remote row has no title tag, so its own title is shown and its artist stays empty.
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndAHostWithoutOneIsNotAskedAgain() {
        // The live stream row shows its own title, a blank line and the stream title. The status
        // text starts with the online line and the listener counts reported for the host.
        Dialog info = trackInfo(2);
        assertEquals("Example Radio\n\nMivorio Radio - Evening Tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 1 (7 unique)\n"));

        // Points the row at a host with no status page. On the first pass background.runAll
        // reports 1 and on the second 0, so the host is asked only once.
        item(2).uri = "http://quiet.example.com:8000/stream";
        for (int time = 0; time < 2; time++) {
            screen.removeDialog(2);
            pick(2, R.string.audio_context_menu_track_info);
            assertEquals(1 - time, background.runAll());
            shadowOf(getMainLooper()).idle();
            info = shadowOf(screen).getDialogById(2);
            assertEquals("Example Radio", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
        }
        // The screen keeps the URI whose status page could not be read; that is what stops the
        // second request.
        assertEquals("http://quiet.example.com:8000/stream", screen.lastBadHtml);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTrackItselfAndCancellingStopsTheLookup() {
        // A missing asset yields no tags, so the dialog falls back to the row's title and
        // description.
        item(0).uri = "missing.wav";
        Dialog info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));

        // Removes the old info dialog, opens a lookup for the second row and cancels its dialog 3
        // before the background work runs. Once the tasks finish, neither dialog is left, so the
        // cancel also stopped the info dialog from appearing.
        screen.removeDialog(2);
        pick(1, R.string.audio_context_menu_track_info);
        shadowOf(screen).getDialogById(3).cancel();
        finishTasks();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void setsASoundFromAnAssetButNotFromALiveStream() {
        // Grants write-settings directly on the shadow AppOpsManager for this process's uid and
        // package, and grants storage too, so the alarm pick starts the service with no dialog.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(0, R.string.audio_context_menu_alarm_sound);
        Intent set = shadowOf(app).peekNextStartedService();
        String extra = "com.mivorio.dev547329.app584078.SetRingtoneService.";
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(extra + "RINGTONE_TYPE", 0));
        // The folder extra is the screen's simple class name.
        assertEquals("Audio125878", set.getStringExtra(extra + "AUDIO_FOLDER"));
        assertTrue(runAndAnswers("SetRingtoneService.RINGTONE_SET"));

        // The live stream row cannot be set as a sound: a toast names the notification sound, and
        // no further service is started.
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheTrackTitle() {
        // Opens the live row's info and finishes its lookup before recreate, so the restored
        // dialog is the complete one.
        pick(2, R.string.audio_context_menu_track_info);
        finishTasks();
        String title = shown(R.id.track_title);
        controller.recreate();
        screen = controller.get();
        StartScreen.runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Only the start of the title is checked, because the stream title follows the row's own.
        assertTrue(text(info, R.id.title_text).startsWith("Example Radio"));
        assertEquals(title, shown(R.id.track_title));
    }
}
