/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a stored playlist
 * through Playlist.PlaylistStorage and checks its age, EXPAND builds a fuller playlist from four
 * string-array resources with Playlist.PlaylistExpander, and SAVE writes the current playlist to a
 * file. Each outcome is sent as a local broadcast and recorded as a status, kept both in a
 * volatile field and in private SharedPreferences, which the static status queries read from any
 * component. The static loadedPlaylist links the actions: a successful LOAD sets it, EXPAND reads
 * and replaces it, and SAVE writes it, so LOAD must succeed first. A CANCEL intent is acted on at
 * once in onStartCommand rather than in the worker queue.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio473146_PlaylistManager extends IntentService {

    /**
     * Mirrors the persisted STATUS value. It is volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread. It
     * is never reset, so once set, every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Storage and expander of the current operation, kept in fields so that cancellation from
     * onStartCommand or onDestroy can reach them. Each new load, save or expansion replaces its
     * field.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance. Set after a successful load or expansion,
     * and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns the last status written by setStatus, or UNKNOWN when none is stored. Enum.valueOf
     * throws IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(name);
        }
        return retVal;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as well, since an EXPAND with SAVE_AFTER_EXPANDING goes on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Same preferences file that readStatus and writeStatus use, so other code can open the status
     * store.
     */
    public static String getPrefsName() {
        return "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE will work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Audio473146_PlaylistManager() {
        super("Audio473146_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a LOAD from this intent never
     * ends STALE. A LOAD intent without this extra gets one day instead.
     */
    static Intent newLoadIntent(Context context, String playlistName) {
        Intent retVal = new Intent("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager.action.LOAD", null, context, Audio473146_PlaylistManager.class);
        retVal.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.FILENAME", playlistName);
        retVal.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return (retVal);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from the worker thread goes through this manager to receivers in this
        // process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives. onHandleIntent would only see it in queue order, after the current
        // operation had finished.
        if (intent != null && "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStorage != null) {
                this.playlistStorage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed to the superclass and queued; onHandleIntent does
        // nothing with it.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onDestroy() {
        // A storage is left alone while status is SAVING, so a running save can finish. Otherwise
        // a load or save in progress is flagged cancelled, and a pending or running expansion is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistStorage != null && (this.playlistStorage.isLoading() || this.playlistStorage.isSaving())) {
                this.playlistStorage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isExpanding())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager.action.LOAD".equals(action)) {

                // Written before validation so isLoadingOrExpanding reports true for the whole
                // attempt.
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A null or empty name ends with ERROR_LOADING and an error broadcast. A null name
                // is left out of that broadcast.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                } else {
                    playlist = this.loadPlaylist(filename, maxAgeMillis);
                }

                // Cancellation takes precedence over the result: a playlist already read is
                // dropped and reported as CANCELLED_LOADING, and loadedPlaylist stays unchanged.
                if (this.cancelled || (this.playlistStorage != null && this.playlistStorage.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    // Null covers NOT_FOUND, STALE and ERROR_LOADING, the last also when the
                    // storage reported an error. It also covers LOADING when the storage was
                    // cancelled. The STATUS extra tells receivers which.
                    if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.FILENAME", filename);
                        this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so a receiver calling getLoadedPlaylist finds
                        // the new playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole expansion works on one playlist even if the
                // static field is replaced meanwhile.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String sourcePlaylistId = sourcePlaylist.id;

                // Each extra names a string-array resource; the four arrays are passed to expand
                // in this order: files, titles, descriptions, track types.
                int filesResId = intent.getIntExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename that is not empty. A null filename still
                // passes here, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist expandedPlaylist = null;

                // Catches only a cancel that arrived before this point. A later one reaches the
                // expander through its cancel method and is caught after expansion.
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander takes id and title from the source, and the lines below
                        // copy the other metadata, so the expanded playlist keeps the source id.
                        this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        String[] fileNames = resources.getStringArray(filesResId);
                        String[] trackTitles = resources.getStringArray(titlesResId);
                        String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        this.playlistExpander.description = sourcePlaylist.description;
                        this.playlistExpander.author = sourcePlaylist.author;
                        this.playlistExpander.category = sourcePlaylist.category;
                        this.playlistExpander.artwork = sourcePlaylist.artwork;
                        expandedPlaylist =
                                this.playlistExpander.
                                        expand(fileNames, trackTitles, trackDescriptions, trackTypes).
                                        build();
                    }
                }

                // Checked before the result, so a cancel during expansion is reported even when
                // build returned a playlist.
                if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist.
                    AudioService.playlistExpanded(expandedPlaylist);

                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers and a later SAVE see the
                    // expanded version.
                    loadedPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.localBroadcastManager.sendBroadcast(expandedIntent);
                    // The save runs after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error; the status then moves
                    // on from EXPANDED.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null or expansion produced no playlist.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, sourcePlaylistId);
                }
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager.action.SAVE".equals(action)) {

                this.setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.FILENAME");
                // Saves whatever loadedPlaylist holds; with nothing loaded, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, filename);
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Validates its inputs, then saves through a new PlaylistStorage held in the field so a cancel
     * can flag it. Status goes SAVING, then SAVED with a saved broadcast. It goes to ERROR_SAVING
     * with an error broadcast when the playlist or filename is missing or save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStorage = new Playlist.PlaylistStorage(playlist);
            try {
                this.playlistStorage.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns null unless status ends FRESH. If storage is cancelled, status stays LOADING; if it
     * reports an error, status becomes ERROR_LOADING. FileNotFoundException must be caught before
     * IOException because it is a subclass. Example: maxAgeMillis 86400000 and a timestamp 25 h
     * old gives age 90000000, which is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A fresh storage for each load, held in the field so onStartCommand or onDestroy can flag
        // it cancelled while open runs.
        this.playlistStorage = new Playlist.PlaylistStorage();
        Playlist retVal = null;
        try {
            // Read before open, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            this.playlistStorage.open(this, filename);
            if (!this.playlistStorage.isCancelled() && !this.playlistStorage.hasError()) {
                long playlistAge = now - this.playlistStorage.timestamp;
                // a positive max age rejects playlists that are too old or dated in the future
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    retVal = this.playlistStorage.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // Runs only on a fresh read, before the cancellation check in onHandleIntent.
                    AudioService.playlistLoaded(retVal);
                }
            } else if (this.playlistStorage.hasError()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return (retVal);
    }

    /**
     * Each status change updates both the field and the preferences, keeping the static queries in
     * step with this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);
    }

    private void writeStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusKey, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Every failure sends the same ERROR action, and receivers tell the cases apart by the STATUS
     * extra. That extra is read from the field, so setStatus must run first. Filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String existingPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (existingPlaylistId != null) {
            errorIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.PLAYLIST_ID", existingPlaylistId);
        }
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent only after save returned without throwing, with the filename the playlist was written
     * to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473146.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(savedIntent);
    }
}
