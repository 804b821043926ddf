package com.mivorio.dev547329.app584078;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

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
    /** Metadata the managers carry over an expansion; a podcast feed's channel fills them. */
    public String description, author, link, imageUrl, creator, info, annotation, image,
            category, artist, genre, album, artwork, copyright, path, sourceUrl, cacheKey;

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

    private static final String[] METADATA = { "description", "author", "link", "imageUrl", "creator", "info",
            "annotation", "image", "category", "artist", "genre", "album", "artwork", "copyright", "path",
            "sourceUrl", "cacheKey" };

    /** The metadata in the order of METADATA. */
    String[] getMetadata() {
        return new String[] { description, author, link, imageUrl, creator, info, annotation, image, category,
                artist, genre, album, artwork, copyright, path, sourceUrl, cacheKey };
    }

    void setMetadata(String... m) {
        description = m[0]; author = m[1]; link = m[2]; imageUrl = m[3]; creator = m[4]; info = m[5];
        annotation = m[6]; image = m[7]; category = m[8]; artist = m[9]; genre = m[10]; album = m[11];
        artwork = m[12]; copyright = m[13]; path = m[14]; sourceUrl = m[15]; cacheKey = m[16];
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", id).put("title", title).put("folder", folder)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("playbackState", playbackState.name()).put("currentIndex", currentIndex)
                .put("order", new JSONArray(order));
        String[] metadata = getMetadata();
        for (int i = 0; i < METADATA.length; i++) {
            json.put(METADATA[i], metadata[i]);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year).put("source", item.source.name()));
        }
        return json.put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.folder = json.optString("folder", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
        String[] metadata = new String[METADATA.length];
        for (int i = 0; i < METADATA.length; i++) {
            metadata[i] = json.optString(METADATA[i], null);
        }
        playlist.setMetadata(metadata);
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                    track.optString("uri", null), AudioItem.Source.valueOf(track.getString("source")));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            playlist.add(item);
        }
        JSONArray order = json.getJSONArray("order");
        playlist.order.clear();
        for (int i = 0; i < order.length(); i++) {
            playlist.order.add(order.getInt(i));
        }
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    /**
     * Builds a playlist. A screen sets its key and modes and adds the tracks of its resource arrays; the
     * playlist manager adds the arrays' tracks on its worker thread, where each podcast entry is replaced by
     * the audio items of its RSS feed.
     */
    public static class PlaylistExpander {
        /** Storage key; its first segment is the asset folder. */
        public String id;
        /** The screen that owns the playlist. */
        public String className;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String folder, description, author, link, imageUrl, creator, info, annotation, image, category,
                artist, genre, album, artwork, copyright, path, defaultSourceUrl, defaultCacheKey;

        /** The title; a feed's channel title when none is given. */
        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of a screen's four resource arrays, as addTracks does. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int trackTypesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        /** Adds one item per index; a podcast entry is fetched and replaced by its episodes. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if ("podcast".equals(trackTypes[i])) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i],
                                AudioItem.Source.valueOf(trackTypes[i].toUpperCase(Locale.ROOT))));
                    }
                }
                if (state == PlaylistLoader.LoadState.RUNNING) {
                    state = PlaylistLoader.LoadState.DONE;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = PlaylistLoader.LoadState.FAILED;
                }
            }
            return this;
        }

        /** Fetches an RSS 2.0 feed: its channel fills the metadata, each audio enclosure becomes a remote item. */
        private void addFeed(String url) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                Element channel = child(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getDocumentElement(), "channel");
                String value;
                if ((value = text(channel, "title")) != null) {
                    album = value;
                    title = title != null ? title : value;
                }
                if ((value = text(channel, "description")) != null) {
                    description = annotation = value;
                }
                if ((value = text(channel, "itunes:author")) != null) {
                    author = creator = artist = value;
                }
                if ((value = text(channel, "link")) != null) {
                    link = info = value;
                }
                if ((value = text(child(channel, "image"), "url")) != null) {
                    imageUrl = image = artwork = value;
                }
                if ((value = text(channel, "category")) != null) {
                    category = genre = value;
                }
                if ((value = text(channel, "copyright")) != null) {
                    copyright = value;
                }
                NodeList nodes = channel.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i) instanceof Element && "item".equals(((Element) nodes.item(i)).getTagName())) {
                        Element item = (Element) nodes.item(i);
                        Element enclosure = child(item, "enclosure");
                        if (enclosure != null && enclosure.getAttribute("type").startsWith("audio/")) {
                            items.add(new AudioItem(text(item, "title"), text(item, "description"),
                                    enclosure.getAttribute("url"), AudioItem.Source.REMOTE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static Element child(Element parent, String tag) {
            for (int i = 0; parent != null && i < parent.getChildNodes().getLength(); i++) {
                if (parent.getChildNodes().item(i) instanceof Element
                        && tag.equals(((Element) parent.getChildNodes().item(i)).getTagName())) {
                    return (Element) parent.getChildNodes().item(i);
                }
            }
            return null;
        }

        private static String text(Element parent, String tag) {
            Element element = child(parent, tag);
            return element != null ? element.getTextContent().trim() : null;
        }

        /** The playlist, or null when adding tracks failed or was cancelled. */
        public Playlist build() {
            if (isCancelled() || state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder != null || id == null ? folder : id.split("/")[0];
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.setMetadata(description, author, link, imageUrl, creator, info, annotation, image, category,
                    artist, genre, album, artwork, copyright, path, defaultSourceUrl, defaultCacheKey);
            for (AudioItem item : items) {
                playlist.add(item);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in app-private storage. The save time is read first (load), so a
     * caller can reject a stale file before the tracks are read (readPlaylist).
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to drop the read. */
        public volatile LoadState state = LoadState.PENDING;
        /** Save time in epoch milliseconds, known after load or save. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file's header, its save time; a missing file throws FileNotFoundException. */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                saved = new JSONObject(text.toString("UTF-8"));
                timestamp = saved.getLong("timestamp");
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The tracks of the file read by load, or null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try {
                Playlist result = fromJson(saved.getJSONObject("playlist"));
                state = LoadState.DONE;
                return result;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the current time; it runs to the end even when cancelled. */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
                        .toString().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
