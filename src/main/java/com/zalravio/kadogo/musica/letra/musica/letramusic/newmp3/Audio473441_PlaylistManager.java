package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads/expands/saves Playlists asynchronously using Intents. <br>
 * The status of the task is saved in a shared preference, which means that it's <br>
 * possible to check whether the service is currently busy after the intent <br>
 * that started a task has gone out of scope. <br>
 * Results are communicated via broadcasts, but the last loaded playlist is <br>
 * saved statically.
 */
public class Audio473441_PlaylistManager extends IntentService {
  // Actions that trigger the operation of the PlaylistManager
  private static final String IC_INTENT_SERVICE = "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473441.PlaylistManager.";
  // Prefix of the extras passed along with the actions and broadcasts
  private static final String IC_EXTRA = "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.";
  public static final String ACTION_LOAD =
    IC_INTENT_SERVICE + "action.LOAD";
  public static final String ACTION_SAVE =
    IC_INTENT_SERVICE + "action.SAVE";
  public static final String ACTION_EXPAND =
    IC_INTENT_SERVICE + "action.EXPAND";
  public static final String ACTION_CANCEL =
    IC_INTENT_SERVICE + "action.CANCEL";

  // The extras available from the various actions
  private static final String EXTRA_FILENAME =
    IC_EXTRA + "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID =
    IC_EXTRA + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    IC_EXTRA + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    IC_EXTRA + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    IC_EXTRA + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    IC_EXTRA + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    IC_EXTRA + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS =
    IC_EXTRA + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    IC_EXTRA + "extra.PLAYLIST_ID";

  // The broadcasts sent at the end of the action
  private static final String BROADCAST_PLAYLIST_LOADED =
    IC_INTENT_SERVICE + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    IC_INTENT_SERVICE + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    IC_INTENT_SERVICE + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    IC_INTENT_SERVICE + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    IC_INTENT_SERVICE + "broadcast.ERROR";

  // The time after which a loaded playlist is invalid by default (one day)
  private static final long DEFAULT_MAX_PL_AGE_MILLISECS = 24L * 60 * 60 * 1000;

  private volatile Playlist.PlaylistStorage storage;     // Used for loading and saving
  private volatile Playlist.PlaylistExpander expander;   // Used for expanding

  // Broadcasts intents with the results
  private LocalBroadcastManager broadcaster;

  // Status of the operation, read and set within tasks running
  // in this service; it is also stored in the shared preferences
  // so it can be queried from outside.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private static final String SHARED_PREF = "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473441.PlaylistManager";
  private static final String SHARED_PREF_STATUS = "STATUS";

  // Is set when we receive a cancel-action
  private volatile boolean cancelled;
  // The results of an operation are passed back via a broadcast intent,
  // and the playlist itself is kept in this static property after
  // posting the broadcast.
  private static Playlist loadedPlaylist;

  // Use a workerthread and process requests as an intentservice
  public Audio473441_PlaylistManager() {
    // IntentService runs intents one after another on a single worker thread, so load, expand and
    // save never overlap.
    super("Audio473441_PlaylistManager");
  }

  // Prefix of the actions and broadcasts of this service
  public static String getActionPrefix() {
    return IC_INTENT_SERVICE;
  }
  /**
   * The stored value is always an enum name written by saveStatus; valueOf would throw on any
   * other string. With no stored value the result is UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences storage =
      context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
    if (storage != null && storage.contains(SHARED_PREF_STATUS))
      result = PlaylistStatus.valueOf(storage.getString(SHARED_PREF_STATUS,
        PlaylistStatus.UNKNOWN.name()));
    return result;
  }
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  /**
   * EXPANDING counts as loading too.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING);
  }
  /**
   * Busy covers SAVING and EXPANDING only; a plain LOADING status does not count.
   */
  static boolean isBusy(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING);
  }
  static Playlist getLoadedPlaylist() { return loadedPlaylist; }
  static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }


  // Initialise the service
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager
      .getInstance(this);
  }
  // Cancel running tasks on shutdown
  @Override
  public void onDestroy() {
    // A save in progress is not aborted on shutdown. Only a load is aborted, through the storage
    // cancel mode.
    if (status != PlaylistStatus.SAVING && storage != null &&
        (storage.isLoading() || storage.isSaving()))
      storage.cancelMode =
        Playlist.PlaylistStorage.CancelMode.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isExpanding()))
      expander.cancel();
    super.onDestroy();
  }

  // Receives intents from the Context and processes them asynchronously
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    // Receive an Intent
    final String action = intent.getAction();


    /***************************************************************/
    /***************************************************************/
    // LOAD requested via ACTION_LOAD in the intent
    /***************************************************************/
    /***************************************************************/
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMillis =
        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PL_AGE_MILLISECS);
      // No filename given
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null /* playlist id n/a */);
        return;
      }
      // Try to actually load the playlist
      Playlist loadedPL = loadPlaylist(filename, maxAgeMillis);
      /*************************************************************/
      // Requested operation was cancelled
      if (cancelled || (storage != null && storage.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null /* playlist id n/a */);
        return;
      /*************************************************************/
      // No playlist obtained
      } else if (loadedPL == null) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING. It is still
        // LOADING when storage was cancelled.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notLoadedIntent);
      /****************************************************************************
      * Loading has worked, send out broadcast to tell that loading succeeded.
      *****************************************************************************/
      } else {
        broadcastPlaylistLoaded(loadedPL, filename);
      }

/******************************************
EXPAND
******************************************/

    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expands only what a previous load or expand left in the static field.
      Playlist origPL = loadedPlaylist;
      // Nothing to expand
      if (origPL == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null /* filename n/a */, null /* playlist id n/a */);
        return;
      }
      // Kept for the error broadcasts below.
      String plSource = origPL.id;

      // All four array IDs must be supplied. 0 is never a valid resource ID, so getStringArray
      // throws for any missing extra.
      int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descrResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Do we need to save afterwards already? -- Check filename
      boolean saveafter = (!"".equals(filename) &&
        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      // Load the resources that are associated with this playlist
      Playlist expandedPL = null;
/**************************************************************************/
      // Don't expand if the operation was cancelled
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null /* filename n/a */, origPL.id /* playlist id */);
        return;
      } else {
        // Get the resources of the playlist
        Resources resources = getResources();
        if (resources != null) {
          expander = new Playlist.PlaylistExpander(origPL.id, origPL.title);
          // Get arrays with the references to all resources
          String[] files = resources.getStringArray(filesResID);
          String[] titles = resources.getStringArray(titlesResID);
          String[] descriptions =
            resources.getStringArray(descrResID);
          String[] types = resources.getStringArray(typesResID);

          expander.description = origPL.description;
          expander.artwork = origPL.artwork;
          expander.category = origPL.category;
          expander.extras = origPL.extras;

          expandedPL = expander.expand(files,titles,descriptions,types).build();
        }
      }
      // Operation was cancelled either way, do not expand
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null /* filename n/a */, plSource /* playlist id */);
        return;
/**************************************************************************/
      // No expanded playlist obtained: notify
      } else if (expandedPL == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null /* filename n/a */, plSource /* playlist id */);
        return;
      }
      // Otherwise, notify the AudioService and save the new playlist if
      // this was requested
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService is told about the expanded playlist, which also becomes the static loaded
      // playlist in the broadcast below.
      AudioService.playlistExpanded(expandedPL);
      broadcastPlaylistExpanded(expandedPL);
      if (saveafter) savePlaylist(expandedPL, filename);

/******************************************************************************
SAVE
******************************************************************************/
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever the last load or expand left in the static playlist. When there is none,
      // this reports ERROR_SAVING.
      savePlaylist(getLoadedPlaylist(), filename);

/**************************************************************************
/*************************************************************************
CANCEL
/**************************************************************************/
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled when the Intent is delivered to
      // onStartCommand, which runs in the main thread
    }
  }

  ////////////////// Process Intent sent to Context /////////////
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, which is
        // why this flag and the storage and expander fields are volatile.
        cancelled = true;
        // Cancel saving//loading
        if (storage != null) storage.cancelMode =
          Playlist.PlaylistStorage.CancelMode.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    // The cancel intent is still queued for onHandleIntent, where its branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }


  private void setStatus(PlaylistStatus s) {
    status = s;
    saveStatus(SHARED_PREF_STATUS, s);
  }

  /**************************************************/
  /**************************************************/

  static Intent newLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null /* uri */, context,
      Audio473441_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 switches off the staleness check in loadPlaylist, so a load started from this
    // intent never ends as STALE; the one-day default applies only when the extra is absent.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  private Playlist loadPlaylist(String filename, long maxage) {
    // Get the filename and restore the playlist from this file
    storage = new Playlist.PlaylistStorage();
    Playlist result = null;
    try {
      long now = System.currentTimeMillis();
      storage.open(this /* the platform Context */, filename);
      if (!storage.isCancelled() && !storage.hasError()) {
        long age = now - storage.timestamp;
        // Only a positive max age is enforced, and a timestamp in the future (negative age) also
        // counts as stale. Example: with the default 86,400,000 ms, a file written 90,000,000 ms
        // ago is STALE and nothing is read.
        if (maxage > 0 && (age < 0 || age > maxage)) {
          // The result stays null, so the caller sends PLAYLIST_NOT_LOADED carrying status STALE.
          setStatus(PlaylistStatus.STALE);
        } else {
          result = storage.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.playlistLoaded(result);
        }
      } else if (storage.hasError()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException fnf) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException io) {
      io.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return result;
  }

  /**************************************************/
  /**************************************************/
  private void savePlaylist(Playlist pl, String filename) {
    // A null playlist, or a null or empty filename, skips saving and falls through to
    // ERROR_SAVING.
    if (pl != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      storage = new Playlist.PlaylistStorage(pl);
      try {
        storage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null /* playlist id n/a */);
  }

  /**************************************************/
  /**************************************************/

  private void broadcastError(String filename, String playlistID) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null)
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcaster.sendBroadcast(errorIntent);
  }
  /**************************************************/
  /**************************************************/

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  /**************************************************/
  /**************************************************/

  private void broadcastPlaylistLoaded(Playlist pl, String filename) {
    if (pl != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before broadcasting so that receivers can fetch it through getLoadedPlaylist.
      loadedPlaylist = pl;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
      broadcaster.sendBroadcast(intent);
    }
  }
  /**************************************************/
  /**************************************************/
  private void broadcastPlaylistExpanded(Playlist pl) {
    if (pl != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      loadedPlaylist = pl;
      intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  /**************************************************/
  /**************************************************/


  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences storage =
      getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
    if (storage != null) {
      SharedPreferences.Editor editor = storage.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus sees the new status before any following
        // broadcast goes out.
        editor.commit();
      }
    }
  }


}
