/*
 * A Playlist is plain public data: a few string fields plus an ordered list of tracks.
 * PlaylistStorage turns one into a JSON file in app storage and back. A second thread can set its
 * volatile cancel flag while open reads, and can poll its loading and saving flags.
 * PlaylistExpander builds a new Playlist by appending tracks from parallel arrays, then copies its
 * own fields in at build time, or returns null once cancelled.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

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

public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String version;
    public String category;
    public String artwork;
    public String extras;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public String file;
        public String title;
        public String description;
        public String type;
    }

    /**
     * Loads a playlist from an app-private file (open, then readPlaylist) or saves one to it. The
     * file is one JSON object: the playlist's fields, its tracks and the time it was saved.
     */
    public static class PlaylistStorage {
        public enum CancelMode {
            NONE, CANCELLED
        }

        // Set from another thread to stop a load.
        public volatile CancelMode cancelMode = CancelMode.NONE;
        // When the file opened was saved, in milliseconds since the epoch.
        public long timestamp;

        /**
         * Set by the constructor or by a successful open; open replaces it only after the whole
         * file has parsed, so a failed or cancelled load keeps the previous one.
         */
        private Playlist playlist;
        private boolean error;
        /**
         * Both flags are volatile, so another thread polling isLoading or isSaving sees them; each
         * is reset in a finally block, so it also drops after an exception.
         */
        private volatile boolean loading;
        private volatile boolean saving;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. Content that is not a playlist sets
         * hasError() and throws nothing.
         */
        public void open(Context context, String filename) throws IOException {
            this.loading = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel flag is read before every read call, so a cancel set from another
                // thread stops the copy within one 8 KiB buffer.
                for (int count; !this.isCancelled() && (count = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled load parses nothing and leaves playlist, timestamp and hasError as
                // they were; the caller tells it apart through isCancelled.
                if (this.isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp and tracks are required, and a missing one throws JSONException;
                // timestamp is assigned before the tracks are read, so it changes even when a
                // later step fails.
                this.timestamp = json.getLong("timestamp");
                Playlist playlist = new Playlist();
                // optString with a null fallback maps an absent key to null, which matches save,
                // where putting a null value leaves the key out.
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.version = json.optString("version", null);
                playlist.category = json.optString("category", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.extras = json.optString("extras", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject object = tracks.getJSONObject(i);
                    Track track = new Track();
                    track.file = object.optString("file", null);
                    track.title = object.optString("title", null);
                    track.description = object.optString("description", null);
                    track.type = object.optString("type", null);
                    playlist.tracks.add(track);
                }
                this.playlist = playlist;
            } catch (JSONException e) {
                this.error = true;
            } finally {
                this.loading = false;
            }
        }

        // The playlist that open read.
        public Playlist readPlaylist(Context context) {
            // Null until a constructor argument or a successful open supplies one; the context is
            // not consulted.
            return this.playlist;
        }

        // Writes the playlist, stamped with the current time.
        public void save(Context context, String filename) throws IOException {
            this.saving = true;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // A storage made with the no-argument constructor and never opened has no playlist
                // here, and the loop below then throws NullPointerException.
                Playlist playlist = this.playlist;
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The time written is the save time; this.timestamp is not changed, so it still
                // holds the time of the last file opened.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("version", playlist.version).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("extras", playlist.extras)
                        .put("tracks", tracks).put("timestamp", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                this.saving = false;
            }
        }

        public boolean hasError() {
            return this.error;
        }

        public boolean isCancelled() {
            return this.cancelMode == CancelMode.CANCELLED;
        }

        public boolean isLoading() {
            return this.loading;
        }

        public boolean isSaving() {
            return this.saving;
        }
    }

    /**
     * Builds a new playlist with the given id and title from lists of tracks. The fields the
     * constructor does not take are set before build.
     */
    public static class PlaylistExpander {
        public String description;
        public String artwork;
        public String author;
        public String version;
        public String category;
        public String extras;

        private final Playlist playlist = new Playlist();
        private volatile boolean started;
        private volatile boolean expanding;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.playlist.id = id;
            this.playlist.title = title;
        }

        // Adds one track per file, with the title, description and type at the same index.
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // started is never cleared, so isPending is false after the first expand, and later
            // calls append to the same track list.
            this.started = true;
            this.expanding = true;
            // The other arrays are read at each index of files, so they must be at least as long:
            // with three files and two titles, two tracks are added and then
            // ArrayIndexOutOfBoundsException is thrown. A cancel is checked before each track.
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                Track track = new Track();
                track.file = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = trackTypes[i];
                this.playlist.tracks.add(track);
            }
            this.expanding = false;
            return this;
        }

        // The new playlist, or null once cancelled.
        public Playlist build() {
            // A cancel wins even if tracks were added; otherwise every call returns the same
            // Playlist object, with the builder's fields copied at the time of that call.
            if (this.cancelled) {
                return null;
            }
            this.playlist.description = this.description;
            this.playlist.artwork = this.artwork;
            this.playlist.author = this.author;
            this.playlist.version = this.version;
            this.playlist.category = this.category;
            this.playlist.extras = this.extras;
            return this.playlist;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        // Made, and not yet expanding.
        public boolean isPending() {
            return !this.started;
        }

        public boolean isExpanding() {
            return this.expanding;
        }
    }
}
