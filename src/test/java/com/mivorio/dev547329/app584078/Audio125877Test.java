/*
 * Drives the Audio125877 screen under Robolectric through the ScreenTest base. Its three rows come
 * from resource arrays, so there is no feed to expand and no refresh item. Tests act through row
 * clicks, the play controls, the seek bar listener, context-menu picks and options-menu items.
 * After each step, runServices and idle(ms) let started services and posted UI work finish before
 * the asserts on the bound player and cache, dialogs and started intents. The sound-setting tests
 * walk write-settings, storage permission and mounted storage in the order the screen asks for
 * them.
 */
package com.mivorio.dev547329.app584078;

import static android.os.Looper.getMainLooper;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Audio125877 from its launcher entry: list, controls, modes, track info, sounds, share, cache entries and saved state. */
@RunWith(RobolectricTestRunner.class)
public class Audio125877Test extends ScreenTest<Audio125877> {
    /**
     * URI of the third row. The metadata registered under it and the cache entries in the download
     * test both depend on it matching that row's uri.
     */
    static final String BELL = "http://media.example.com/audio/bell.wav";

    /**
     * Unlike the feed-backed screens, no playlist-reset callback is passed.
     */
    public Audio125877Test() {
        super(Audio125877.class);
    }

    @Test
    public void opensWithItsTitleRowsAndControlsAndPlaysTheFirstTrack() {
        assertEquals("Audio 125877", screen.getTitle().toString());
        assertEquals(3, rows().getAdapter().getItemCount());
        // Reads the third row's title from its view, not its AudioItem, so the adapter's binding
        // is checked as well.
        assertEquals("Bell", ((TextView) rows().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // A list built from its arrays alone has nothing to refresh.
        assertNull(menuItem(R.id.refresh));
        // Autoplay needs the looper to run before the first track plays and its title shows.
        idle(200);
        assertTrue(player.isPlaying());
        assertEquals("Tone A", shown(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        rows().getChildAt(2).performClick();
        runServices();
        // 1150 ms past start puts the elapsed time at 0:01 against a ten-second track.
        idle(1150);
        assertTrue(player.isPlaying());
        assertEquals("Bell", shown(R.id.track_title));
        assertEquals("0:01", shown(R.id.time_current));
        assertEquals("0:10", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Previous from the third row, while paused, goes to the second row, "Tone B".
        screen.findViewById(R.id.prev).performClick();
        runServices();
        idle(200);
        assertEquals("Tone B", shown(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar listener directly with fromUser true, as a drag would. Progress 5000
        // is milliseconds, so the player seeks to 5000 and the label reads 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(5000, player.getPosition());
        assertEquals("0:05", shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Two clicks on the repeat indicator step from the starting mode to ALL_TRACKS. The menu
        // item then changes it to single, and that is what must survive the restart.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        runServices();

        start();
        screen.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsTagsAndTheTrackTitleWhenUntagged() {
        // Every file-descriptor source is keyed as "asset", so the bundled rows read the artist
        // tag, and the remote row reads its own title and album tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ding");
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        Dialog info = trackInfo(0);
        // No title tag: the track's own title.
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));

        // The remote row has a title tag, so "Ding" replaces the row's own title.
        info = trackInfo(2);
        assertEquals("Ding", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void setsANotificationSoundFromAnAsset() {
        // Every grant is in place before the pick, so no dialog appears and the service starts at
        // once.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears earlier broadcasts so the RINGTONE_SET match below can only come from this run.
        shadowOf(app).clearBroadcastIntents();
        pick(1, R.string.audio_context_menu_notification_sound);
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", 0));
        // The folder extra is the screen's simple class name.
        assertEquals("Audio125877", set.getStringExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER"));
        runServices();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> sent.getAction().equals("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET")));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void asksForWriteSettingsThenStorageBeforeSettingAnAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is left at MODE_DEFAULT, so the first step is the dialog asking for it.
        writeSettings(AppOpsManager.MODE_DEFAULT);
        pick(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Write-settings is granted before the result arrives, but storage is not yet, so the
        // screen asks for storage permission and starts no service.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Feeds the grant back through the activity's permission callback, which must reuse the
        // requested code and permissions; only then is SetRingtoneService started with the alarm
        // type.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void shareSendsTheRowFromTheContextMenuAndThePlayingTrackFromTheOptionsMenu() {
        // A remote track is shared with its URI.
        pick(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Bell " + BELL, shared());
        // After the first track starts, the options-menu share sends it. An asset track is shared
        // with its title alone, so the whole string is compared.
        idle(200);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void downloadCancelRestartAndDeleteGoThroughTheBoundCache() {
        // This screen's entry is the plain cache entry, not download-and-play, so only the cache
        // state is checked, not the current track.
        pick(2, R.string.audio_context_menu_cache);
        runServices();
        assertTrue(cache.isCached(BELL));
        File file = new File(cache.getFilePath(BELL));
        assertTrue(file.exists());

        // Partial progress of 700 gives the restart entry something to reset to zero.
        cache.setProgress(BELL, 700);
        pick(2, R.string.audio_context_menu_restart);
        assertEquals(0, cache.getItem(BELL).progress);

        // The DOWNLOADING status is what makes the cancel entry send FileDownloader's CANCEL
        // action.
        cache.setStatus(BELL, CacheItem.CacheState.DOWNLOADING);
        pick(2, R.string.audio_context_menu_cancel_download);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev547329.app584078.FileDownloader.action.CANCEL", cancel.getAction());

        pick(2, R.string.audio_context_menu_delete_download);
        // The delete runs as background work, then the looper is idled, before the file and entry
        // checks.
        background.runAll();
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(BELL));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheTrackTitle() {
        // Opens the second row's info, then idles so the first track's title shows before
        // recreate.
        trackInfo(1);
        idle(200);
        controller.recreate();
        // The controller holds the new activity after recreate, so screen is reassigned before any
        // lookup.
        screen = controller.get();
        runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone B", text(info, R.id.title_text));
        assertEquals("Tone A", shown(R.id.track_title));
    }
}
