/*
 * Robolectric tests for Audio125871 built on ScreenTest, which supplies the launched screen, its
 * controller, the bound player and cache, the background executor and row helpers. They check that
 * the list is loaded and expanded through the playlist manager's LOAD and EXPAND actions, with
 * PlaylistStatus recording the outcome. They also cover playing from a tapped row, the row menu's
 * pause, stop, download, cancel and delete entries, and the track info dialog. The trackInfo
 * override runs a lookup from start to finish and records how many background tasks it took in
 * lookups, which lets a test see whether a stream host was asked.
 */
package com.mivorio.dev547329.app584078;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio125871 from its launcher entry: its list through its manager, play, track info through its four helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio125871Test extends ScreenTest<Audio125871> {
    /**
     * Prefix of this screen's playlist manager actions, such as LOAD and EXPAND.
     */
    static final String MANAGER = "com.mivorio.dev547329.app584078.Audio125871.PlaylistManager.action.";
    /**
     * Number of background tasks the last trackInfo call ran. The quiet-host test expects 1 on the
     * first lookup and 0 on the second.
     */
    int lookups;

    public Audio125871Test() {
        // The second argument clears the manager's current playlist whenever the base class
        // invokes it.
        super(Audio125871.class, () -> Audio125871_PlaylistManager.setCurrentPlaylist(null));
    }

    List<String> titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) rows().getAdapter();
        // Titles are read from the adapter, so rows that are not laid out are included.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Long-presses a row, picks "Track info" and lets the lookup finish; the info dialog, or null. */
    @Override
    Dialog trackInfo(int row) {
        rows().getChildAt(row).performLongClick();
        shadowOf(getMainLooper()).idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                shadowOf(menu).performItemClick(i);
                shadowOf(getMainLooper()).idle();
                // runAll returns how many tasks it ran, and that count is kept in lookups.
                lookups = background.runAll();
                shadowOf(getMainLooper()).idle();
                // By now dialog 3, the progress dialog, must be gone; dialog 2 is returned, or
                // null if it was never created.
                assertNull(shadowOf(screen).getDialogById(3));
                return shadowOf(screen).getDialogById(2);
            }
        }
        // Reached only when no menu item has the track-info title.
        fail("No track info on row " + row);
        return null;
    }

    @Test
    public void opensWithTheListLoadedAndExpandedThroughItsManagerAndReloadsItOnReturn() {
        assertEquals("Audio 125871", screen.getTitle().toString());
        // No saved list yet: LOAD answers NOT_LOADED, and the list is expanded (podcast feed included) and saved.
        assertEquals(PlaylistStatus.SAVED, Audio125871_PlaylistManager.readStatus(screen));
        List<String> expanded = List.of("Tone A", "Chime", "Example Radio", "Episode 1: A", "Episode 2: E");
        assertEquals(expanded, titles());
        // Kept so the test can check later that the reload replaced the playlist object.
        Playlist shown = Audio125871_PlaylistManager.getCurrentPlaylist();

        controller.pause().stop();
        StartScreen.runServices();
        // Restarting queues a LOAD. After start, resume and the services run, the status reads
        // FRESH, the playlist is a new object, and the titles are unchanged.
        controller.restart();
        assertEquals(MANAGER + "LOAD", shadowOf(app).peekNextStartedService().getAction());
        controller.start().resume();
        StartScreen.runServices();
        assertEquals(PlaylistStatus.FRESH, Audio125871_PlaylistManager.readStatus(screen));
        assertNotSame(shown, Audio125871_PlaylistManager.getCurrentPlaylist());
        assertEquals(expanded, titles());
    }

    @Test
    public void refreshExpandsTheListAndSavesIt() {
        MenuItem refresh = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // This screen's toolbar menu has no share item.
        assertEquals(null, ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
        // The refresh item is selected directly; it queues an EXPAND, and after services run the
        // status is SAVED with five titles.
        screen.onOptionsItemSelected(refresh);
        assertEquals(MANAGER + "EXPAND", shadowOf(app).peekNextStartedService().getAction());
        StartScreen.runServices();
        assertEquals(PlaylistStatus.SAVED, Audio125871_PlaylistManager.readStatus(screen));
        assertEquals(5, titles().size());
    }

    @Test
    public void aTappedRowPlays() {
        AudioService player = StartScreen.bound(AudioService.class);
        rows().getChildAt(1).performClick();
        StartScreen.runServices();
        // Gives row 1's track time to prepare before playback is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
    }

    @Test
    public void aTappedTrackIsPausedAndThenStoppedFromItsRowMenu() {
        rows().getChildAt(1).performClick();
        runServices();
        idle(200);
        assertTrue(player.isPlaying());
        // pick opens row 1's menu and chooses the entry; each step runs services before the state
        // check.
        pick(1, R.string.audio_context_menu_pause);
        runServices();
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        pick(1, R.string.audio_context_menu_stop);
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    @Test
    public void theRowMenuDownloadsAndPlaysCancelsAndDeletesARemoteTrack() {
        String chime = "http://media.example.com/audio/chime.wav";
        // This entry caches the track and also plays it, so after the services and 200 ms the file
        // exists and Chime is current.
        pick(1, R.string.audio_context_menu_download_and_play);
        runServices();
        idle(200);
        assertTrue(cache.isCached(chime));
        File file = new File(cache.getFilePath(chime));
        assertTrue(file.exists());
        assertEquals("Chime", player.getCurrentItem().title);

        pick(1, R.string.audio_context_menu_cancel_download);
        // The cancel intent names the track through its FROM_URI extra.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev547329.app584078.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(chime, cancel.getStringExtra("com.mivorio.dev547329.app584078.extra.FROM_URI"));

        pick(1, R.string.audio_context_menu_delete_download);
        runServices();
        // The delete runs as a task and removes both the file and the cache record.
        finishTasks();
        assertFalse(file.exists());
        assertFalse(cache.isCached(chime));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndTheStatusOfALiveStream() {
        // Every source opened from a file descriptor gets the key "asset", so metadata added under
        // that key reaches the bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Dialog info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        // No album tag was added, so the album section is hidden.
        assertNull(text(info, R.id.album_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));

        // The same dialog is filled anew.
        info = trackInfo(2);
        // For the live stream, the title is followed by a blank line and the stream's current
        // title. Artist, filled for the asset, is hidden again.
        assertEquals("Example Radio\n\nMivorio Radio - Evening Tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 1 (7 unique)\n"));
        assertNull(text(info, R.id.artist_text));
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void aStreamHostWithoutStatusIsNotAskedAgain() {
        ((PlaylistAdapter) rows().getAdapter()).getItem(2).uri = "http://quiet.example.com:8000/stream";
        for (int time = 0; time < 2; time++) {
            Dialog info = trackInfo(2);
            assertEquals("Example Radio", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("http://quiet.example.com:8000/stream", screen.lastBadHtml);
            // Only the first lookup asks the host.
            assertEquals(1 - time, lookups);
        }
    }

    @Test
    public void anUnreadableAssetShowsTheTrackItselfAndALookupWithNoTrackToastsAnError() {
        ((PlaylistAdapter) rows().getAdapter()).getItem(0).uri = "missing.wav";
        Dialog info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));

        // The progress dialog with nothing to look up, as after the screen was recreated.
        screen.showDialog(3);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
