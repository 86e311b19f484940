/*
 * Holds a playlist's details and songs plus a current index, and next and previous move that index
 * according to ShuffleMode and RepeatMode. Under SHUFFLE, positions in play order map to item
 * indices through shuffleOrder, which isShuffled rebuilds whenever it is missing or its size
 * differs from the item count. toJson writes everything; PlaylistLoader.save adds a timestamp and
 * writes it to a private file, and load parses it into json and items for the Playlist(loader,
 * context) constructor. PlaylistExpander builds a playlist from parallel track arrays, optionally
 * filling tags from downloadable songs, and both helpers keep a volatile state that stops their
 * loops between items.
 */
package com.zenleto.songs.beehits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The songs of one list, the current song, and how playback moves through them.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * MANUAL is a user's previous or next; COMPLETED is the service moving on after a song ends.
     */
    public enum Trigger { MANUAL, COMPLETED }

    /**
     * isSamePlaylist compares playlists by this field alone.
     */
    String id;
    String name;
    String title;
    String author;
    String description;
    String artwork;
    String sourceUri;
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    int sortOrder;
    int flags;
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Maps a play-order position to an item index; null until shuffled or loaded.
     */
    ArrayList<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no song is current; setCurrentIndex accepts only valid indexes.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist that a loader read from its file.
     */
    Playlist(final PlaylistLoader loader, final Context context) {
        final JSONObject json = loader.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        author = json.optString("author", null);
        description = json.optString("description", null);
        artwork = json.optString("artwork", null);
        sourceUri = json.optString("sourceUri", null);
        folder = json.optString("folder", null);
        // A missing key keeps the initial mode; an unknown name makes valueOf throw
        // IllegalArgumentException.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        sortOrder = json.optInt("sortOrder");
        flags = json.optInt("flags");
        // The loader's list object itself is taken, not a copy.
        items = loader.items;
        // Read as saved; isShuffled replaces it later if its size does not match the items.
        final JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        // Not range-checked here; getItem and getCurrentItem return null for an index outside the
        // items.
        currentIndex = json.optInt("currentIndex", -1);
    }

    /**
     * True when the app's track list names a remote entry, which is then read into a playlist
     * file rather than built on every start.
     */
    static boolean isExpandable(final Context context) {
        // Returns at the first type that is not ASSET; an empty array gives false.
        for (final String type : context.getResources().getStringArray(R.array.Audio596992_track_types)) {
            if (AudioItem.TrackType.fromName(type) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(final int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int size() {
        // A null item list counts as empty, so every index is then invalid.
        return (items != null) ? items.size() : 0;
    }

    boolean isValidIndex(final int index) {
        return (index >= 0) && (index < size());
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(final int index) {
        // An invalid index is ignored and the previous current song stays.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(final int index) {
        // -1 never matches, even while currentIndex is -1.
        return (index != -1) && (index == currentIndex);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isSamePlaylist(final Playlist other) {
        // Two playlists with null ids count as the same.
        return (other != null) && EqualsUtils.areEqual(id, other.id);
    }

    /**
     * A new random play order of all the songs.
     */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        // Example: three songs give [0, 1, 2], shuffled to something like [2, 0, 1].
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the song that follows. A song that ends is played again under ONE_TRACK; after the
     * last song the list wraps under ALL_TRACKS and ends otherwise.
     * @return false when there is no next song, the current one staying current.
     */
    boolean next(final Trigger trigger) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK replays only when a song ended; a MANUAL next still advances.
        if ((trigger == Trigger.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current song orderPosition is -1, so the first song in play order is chosen.
        // Example: sequential, three songs, current 2 gives position 3, which is not below 3, so
        // it wraps under ALL_TRACKS or returns false.
        final int position = orderPosition() + 1;
        if (position < size()) {
            currentIndex = orderIndex(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = orderIndex(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the song before. At the first song the list wraps under ALL_TRACKS and stays on it
     * otherwise.
     * @return false when the current song stays current.
     */
    boolean previous() {
        if (size() == 0) {
            return false;
        }
        // Example: at position 0 this gives -1, so ALL_TRACKS jumps to the last position;
        // otherwise the first song in play order becomes current and false is returned.
        final int position = orderPosition() - 1;
        if (position >= 0) {
            currentIndex = orderIndex(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = orderIndex(size() - 1);
        } else {
            currentIndex = orderIndex(0);
            return false;
        }
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A query with a side effect: after items are added or removed, the next move reshuffles.
        if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
            shuffle();
        }
        return true;
    }

    /**
     * Where the current song stands in play order, or -1 before the first.
     */
    private int orderPosition() {
        // Example: shuffleOrder [2, 0, 1] with current 0 gives position 1, so next moves to
        // position 2, item 1; indexOf gives -1 when the current index is not in the order.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
    }

    private int orderIndex(final int position) {
        // The position must lie between 0 and size() - 1.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // org.json's put with a null value leaves the key out, so load's optString defaults give
        // null back.
        json.put("id", id).put("name", name).put("title", title).put("author", author)
                .put("description", description).put("artwork", artwork).put("sourceUri", sourceUri)
                .put("folder", folder)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("sortOrder", sortOrder).put("flags", flags)
                .put("currentIndex", currentIndex);
        final JSONArray array = new JSONArray();
        for (final AudioItem item : items) {
            array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                    .put("description", item.description).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year).put("trackType", item.trackType.name()));
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Builds a playlist from the app's track arrays, and expands one in the playlist manager,
     * reading each remote song's tags.
     */
    public static class PlaylistExpander {
        public enum FolderType { FOLDER }

        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        String path;
        FolderType folderType;
        UpdateMode updateMode = UpdateMode.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        String title;
        String author;
        String description;
        String artwork;
        /**
         * volatile so cancel() from another thread is seen by the loop in expand.
         */
        volatile ExpandState state = ExpandState.PENDING;
        private String id;
        private String name;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        PlaylistExpander(final Context context) {
        }

        /**
         * The playlist's id is its folder, so an expander made from the id alone still finds the
         * folder's assets.
         */
        PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
            // Makes build fall back to the id as the folder path.
            this.path = id;
        }

        void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            items.clear();
            // The four arrays are parallel and each must be at least as long as files.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            }
        }

        Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : path;
            // Example: path "songs/pop" gives "pop"; a path without '/' has lastIndexOf -1, so the
            // whole path is used.
            playlist.name = (name != null) ? name : path.substring(path.lastIndexOf('/') + 1);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy, so a later setTracks, which clears items, leaves the built playlist alone;
            // the AudioItem objects are shared.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        /**
         * Builds the items and reads each remote file's tags; a cancel stops it between songs.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            state = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, types);
            for (final AudioItem item : items) {
                if (isCancelled()) {
                    return this;
                }
                // Only downloadable songs are read; a null result leaves the item's tags
                // unchanged.
                final TrackInfo info = item.isDownloadable() ? TrackInfo.read(item.uri) : null;
                if (info != null) {
                    item.artist = info.artist;
                    item.album = info.album;
                    item.year = info.year;
                }
            }
            state = ExpandState.FINISHED;
            return this;
        }

        /**
         * The expanded playlist, or null when expanding was cancelled.
         */
        Playlist toPlaylist() {
            // Also null while PENDING or RUNNING, not only after a cancel.
            return (state == ExpandState.FINISHED) ? build() : null;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        volatile LoadState state = LoadState.PENDING;
        long timestamp;
        JSONObject json;
        ArrayList<AudioItem> items;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws FileNotFoundException when there is no such file.
         */
        void load(final Context context, final String filename) throws IOException {
            state = LoadState.RUNNING;
            final String text;
            // The whole file is read and the stream closed before parsing begins.
            try (InputStream in = context.openFileInput(filename)) {
                text = StreamUtils.readText(in);
            }
            try {
                json = new JSONObject(text);
                // A missing timestamp throws JSONException, so the load ends FAILED.
                timestamp = json.getLong("timestamp");
                items = new ArrayList<>();
                final JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        // Leaves state CANCELLED with items holding only the songs read so far.
                        return;
                    }
                    final JSONObject entry = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("uri", null),
                            entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("trackType")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                state = LoadState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            }
        }

        void save(final Context context, final String filename) throws IOException {
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE replaces any earlier file; the timestamp goes only into the saved
                // copy, not into the playlist.
                out.write(playlist.toJson().put("timestamp", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }
    }
}
