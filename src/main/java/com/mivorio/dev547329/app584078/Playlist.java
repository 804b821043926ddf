package com.mivorio.dev547329.app584078;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order and the modes that move through it.
 * Instances are shared between a screen, AudioService and the playlist manager.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the current track moves on. */
    public enum AdvanceReason { MANUAL }

    /** When an expandable playlist is expanded. */
    public enum ExpandPolicy { AUTOMATIC }

    /** Storage key, e.g. "Audio125868/playlist_584078_547329_125868". */
    public String id;
    public String title;
    /** Asset folder: asset tracks open as folder + "/" + uri. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    /** Play order as item indices; the natural order until shuffled. */
    List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist() {
    }

    void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    /** True when an entry of the types array must be fetched before the list is complete (a podcast feed). */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        for (String type : context.getResources().getStringArray(trackTypesRes)) {
            if ("podcast".equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Hook the screens call before syncing with the service; there is nothing to prepare. */
    public static void reset() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** True when the row is the current track. */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    private List<Integer> playOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE ? order : naturalOrder();
    }

    private List<Integer> naturalOrder() {
        List<Integer> natural = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            natural.add(i);
        }
        return natural;
    }

    /** Moves to the previous track in play order; wraps only when repeating all tracks. */
    public void previous() {
        List<Integer> order = playOrder();
        int pos = order.indexOf(currentIndex);
        if (pos > 0) {
            currentIndex = order.get(pos - 1);
        } else if (!order.isEmpty() && (pos == -1 || repeatMode == RepeatMode.ALL_TRACKS)) {
            currentIndex = order.get(order.size() - 1);
        }
    }

    /** Moves to the next track in play order; wraps only when repeating all tracks. */
    public void advance(AdvanceReason reason) {
        List<Integer> order = playOrder();
        int pos = order.indexOf(currentIndex);
        if (pos + 1 < order.size()) {
            currentIndex = order.get(pos + 1);
        } else if (!order.isEmpty() && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        }
    }

    /** Draws a new random play order. */
    public void shuffle() {
        order = naturalOrder();
        Collections.shuffle(order);
    }

    /** Same tracks in the same base order (the play order may differ). */
    public boolean matches(Playlist other) {
        if (other == null || other.items.size() != items.size()
                || (id != null ? !id.equals(other.id) : other.id != null)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same instance. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** Same tracks in the same play order. */
    public boolean isSameOrder(Playlist other) {
        return other == this || (matches(other) && playOrder().equals(other.playOrder()));
    }
}
