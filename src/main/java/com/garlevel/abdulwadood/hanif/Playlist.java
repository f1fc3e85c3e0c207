package com.garlevel.abdulwadood.hanif;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one audio screen, with the play cursor and the shuffle and repeat modes that
 * the screen and AudioService share. Tracks come from four parallel string arrays (files,
 * titles, descriptions, track types); a "feed" track is an RSS URL that PlaylistBuilder.build()
 * turns into one track per item with an audio enclosure.
 */
public class Playlist {

    public enum LoadMode { AUTOMATIC }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a next/prev by the user; COMPLETED is the end of a track, where ONE_TRACK repeats. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    static final String FEED = "feed";

    /** The owning screen's class name. */
    public String id;
    public String title;
    /** The asset folder of the "asset" tracks (the builder's storeName). */
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    // Template fields the playlist managers carry over when expanding.
    public int selectedIndex;
    public boolean shuffle;
    public int position;
    public String prefix;
    public String extension;
    public int flags;
    public String author;
    public String imageName;
    public String description;
    public String category;
    public long dateCreated;
    public long dateModified;
    public boolean isHighQuality;

    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order (item indexes); followed only in SHUFFLE mode. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when the playlist has no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** The row at index is the current track. */
    public boolean isPlayingIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** The same screen's playlist, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same screen's playlist with the same tracks. */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && sameItems((Playlist) other);
    }

    /** The same tracks in the same shuffled order, so shuffling this one again is not needed. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && sameItems(other) && Arrays.equals(order, other.order);
    }

    private boolean sameItems(Playlist other) {
        if (other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /** A new random play order for SHUFFLE mode. */
    public void shuffle() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) list.add(i);
        Collections.shuffle(list);
        for (int i = 0; i < order.length; i++) order[i] = list.get(i);
    }

    /** Moves the cursor one track back in play order; before the first, ALL_TRACKS wraps to the last. */
    public void previous() {
        if (items.isEmpty()) return;
        int pos = playPosition() - 1;
        if (pos < 0) pos = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        currentIndex = atPlayPosition(pos);
    }

    /**
     * Moves the cursor to the next track in play order and returns false when there is none: past
     * the last, only ALL_TRACKS wraps. A COMPLETED track under ONE_TRACK stays current.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
        int pos = playPosition() + 1;
        if (pos >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            pos = 0;
        }
        currentIndex = atPlayPosition(pos);
        return true;
    }

    private int playPosition() {
        if (playlistMode != PlaylistMode.SHUFFLE || currentIndex == -1) return currentIndex;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) return i;
        }
        return -1;
    }

    private int atPlayPosition(int pos) {
        return playlistMode == PlaylistMode.SHUFFLE ? order[pos] : pos;
    }

    private void add(AudioItem item) {
        items.add(item);
        order = Arrays.copyOf(order, items.size());
        order[items.size() - 1] = items.size() - 1;
    }

    /** True when any track type of the arrays is a feed, which build() fetches. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        return Arrays.asList(context.getResources().getStringArray(typesRes)).contains(FEED);
    }

    /** Playlists log nothing. */
    public static boolean isLoggingEnabled() {
        return false;
    }

    /** Builds a playlist from the track arrays; build() may run on a worker thread and be cancelled from another. */
    public static class PlaylistBuilder {
        private enum Stage { PENDING, RUNNING, DONE, CANCELLED }

        public String playlistId;
        public String title;
        public String storeName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int selectedIndex;
        public boolean shuffle;
        public int position;
        public String prefix;
        public String extension;
        public int flags;
        public String author;
        public String imageName;
        public String description;
        public String category;
        public long dateCreated;
        public long dateModified;
        public boolean isHighQuality;

        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile Stage stage = Stage.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            android.content.res.Resources r = context.getResources();
            return addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes),
                    r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist, or null when a feed can't be fetched or read, or when cancelled. */
        public Playlist build() {
            if (stage == Stage.CANCELLED) return null;
            stage = Stage.RUNNING;
            Playlist p = new Playlist();
            p.id = playlistId;
            p.title = title;
            p.folder = storeName;
            p.loadMode = loadMode;
            p.playlistMode = playlistMode;
            p.repeatMode = repeatMode;
            p.selectedIndex = selectedIndex;
            p.shuffle = shuffle;
            p.position = position;
            p.prefix = prefix;
            p.extension = extension;
            p.flags = flags;
            p.author = author;
            p.imageName = imageName;
            p.description = description;
            p.category = category;
            p.dateCreated = dateCreated;
            p.dateModified = dateModified;
            p.isHighQuality = isHighQuality;
            try {
                for (int i = 0; i < files.length && stage != Stage.CANCELLED; i++) {
                    String type = types[i].trim().toLowerCase(Locale.US);
                    if (FEED.equals(type)) {
                        readFeed(files[i], p);
                    } else {
                        p.add(new AudioItem(titles[i], descriptions[i], files[i],
                                AudioItem.MediaType.valueOf(type.toUpperCase(Locale.US))));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                if (stage != Stage.CANCELLED) e.printStackTrace();
                p = null;
            } catch (RuntimeException e) {
                // cancel() disconnecting a connection that is still opening may throw here.
                if (stage != Stage.CANCELLED) throw e;
                p = null;
            }
            if (stage == Stage.CANCELLED) return null;
            stage = Stage.DONE;
            if (p != null && p.playlistMode == PlaylistMode.SHUFFLE) p.shuffle();
            return p;
        }

        /** Adds each RSS item with an audio enclosure as a remote track. */
        private void readFeed(String url, Playlist p) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            // cancel() can cut the download short only once connect() has opened the socket.
            c.connect();
            if (stage == Stage.CANCELLED) return;
            try (InputStream in = c.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        inItem = true;
                        itemTitle = itemDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(parser.getName())) {
                        itemTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(parser.getName())) {
                        itemDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(parser.getName())) {
                        String type = parser.getAttributeValue(null, "type");
                        if (type != null && type.startsWith("audio/")) enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        if (enclosure != null) p.add(new AudioItem(itemTitle, itemDescription, enclosure, AudioItem.MediaType.REMOTE));
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** Stops build() from another thread, also cutting a feed download short. */
        public void cancel() {
            stage = Stage.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        public boolean isCancelled() {
            return stage == Stage.CANCELLED;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }
    }

    /** Loads or saves one playlist as a JSON file in the app's private files. */
    public static class PlaylistStore {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to drop what load() reads. */
        public volatile State state = State.IDLE;
        /** The loaded file's time, epoch ms. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            }
            lastModified = context.getFileStreamPath(filename).lastModified();
            try {
                Playlist p = fromJson(new JSONObject(bytes.toString("UTF-8")));
                if (state == State.LOADING) {
                    playlist = p;
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("album", item.album).put("artist", item.artist)
                        .put("year", item.year).put("type", item.type.name()));
            }
            JSONArray order = new JSONArray();
            for (int i : p.order) order.put(i);
            return new JSONObject().put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("loadMode", p.loadMode.name()).put("playlistMode", p.playlistMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("playerState", p.playerState.name())
                    .put("currentIndex", p.currentIndex).put("order", order).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                        entry.getString("uri"), AudioItem.MediaType.valueOf(entry.getString("type")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                p.add(item);
            }
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length() && i < p.order.length; i++) p.order[i] = order.getInt(i);
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }
}
