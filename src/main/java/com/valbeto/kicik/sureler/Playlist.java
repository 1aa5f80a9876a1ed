/*
 * Models a playlist of tracks that cannot be changed once built, plus two ways to produce one.
 * PlaylistStore turns a playlist into JSON in app-private storage and back, and PlaylistExpander
 * assembles one from parallel string arrays. Each helper has a volatile state field that another
 * thread can set to CANCELLED, and each polls that field between tracks. A store is filled by load
 * and then passed to the Playlist constructor. An expander takes addTracks calls and ends with
 * build.
 */
package com.valbeto.kicik.sureler;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks. PlaylistStore loads and saves one; PlaylistExpander builds one from
 * resource arrays. A caller makes a first playlist with PlaylistExpander and hands it to the
 * playlist service's setCurrentPlaylist.
 */
public class Playlist {
    /**
     * Holds one track. Any of its four strings is null when it was loaded from a file that lacks
     * that key.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    public final String metadata;
    public final String extras;
    public final int options;
    public final int flags;
    public final List<Track> tracks;

    private Playlist(String id, String name, String metadata, String extras, int options, int flags, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.metadata = metadata;
        this.extras = extras;
        this.options = options;
        this.flags = flags;
        // The copy detaches the playlist from the helper's own list, which the helper can keep
        // growing. The wrapper makes any change to tracks throw UnsupportedOperationException.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Reads the store's private fields directly, which nesting allows. A store cancelled partway
     * through load holds only the tracks read so far.
     */
    public Playlist(PlaylistStore store, Context context) {
        this(store.id, store.name, store.metadata, store.extras, store.options, store.flags, store.tracks);
    }

    /**
     * Reads and writes a playlist, with the time it was saved, as JSON in the app's private file.
     */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Set to CANCELLED from the main thread to stop a load that is running.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * Milliseconds since the epoch. save sets it to the moment saving began, and load sets it
         * from the file.
         */
        public long timestamp;
        private String id;
        private String name;
        private String metadata;
        private String extras;
        private int options;
        private int flags;
        /**
         * load appends to this list and never clears it, so the manager creates a new store for
         * every load.
         */
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistStore() {
        }

        /**
         * The Track objects are shared rather than copied; they have only final fields.
         */
        public PlaylistStore(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            metadata = playlist.metadata;
            extras = playlist.extras;
            options = playlist.options;
            flags = playlist.flags;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * The state moves to RUNNING and then to DONE. A JSONException sets FAILED and is rethrown
         * wrapped in an IOException.
         */
        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                JSONArray array = new JSONArray();
                for (Track track : tracks)
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                JSONObject json = new JSONObject().put("id", id).put("name", name).put("metadata", metadata)
                        .put("extras", extras).put("options", options).put("flags", flags)
                        .put("timestamp", timestamp).put("tracks", array);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Throws FileNotFoundException for a missing file; content that is no playlist ends in
         * FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory in 8 KB chunks. read returns -1 at the end of
                // the stream, which ends the loop.
                for (int count; (count = in.read(buffer)) >= 0; )
                    bytes.write(buffer, 0, count);
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // These keys are optional. A missing string becomes null, and a missing options or
                // flags value becomes 0.
                id = json.optString("id", null);
                name = json.optString("name", null);
                metadata = json.optString("metadata", null);
                extras = json.optString("extras", null);
                options = json.optInt("options");
                flags = json.optInt("flags");
                // timestamp and tracks are required. If either is missing, getLong or getJSONArray
                // throws and the load ends in FAILED.
                timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    // Polled once per track, so a cancel leaves the state at CANCELLED with the
                    // tracks read so far already in the list.
                    if (isCancelled())
                        return;
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // Checked again because a cancel can arrive after the last track, and DONE must
                // not overwrite CANCELLED.
                if (!isCancelled())
                    state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
            }
        }
    }

    /**
     * Builds a playlist from four arrays that line up: files, titles, descriptions, track types.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String metadata;
        public String extras;
        public int options;
        public int flags;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();
        /**
         * Once false, it stays false through later addTracks calls, so one mismatched batch makes
         * build return null.
         */
        private boolean linedUp = true;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Can be called more than once to append batches, and returns this for chaining. A
         * cancelled expander stays CANCELLED here and is not set back to RUNNING.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled())
                state = ExpandState.RUNNING;
            // Example: 3 files but only 2 titles sets linedUp to false, and no track from this
            // batch is added.
            if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length)
                linedUp = false;
            for (int i = 0; linedUp && i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * Null when cancelled or when the arrays don't line up.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            // DONE is set even when the arrays did not line up and null is returned.
            state = ExpandState.DONE;
            return linedUp ? new Playlist(id, name, metadata, extras, options, flags, tracks) : null;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
