/*
 * Keeps an in-memory audio cache map, starts background services that download entries and load or
 * save maps, and turns their local-broadcast results into AudioCache broadcasts for clients. The
 * current map belongs to a cache file name. Switching names saves the old map, then swaps in the
 * map registered under the new name or loads it, merging items between maps. Maps live in a static
 * name-to-map registry reached through registerMap and getMap. Each download request raises a
 * foreground counter shown with a progress notification and each matching result lowers it; at
 * zero the map is saved when changed and foreground mode ends.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this instance either by binding, which hands out a LocalBinder around it, or by
 * starting it with one of the AudioCache actions handled in onStartCommand. Every result goes out
 * through LocalBroadcastManager, so only receivers registered in the same process see it.
 */
public class AudioCacheService extends Service implements AudioCacheStatusListener {
    /**
     * Capacity passed as the first constructor argument to each AudioCacheMap this service
     * creates, and returned by cacheSize for other classes in the package.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * hasChanges reports true while this is later than lastSaveTime. For example, a status change
     * stamped 1000 after a save stamped 900 means a save is due; a SAVED result stamped 1200
     * clears that again.
     */
    private long lastChangeTime;
    /**
     * Updated only by markSaved, which the saver receiver calls on a SAVED result for the name in
     * savingFile. Cancelled or failed saves leave it alone, so the changes stay due for the next
     * saveIfChanged.
     */
    private long lastSaveTime;

    /**
     * URLs this service is waiting on, either queued by download or reported DOWNLOADING by the
     * downloader. Null stands for the empty set: addPending creates it on demand and removePending
     * drops it when its last entry goes.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download requests still holding the service in the foreground; download raises it
     * before any check and finishOne lowers it, never below zero.
     */
    private int foregroundCount;
    /**
     * Set in onCreate; used to create the notification channel and to post progress updates under
     * the foreground notification id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so later calls only change its text and
     * progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Receivers for the downloader, saver, loader and updater result broadcasts; each is
     * registered once in onCreate while null, then unregistered and nulled in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose save request is in flight, or "" when none. The saver receiver
     * ignores results for any other name, and startSave will not start a second save of this same
     * name.
     */
    private String savingFile;
    /**
     * Name of the cache file whose plain load is in flight, or "" when none. loadFile will not
     * restart a load for this name; the loader receiver clears it on LOADED for the current file
     * and on a matching CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFile;

    /**
     * Cache file name the in-memory map belongs to; "" means none is set yet, which setCurrentFile
     * treats as a cue to merge instead of saving first. Download and cancel requests are tagged
     * with it so results can be matched to the current map.
     */
    private String currentFile = "";
    /**
     * Name to load once the in-flight save ends. Every saver result (SAVED, CANCELLED, ERROR)
     * loads it and clears it, and loadFile or a LOADED result clear it when that same name gets
     * loaded.
     */
    private String pendingFile = "";

    // Cache maps registered by the name of the file they are stored in.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional outside listener; when non-null, mapStatusCallback hands it each status change
     * after the broadcast has gone out.
     */
    private StatusCallback statusCallback;
    /**
     * Set in onCreate; every send method and every receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Attached to every map made current by setCurrent or mergeAndDelete and to the map created at
     * construction, and detached in onDestroy.
     */
    private AudioCacheMap.CacheEventListener cacheEventListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public final void onFileDeleted(String url, String path, boolean success) {
            // Success is broadcast as DELETED; failure is broadcast as ERROR, with the
            // unable_to_delete_file message naming path.
            if (success) {
                AudioCacheService.this.sendDeleted(url, path);
                return;
            }
            AudioCacheService.this.sendErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached as the statusCallback of the current map. The change is stamped first so a save
     * counts as due, then broadcast as STATUS_CHANGE, then passed to the outside listener if one
     * is set.
     */
    private StatusCallback mapStatusCallback = new StatusCallback() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            AudioCacheService.this.markChanged();
            AudioCacheService.this.sendStatusChange(url, status);
            if (AudioCacheService.this.statusCallback != null) {
                AudioCacheService.this.statusCallback.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Created when the instance is constructed, so the accessors work before any file is chosen;
     * onCreate replaces it only when it is null or the shared EMPTY map, and gives it
     * mapStatusCallback.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, cacheEventListener);

    static int cacheSize() {
        return MAX_CACHE_SIZE;

    }

    /**
     * Each call raises the counter and calls startForeground with the same notification id, so
     * repeated calls replace the one notification instead of adding more.
     */
    private void showForeground(Notification notification) {
        this.foregroundCount++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Balances one showForeground. With two downloads running the count is 2; the first result
     * brings it to 1 and nothing else happens, the second brings it to 0, which saves the map if
     * it changed and then leaves foreground mode, removing the notification. The clamp keeps calls
     * without a matching showForeground from driving it negative.
     */
    private void finishOne() {
        this.foregroundCount--;
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Stamps a change; called by mapStatusCallback and after a map is loaded or merged in.
     */
    private void markChanged() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        this.lastSaveTime = System.currentTimeMillis();
    }

    private boolean hasChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * A set, so adding a URL that is already pending changes nothing.
     */
    private void addPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Drops the set once it is empty, so the null check in isPending covers the empty case too.
     */
    private void removePending(String key) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(key);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built on the "audio_cache" channel, which onCreate creates on Android O and later. The
        // ongoing and alert-once settings keep frequent PROGRESS updates from alerting again or
        // being swiped away.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns the part after the last separator, looking for a backslash only when no '/' is
     * present. "/music/a/song.mp3" gives "song.mp3", C:\x\b.mp3 gives "b.mp3", a/b\c gives b\c, a
     * name without separators comes back unchanged, and null gives "".
     */
    private static String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        int pathIndex = filePath.lastIndexOf('/');
        if (pathIndex < 0) {
            pathIndex = filePath.lastIndexOf('\\');
        }
        if (pathIndex >= 0) {
            return filePath.substring(pathIndex + 1);
        }
        return filePath;
    }

    /**
     * Records in the private "AudioCacheService" preferences, under "notfound_" plus the name,
     * that a merge load found no file, so mergeFromFile skips that name afterwards. apply writes
     * in the background; null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for null or empty names and for names never marked.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * ConcurrentHashMap accepts neither null keys nor null values, which is why a null name is
     * ignored (empty ones too) and a null map removes the entry instead of storing it.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Null when the name is null or empty, when nothing has been registered yet, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    // Starts loading the cache stored in the given file.
    final void loadFile(String fileName) {
        // A repeat request for the name already loading is dropped. loadingFile is set before the
        // loader service starts and stays set until the loader receiver sees that name's result;
        // the loader gets only the file name.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME", fileName);
            this.loadingFile = fileName;
            this.startService(intent);

            // The requested file no longer needs to be loaded later.
            if (fileName.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    // Sends SET_DOWNLOADED to the updater for a download that belongs to another cache file.
    private void sendSetDownloaded(String cacheFileName, String key, String path, Intent source) {
        // Needs a non-empty cache file name, key and path, else nothing is sent. The source's
        // extras are copied first, so the explicit file name, key and path put after them override
        // any extras of the same name; the updater is started as a foreground service through
        // ContextCompat.
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, this.getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.KEY", key);
            intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Tells clients a URL's file is in place at path; sent from both the downloader and the
     * updater receivers.
     */
    final void sendDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.broadcast.DOWNLOADED");
        // An intent with a category matches only filters that list it, so listeners for these
        // AudioCache broadcasts must add CATEGORY_DEFAULT, as this service's own filters do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI", url);
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with no message and an empty FILE extra, used when a load or save fails or a
     * download error arrives without its own message.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Failure tied to one URL, carrying a readable message.
     */
    final void sendErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILE", url);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file has been deleted.
     */
    final void sendDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI", url);
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum constant name, which CacheItem.Status.valueOf turns back into
     * the constant.
     */
    void sendStatusChange(String url, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.STATUS", status.name());
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILE", url);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download in place of a new download when the stored file still exists.
     */
    private void sendAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI", url);
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a map is loaded as current or merged in from its file.
     */
    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, which differ only in the file name
     * carried.
     */
    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    // Start a background operation to save the specified cacheMap in file
    private void startSave(String fileName, AudioCacheMap map) {
        // Starts nothing for a null or empty name, a null map, or a name whose save is already in
        // flight. The map is registered under the name before the saver starts, since the saver's
        // intent carries only the name. Starting a save of a different name replaces savingFile,
        // so the saver receiver then ignores the earlier file's result.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME", fileName);
            this.savingFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Save `cacheMap` to the given file
    private void saveCache(String fileName) {
        // Saves the current map under whatever name is given, even one other than currentFile.
        startSave(fileName, this.cacheMap);
    }

    // Save the current audio cacheMap to a file
    private void saveCurrent() {
        // With no current file both steps ignore the empty name, so nothing is registered or
        // saved.
        registerMap(this.currentFile, this.cacheMap);
        this.saveCache(this.currentFile);
    }

    /**
     * Called when the foreground counter reaches zero and in onDestroy; saves the current map
     * under currentFile only when a change is newer than the last save.
     */
    private void saveIfChanged() {
        if (this.hasChanges()) {
            this.startSave(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Makes the map registered under fileName the current one, merging the items of the old current
     * map into it, then drops the stored copy. It returns false and does nothing for a null or empty
     * fileName, for the current file, or when no map is registered under fileName.
     */
    private boolean mergeAndDelete(String fileName) {
        // Example: with currentFile "a" and a merge load of "b" finished, the map under "b" takes
        // in a's items, becomes the current map and is registered under "a"; b's stored file is
        // deleted, "b" is marked not found and dropped from the registry.
        boolean merged = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFile)) {
            AudioCacheMap buffer = getMap(fileName);
            if (buffer != null) {
                // Listeners are attached before the swap, so once current the map reports
                // deletions and status changes to this service just like the map it replaces.
                buffer.eventListener = this.cacheEventListener;
                buffer.statusCallback = this.mapStatusCallback;
                // Skipping the merge when both are the same object avoids merging a map into
                // itself.
                if (buffer != this.cacheMap && this.cacheMap != null) {
                    buffer.merge(this.cacheMap);
                }
                this.cacheMap = buffer;
                registerMap(this.currentFile, this.cacheMap);
                merged = true;
                // Delete the file the merged map was stored in.
                File file = this.getFileStreamPath(fileName);
                // getFileStreamPath resolves the name inside the app's private files directory.
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The outcome is ignored, so no DELETED or ERROR broadcast goes out for this
                    // file.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // no deleted confirmation is sent for this file
                        }
                    }
                    ).execute(path);
                }
                // Marking the name makes later mergeFromFile calls skip it, since its file is
                // being removed.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
            }
        }
        return merged;
    }

    /**
     * With no map registered under fileName, an empty map is registered and the load is started.
     * Items of the previous map are not carried over in that branch, whatever merge says. When
     * LOADED arrives for this file, the loader receiver calls back here with merge true. Items
     * collected in the empty map meanwhile are then merged into whatever map is registered under
     * fileName by that time.
     */
    private void setCurrent(String fileName, boolean merge) {
        AudioCacheMap buffer = getMap(fileName);
        if (buffer == null) {
            // no map registered for this file yet: start an empty one, register it and load the file
            this.cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, this.cacheEventListener);
            this.cacheMap.statusCallback = this.mapStatusCallback;
            // Registering before loadFile means getMap(fileName) already returns this map while
            // the load runs.
            registerMap(fileName, this.cacheMap);
            this.loadFile(fileName);
        } else {
            // The switched-to map gets this service's listeners, so its status changes mark the
            // cache changed and reach clients.
            buffer.eventListener = this.cacheEventListener;
            buffer.statusCallback = this.mapStatusCallback;

            // Merge the items of the current map into the one being switched to.
            if (merge && this.cacheMap != null && buffer != this.cacheMap) {
                buffer.merge(this.cacheMap);
            }

            this.cacheMap = buffer;
        }
        // Set after the load has been requested. That works because LOADED arrives later, and the
        // loader receiver accepts it only if the name still equals currentFile by then.
        this.currentFile = fileName;
    }

    // Set the current loaded `cacheMap`.
    public final void setCurrentFile(String fileName) {
        // Worked cases: the same name as currentFile returns at once. With currentFile "" a call
        // for "a" switches with merge, keeping in-memory items when a map for "a" is registered.
        // With currentFile "x" the map is first saved under "x", then "a" is switched to without
        // merging. A null cacheMap skips the save and switches without merging, and empty names
        // are ignored.
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFile)) {
                    return;
                }
                // Nothing set yet: switch and merge what is in memory.
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    this.setCurrent(fileName, true);
                    return;
                }
                // Persist the current map to its file first
                this.saveCurrent();
            }
            this.setCurrent(fileName, false);
        }
    }

    // Load a persisted `cacheMap` from file to merge it into the current one and delete its file, without setting it as the current one.
    public final void mergeFromFile(String fileName) {
        // Skipped for empty names, names marked not found and the current file. The
        // MERGE_AND_DELETE extra is what the loader receiver reads to route LOADED to
        // mergeAndDelete instead of setCurrent, and to record FILE_NOT_FOUND with markNotFound.
        // loadingFile is neither checked nor set here, so a merge load neither blocks nor replaces
        // a plain load.
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(this.currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME", fileName);
            intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    public final String getDirectory() {
        String path = "";
        // Each accessor here falls back to a neutral value ("", false, CacheItem.empty() or no
        // action) while cacheMap is null, as it is after onDestroy.
        if (this.cacheMap != null) {
            path = this.cacheMap.getDirectory();
        }
        return path;
    }

    public final CacheItem getItem(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final void setItemIndex(String url, int cacheItemIndex) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemIndex(url, cacheItemIndex);
        }
    }

    public final void setItemIndex(String url, int cacheItemIndex, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemIndex(url, cacheItemIndex, status);
        }
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(url, status);
        }
    }

    public final void setDownloaded(String url, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(url, downloaded);
        }
    }

    public final boolean contains(String url) {
        boolean valid = false;
        if (this.cacheMap != null) {
            valid = this.cacheMap.contains(url);
        }
        return valid;
    }

    public final boolean isDownloaded(String url) {
        boolean downloaded = false;
        if (this.cacheMap != null) {
            downloaded = this.cacheMap.isDownloaded(url);
        }
        return downloaded;
    }

    public final String getFilePath(String url) {
        String filePath = "";
        if (this.cacheMap != null) {
            filePath = this.cacheMap.getFilePath(url);
        }
        return filePath;
    }

    public final String getFileName(String url) {
        String fileName = "";
        if (this.cacheMap != null) {
            fileName = this.cacheMap.getFileName(url);
        }
        return fileName;
    }

    // Queue a download of the given URI into the current `cacheMap`.
    public final boolean download(String url, boolean overwrite, boolean play, PendingIntent playIntent) {
        // A URL already pending returns true at once without another notification. Otherwise the
        // counter is raised before any check, so every later path either calls finishOne or leaves
        // the URL pending for a downloader or updater result to balance it.
        if (this.isPending(url)) {
            return true;
        }
        Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();
        this.showForeground(notification);
        if (this.cacheMap != null && url != null && url.length() > 0) {
            // Already downloaded and not overwriting: report it instead of downloading again
            if (!overwrite && this.cacheMap.isDownloaded(url)) {
                String targetPath = this.cacheMap.getFilePath(url);
                File file = new File(targetPath);
                if (file.exists()) {
                    this.cacheMap.setStatus(url, CacheItem.Status.READY);
                    this.sendAlreadyInCache(url, targetPath);
                    this.finishOne();
                    return true;
                }
            }
            // Without network, or with no map or an empty URL, the method lowers the counter again
            // and returns false.
            if (NetworkUtils.isAvailable()) {
                this.cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                // Makes sure the map's directory exists before a path inside it goes to the
                // downloader; the result of mkdirs is not checked.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The new path is stored in the map first, and the intent reads it back through
                // getFilePath.
                String targetPath = this.cacheMap.createFilePath(url);
                this.cacheMap.setPath(url, targetPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI", url);
                intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.TO_PATH", this.cacheMap.getFilePath(url));
                intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.AUTOPLAY", play);
                // Tags the request with the current cache file name, so the downloader receiver
                // can later tell whether a result belongs to the current map or must be forwarded
                // to the updater.
                intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.AUTOPLAY_INTENT", playIntent);
                }
                intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                this.startService(intent);
                // Added after the downloader starts; from here the counter stays raised until a
                // DOWNLOADED, CANCELLED or ERROR result for this URL is handled.
                this.addPending(url);
                return true;
            }
        }
        this.finishOne();
        return false;
    }

    /**
     * Plain download with no overwrite, no autoplay and no play intent.
     */
    public final boolean download(String url) {
        return this.download(url, false, false, null);
    }

    public final void cancelDownload(String url) {
        // Only QUEUED or DOWNLOADING items get a cancel request; the downloader's CANCELLED
        // broadcast, handled by FileDownloaderReceiver, then lowers the counter.
        if (this.cacheMap != null && url != null && url.length() > 0) {
            CacheItem.Status status = this.cacheMap.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.FileDownloader.action.CANCEL",
                        null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI", url);
                intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true once a delete is started or the item is reset. The delete result arrives later
     * as a DELETED or ERROR broadcast. Returns false when url is null or empty, the network
     * is unavailable, or the item is not downloaded. An empty stored path returns true with
     * nothing changed.
     */
    public final boolean deleteCached(final String url) {
        boolean success = false;
        // The network must be available even though only a local file is deleted.
        if (this.cacheMap != null && url != null && url.length() > 0 && NetworkUtils.isAvailable() && this.cacheMap.isDownloaded(url)) {
            final String targetPath = this.cacheMap.getFilePath(url);
            success = true;
            if (targetPath != null && targetPath.length() > 0) {
                File file = new File(targetPath);
                if (file.exists()) {
                    // Runs in the background. The callback resets the item and broadcasts DELETED
                    // only on success, otherwise it sends an ERROR naming the path; it works on
                    // whichever cacheMap is current when the delete finishes.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                AudioCacheService.this.cacheMap.setDownloaded(url, false);
                                AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.READY);
                                AudioCacheService.this.sendDeleted(url, targetPath);
                            } else {
                                AudioCacheService.this.sendErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, targetPath));
                            }
                        }
                    }
                    ).execute(targetPath);
                } else {
                    // The file is already gone, so the item is reset at once and no broadcast is
                    // sent.
                    this.cacheMap.setDownloaded(url, false);
                    this.cacheMap.setStatus(url, CacheItem.Status.READY);
                }

            }
        }
        return success;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first because every receiver registration below and every send method use it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkUtils gets the application context here, before any download or delete asks
        // whether the network is available.
        NetworkUtils.setContext(this.getApplicationContext());
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; this one has low importance, no badge, lights or
        // vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Keeps a map that already exists, replacing only a missing or shared EMPTY one, and makes
        // sure it reports status changes.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, this.cacheEventListener);
        }
        this.cacheMap.statusCallback = this.mapStatusCallback;
        // The null checks make each registration happen at most once per instance.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
            // savingFile is reset together with the saver receiver's registration, as onDestroy
            // does when unregistering it; loadingFile below gets the same treatment.
            this.savingFile = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFile = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusCallback = null;
            this.cacheMap.eventListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.action.START")) {
        } else if (action.equals("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name is given; with
            // neither, the empty name makes startSave or loadFile do nothing.
            String fileName = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                fileName = this.currentFile;
            }
            // ONLY_IF_CHANGED true skips the save unless a change is newer than the last save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChanges()) {
                this.saveCache(fileName);
            }
        } else if (action.equals("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                fileName = this.currentFile;
            }
            this.loadFile(fileName);
        } else if (action.equals("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.action.DOWNLOAD")) {
            // The intent's overwrite, autoplay and play-intent extras go straight to download.
            String key = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.AUTOPLAY_INTENT");
            this.download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.action.DELETE")) {
            // The delete result arrives later as a DELETED or ERROR broadcast.
            String key = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI");
            this.deleteCached(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * False for null URLs and while the set is null, which stands for empty.
     */
    final boolean isPending(String url) {
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }

    // This receiver/handler will receive the results from loading an audio `cacheMap`
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each loader result carries the file name and, for merge loads, MERGE_AND_DELETE.
            // Plain-load results count only for the name in loadingFile or the current file; merge
            // loads go by the name alone.
            String action = intent.getAction();
            if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded map with the current one and delete its file
                        if (mergeAndDelete(fileName)) {
                            // Merge-mode success stamps a change so the merged items get saved,
                            // and announces LOADED for the merged file's name. loadingFile is left
                            // alone because merge loads never set it.
                            markChanged();
                            sendLoaded(fileName);
                        }
                    } else {
                        // only use this `cacheMap` if the loaded one is still the current one
                        if (fileName.equals(currentFile)) {
                            // Passing merge true keeps items collected in the interim map when a
                            // different map has been registered under the name by now. A result
                            // for a name that is no longer current is ignored.
                            setCurrent(fileName, true); //true - merge
                            if (fileName.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            markChanged();
                            sendLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME");
                // Only the load this service is waiting for is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFile)) {
                    sendCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge load of a missing file is only recorded, so mergeFromFile will not
                    // ask for it again; a plain load of a missing file is reported as a generic
                    // error.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without any broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }
        }
    }

    // This receiver/handler will receive the results from saving the current file cacheMap
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the result for the name in savingFile counts. It stamps the save, so hasChanges
            // is false until the next change, and is passed on as an AudioCache SAVED broadcast.
            if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    markSaved();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // savingFile is cleared before the pending load starts, so a new save of any
                    // name can be requested right away.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // load the pending file now
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes stay due and
                    // the next saveIfChanged tries again; the pending load still goes ahead.
                    sendCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Handled like a cancelled save, but reported to clients as a generic error.
                    sendError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader results. A result concerns the current map when it was tagged with
     * currentFile or its URL is in the current map; DOWNLOADED results tagged with another cache
     * file are also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.AUDIO_CACHE_FILENAME");
            // Downloads tagged with an earlier file name, such as those started before a switch,
            // do not match even though their URL may still be in the current map.
            boolean matchesCurrent = cacheFileName != null && cacheFileName.equals(currentFile);
            if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (matchesCurrent || cacheMap.contains(fromUrl))) {
                    String toPath = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.TO_PATH");
                    cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                    // The URL becomes pending even when this service did not queue it, so later
                    // download calls for it return early and its final result lowers the counter.
                    addPending(fromUrl);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI", fromUrl);
                    downloadingIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (matchesCurrent || cacheMap.contains(fromUrl)) {
                        String toPath = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.TO_PATH");
                        // Both the downloaded flag and the DOWNLOADED status are set in the
                        // current map.
                        cacheMap.setDownloaded(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                        boolean play = intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.AUTOPLAY", false);
                        if (play) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A cancelled play intent throws CanceledException, which is
                                    // swallowed, so playback is just skipped.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException cancelEx) {
                                }
                            }
                        }
                        // Any result tagged with the current file counts as pending even if the
                        // set lacks it, so it lowers the counter; other results lower it only when
                        // the URL was in the set.
                        boolean wasPending = matchesCurrent || isPending(fromUrl);
                        removePending(fromUrl);
                        sendDownloaded(fromUrl, toPath);
                        if (wasPending) {
                            finishOne();
                        }
                    }
                    // Runs whether or not the current map was updated above. Example: a download
                    // tagged "a" finishing while "b" is current updates b's entry if b contains
                    // the URL, and in any case asks the updater to mark it downloaded in "a". An
                    // untagged result sends nothing, since sendSetDownloaded needs a file name.
                    if (!matchesCurrent) {
                        String toPath = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.TO_PATH");
                        sendSetDownloaded(cacheFileName, fromUrl, toPath, intent);
                    }
                }
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (matchesCurrent || cacheMap.contains(fromUrl))) {
                    // Both byte counts default to 0 when the extra is missing.
                    long progressBytes = intent.getLongExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.TO_PATH");
                    if (fileName != null) {
                        fileName = fileNameOf(fileName);
                    } else {
                        fileName = "";
                    }
                    // The longs are cast to int for setProgress; 500,000 of 2,000,000 bytes shows
                    // a bar a quarter full, labelled with the file name taken from TO_PATH.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Posted under the foreground notification's id, so it updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (matchesCurrent || cacheMap.contains(fromUrl))) {
                    // Only the status changes here; the counter is lowered for current-file
                    // results or pending URLs.
                    cacheMap.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                    boolean wasPending = matchesCurrent || isPending(fromUrl);
                    if (wasPending) {
                        removePending(fromUrl);
                        finishOne();
                    }
                }
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (matchesCurrent || cacheMap.contains(fromUrl))) {
                    cacheMap.setStatus(fromUrl, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.ERROR_MESSAGE");
                    // A downloader message is passed on together with the URL; without one, only a
                    // generic error goes out.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.FILE", fromUrl);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        sendError();
                    }
                    boolean wasPending = matchesCurrent || isPending(fromUrl);
                    if (wasPending) {
                        removePending(fromUrl);
                        finishOne();
                    }
                }
            }
        }

    }

    /**
     * Handles results of the SET_DOWNLOADED requests sent by sendSetDownloaded. Only SAVED reaches
     * clients, as a DOWNLOADED broadcast; CANCELLED and ERROR just release a pending URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.PATH");
                    // Autoplay is read from this result's own extras, the same way the downloader
                    // receiver does it.
                    boolean play = intent.getBooleanExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.AUTOPLAY", false);
                    if (play) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException cancelEx) {
                            }
                        }
                    }
                    // DOWNLOADED goes out either way; only a URL still pending also lowers the
                    // counter.
                    if (isPending(key)) {
                        removePending(key);
                        sendDownloaded(key, path);
                        finishOne();
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.KEY");
                // A URL no longer pending, for example one already released by the downloader
                // receiver because it was in the current map, is ignored.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishOne();
                }
            } else if ("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishOne();
                }
            }
        }
    }
}
