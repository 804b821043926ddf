/*
 * Drives Audio125868 under Robolectric as the app's first screen, one behaviour per test. The
 * inherited fields screen, controller, app and background hold the running activity, its lifecycle
 * controller, the application and a queue of background work. Most tests act on the screen (a row
 * click, a context-menu pick, a menu item), then advance the fake main looper or run the started
 * services before asserting on views, dialogs, intents or stored preferences. Tests that set
 * ringtones or open track info also fake permissions, external storage or retriever tags before
 * acting.
 */
package com.mivorio.dev547329.app584078;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio125868 as the app's start: its list, controls, modes, share, refresh, cache entries and saved state. */
@RunWith(RobolectricTestRunner.class)
public class Audio125868Test extends ScreenTest<Audio125868> {
    /**
     * The second row's remote track; cache entries, share text and retriever tags are looked up by
     * this exact URI.
     */
    static final String CHIME = "http://media.example.com/audio/chime.wav";

    public Audio125868Test() {
        // The lambda clears the current playlist that Audio125868_PlaylistManager holds
        // statically, and ScreenTest receives it together with the screen class.
        super(Audio125868.class, () -> Audio125868_PlaylistManager.setCurrentPlaylist(null));
    }

    @Test
    public void opensWithItsTitleAndTheExpandedList() {
        assertEquals("Audio 125868", screen.getTitle().toString());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows().getAdapter().getItemCount(); i++) {
            titles.add(item(i).title);
        }
        // The podcast entry is replaced by the feed's episodes.
        assertEquals(List.of("Tone A", "Chime", "Example Radio", "Episode 1: A", "Episode 2: E"), titles);
        // Reads the bound row view, not only the adapter item, so the binding of row 1 is checked
        // too.
        assertEquals("Chime", ((TextView) rows().getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        assertNotNull(menuItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheTitleTimeAndButtonsFollow() {
        rows().getChildAt(1).performClick();
        // The click starts AudioService; runServices lets it handle the start before time is
        // advanced.
        StartScreen.runServices();
        // Prepared after 0.1 s, then a second of playing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1150));
        assertTrue(StartScreen.bound(AudioService.class).isPlaying());
        assertEquals("Chime", shown(R.id.track_title));
        // 1150 ms minus the 100 ms preparation leaves 1050 ms played; 1050 / 1000 = 1 second,
        // which TimeFormatter writes as "0:01", and a 10000 ms duration as "0:10".
        assertEquals("0:01", shown(R.id.time_current));
        assertEquals("0:10", shown(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseNextPreviousAndSeek() {
        AudioService player = StartScreen.bound(AudioService.class);
        // 200 ms is past the 0.1 s preparation, so pause acts on a prepared player.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        press(R.id.pause, 0);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        press(R.id.next, 200);
        // The player was on row 0 (Tone A), so one step forward reaches Chime, and next followed
        // by prev comes back to it.
        assertEquals("Chime", shown(R.id.track_title));
        press(R.id.next, 200);
        press(R.id.prev, 200);
        assertEquals("Chime", shown(R.id.track_title));
        assertTrue(player.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 5000 ms is shown as
        // "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals("0:05", shown(R.id.time_current));
        assertEquals(5000, player.getPosition());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() {
        // Shuffle on by button, off by menu, on again by button (which goes by the stored mode).
        screen.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Two taps step the repeat mode twice; the result is stored under REPEAT_MODE in the
        // preferences file named after AudioActivity, not after this screen.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev547329.app584078.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // The menu choice overrides the tapped mode, and that choice is what must survive the
        // restart.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        // Lets the services handle what the teardown sent before the screen is launched again.
        StartScreen.runServices();

        screen = StartScreen.launch(Audio125868.class).get();
        // The menu is rebuilt and the looper idled so its checked items reflect the restored
        // modes.
        screen.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheTrackFromTheContextMenuAndTheCurrentTrackFromTheOptionsMenu() {
        // pick opens row 1's context menu and chooses the entry with that label.
        pick(1, R.string.audio_context_menu_share);
        // A remote track is shared with its URI.
        assertEquals("Listening to Chime " + CHIME, shared());
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing played yet the current track is row 0; only the start of the text is
        // checked for this asset track.
        assertTrue(shared().startsWith("Listening to Tone A"));
    }

    @Test
    public void refreshExpandsTheListAndTheListReloadsOnReturn() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // peek leaves the EXPAND intent queued, so the runServices call below still handles it.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        // While expanding, the refresh item shows a ProgressBar; it is removed once the expansion
        // finishes.
        assertTrue(MenuItemCompat.getActionView(menuItem(R.id.refresh)) instanceof ProgressBar);
        StartScreen.runServices();
        assertNull(MenuItemCompat.getActionView(menuItem(R.id.refresh)));
        assertEquals(5, rows().getAdapter().getItemCount());

        // Leaving saves the list; coming back reloads the saved file.
        controller.pause().stop();
        StartScreen.runServices();
        // Stopping the screen saved the playlist, and the manager's stored status records it.
        assertEquals(PlaylistStatus.SAVED, Audio125868_PlaylistManager.getStatus(screen));
        controller.restart().start().resume();
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.LOAD"));
        // Cleared so that the check below sees only broadcasts sent by this load.
        shadowOf(app).clearBroadcastIntents();
        StartScreen.runServices();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> sent.getAction().endsWith("PLAYLIST_LOADED")));
        // The reloaded list still ends with the second episode, so the saved file kept the
        // expanded entries.
        assertEquals("Episode 2: E", item(4).title);
    }

    @Test
    public void downloadAndPlayCancelRestartAndDeleteFromTheContextMenu() {
        AudioCacheService cache = StartScreen.bound(AudioCacheService.class);
        pick(1, R.string.audio_context_menu_download_and_play);
        StartScreen.runServices();
        assertTrue(cache.isCached(CHIME));
        File file = new File(cache.getFilePath(CHIME));
        assertTrue(file.exists());
        // Once downloaded, the track plays.
        assertEquals("Chime", shown(R.id.track_title));

        // A nonzero progress makes the restart's reset to 0 visible.
        cache.setProgress(CHIME, 700);
        pick(1, R.string.audio_context_menu_restart);
        assertEquals(0, cache.getItem(CHIME).progress);

        // The item is marked as downloading before the cancel entry is chosen.
        cache.setStatus(CHIME, CacheItem.CacheState.DOWNLOADING);
        pick(1, R.string.audio_context_menu_cancel_download);
        // get removes the intent from the queue, unlike peek.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev547329.app584078.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(CHIME, cancel.getStringExtra("com.mivorio.dev547329.app584078.extra.FROM_URI"));

        pick(1, R.string.audio_context_menu_delete_download);
        // The deletion is checked only after the pending tasks have run.
        finishTasks();
        assertFalse(file.exists());
        assertFalse(cache.isCached(CHIME));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheTrackTitle() {
        // Row 2 is the live stream, whose dialog gets status text from RemoteInfoTask.
        pick(2, R.string.audio_context_menu_track_info);
        finishTasks();
        String title = ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
        controller.recreate();
        screen = controller.get();
        // The recreated screen binds to its services again before the dialog is examined.
        StartScreen.runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Only the start is checked, since the song title follows the stream's title.
        assertTrue(text(info, R.id.title_text).startsWith("Example Radio"));
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfARemoteFile() {
        // The host's retriever knows the tags of the asset, opened by descriptor, and of the remote file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(CHIME, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        Dialog info = trackInfo(0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        // The asset has no album tag, and TrackInfo keeps a missing tag as null.
        assertNull(text(info, R.id.album_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));

        info = trackInfo(1);
        // Without a title tag the track's own title is shown.
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndAHostWithoutOneIsNotAskedAgain() {
        Dialog info = trackInfo(2);
        // The stream's title, a blank line, then the song title taken from the status line.
        assertEquals("Example Radio\n\nMivorio Radio - Evening Tone", text(info, R.id.title_text));
        // A nonzero streamstatus reads as online; 1 is currentlisteners and 7 uniquelisteners.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 1 (7 unique)\n"));

        item(2).uri = "http://quiet.example.com:8000/stream";
        for (int time = 0; time < 2; time++) {
            // Removed so that each pick builds dialog 2 afresh instead of reusing the earlier one.
            screen.removeDialog(2);
            pick(2, R.string.audio_context_menu_track_info);
            // The first time the status page is asked for, and found missing; the second time it is not asked for.
            assertEquals(1 - time, background.runAll());
            shadowOf(getMainLooper()).idle();
            info = shadowOf(screen).getDialogById(2);
            assertEquals("Example Radio", text(info, R.id.title_text));
            // With no status the task returns ShoutcastInfo.empty(), so no status text is set.
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("A live stream", text(info, R.id.description_text));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTaskAndAnAssetThatCannotBeOpenedClosesIt() {
        pick(1, R.string.audio_context_menu_track_info);
        // Dialog 3 is the progress dialog, shown while the lookup runs; dialog 2 is the info
        // dialog.
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        finishTasks();
        assertNull(shadowOf(screen).getDialogById(3));
        // A cancelled TrackInfoTask reports nothing, so the info dialog is never built.
        assertNull(shadowOf(screen).getDialogById(2));

        // An asset that cannot be opened ends the lookup at once: no progress dialog remains and
        // no work is queued.
        item(0).uri = "missing.wav";
        pick(0, R.string.audio_context_menu_track_info);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(0, background.runAll());
    }

    /**
     * Gives the suffix of the last SetRingtoneService broadcast, e.g. "RINGTONE_SET" from
     * ".SetRingtoneService.RINGTONE_SET", or null when none was sent.
     */
    String ringtoneReply() {
        String reply = null;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (broadcast.getAction().startsWith("com.mivorio.dev547329.app584078.SetRingtoneService.")) {
                reply = broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
            }
        }
        return reply;
    }

    /**
     * Meets the three conditions checked before a sound is set: write-settings access, storage
     * permission and mounted external storage.
     */
    void allowSounds() {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void setsEachSoundTypeFromAnAssetOrACachedFile() throws Exception {
        allowSounds();
        int[] labels = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < 3; i++) {
            // Row 0 is the bundled asset, set once as each of the three sound types.
            pick(0, labels[i]);
            StartScreen.runServices();
            assertEquals("RINGTONE_SET", ringtoneReply());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Selects this type's flag and the next type's; for i = 2, IS_ALARM must be 1 and
            // IS_RINGTONE 0, as SetRingtoneService writes them.
            try (Cursor row = app.getContentResolver().query(sound, new String[] { flags[i], flags[(i + 1) % 3] }, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
                assertEquals(0, row.getInt(1));
            }
            // The service opens the asset as folder + "/" + uri, so the copy must match
            // Audio125868/tone_a.wav byte for byte.
            try (InputStream copy = app.getContentResolver().openInputStream(sound); InputStream asset = app.getAssets().open("Audio125868/tone_a.wav")) {
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
        }
        // A remote track is set from its cached file only.
        pick(1, R.string.audio_context_menu_alarm_sound);
        StartScreen.runServices();
        // Without a cached file, opening the cache path throws, and the reply stays ERROR.
        assertEquals("ERROR", ringtoneReply());
        pick(1, R.string.audio_context_menu_cache);
        // With the track now cached, the service copies the file at the path the cache gives
        // CHIME.
        pick(1, R.string.audio_context_menu_alarm_sound);
        StartScreen.runServices();
        assertEquals("RINGTONE_SET", ringtoneReply());
    }

    @Test
    public void asksForWriteSettingsFirstThenStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings left at the default mode, so the screen asks before anything else.
        writeSettings(AppOpsManager.MODE_DEFAULT);
        pick(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting opens the system write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Access is granted before the result arrives, so the screen goes on to the storage
        // permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // No service is started while the storage permission is still pending.
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage finally starts SetRingtoneService for the alarm type chosen at the
        // start.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refusesALiveStreamAndAMissingExternalStorage() {
        allowSounds();
        // A live stream is refused with a toast naming the sound type.
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, even an asset is refused, with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a service.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
