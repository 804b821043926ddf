/*
 * Exercises Audio125874, a three-row list started from its launcher entry, through playback,
 * seeking, shuffle and repeat, and track info for an asset, a remote file and streams. It also
 * covers setting a ringtone, sharing and the download entries of the context menu. It relies on
 * the ScreenTest helpers player, cache, runServices, idle, start, finishTasks and writeSettings.
 * It overrides shared so that a share is read from the next started activity. Each test triggers
 * work through taps or menu picks, then drains services and the looper before asserting.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Audio125874 from its launcher entry: each of its jobs (a list built from its arrays has no refresh). */
@RunWith(RobolectricTestRunner.class)
public class Audio125874Test extends ScreenTest<Audio125874> {
    /**
     * Package prefix for the action and extra names checked below.
     */
    static final String P = "com.mivorio.dev547329.app584078.";
    /**
     * URI of the remote row at index 1.
     */
    static final String CHIME = "http://media.example.com/audio/chime.wav";

    public Audio125874Test() {
        super(Audio125874.class);
    }

    @Override
    String shared() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each share is read
        // once and the next call sees the later share.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleRowsAndControlsAndPlaysTheFirstTrack() {
        assertEquals("Audio 125874", screen.getTitle().toString());
        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals("Quiet Radio", ((TextView) rows().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());
        assertNull(menuItem(R.id.refresh));
        // After 200 ms of looper time a fresh launch is playing the first track.
        idle(200);
        assertTrue(player.isPlaying());
        assertEquals("Tone A", shown(R.id.track_title));

        // Launched afresh while the player plays another of its tracks, the screen leaves it playing.
        rows().getChildAt(1).performClick();
        runServices();
        // The old screen is torn down and a new one built straight away; after 200 ms the player
        // still plays Chime, so the launch did not restart the first track.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(Audio125874.class).setup();
        runServices();
        idle(200);
        assertEquals("Chime", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    void press(int id) {
        // Clicks the view, drains services, then advances the looper 200 ms so that the controls
        // show the result.
        screen.findViewById(id).performClick();
        runServices();
        idle(200);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        rows().getChildAt(1).performClick();
        runServices();
        // 1150 ms of looper time puts playback past one second, shown as 0:01.
        idle(1150);
        assertEquals("Chime", shown(R.id.track_title));
        assertEquals("0:01", shown(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Pause leaves the player paused and shows play.
        press(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next goes from Chime to Quiet Radio, and prev comes back.
        press(R.id.next);
        assertEquals("Quiet Radio", shown(R.id.track_title));
        press(R.id.prev);
        assertEquals("Chime", shown(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener directly with progress 5000 and fromUser true seeks the player to
        // 5000 ms, which the time shows as 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        idle(0);
        assertEquals(5000, player.getPosition());
        assertEquals("0:05", shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() {
        // Shuffle is tapped on, turned off by the menu and tapped on again, so it ends on.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Two repeat taps give all tracks; the menu then sets one track, the value that must
        // survive.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // The screen is torn down and services drained before start launches it again.
        controller.pause().stop().destroy();
        runServices();

        start();
        // Rebuilding the menu makes its check marks show the modes that were read back.
        screen.invalidateOptionsMenu();
        idle(0);
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfARemoteFile() {
        // Every file-descriptor source is keyed as "asset" in the metadata shadow, so row 0's tags
        // can be registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(CHIME, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        // Row 0 shows the title and artist tags of the asset.
        Dialog info = trackInfo(0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));

        info = trackInfo(1);
        // Without a title tag the track's own title is shown.
        assertEquals("Chime", text(info, R.id.title_text));
        // Only an album tag is given for Chime, so the artist field stays hidden.
        assertEquals("Bells", text(info, R.id.album_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void aStreamShowsItsStatusAndOneWithoutAStatusPageIsNotAskedAgain() {
        AudioItem live = ((PlaylistAdapter) rows().getAdapter()).getItem(2);
        // The stream's own URI is saved, swapped for one with a status page for the first lookup,
        // then put back.
        String quiet = live.uri;
        live.uri = "http://radio.example.com:8000/stream";
        Dialog info = trackInfo(2);
        // The title field joins the row title and the stream's current title with a blank line.
        assertEquals("Quiet Radio\n\nMivorio Radio - Evening Tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\n"));
        live.uri = quiet;
        // The restored URI has no status page: the first pass expects 1 lookup and the second 1 -
        // 1 = 0.
        for (int time = 0; time < 2; time++) {
            // Dialog 2 is removed so that each pass creates it anew.
            screen.removeDialog(2);
            pick(2, R.string.audio_context_menu_track_info);
            assertEquals(1 - time, background.runAll());
            idle(0);
            info = shadowOf(screen).getDialogById(2);
            assertEquals("Quiet Radio", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("A live stream without a status page", text(info, R.id.description_text));
        }
    }

    @Test
    public void setsARingtoneAfterAskingForWriteSettingsAndStorage() {
        // Storage is mounted and write settings not yet allowed, so write settings is asked for
        // first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_DEFAULT);
        pick(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the app op allowed moves on to the storage permission
        // request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is replayed with the request's own code; the queued service carries the
        // ringtone type.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(RingtoneManager.TYPE_RINGTONE, shadowOf(app).peekNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // Running the service must broadcast that the ringtone was set.
        runServices();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> (P + "SetRingtoneService.RINGTONE_SET").equals(sent.getAction())));
    }

    @Test
    public void shareSendsTheRowFromTheContextMenuAndTheCurrentTrackFromTheOptionsMenu() {
        pick(1, R.string.audio_context_menu_share);
        // A remote track is shared with its URI.
        assertEquals("Listening to Chime " + CHIME, shared());
        idle(200);
        shadowOf(screen).clickMenuItem(R.id.share);
        // After 200 ms the current track is Tone A, which the options menu shares by title alone.
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void downloadAndPlayRestartCancelAndDeleteFromTheContextMenu() {
        // Download and play caches the file and, after 200 ms, plays it.
        pick(1, R.string.audio_context_menu_download_and_play);
        runServices();
        assertTrue(cache.isCached(CHIME));
        File file = new File(cache.getFilePath(CHIME));
        assertTrue(file.exists());
        idle(200);
        assertEquals("Chime", shown(R.id.track_title));

        // Progress is set to 700 so that restart has something to reset, and it must read 0
        // afterwards.
        cache.setProgress(CHIME, 700);
        pick(1, R.string.audio_context_menu_restart);
        assertEquals(0, cache.getItem(CHIME).progress);

        // The row is forced into DOWNLOADING so that the cancel entry applies to it.
        cache.setStatus(CHIME, CacheItem.CacheState.DOWNLOADING);
        pick(1, R.string.audio_context_menu_cancel_download);
        assertEquals(P + "FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());

        pick(1, R.string.audio_context_menu_delete_download);
        // finishTasks drains the delete work before the file and the cache entry are checked.
        finishTasks();
        assertFalse(file.exists());
        assertFalse(cache.isCached(CHIME));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheTrackTitle() {
        // The first track starts before the dialog is opened and the screen recreated.
        idle(200);
        trackInfo(2);
        controller.recreate();
        screen = controller.get();
        runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Quiet Radio", text(info, R.id.title_text));
        // The title is still Tone A after recreation.
        assertEquals("Tone A", shown(R.id.track_title));
        // A recreated screen does not start the first track again.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
