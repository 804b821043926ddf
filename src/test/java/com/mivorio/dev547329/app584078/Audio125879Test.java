/*
 * Robolectric tests that drive Audio125879 from its launcher entry through the screen, player,
 * cache and helpers it inherits from ScreenTest. The rows are a bundled asset, a remote file and a
 * live stream. Each test acts on the screen, then runs whatever that action queued before it
 * asserts: started services through StartScreen.runServices(), background tasks through
 * background.runAll(), and posted work by idling the main looper. The tests cover playback
 * controls, shuffle and repeat surviving a restart, track info tags, the alarm sound permission
 * flow, sharing, cache actions and recreation.
 */
package com.mivorio.dev547329.app584078;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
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
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Audio125879 from its launcher entry: an asset, a remote file and a stream whose host has no status page. */
@RunWith(RobolectricTestRunner.class)
public class Audio125879Test extends ScreenTest<Audio125879> {
    /**
     * URL of the remote row. It is the key under which metadata is registered for the shadow
     * retriever, and the key that the cache assertions look up.
     */
    static final String BELL = "http://media.example.com/audio/bell.wav";

    public Audio125879Test() {
        // The activity class tells ScreenTest which screen to launch for each test.
        super(Audio125879.class);
    }

    /** Shows the track info of a row after the given number of background lookups; Robolectric prepares a managed dialog only when it creates it. */
    Dialog trackInfo(int row, int lookups) {
        // Dropping dialog 2 forces the next pick to create it again, so each call is prepared for
        // the row just picked and not for an earlier one.
        screen.removeDialog(2);
        pick(row, R.string.audio_context_menu_track_info);
        // runAll() returns how many background tasks ran, so the caller pins down exactly how many
        // lookups this row caused. A value of 0 means nothing was queued.
        assertEquals(lookups, background.runAll());
        shadowOf(getMainLooper()).idle();
        // Only dialog 2 may come out of the track info pick, so a dialog with id 3 must not exist
        // here.
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    @Test
    public void opensWithItsTitleRowsAndControlsAndPlaysTheFirstTrack() {
        assertEquals("Audio 125879", screen.getTitle().toString());
        // Three rows, one per entry of the list's arrays. Row 2 is the stream.
        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals("Quiet Radio", ((TextView) rows().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        // Each playback control, the two mode indicators and the seek bar must be visible before
        // anything plays.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // A list built from its arrays alone has nothing to refresh.
        assertNull(menuItem(R.id.refresh));
        // Playback of row 0 only shows as started once 200 ms of looper time have passed.
        idle(200);
        assertTrue(player.isPlaying());
        assertEquals("Tone A", shown(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        rows().getChildAt(1).performClick();
        // The tap starts service work that only runs when the test runs it, so the player state is
        // checked afterwards.
        StartScreen.runServices();
        // With 1150 ms elapsed, the current time shows whole seconds as 0:01. The 10-second track
        // shows a total of 0:10.
        idle(1150);
        assertTrue(player.isPlaying());
        assertEquals("Bell", shown(R.id.track_title));
        assertEquals("0:01", shown(R.id.time_current));
        assertEquals("0:10", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Pause turns the visible control back to play. Prev then returns from row 1 to row 0.
        screen.findViewById(R.id.pause).performClick();
        StartScreen.runServices();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.prev).performClick();
        StartScreen.runServices();
        idle(200);
        assertEquals("Tone A", shown(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true and 5000 ms, as a drag would report it. The
        // player seeks there, and the label shows 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(5000, player.getPosition());
        assertEquals("0:05", shown(R.id.time_current));

        // The context menu stops only the current track of the list the player runs.
        pick(0, R.string.audio_context_menu_stop);
        StartScreen.runServices();
        assertTrue(player.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        // One click on each indicator moves shuffle to SHUFFLE and repeat to ONE_TRACK. The menu
        // then switches repeat to all tracks before the restart.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The full teardown, followed by running services, lets the modes be stored before start()
        // builds a fresh screen.
        controller.pause().stop().destroy();
        StartScreen.runServices();

        start();
        // The menu is rebuilt and the looper idled so the checked states come from the stored
        // modes.
        screen.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTagsAndAStreamWithoutStatusIsAskedOnce() {
        // Every data source opened from a file descriptor is mapped to the key "asset", so tags
        // for the bundled file can be registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ding");
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The asset row needs one lookup. It has an artist tag but no title tag.
        Dialog info = trackInfo(0, 1);
        // No title tag: the track's own title.
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));

        // The remote row also needs one lookup. No album tag is registered for it, so the album
        // field stays empty.
        info = trackInfo(1, 1);
        assertEquals("Ding", text(info, R.id.title_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(text(info, R.id.album_text));

        // The stream row is opened twice. The first pass expects 1 lookup and the second expects 1
        // - 1 = 0, because its host is not asked again. lastBadHtml still holds the stream URL on
        // both passes.
        for (int time = 0; time < 2; time++) {
            info = trackInfo(2, 1 - time);
            assertEquals("Quiet Radio", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("http://quiet.example.com:8000/stream", screen.lastBadHtml);
        }
    }

    @Test
    public void alarmSoundAsksForStoragePermissionThenSetsTheSound() {
        // Write-settings access is already granted, so the flow goes straight to the storage
        // permission request.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(0, R.string.audio_context_menu_alarm_sound);
        // The request uses code 3 and asks only for external storage write access. No service
        // starts until it is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Old broadcasts are cleared so the check below sees only the one sent after the grant.
        shadowOf(app).clearBroadcastIntents();
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        // The alarm request sets sound type 4.
        Intent set = shadowOf(app).peekNextStartedService();
        // getIntExtra falls back to 0, so a missing extra fails this check. The folder extra
        // carries the activity's simple class name.
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio125879", set.getStringExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER"));
        StartScreen.runServices();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> sent.getAction().equals("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET")));
        // Once the service has run, a default alarm sound URI is set.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void shareSendsTheRowFromTheContextMenuAndThePlayingTrackFromTheOptionsMenu() {
        // A remote track is shared with its URI.
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Bell " + BELL, shared());
        // After 200 ms row 0 is playing, so the options menu shares Tone A. Being an asset, it is
        // shared without a URI.
        idle(200);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void downloadRestartCancelAndDeleteGoThroughTheBoundCache() {
        // The cache pick queues the download, and running services completes it to a file on disk.
        pick(1, R.string.audio_context_menu_cache);
        StartScreen.runServices();
        assertTrue(cache.isCached(BELL));
        File file = new File(cache.getFilePath(BELL));
        assertTrue(file.exists());

        // Progress is forced to 700 so the restart visibly resets it to 0.
        cache.setProgress(BELL, 700);
        pick(1, R.string.audio_context_menu_restart);
        assertEquals(0, cache.getItem(BELL).progress);

        // The state is set to downloading so the menu offers cancel, which starts the downloader
        // with its CANCEL action.
        cache.setStatus(BELL, CacheItem.CacheState.DOWNLOADING);
        pick(1, R.string.audio_context_menu_cancel_download);
        assertEquals("com.mivorio.dev547329.app584078.FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());

        pick(1, R.string.audio_context_menu_delete_download);
        // The delete runs as a background task, and idling the main looper delivers its result
        // before the file checks.
        background.runAll();
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(BELL));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheTrackTitle() {
        // The track info dialog for the stream is opened first, with its one lookup, so recreation
        // must restore it.
        trackInfo(2, 1);
        idle(200);
        controller.recreate();
        // recreate() builds a new activity instance, so screen must be reassigned before it is
        // read.
        screen = controller.get();
        StartScreen.runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Quiet Radio", text(info, R.id.title_text));
        // The new instance still knows the stream URL without another lookup, and the track title
        // is restored.
        assertEquals("http://quiet.example.com:8000/stream", screen.lastBadHtml);
        assertEquals("Tone A", shown(R.id.track_title));
    }
}
