/*
 * Holds a playlist's descriptive fields and tracks, plus two helpers that produce one.
 * PlaylistExpander builds a Playlist from parallel arrays. PlaylistLoader saves a Playlist as one
 * JSON object in a private app file and reads it back, with the same keys and UTF-8 on both sides.
 * Both helpers keep a volatile state that the working thread checks between steps and another
 * thread may set to CANCELLED. A cancelled helper leaves its result unset.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with a few descriptive fields.
 */
final class Playlist {

    final String id;
    final String name;
    String creator;
    String annotation;
    String info;
    String image;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String p_id, String p_name) {
        id = p_id;
        name = p_name;
    }


    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder. The read or
     * write loop stops once another thread sets state to CANCELLED.
     */
    static final class PlaylistLoader {

        enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        private static final int BUFFER_SIZE = 4096;

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the read and write loops
         * on their next pass.
         */
        volatile State state = State.IDLE;
        /** When the file was written, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Set by the second constructor or by a successful read; write needs it set.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist p_playlist) {
            playlist = p_playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        boolean isReading() {
            return state == State.READING;
        }

        boolean isWriting() {
            return state == State.WRITING;
        }

        /**
         * Reads the file. A file that can't be parsed leaves the loader failed, a cancelled read
         * leaves it cancelled; neither throws.
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        void read(Context p_context, String p_filename) throws IOException {
            // A cancel that came before the call is kept, so the loop below never runs; the file
            // is still opened, so a missing file throws even then.
            if (state != State.CANCELLED) {
                state = State.READING;
            }
            final ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = p_context.openFileInput(p_filename)) {
                final byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                // Cancellation is checked before every 4096-byte read, so a long file stops within
                // one buffer of the cancel.
                while (state != State.CANCELLED && (count = in.read(buffer)) > 0) {
                    content.write(buffer, 0, count);
                }
            }
            // A cancelled read returns with playlist and timestamp untouched, leaving the content
            // unparsed.
            if (state == State.CANCELLED) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(content.toString("UTF-8"));
                // id, tracks, each track's uri and timestamp are required: a missing one throws
                // JSONException and the loader ends FAILED; the other fields fall back to null.
                final Playlist result = new Playlist(json.getString("id"), json.optString("name", null));
                result.creator = json.optString("creator", null);
                result.annotation = json.optString("annotation", null);
                result.info = json.optString("info", null);
                result.image = json.optString("image", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every field parsed, so a failed parse leaves an earlier
                // playlist in place.
                playlist = result;
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp. A cancelled write deletes
         * what it had written and throws.
         */
        void write(Context p_context, String p_filename) throws IOException {
            if (state != State.CANCELLED) {
                state = State.WRITING;
            }
            final byte[] content;
            try {
                final JSONObject json = new JSONObject();
                // The stored timestamp is the write time; read hands it back in the timestamp
                // field.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                // org.json drops a key whose value is null, and read's optString fallback turns
                // the missing key back into null.
                json.put("name", playlist.name);
                json.put("creator", playlist.creator);
                json.put("annotation", playlist.annotation);
                json.put("info", playlist.info);
                json.put("image", playlist.image);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                content = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            try (OutputStream out = p_context.openFileOutput(p_filename, Context.MODE_PRIVATE)) {
                // Writes in 4096-byte chunks and checks for cancellation between them: 10000 bytes
                // go out as 4096, 4096 and 1808.
                for (int offset = 0; offset < content.length && state != State.CANCELLED; offset += BUFFER_SIZE) {
                    out.write(content, offset, Math.min(BUFFER_SIZE, content.length - offset));
                }
            }
            // The partial file is deleted so that a later read never meets half a document; state
            // stays CANCELLED.
            if (state == State.CANCELLED) {
                p_context.deleteFile(p_filename);
                throw new IOException("Writing " + p_filename + " was cancelled");
            }
            state = State.DONE;
        }

        /**
         * @return The playlist that was read, or the one given to write.
         */
        Playlist toPlaylist(Context p_context) {
            return playlist;
        }
    }


    /**
     * Builds a new playlist from parallel arrays of files, titles, descriptions and track types.
     * cancel() may come from another thread while expand runs.
     */
    static final class PlaylistExpander {

        private enum State { STARTED, EXPANDING, DONE, CANCELLED }

        private final String id;
        private final String name;
        String creator;
        String annotation;
        String info;
        String image;
        private volatile State state = State.STARTED;
        private Playlist result;

        PlaylistExpander(String p_id, String p_name) {
            id = p_id;
            name = p_name;
        }

        /**
         * Runs only from STARTED, so a second call, or one after cancel, returns this at once; the
         * result stays null after a cancel. The four arrays are read at the same index, so each
         * must be at least as long as p_files: three files give three tracks.
         */
        PlaylistExpander expand(String[] p_files, String[] p_titles, String[] p_descriptions, String[] p_trackTypes) {
            if (state != State.STARTED) {
                return this;
            }
            state = State.EXPANDING;
            final Playlist playlist = new Playlist(id, name);
            // The descriptive fields are copied now, so changes made to them after expand starts
            // are not seen.
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.image = image;
            // A cancel from another thread stops the loop before the next track is added.
            for (int i = 0; i < p_files.length && state != State.CANCELLED; i++) {
                playlist.tracks.add(new AudioItem(p_files[i], p_titles[i], p_descriptions[i], p_trackTypes[i]));
            }
            // A cancel that lands after the loop still discards the finished playlist.
            if (state != State.CANCELLED) {
                result = playlist;
                state = State.DONE;
            }
            return this;
        }

        /**
         * @return The expanded playlist, or <b>null</b> when expanding was cancelled or never ran.
         */
        Playlist getResult() {
            return result;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isStarted() {
            return state == State.STARTED;
        }

        boolean isExpanding() {
            return state == State.EXPANDING;
        }
    }

}
