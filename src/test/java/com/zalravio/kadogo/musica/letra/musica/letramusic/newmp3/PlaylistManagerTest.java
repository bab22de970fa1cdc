/*
 * Checks three playlist manager services, Audio473134_PlaylistManager, Audio473146_PlaylistManager
 * and Audio473441_PlaylistManager, whose action and broadcast names differ only by a prefix while
 * all share the extras under EXTRA. Each manager is driven by building it with an intent through
 * Robolectric and waiting on recorded local broadcasts. Their static accessors for the loaded
 * playlist differ in name, so savesLoadsAndExpands takes them as method references. Tests cover a
 * save, load and expand round trip; loads of stale, future-dated, malformed, missing and unnamed
 * files; and cancel ordering, plus status read back from shared preferences.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import static com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Host.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use one PlaylistManager prefix for all managers, while actions and broadcasts carry
     * each manager's own prefix.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String PREFIX_441 = "Audio473441.PlaylistManager.";

    @Before
    public void reset() {
        Host.reset();
    }

    /**
     * One track only, so an expansion that adds the shipped second track gives exactly two.
     */
    private static Playlist source() {
        Playlist playlist = new Playlist();
        playlist.id = "list-1";
        playlist.title = "Favourites";
        playlist.description = "Songs to keep";
        playlist.artwork = "cover.png";
        Playlist.Track track = new Playlist.Track();
        track.file = "first.mp3";
        track.title = "First";
        playlist.tracks.add(track);
        return playlist;
    }

    /**
     * Each call builds a new instance and delivers its intent with start id 1.
     */
    private static <T extends Service> ServiceController<T> run(Class<T> manager, Intent intent) {
        return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    // Save, load it back, then expand it with the shipped arrays and save the result.
    private static <T extends Service> void savesLoadsAndExpands(Class<T> manager, String prefix, Intent load,
                                                                 Supplier<Playlist> loaded, Consumer<Playlist> setLoaded) {
        // Recording starts before the first run so no broadcast is missed.
        List<Intent> got = Host.record(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED");
        // A save writes whatever playlist is currently loaded, so it is set first.
        setLoaded.accept(source());
        run(manager, new Intent(P + prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "playlist"));
        Host.until(got, prefix + "broadcast.PLAYLIST_SAVED");

        // Cleared so that a non-null playlist afterwards can only have come from the load.
        setLoaded.accept(null);
        run(manager, load);
        Host.until(got, prefix + "broadcast.PLAYLIST_LOADED");
        assertEquals("list-1", Host.last(got, prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = loaded.get();
        assertEquals("Favourites", playlist.title);
        assertEquals("Songs to keep", playlist.description);
        assertEquals("First", playlist.tracks.get(0).title);
        // A load also publishes the playlist to AudioService.currentPlaylist.
        assertEquals(playlist, AudioService.currentPlaylist);

        // Cleared so that got.get(0) below is the expansion's first broadcast.
        got.clear();
        // The resource arrays supply the shipped tracks; SAVE_AFTER_EXPANDING makes the manager
        // save the result under the name expanded.
        run(manager, new Intent(P + prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types)
                .putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // SAVED follows EXPANDED, as the next assert shows, so waiting for it covers both.
        Host.until(got, prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals(P + prefix + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        Playlist expanded = loaded.get();
        assertEquals("list-1", expanded.id);
        assertEquals("Favourites", expanded.title);
        assertEquals("cover.png", expanded.artwork);
        // One track from source plus one from the arrays; id, title and artwork stay those of the
        // loaded playlist.
        assertEquals(2, expanded.tracks.size());
        assertEquals("evening.mp3", expanded.tracks.get(1).file);
        assertEquals("Evening", expanded.tracks.get(1).title);
        assertEquals("The second track", expanded.tracks.get(1).description);
        assertEquals("audio/mpeg", expanded.tracks.get(1).type);
        assertEquals(expanded, AudioService.currentPlaylist);
        // getFileStreamPath looks in the app's private files directory, where openFileOutput
        // writes.
        assertTrue(Host.app().getFileStreamPath("expanded").exists());
    }

    @Test
    public void audio473134SavesLoadsAndExpands() {
        savesLoadsAndExpands(Audio473134_PlaylistManager.class, "Audio473134.PlaylistManager.",
                Audio473134_PlaylistManager.buildLoadIntent(Host.app(), "playlist"),
                Audio473134_PlaylistManager::getCurrentPlaylist, Audio473134_PlaylistManager::setCurrentPlaylist);
        // After the round trip the persisted status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio473134_PlaylistManager.readStatus(Host.app()));
    }

    @Test
    public void audio473146SavesLoadsAndExpands() {
        savesLoadsAndExpands(Audio473146_PlaylistManager.class, "Audio473146.PlaylistManager.",
                Audio473146_PlaylistManager.newLoadIntent(Host.app(), "playlist"),
                Audio473146_PlaylistManager::getLoadedPlaylist, Audio473146_PlaylistManager::setLoadedPlaylist);
        assertEquals(PlaylistStatus.SAVED, Audio473146_PlaylistManager.readStatus(Host.app()));
    }

    @Test
    public void audio473441SavesLoadsAndExpands() {
        savesLoadsAndExpands(Audio473441_PlaylistManager.class, PREFIX_441,
                Audio473441_PlaylistManager.newLoadIntent(Host.app(), "playlist"),
                Audio473441_PlaylistManager::getLoadedPlaylist, Audio473441_PlaylistManager::setLoadedPlaylist);
        assertEquals(PlaylistStatus.SAVED, Audio473441_PlaylistManager.readStatus(Host.app()));
    }

    /**
     * Saves source under the name, then moves its timestamp back by ageMillis; a negative age
     * moves it into the future.
     */
    private static void writeWithAge(String name, long ageMillis) throws Exception {
        new Playlist.PlaylistStorage(source()).save(Host.app(), name);
        JSONObject json;
        try (InputStream in = Host.app().openFileInput(name)) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // For two days this subtracts 172800000 ms.
        json.put("timestamp", json.getLong("timestamp") - ageMillis);
        try (OutputStream out = Host.app().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aLoadRejectsStaleFutureMalformedMissingAndUnnamedFiles() throws Exception {
        // 86400000 ms.
        long day = 24L * 60 * 60 * 1000;
        writeWithAge("stale", 2 * day);
        writeWithAge("future", -day);
        // Valid JSON, but an array rather than the object a playlist file holds.
        try (OutputStream out = Host.app().openFileOutput("malformed", Context.MODE_PRIVATE)) {
            out.write("[1, 2]".getBytes(StandardCharsets.UTF_8));
        }
        // Each pair is a filename and the STATUS its load must report; both too old and
        // future-dated give STALE.
        String[][] cases = {{"stale", "STALE"}, {"future", "STALE"}, {"malformed", "ERROR_LOADING"}, {"missing", "NOT_FOUND"}};
        List<Intent> got = Host.record(PREFIX_441 + "broadcast.PLAYLIST_NOT_LOADED", PREFIX_441 + "broadcast.ERROR");
        for (String[] load : cases) {
            run(Audio473441_PlaylistManager.class, new Intent(Audio473441_PlaylistManager.ACTION_LOAD).putExtra(EXTRA + "FILENAME", load[0]));
            // Each load sends exactly one broadcast, and remove(0) empties the list for the next
            // case.
            Host.until(() -> got.size() == 1);
            assertEquals(P + PREFIX_441 + "broadcast.PLAYLIST_NOT_LOADED", got.get(0).getAction());
            assertEquals(load[1], got.remove(0).getStringExtra(EXTRA + "STATUS"));
        }
        // An empty filename gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        run(Audio473441_PlaylistManager.class, new Intent(Audio473441_PlaylistManager.ACTION_LOAD).putExtra(EXTRA + "FILENAME", ""));
        Host.until(got, PREFIX_441 + "broadcast.ERROR");
        assertEquals("ERROR_LOADING", got.get(0).getStringExtra(EXTRA + "STATUS"));
        for (String variant : new String[]{"Audio473134", "Audio473146"}) {
            // The other two managers are checked on the malformed file only.
            List<Intent> notLoaded = Host.record(variant + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            run(manager(variant), new Intent(P + variant + ".PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", "malformed"));
            Host.until(() -> notLoaded.size() == 1);
            assertEquals("ERROR_LOADING", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    private static Class<? extends Service> manager(String variant) throws ClassNotFoundException {
        // The class name is P plus the variant plus _PlaylistManager, so variant must match it
        // exactly.
        return Class.forName(P + variant + "_PlaylistManager").asSubclass(Service.class);
    }

    @Test
    public void cancelEndsALoadAndAnExpansionAndTheStatusIsReadableAnywhere() throws Exception {
        // Every manager gets a loaded playlist first, so expand and save have something to work
        // on.
        Audio473134_PlaylistManager.setCurrentPlaylist(source());
        Audio473146_PlaylistManager.setLoadedPlaylist(source());
        Audio473441_PlaylistManager.setLoadedPlaylist(source());
        for (String variant : new String[]{"Audio473134", "Audio473146", "Audio473441"}) {
            String action = P + variant + ".PlaylistManager.action.";
            List<Intent> errors = Host.record(variant + ".PlaylistManager.broadcast.ERROR");
            // CANCEL goes to a new instance first; the later commands reach that same instance
            // with rising start ids, as Android delivers to a running service.
            ServiceController<?> manager = run(manager(variant), new Intent(action + "CANCEL"));
            manager.withIntent(new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", "playlist")).startCommand(0, 2);
            manager.withIntent(new Intent(action + "EXPAND")).startCommand(0, 3);
            // A save does not check the cancel, so its error comes after all that the expansion sends.
            manager.withIntent(new Intent(action + "SAVE")).startCommand(0, 4);
            // The three errors must arrive in this order: cancelled load, cancelled expansion,
            // then the failed save.
            Host.until(() -> errors.size() >= 3);
            assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_SAVING", errors.get(2).getStringExtra(EXTRA + "STATUS"));
        }

        // The stored status, as a manager in another context left it.
        Host.app().getSharedPreferences(P + "Audio473146.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue(Audio473146_PlaylistManager.isLoadingOrExpanding(Host.app()));
        // LOADING counts only for isLoadingOrExpanding.
        assertFalse(Audio473146_PlaylistManager.isExpanding(Host.app()) || Audio473146_PlaylistManager.isSavingOrExpanding(Host.app()));
        // EXPANDING satisfies all three helpers.
        Host.app().getSharedPreferences(P + "Audio473134.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio473134_PlaylistManager.isLoadingOrExpanding(Host.app()));
        assertTrue(Audio473134_PlaylistManager.isExpanding(Host.app()));
        assertTrue(Audio473134_PlaylistManager.isSavingOrExpanding(Host.app()));
    }
}
