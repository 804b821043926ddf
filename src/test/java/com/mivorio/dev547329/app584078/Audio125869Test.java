/*
 * Robolectric tests that drive the Audio125869 screen through its views, menus and dialogs, then
 * check the bound AudioService, AudioCacheService, toasts, started intents and dialogs. setUp
 * makes every prepared source report a 10 s track with a 100 ms prepare time. It starts MediaHost
 * as a proxy and launches the screen through StartScreen, and tearDown closes the host after each
 * test. After each user step the helpers advance the main looper with idle or await, and tests
 * call StartScreen.runServices so started services handle their commands before the assertions.
 * Background lookups and downloads are awaited by polling rather than by waiting for a fixed
 * delay.
 */
package com.mivorio.dev547329.app584078;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev547329.app584078.stubs.MediaHost;

import java.io.Closeable;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio125869 opened from its launcher entry, with the stub media host as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class Audio125869Test {
    /**
     * Package prefix for the intent actions and extra keys the app uses, such as P +
     * "SetRingtoneService.RINGTONE_TYPE".
     */
    private static final String P = "com.mivorio.dev547329.app584078.";
    /**
     * The URI of the remote track shown at row 2. Metadata, cache status and the expected share
     * text are all keyed on it.
     */
    private static final String CHIME = "http://media.example.com/audio/chime.wav";

    /**
     * Used for the permission grants, app-ops modes and started-service queue that the shadows
     * expose.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handle returned by MediaHost.startAsProxy, closed in tearDown so the next test starts its
     * own.
     */
    private Closeable host;
    /**
     * Kept so tests can pause, stop, destroy or recreate the activity; after a relaunch or
     * recreation, screen must be fetched again.
     */
    private ActivityController<Audio125869> controller;
    private Audio125869 screen;

    @Before
    public void setUp() throws Exception {
        // Every source is a 10 s track that takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // The proxy is started before the screen launches, so it is already up for anything the
        // launch triggers.
        host = MediaHost.startAsProxy();
        controller = StartScreen.launch(Audio125869.class);
        screen = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the proxy here releases it even when a test fails partway.
        host.close();
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due.
     * idle(0) runs only what is already due; idle(200) also passes the 100 ms prepare time set in
     * setUp.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper run until the condition holds, while background tasks work. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        // Rechecked after the loop so a timeout fails the test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so this
     * only works for rows currently on screen.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Builds a row's context menu as a long press does and picks its entry of the group. */
    private void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                // Runs whatever the selection posted to the main looper before the caller asserts.
                idle(0);
                return;
            }
        }
        throw new AssertionError("no group " + group + " on row " + position);
    }

    /**
     * The options items live on the Toolbar's menu, so lookups go through it and not through the
     * activity.
     */
    private Menu options() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns null for a view that is not VISIBLE, so a test can assert a section is hidden with
     * assertNull.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * The latest dialog must be a support AlertDialog, or the cast throws. The idle(0) lets the
     * click's effects run.
     */
    private void clickDialogButton() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        assertEquals("Audio 125869", screen.getTitle().toString());
        // Four rows are expected; the tests use row 0 as "Tone A", row 2 as "Chime" and row 3 as
        // "Example Radio".
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Example Radio", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertNotNull(screen.findViewById(R.id.seekbar));
        // Built from its arrays, the list has no refresh action.
        assertNull(options().findItem(R.id.refresh));
        assertNotNull(options().findItem(R.id.share));
    }

    /**
     * Binds the service before the click so its state can be read directly.
     */
    @Test
    public void tappedRowPlaysAndControlsFollowTheService() {
        AudioService audio = StartScreen.bound(AudioService.class);
        row(2).performClick();
        // Delivers the start command the row click issued; idle(200) then passes the 100 ms
        // prepare time so playback has begun.
        StartScreen.runServices();
        idle(200);
        assertTrue(audio.isPlaying());
        assertEquals("Chime", text(R.id.track_title));
        // The 10000 ms duration from setUp is shown as "0:10".
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        StartScreen.runServices();
        // Only after runServices does the service see the pause, and then the play button replaces
        // the pause button.
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next goes through the service while it plays this list.
        screen.findViewById(R.id.next).performClick();
        StartScreen.runServices();
        // Starting from row 2, one step forward lands on row 3.
        assertEquals("Example Radio", audio.getCurrentItem().title);
    }

    /**
     * Changes shuffle and repeat, tears the screen down fully, then launches a new instance and
     * reads the checked states from its options menu.
     */
    @Test
    public void shuffleAndRepeatAreKept() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // One click on the repeat indicator makes the service repeat one track; the menu then
        // switches it to all tracks.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, StartScreen.bound(AudioService.class).getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        // Runs anything the teardown started before the new instance launches.
        StartScreen.runServices();

        screen = StartScreen.launch(Audio125869.class).get();
        // Rebuilding the menu and idling makes the checked states come from the saved settings,
        // not from the old instance.
        screen.invalidateOptionsMenu();
        idle(0);
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsFileTagsAndStreamStatus() throws Exception {
        // The retriever shadow is keyed by data source, so the metadata is registered for the same
        // URI with empty headers.
        DataSource chime = DataSource.toDataSource(CHIME, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Band");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextMenu(2, 6);
        // The lookup runs off the main thread, so the test waits for the flag instead of idling
        // once.
        await(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("Bell Band", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // A remote file has no stream status, so that section is hidden.
        assertNull(text(dialog, R.id.shoutcast_text));
        clickDialogButton();
        // Robolectric's showDialog prepares a managed dialog only when it creates it.
        screen.removeDialog(Audio125869.DIALOG_TRACK_INFO);

        // Row 3 is the live stream, whose dialog shows the stream status and the description.
        contextMenu(3, 6);
        await(() -> screen.showingTrackInfo);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("A live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void unreadableAssetToastsAndClosesProgress() {
        // Sets the pending item directly and opens the progress dialog, as the context menu would.
        // The asset name "gone.wav" is expected to be unreadable.
        screen.pendingTrackInfoItem = new AudioItem("Gone", "", "gone.wav", AudioItem.Source.ASSET);
        screen.showDialog(Audio125869.DIALOG_GETTING_TRACK_INFO);
        idle(0);
        assertEquals(screen.getString(R.string.error_getting_track_info, "gone.wav"), ShadowToast.getTextOfLatestToast());
        // A failed lookup removes the progress dialog as well as showing a toast that contains the
        // asset's file name.
        assertNull(shadowOf(screen).getDialogById(Audio125869.DIALOG_GETTING_TRACK_INFO));
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsThenSetRingtoneService() {
        // With storage mounted and the storage permission granted, only the write-settings app-op
        // is refused at first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        int uid = android.os.Process.myUid();
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Row 1's entry asks for confirmation first. The positive click then sends the user to the
        // system write-settings screen with startActivityForResult.
        contextMenu(1, 1);
        clickDialogButton();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The op is allowed before the result is delivered, so the screen's recheck passes and it
        // starts SetRingtoneService.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Intent ringtone = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        // The intent carries the sound type as an int, the folder name and the parcelled item; row
        // 1's asset is "tone_b.wav".
        assertEquals(1, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio125869", ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("tone_b.wav", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);

        // A live stream cannot become an alarm sound.
        contextMenu(3, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // The earlier getNextStartedService consumed the ringtone intent, so null here means the
        // live-stream entry started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareFromOptionsAndContextMenu() {
        // From the row menu, a remote track is shared as its title followed by its URI.
        contextMenu(2, 4);
        // A remote track is shared with its URI.
        assertEquals(screen.getString(R.string.listening_to, "Chime " + CHIME),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The options-menu share text has only the title "Tone A", with no URI.
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCancelAndDeleteFromContextMenu() throws Exception {
        // The cache status is set directly so the row menu offers the entry for that state.
        AudioCacheService cache = StartScreen.bound(AudioCacheService.class);
        cache.setStatus(CHIME, CacheItem.CacheState.DOWNLOADING);
        contextMenu(2, 13);
        // The cancel entry starts the downloader with its CANCEL action.
        assertEquals(P + "FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());

        cache.setStatus(CHIME, CacheItem.CacheState.READY);
        // With the status set to READY, this entry and the services it starts lead to the track
        // being cached through the proxy, and the test waits for that.
        contextMenu(2, 12);
        StartScreen.runServices();
        await(() -> cache.isCached(CHIME));

        contextMenu(2, 19);
        // The delete entry removes the cached copy in the background, so the test polls until it
        // is gone.
        await(() -> !cache.isCached(CHIME));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() throws Exception {
        contextMenu(0, 6);
        await(() -> screen.showingTrackInfo);
        screen = controller.recreate().get();
        idle(0);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone A", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("A short bundled tone", text(ShadowDialog.getLatestDialog(), R.id.description_text));
    }
}
