/*
 * Holds an ordered list of audio items with a current index, a shuffle mode and a repeat mode.
 * next and previous move through it along a play order that is either sequential or a random
 * permutation. Builder turns four parallel string arrays into a playlist, and PlaylistBuilder
 * copies fields set by a caller. Store turns a playlist into JSON in an app-private file and reads
 * it back, and the Store constructor rebuilds a playlist from that JSON. Builder and Store keep a
 * volatile state so another thread can cancel their work.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** An ordered list of audio items with the current track, shuffle order and repeat mode. */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum PlaylistAdvanceReason { MANUAL, TRACK_ENDED }

    String playlistId;
    String name;
    String title;
    String description;
    String folderName;
    String[] trackTypes;
    String className;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long createdTime;
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes, used only in SHUFFLE mode. It is not saved, so a reloaded
     * shuffled playlist gets a new order.
     */
    List<Integer> playOrder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no track is current; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Missing text fields become null, and missing modes fall back to SEQUENTIAL and OFF. An
     * unknown mode name makes valueOf throw IllegalArgumentException.
     */
    Playlist(Store store, Context context) {
        JSONObject json = store.json;
        playlistId = json.optString("playlistId", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        folderName = json.optString("folderName", null);
        className = json.optString("className", null);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        createdTime = json.optLong("createdTime");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++)
            items.add(AudioItem.fromJson(array.optJSONObject(i)));
        currentIndex = json.optInt("currentIndex", -1);
        // Shuffling after the items are read makes the order cover every loaded index.
        if (shuffleMode == ShuffleMode.SHUFFLE)
            shuffle();
    }

    /** The playlist of the resource arrays can always be expanded again from them. */
    static boolean isExpandable(Context context) {
        return true;
    }

    static void beforeCompare() {
    }

    /**
     * Compares only id and class name, not items. Objects.equals lets two nulls match, so two
     * playlists lacking both count as the same.
     */
    boolean isSameAs(Playlist other) {
        return other != null && Objects.equals(playlistId, other.playlistId) && Objects.equals(className, other.className);
    }

    int size() {
        // A null item list counts as empty, so the index checks never throw.
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes a new random play order that holds every track once. */
    void shuffle() {
        // Rebuilt from scratch on each call so it matches the current size, e.g. [0,1,2] shuffled
        // to [2,0,1].
        playOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            playOrder.add(i);
        Collections.shuffle(playOrder);
    }

    private List<Integer> order() {
        // A play order whose length no longer matches the item count is ignored, and the
        // sequential order 0..size-1 is used instead.
        if (shuffleMode == ShuffleMode.SHUFFLE && playOrder != null && playOrder.size() == size())
            return playOrder;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order. A track that ends is repeated with ONE_TRACK; past
     * the last track the list wraps only when a repeat mode is on.
     * @return False when there is no next track
     */
    boolean next(PlaylistAdvanceReason reason) {
        if (size() == 0)
            return false;
        // This needs a valid current index. A MANUAL next under ONE_TRACK still steps on, and
        // wraps at the ends like ALL_TRACKS.
        if (reason == PlaylistAdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        return step(1);
    }

    boolean previous() {
        return size() > 0 && step(-1);
    }

    private boolean step(int delta) {
        List<Integer> order = order();
        // indexOf gives -1 when currentIndex is -1 or missing from the order, so a forward step
        // lands on position 0, the first track in play order.
        int position = order.indexOf(currentIndex) + delta;
        // Without this, stepping back from no current track would give -2. That fails the move
        // when repeat is OFF and otherwise wraps to the second-to-last track.
        if (currentIndex < 0 && delta < 0)
            position = 0;
        // Out of range means past either end. With repeat OFF the move fails and currentIndex is
        // unchanged; otherwise it wraps. For example, with size 3, position 2 plus 1 gives (3+3)%3
        // = 0, and position 0 minus 1 gives (-1+3)%3 = 2.
        if (position < 0 || position >= order.size()) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = (position + order.size()) % order.size();
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Builds the playlist from the four resource arrays, which are parallel by index. */
    static final class Builder {
        enum State { PENDING, RUNNING, COMPLETE, CANCELLED }

        /**
         * Volatile so that a cancel() from another thread is seen by the loop in build.
         */
        volatile State state = State.PENDING;
        final String playlistId;
        final String name;
        String title;
        String description;
        String folderName;
        String[] trackTypes;
        /**
         * Set by setResources; the types entries must be AudioItemType names.
         */
        private String[] files, titles, descriptions, types;

        Builder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        Builder setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** @return The playlist, or null when cancelled or when the arrays differ in length */
        Playlist build() {
            // A null files array also returns null. On these early returns state is left as it
            // was, e.g. still PENDING.
            if (isCancelled() || files == null || titles.length != files.length
                    || descriptions.length != files.length || types.length != files.length)
                return null;
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            for (int i = 0; i < files.length; i++) {
                // Checked on each track so a cancel stops a long build early; the partly filled
                // playlist is discarded.
                if (isCancelled())
                    return null;
                AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                item.file = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                // valueOf throws IllegalArgumentException when a type string is not an
                // AudioItemType name.
                item.type = AudioItem.AudioItemType.valueOf(types[i]);
                playlist.items.add(item.build());
            }
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.folderName = folderName;
            playlist.trackTypes = trackTypes;
            playlist.createdTime = System.currentTimeMillis();
            state = State.COMPLETE;
            return playlist;
        }
    }

    /** Playlist skeleton filled by the Activity. */
    static final class PlaylistBuilder {
        enum PlaylistBuilderState { LOADING, CANCELLED, COMPLETE }

        String name;
        PlaylistBuilderState state;
        List<AudioItem> items;
        long createdTime;
        PlaylistSource source;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String ownerClassName;

        PlaylistBuilder(Context context) {
        }

        /**
         * The name doubles as the playlist id. Fields are copied as set, so the caller must set
         * source and both modes; an unset one replaces the playlist's default with null. A null
         * item list keeps the playlist's own empty list.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = name;
            playlist.name = name;
            if (items != null)
                playlist.items = items;
            playlist.createdTime = createdTime;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = ownerClassName;
            return playlist;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files, with the time it was saved. */
    static final class Store {
        enum State { PENDING, RUNNING, COMPLETE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestampMillis;
        /**
         * Null until a playlist is serialized or a file is loaded; the Playlist constructor reads
         * it directly.
         */
        private JSONObject json;

        Store() {
        }

        /**
         * Serializes every field except trackTypes, source and the play order. A JSONException
         * marks the store FAILED and leaves json null, so save then throws.
         */
        Store(Playlist playlist) {
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                    array.put(item.toJson());
                json = new JSONObject().put("playlistId", playlist.playlistId).put("name", playlist.name)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("folderName", playlist.folderName).put("className", playlist.className)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("createdTime", playlist.createdTime).put("currentIndex", playlist.currentIndex)
                        .put("items", array);
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the whole file as UTF-8 JSON and checks for cancellation after each 8192-byte
         * chunk. A state set to CANCELLED ends the read early with json untouched. A file that is
         * not JSON or lacks a "timestamp" number sets FAILED; I/O errors are thrown to the caller.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    out.write(buffer, 0, n);
                if (isCancelled())
                    return;
                json = new JSONObject(out.toString("UTF-8"));
                timestampMillis = json.getLong("timestamp");
                state = State.COMPLETE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            if (json == null)
                throw new IOException("Nothing to save");
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The save time is written into the stored JSON itself, so a later load reads it
                // back as timestampMillis.
                json.put("timestamp", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = State.COMPLETE;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
