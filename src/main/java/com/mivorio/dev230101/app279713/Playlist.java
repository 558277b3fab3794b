/*
 * Holds a track list with a current index, playback modes and free-form extras, and offers the
 * moves used by playback: previous always wraps, while next follows the shuffle and repeat modes.
 * Storage turns a playlist into one JSON document and parses it back. The Storage constructor
 * copies a loaded result into a FRESH playlist. Expander fills a playlist from parallel resource
 * arrays, and PlaylistExpander joins its tracks with a screen's settings into a new playlist on
 * each build. Storage and Expander keep a volatile state that another thread can set to CANCELLED,
 * which keeps a run from ending as COMPLETED.
 */
package com.mivorio.dev230101.app279713;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Random;

/**
 * An ordered list of tracks with its current track and playback modes. Tracks whose type is
 * "asset" are files in the asset folder that {@link #folder} names.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Ordering { MANUAL }

    /**
     * Why the playlist moves on: the person asked for it, or the current track ended.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The asset folder of the playlists that are built from the resource arrays.
     */
    static final String ASSET_FOLDER = "sounds";

    /**
     * Created lazily by ensureInitialized and shared by every playlist.
     */
    private static Random random;

    String id;
    String title;
    String source;
    String folder = ASSET_FOLDER;
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final HashMap<String, String> extras = new HashMap<>();
    final ArrayList<AudioItem> items = new ArrayList<>();
    Ordering ordering = Ordering.MANUAL;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no current track. setCurrentIndex keeps it at -1 or a valid index, though previous,
     * next and a load write it directly.
     */
    int currentIndex = -1;
    int resumeIndex = -1;
    /** Playback state carried over when the playlist is rebuilt. */
    boolean repeat;
    boolean shuffle;
    int position;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that storage has just read.
     */
    Playlist(Storage storage, Context context) {
        // Reads storage.playlist, so it must run only after a load has set it. The item objects
        // are shared with the loaded playlist, since addAll copies references, and the status is
        // FRESH whatever was stored.
        this(storage.playlist.id, storage.playlist.title);
        Playlist p = storage.playlist;
        source = p.source;
        folder = p.folder;
        status = PlaylistStatus.FRESH;
        extras.putAll(p.extras);
        items.addAll(p.items);
        ordering = p.ordering;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        currentIndex = p.currentIndex;
        position = p.position;
    }

    /**
     * Makes the shared random source of shuffled playback.
     */
    static synchronized void ensureInitialized() {
        // synchronized so that concurrent first calls make only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the app's playlist goes through Audio32851_PlaylistManager (res/values/bools.xml).
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Accepts a valid index, or -1 for no current track.
     */
    void setCurrentIndex(int index) {
        // Any other value is ignored: with three tracks, setCurrentIndex(5) leaves the index as it
        // was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrent(int index) {
        // With no current track (-1), no index counts as current, -1 included.
        return index != -1 && index == currentIndex;
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * The same playlist, possibly another copy of it: the ids match.
     */
    boolean isSame(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * Moves to the track before the current one, from the first to the last.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From the first track, or from -1, it goes to the last: with four tracks, 0 and -1 both
        // become 3. The shuffle and repeat modes are not consulted.
        currentIndex = (currentIndex > 0) ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    /**
     * Moves to the next track: a random one when shuffling, otherwise the following one. After
     * the last track it wraps to the first when the person asked for it or all tracks repeat;
     * at the end of a track that does not repeat it stays and answers false.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Shuffle draws any index, the current one included, and ignores the repeat mode.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureInitialized();
            currentIndex = random.nextInt(items.size());
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Writes a playlist as JSON with the time of writing, and reads it back. {@link #state} tells
     * how far a read or write got; another thread may set it to CANCELLED.
     */
    static class Storage {
        enum State { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * volatile so that a state set on one thread is seen by a load running on another.
         */
        volatile State state = State.PENDING;
        /** When the playlist that was read had been written, in wall-clock milliseconds. */
        long timestamp;
        Playlist playlist;

        Storage() {}

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * The caller owns the stream and closes it. The JSON is written as raw UTF-8 bytes with no
         * length prefix, so a reader takes the whole file, as load does. A null string field is
         * left out of the JSON and reads back as null through optString, while enums are stored by
         * name for valueOf.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year));
                }
                // The timestamp is taken at write time; load hands it back in timestamp, apart
                // from the playlist.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("source", playlist.source).put("folder", playlist.folder)
                        .put("ordering", playlist.ordering.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("position", playlist.position)
                        .put("extras", new JSONObject(playlist.extras))
                        .put("items", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSONException is wrapped, so this method throws only IOException.
                throw new IOException(e);
            }
        }

        /**
         * Reads the named file of the app's private storage. A missing file throws
         * FileNotFoundException; a file that is not a playlist leaves the state FAILED and throws
         * IOException.
         */
        void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts reads nothing and leaves playlist and timestamp as
            // they were.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Errors while opening or reading the file pass through unchanged and leave the state
            // RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // Required keys are read with get methods, which throw JSONException when a key is
                // missing; optional strings fall back to null. An unknown enum name makes valueOf
                // throw IllegalArgumentException. Both cases end as FAILED with an IOException.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist(json.getString("id"), json.optString("title", null));
                p.source = json.optString("source", null);
                p.folder = json.optString("folder", null);
                p.ordering = Ordering.valueOf(json.getString("ordering"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The index is taken as stored, without being checked against the items that are
                // read.
                p.currentIndex = json.getInt("currentIndex");
                p.position = json.getInt("position");
                JSONObject extras = json.getJSONObject("extras");
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    p.extras.put(key, extras.getString(key));
                }
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // Each track needs a type that names an AudioItem.Type constant; its other
                    // fields may be absent.
                    AudioItem item = new AudioItem(t.optString("uri", null),
                            t.optString("title", null), t.optString("description", null),
                            AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                // playlist is set even when the load was cancelled meanwhile, and the state then
                // stays CANCELLED, not COMPLETED.
                playlist = p;
                if (!isCancelled()) {
                    state = State.COMPLETED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four resource arrays of the track files, titles, descriptions
     * and types. Another thread may cancel it while it runs.
     */
    static class Expander {
        enum State { PENDING, RUNNING, COMPLETED, CANCELLED }

        /**
         * volatile so that a cancel from another thread is seen by the loop in expand.
         */
        volatile State state = State.PENDING;
        /**
         * These settings are set before expand, which copies them onto the built playlist.
         */
        int currentIndex = -1;
        boolean repeat;
        boolean shuffle;
        int position;
        private final Playlist playlist;

        Expander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * titles, descriptions and types must each be at least as long as files, since all four
         * are read at the same index. The loop checks for a cancel before each track, and a second
         * call on a completed Expander appends the tracks again.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.fromResourceName(types[i])));
            }
            // The settings are applied even after a cancel, but a cancelled run ends CANCELLED, so
            // getPlaylist answers null. currentIndex goes through setCurrentIndex, so an index
            // beyond the tracks added leaves it at -1.
            playlist.status = PlaylistStatus.EXPANDED;
            playlist.setCurrentIndex(currentIndex);
            playlist.repeat = repeat;
            playlist.shuffle = shuffle;
            playlist.position = position;
            if (!isCancelled()) {
                state = State.COMPLETED;
            }
            return this;
        }

        /**
         * The built playlist, or null when it was cancelled or never built.
         */
        Playlist getPlaylist() {
            return (state == State.COMPLETED) ? playlist : null;
        }
    }

    /**
     * The builder that a screen fills with its playlist's settings and, when it has them, its
     * tracks. The title is the app's name.
     */
    static class PlaylistExpander {
        enum Origin { RESOURCES }

        String id;
        Origin origin = Origin.RESOURCES;
        Ordering ordering = Ordering.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private final String title;
        /**
         * Only the items of this Expander's playlist are used; its null id and title never reach a
         * built playlist.
         */
        private final Expander tracks = new Expander(null, null);

        PlaylistExpander(Context context) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.expand(files, titles, descriptions, types);
        }

        /**
         * id must be set first, since it becomes the playlist's id. Each call makes a new playlist
         * with its own list holding the same AudioItem objects; without setTracks that list is
         * empty.
         */
        Playlist build() {
            Playlist p = new Playlist(id, title);
            // source records the origin's name, "RESOURCES".
            p.source = origin.name();
            p.ordering = ordering;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            if (ownerClassName != null) {
                p.extras.put("ownerClassName", ownerClassName);
            }
            p.items.addAll(tracks.playlist.items);
            return p;
        }
    }
}
