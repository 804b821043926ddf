/*
 * Builds the Audio125869 playlist from resources, binds it to a PlaylistAdapter inside a fully
 * laid-out RecyclerView, and checks each row's title, state indicator, click callback and context
 * menu. The adapter adds its own menu entries after the one the test's menu listener adds,
 * choosing them by the track's kind and, for the current track, by the playback state.
 */
package com.mivorio.dev547329.app584078;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> clicks = new ArrayList<>();
    private RecyclerView recycler;

    /** "group:itemId" of each context-menu entry of a row, after the screen's own track-info entry. */
    private String entries(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's menu is built again on each call, so a change to the playlist state shows up
        // in the next call.
        recycler.getChildAt(row).createContextMenu(menu);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Entries are joined as group:itemId separated by spaces. The item id is the row
            // position for every entry, so only the groups tell entries apart.
            text.append(i > 0 ? " " : "").append(menu.getItem(i).getGroupId()).append(':').append(menu.getItem(i).getItemId());
        }
        return text.toString();
    }

    @Test
    public void rowsShowTheTracksAndOfferTheEntriesOfTheirKind() {
        // Audio125869: two assets, a remote file, a live stream.
        Playlist playlist = new Playlist.PlaylistExpander("Audio125869/test", "Test").withResources(activity,
                R.array.Audio125869_track_files, R.array.Audio125869_track_titles,
                R.array.Audio125869_track_descriptions, R.array.Audio125869_track_types).build();
        // Index 1 is current and Paused, so only row 1 shows the state indicator and gets the
        // current-track entries.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                clicks.add(position);
            }
        }, new PlaylistAdapter.OnTrackMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                // Group 6, with the position as its item id, is the first entry of every row
                // below.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        }, null, R.layout.audio_list_row_audio125869);
        // The adapter has no rows until a playlist is set.
        assertEquals(0, adapter.getItemCount());
        adapter.setPlaylist(playlist);
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        // A height of 2000 lets all four rows be laid out, so getChildAt(i) is the row for track
        // i.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);

        assertEquals(4, recycler.getChildCount());
        assertEquals("Chime", ((TextView) recycler.getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, recycler.getChildAt(1).findViewById(R.id.row_state).getVisibility());
        recycler.getChildAt(3).performClick();
        assertEquals("[3]", clicks.toString());
        // An index past the last track returns null and does not throw.
        assertEquals(null, adapter.getItem(4));

        // Rows 0 and 1 are both assets, but row 1 is current, so it gets 15 and 17 in place of 14.
        // The remote file in row 2 has the most entries, and the live stream in row 3 has only the
        // listener's entry.
        assertEquals("6:0 14:0 18:0", entries(0));
        assertEquals("6:1 15:1 17:1 18:1", entries(1));
        assertEquals("6:2 14:2 18:2 11:2 12:2 13:2 19:2", entries(2));
        assertEquals("6:3 14:3", entries(3));
        playlist.playbackState = AudioService.PlaybackState.Playing;
        // With the state now Playing, the current row offers 16 in place of 15.
        assertEquals("6:1 16:1 17:1 18:1", entries(1));
    }
}
