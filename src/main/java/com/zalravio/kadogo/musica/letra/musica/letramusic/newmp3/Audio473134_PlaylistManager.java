/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static readStatus helpers can check
 * progress from any ContextWrapper without a service instance. A loaded or expanded playlist is
 * kept in the static currentPlaylist; expand reads it as its source and save writes it out, so
 * both need an earlier successful load or a call to setCurrentPlaylist. A cancel request is caught
 * in onStartCommand on the main thread, where it flags the service and stops the active store or
 * expander; onHandleIntent then checks those flags after each step.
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

public class Audio473134_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the status under PREF_STATUS; it is package-visible,
	 * so other classes in the package can open the same file.
	 */
	static final String PREFERENCES = "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473134.PlaylistManager";
	private static final String ACTION_PREFIX = "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Audio473134.PlaylistManager.";
	private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	/**
	 * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
	 * must build keys from these constants.
	 */
	private static final String EXTRA_PREFIX = "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives a service instance that stops between intents, for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and never reset within an instance; a new instance
	 * starts false.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save; cancel and onDestroy reach the running operation through it.
	 */
	private volatile Playlist.PlaylistStorage playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio473134_PlaylistManager() {
		super("Audio473134_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES,
				Context.MODE_PRIVATE
		);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}

	/**
	 * Returns an Intent that will load the named playlist.
	 */
	static Intent buildLoadIntent(
			Context context,
			String filename
	) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio473134_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so the file loads
		// however old it is; without this extra, onHandleIntent defaults to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the playlist only when the status ends as FRESH, otherwise null; the caller then
	 * reads status to choose the broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStorage();
		try {
			// Taken before open, so the time open takes does not count toward the file's age.
			long now = System.currentTimeMillis();
			playlistStore.open(this, filename);
			// If the store is cancelled, this returns null and leaves the status as it was. If
			// it reports an error, the status becomes ERROR_LOADING.
			if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
				long playlistAge = now - playlistStore.timestamp;
				// A positive maximum age rejects playlist files older than it.
				if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told of the playlist here, before onHandleIntent sets
					// currentPlaylist and broadcasts.
					AudioService.playlistLoaded(playlist);
				}
			} else if (playlistStore.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio473134_PlaylistManager.currentPlaylist = playlist;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled: while the status is SAVING the store is left to
		// finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
		}
		// If expansion in progress, cancel it.
		if (
				playlistExpander != null
						&& (playlistExpander.isPending() || playlistExpander.isExpanding())
				) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously on the calling thread, so a readStatus straight after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		putStatus(PREF_STATUS, playlistStatus);
	}

	private void putStatus(String key, PlaylistStatus s) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Returns without touching the status.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Recorded before the filename is checked, so isLoadingOrExpanding reports true for
			// the whole request.
			setStatus(PlaylistStatus.LOADING);
			// Extract required parameters from Intent
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS
			);
			// A null or empty filename ends the request with ERROR_LOADING; when the filename is
			// null the error broadcast has no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Load the playlist from storage.
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the result, so a playlist read before the cancel
			// arrived is not kept and the status becomes CANCELLED_LOADING.
			if (cancelled
					|| (playlistStore != null && playlistStore.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())
					) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast, so receivers that call getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status that loadPlaylist set, such as STALE or NOT_FOUND, so
				// receivers can tell why nothing loaded.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// If a current playlist exists
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist != null) {
				String playlistId = sourcePlaylist.id;
				// See if any expansions were specified.
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0
				);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0
				);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0
				);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0
				);
				String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING,
						false
				);
				// An empty filename turns saving off; a null filename with the flag set still
				// reaches savePlaylist, which reports ERROR_SAVING.
				if ("".equals(saveAfterFilename)) {
					saveAfterExpanding = false;
				}
				Playlist expandedPlaylist = null;
				// Handles a cancel that arrived before expansion began.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					// If resources are null, expandedPlaylist stays null and the request ends with
					// ERROR_EXPANDING.
					if (resources != null) {
						// Stored in the field before expand runs, so onStartCommand or onDestroy
						// can cancel it midway.
						playlistExpander = new Playlist.PlaylistExpander(
								sourcePlaylist.id,
								sourcePlaylist.title
						);
						String[] files = resources.getStringArray(
								filesResId
						);
						String[] titles = resources.getStringArray(
								titlesResId
						);
						String[] descriptions = resources.getStringArray(
								descriptionsResId
						);
						String[] trackTypes = resources.getStringArray(
								trackTypesResId
						);
						// Metadata is copied from the source; only the tracks come from the
						// resource arrays.
						playlistExpander.description = sourcePlaylist.description;
						playlistExpander.artwork = sourcePlaylist.artwork;
						playlistExpander.author = sourcePlaylist.author;
						playlistExpander.version = sourcePlaylist.version;
						expandedPlaylist = playlistExpander.expand(
								files,
								titles,
								descriptions,
								trackTypes
						).build();
					}
				}
				// The expander's cancel flag is checked first, so a playlist built after a cancel
				// is dropped.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. currentPlaylist switches to it
					// just below.
					AudioService.playlistExpanded(expandedPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Runs on the same worker thread after the EXPANDED broadcast, moving the
					// status to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveAfterFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// With no current playlist, the error broadcast has neither a filename nor a
				// playlist ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set cancelled to True if the ACTION_CANCEL is sent.
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while the worker is busy; the intent is still passed on to super and later reaches
			// the empty branch in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new store per save replaces the one used for loading; onDestroy leaves it running
			// while the status is SAVING.
			playlistStore = new Playlist.PlaylistStorage(playlist);
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
