/*
 * Runs an Android service that keeps a map of audio download states for the selected cache file
 * and coordinates four helper services. FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read whole cache files by name, and AudioCacheUpdater records a
 * finished download in a cache file that is no longer selected. Requests come in through the
 * public API or through start intents. Results come back as local broadcasts, which the four inner
 * receivers turn into item status changes and re-broadcasts under the AudioCache action names.
 * Each download raises a counter and shows a foreground notification. Each tracked end lowers the
 * counter, and at zero the map is saved if it changed and the notification is removed.
 */
package com.quanevia.app;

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

public class AudioCacheService extends Service implements CacheApi {
    /**
     * Size passed to every AudioCacheMap this service creates, and returned by
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Maps of the whole process, keyed by cache file name and created on the first registerCache.
     * Because the field is static it outlives any one service instance, so a map registered before
     * onDestroy can still be found by getCache later in the same process.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Carries every notification this service sends and receives. It is assigned in onCreate, so
     * the broadcast helpers and receivers depend on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started here whose end has not been seen yet. The receivers clamp it at
     * zero and remove the foreground notification when it gets there.
     */
    private int activeDownloads;
    /**
     * lastModifiedTime is stamped on each status change and after each load. lastSavedTime takes
     * saveStartedTime when the matching save is acknowledged. Comparing the two is all that
     * hasUnsavedChanges does.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    private long saveStartedTime;
    /**
     * Keys of downloads in flight. The set is created lazily by trackDownload and set back to null
     * when its last key is removed, so every reader checks for null first.
     */
    private Set<String> activeDownloadKeys;

    /**
     * Name of the selected cache file, empty until the first selection. Downloads and cancels are
     * stamped with it so their results can be matched to the selected file.
     */
    private String currentKey = "";
    /**
     * pendingSaveFile names the save in progress and blocks a second save of the same name until a
     * SAVED, CANCELLED or ERROR result clears it. pendingLoadFile names a load to start once that
     * save ends. loadingFile blocks a repeated load of the same file.
     */
    private String pendingSaveFile;
    private String pendingLoadFile = "";
    private String loadingFile;

    /**
     * Each receiver is created and registered in onCreate, then unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Gets deletion results from a map and reports them as DELETED, or as an ERROR whose message
     * has the path filled into the string resource.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteFinished(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for the selected file, replaced by switchCache and by a merge-and-delete load. Code that
     * runs after an async step, like the delete callback in deleteItem, reads whichever map is
     * current when it runs.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Optional consumer callback; statusReporter forwards each change to it after broadcasting.
     */
    private CacheApi.StatusListener statusListener;
    /**
     * Attached to each map this service makes current. A status change stamps lastModifiedTime,
     * which is what later makes saveIfChanged write the map, then broadcasts STATUS_CHANGE with
     * the state name and the key.
     */
    private CacheApi.StatusListener statusReporter = new CacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastModifiedTime = System.currentTimeMillis();
            // Notify listeners
            {
                Intent intent = new Intent();
                intent.setAction("com.quanevia.app.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.quanevia.app.extra.STATUS", status.name());
                intent.putExtra("com.quanevia.app.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
            }
            // And notify API consumer
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Exposes the size used for this service's maps.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call raises the counter and posts under one fixed notification id, so concurrent
     * downloads share a single foreground notification.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty keys are ignored. A null map removes the entry, because ConcurrentHashMap
     * accepts no null values.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        if (cache != null) {
            cacheRegistry.put(key, cache);
        } else {
            cacheRegistry.remove(key);
        }
    }

    public static AudioCacheMap getCache(String key) {
        // Returns null for an empty key, or before any map has been registered.
        if (key == null || key.length() <= 0 || cacheRegistry == null) return null;
        return cacheRegistry.get(key);
    }

    /**
     * Records in private preferences, under notfound_ plus the key, that a file could not be
     * merged. No method here clears the mark, so mergeAndDelete skips that key from then on.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) { return; }
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /**
     * Reads the mark written by markNotFound and defaults to false.
     */
    private static boolean isMarkedNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return false;
        return prefs.getBoolean("notfound_" + key, false);
    }

    // Public API methods
    /**
     *
     * @param key The key as a URI
     * @param itemNumber the item number to associate with this item
     */
    public final void setItemNumber(String key, int itemNumber) {
        // Like the other setters, this does nothing once onDestroy has nulled cache.
        if (cache != null) cache.setItemNumber(key, itemNumber);
    }

    /**
     *
     * @param key The key as a URI
     * @param itemNumber the item number to associate with this item
     * @param status The CacheItem.CacheState to assign to this item
     */
    public final void setItemStatusAt(String key, int itemNumber, CacheItem.CacheState status) {
        if (cache != null) cache.setItemStatusAt(key, itemNumber, status);
    }

    /**
     * Set the status of an item
     *
     * @param key The key as a URI
     * @param status The new status to assign to the item
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null) cache.setItemStatus(key, status);
    }

    /**
     * Set the flag on an item
     *
     * @param key The key as a URI
     * @param flag whether to set the flag or not
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) cache.setItemFlag(key, flag);
    }

    /**
     * Returns true when the key is already downloading, was answered from the cache, or was
     * queued. Returns false for an empty key, a missing map or an unavailable cache. A tracked key
     * returns before any other check, so a second call for it starts nothing.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isActiveDownload(key)) return true;

        if (cache == null || key == null || key.length() <= 0) return false;
        // Without overwrite, a ready item whose file still exists is answered at once: its status
        // is set back to READY and ALREADY_IN_CACHE is broadcast. If the file is gone, the item is
        // downloaded again.
        if (!overwrite && cache.isItemReady(key)) {
            String toPath = cache.getItemFilePath(key);
            File toFile = new File(toPath);
            if (toFile.exists()) {
                // Nothing to do here
                cache.setItemStatus(key, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(key, toPath);
                return true;
            }
        }
        if (!CacheSettings.isCacheAvailable()) return false;
        if (cache != null) {
            // QUEUED is set before the downloader starts. cancelDownload acts only on QUEUED or
            // DOWNLOADING, so a cancel can reach a request that has not begun.
            cache.setItemStatus(key, CacheItem.CacheState.QUEUED);
            File cacheDir = new File(cache.getCachePath());
            // The boolean from mkdirs is not checked; an existing folder also returns false.
            cacheDir.mkdirs();
            // The path is stored on the item before the intent is built, so TO_PATH reads it back
            // through getItemFilePath.
            String filePath = cache.getDownloadPath(key);
            cache.setItemPath(key, filePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.quanevia.app.extra.FROM_URI", key);
            intent.putExtra("com.quanevia.app.extra.TO_PATH", cache.getItemFilePath(key));
            intent.putExtra("com.quanevia.app.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.quanevia.app.extra.AUTOPLAY", autoplay);
            // Stamps the download with the file selected now. FileDownloaderReceiver compares this
            // with currentKey to tell whether the result belongs to the selected map or must go to
            // AudioCacheUpdater.
            intent.putExtra("com.quanevia.app.extra.AUDIO_CACHE_FILENAME", currentKey);
            intent.putExtra("com.quanevia.app.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) intent.putExtra("com.quanevia.app.extra.AUTOPLAY_INTENT", pendingIntent);
            // The downloader is always told not to overwrite, whatever the argument says. The
            // overwrite argument only decides whether the ready check above is skipped.
            intent.putExtra("com.quanevia.app.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.quanevia.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Every download started here raises activeDownloads and shows the shared foreground
            // notification. The receivers lower the counter as tracked downloads end.
            startDownloadForeground(getDownloadNotificationBuilder()
                    .setContentText("")
                    .build());
            // The key is tracked after startService, and isActiveDownload stays true for it until
            // an end broadcast removes it.
            startService(intent);
            trackDownload(key);
            return true;
        }
        return false;
    }

    /**
     *
     * @return The full path to the Cache Directory
     */
    public final String getCachePath() {
        // Returns an empty string once the service has been destroyed.
        return cache != null ? cache.getCachePath() : "";
    }

    /**
     * Merges the contents of the cache for the specified filename into the current cache and deletes the file
     *
     * @param key the key of the cache to load, merge into the current one, and delete
     */
    public final void mergeAndDelete(String key) {
        // The key must not be null. Empty keys, keys marked not found by an earlier attempt, and
        // the selected file itself are skipped.
        if (key.length() <= 0) return;
        if (isMarkedNotFound(this, key)) return;
        if (key.equals(currentKey)) return;
        // Only the loader is started here. The merge happens when the loader's LOADED broadcast
        // with MERGE_AND_DELETE reaches AudioCacheLoaderReceiver.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.quanevia.app.extra.FILENAME", key);
        intent.putExtra("com.quanevia.app.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Selects and loads the specified audio cache file and overrides the currently selected one
     *
     * @param key the filename (without path) of the new cache to select
     *
     */
    public final void selectFile(String key) {
        // The key must not be null; an empty one is ignored.
        if (key.length() <= 0) return;

        if (cache != null) {
            // Reselecting the current file does nothing, so no save or reload is triggered.
            if (key.equals(currentKey)) return;
            if (currentKey == null || currentKey.length() <= 0) {
                // No cache selected yet: carry the current entries over into the new one
                switchCache(key, true);
                return;
            }
            // The outgoing map is registered under its own name and saved before the switch, so
            // its file gets written and the map can be found again through getCache.
            saveCurrent();
        }
        // When cache is null, as after onDestroy, selection comes straight here and starts from a
        // fresh map.
        switchCache(key, false);
    }

    private void saveCurrent() {
        // startSaver registers the map too, but only after its guard passes. Registering here
        // first keeps the map registered even when startSaver returns early because the key is
        // empty or already pending.
        registerCache(currentKey, cache);
        saveCache(currentKey);
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 1000 and a save begun at 1200 and acknowledged give lastSavedTime
        // 1200, so this is false. A change at 1300 makes it true again.
        return lastModifiedTime > lastSavedTime;
    }

    private void saveIfChanged() {
        // Saves under currentKey only when something changed since the last acknowledged save.
        // startSaver still drops the request if currentKey is empty or a save of it is already
        // pending.
        if (!hasUnsavedChanges()) return;

        startSaver(currentKey, cache);
    }

    /**
     * A key with no registered map gets a fresh, empty map that is registered at once, and its
     * file is loaded asynchronously. The loader's LOADED result calls back in here with
     * mergeCurrent set. currentKey is updated last, so loadFile and registerCache here use the
     * argument.
     */
    private void switchCache(final String key, boolean mergeCurrent) {
        AudioCacheMap newCache = getCache(key);
        if (newCache == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            // The first selection carries the entries gathered so far over into the new map.
            if (mergeCurrent && previous != null) cache.mergeFrom(previous);
            cache.statusReporter = statusReporter;
            registerCache(key, cache);
            loadFile(key);
        } else {
            // A map found in the registry may have had its listeners nulled by an earlier
            // onDestroy, so both listeners are reattached before it becomes current.
            newCache.deleteListener = deleteListener;
            newCache.statusReporter = statusReporter;
            if (mergeCurrent) {
                // Merging only when the two maps differ avoids merging a map into itself. That
                // happens when LOADED arrives for the empty map this method registered just before
                // starting the load.
                if (cache != null && newCache != cache) newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentKey = key;
    }

    /**
     * Saves the current cache to disk using its name as the filename
     *
     * @param key The name of the file (without path) to save the current cache as
     */
    private void saveCache(String key) {
        // Saves whatever map is in cache under the given name, which need not be currentKey;
        // SAVE_CACHE can pass any filename.
        startSaver(key, cache);
    }

    /**
     * Loads the specified saved cache filename from disk
     */
    final void loadFile(String key) {
        // Ignores an empty key and a repeat of the load in progress. loadingFile is set before
        // startService so the result can be matched, and it stays set until a matching result
        // clears it.
        if (key == null || key.length() <= 0 || key.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.quanevia.app.extra.FILENAME", key);
        this.loadingFile = key;
        startService(intent);
        // A load started here satisfies any deferred request for the same file.
        if (key.equals(pendingLoadFile)) pendingLoadFile = "";
    }

    /**
     * Get information about an item
     *
     * @param key The key as a URI
     *
     * @return a CacheItem representing current state
     */
    public final CacheItem getItem(String key) {
        // Falls back to CacheItem.empty() instead of null once destroyed.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Delete an item using the key URI
     *
     * @param key The key as a URI
     */
    public final boolean deleteItem(String key) {
        // Returns false unless a map exists, the key is non-empty, the cache is available and the
        // item is ready. True means a ready item was handled, even when its path was empty and
        // nothing was done.
        if (cache == null || key == null || key.length() <= 0 || !CacheSettings.isCacheAvailable()) return false;

        if (cache.isItemReady(key)) {
            final String path = cache.getItemFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cache.setItemFlag(key, false);
                                // After deletion the item keeps READY status with its flag
                                // cleared, the same state the missing-file branch below sets.
                                cache.setItemStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }))
                            .execute(path);
                } else { // File already missing, only reset the item
                    cache.setItemFlag(key, false);
                    cache.setItemStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Queue a download of an audio file with the default options
     *
     * @param key An audio file URI to download
     *
     * @return True if the request was successful
     */
    public final boolean downloadFile(String key) {
        // Shorthand for a download without overwrite, autoplay or a callback intent.
        return download(key, false, false, null);
    }

    /**
     * Cancel a download when it is queued or in progress
     *
     * @param key The key as a URI
     */
    public final void cancelDownload(String key) {
        if (cache == null || key == null || key.length() <= 0) return;

        // Only a queued or running download is cancelled. The request goes to FileDownloader,
        // whose CANCELLED broadcast later sets the status and ends the tracking in
        // FileDownloaderReceiver.
        CacheItem.CacheState status = cache.getItemStatus(key);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.quanevia.app.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.quanevia.app.extra.FROM_URI", key);
            intent.putExtra("com.quanevia.app.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.quanevia.app.extra.AUDIO_CACHE_FILENAME", currentKey);
            this.startService(intent);
        }
    }

    /**
     * Retrieve the path to the file that will be used for the download for a given key URI
     * @param key The key as a URI
     *
     * @return The path to the file
     */
    public final String getItemFilePath(String key) {
        return cache != null ? cache.getItemFilePath(key) : "";
    }

    /**
     * Retrieve the key URI that will be used for a given file path
     * @param path The path to the file on disk
     *
     * @return The key URI
     */
    public final String getItemUri(String path) {
        // Reverse lookup of getItemFilePath; returns an empty string once destroyed.
        return cache != null ? cache.getItemUri(path) : "";
    }

    /**
     * Whether the item has a cache entry or not
     *
     * @param key The key as a URI
     *
     * @return True if the cache contains the item
     */
    public final boolean isItemPresent(String key) {
        return cache != null && cache.isItemPresent(key);
    }

    /**
     * Whether the item has been downloaded and is available on disk or not
     *
     * @param key The key as a URI
     *
     * @return True if the item has been downloaded and is available on disk
     */
    public final boolean isItemReady(String key) {
        return cache != null && cache.isItemReady(key);
    }

    final boolean isActiveDownload(String key) {
        // The null check is needed because the set is null whenever nothing is tracked.
        return activeDownloadKeys != null && key != null && activeDownloadKeys.contains(key);
    }

    private void trackDownload(String key) {
        // Adding a key that is already present leaves the set unchanged, so DOWNLOADING
        // re-tracking a key does not count it twice.
        if (activeDownloadKeys == null) activeDownloadKeys = new android.support.v4.util.ArraySet<>();
        activeDownloadKeys.add(key);
    }

    private void startSaver(String key, AudioCacheMap cache) {
        // An empty key, a missing map, or a save already pending under this name drops the
        // request. A repeat sent before SAVED arrives is lost rather than queued.
        if (key == null || key.length() <= 0 || cache == null || key.equals(pendingSaveFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the file name before the saver starts, so getCache(key)
        // returns it while the save runs.
        registerCache(key, cache);
        intent.putExtra("com.quanevia.app.extra.FILENAME", key);
        pendingSaveFile = key;
        // saveStartedTime becomes lastSavedTime only when SAVED arrives for this same name.
        saveStartedTime = System.currentTimeMillis();
        // ContextCompat starts it as a foreground service on Android O and later, and as a plain
        // service before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The broadcast helpers send through LocalBroadcastManager, so only receivers inside this app
     * process see them. Load and cancel results carry FILENAME; download and delete results carry
     * FROM_URI and TO_PATH.
     */
    final void broadcastCancelled(String key) {
        // Notify listeners
        {
            Intent intent = new Intent();
            intent.setAction("com.quanevia.app.AudioCache.broadcast.CANCELLED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quanevia.app.extra.FILENAME", key);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Generic error with an empty FILE extra and no message, sent when the failing step gives no
     * detail.
     */
    final void broadcastError() {
        // Notify listeners
        {
            Intent intent = new Intent();
            intent.setAction("com.quanevia.app.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quanevia.app.extra.FILE", "");
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Error tied to one item, with a readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        // Notify listeners
        {
            Intent intent = new Intent();
            intent.setAction("com.quanevia.app.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quanevia.app.extra.ERROR_MESSAGE", message);
            intent.putExtra("com.quanevia.app.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
        }
    }

    final void broadcastLoaded(String key) {
        // Notify listeners
        {
            Intent intent = new Intent();
            intent.setAction("com.quanevia.app.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quanevia.app.extra.FILENAME", key);
            broadcastManager.sendBroadcast(intent);
        }
    }

    final void broadcastDownloaded(String key, String path) {
        // Notify listeners
        {
            Intent intent = new Intent();
            intent.setAction("com.quanevia.app.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quanevia.app.extra.FROM_URI", key);
            intent.putExtra("com.quanevia.app.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastAlreadyInCache(String key, String path) {
        // Notify listeners
        {
            Intent intent = new Intent();
            intent.setAction("com.quanevia.app.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quanevia.app.extra.FROM_URI", key);
            intent.putExtra("com.quanevia.app.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
    }

    final void broadcastDeleted(String key, String path) {
        // Notify listeners
        {
            Intent intent = new Intent();
            intent.setAction("com.quanevia.app.AudioCache.broadcast.DELETED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quanevia.app.extra.FROM_URI", key);
            intent.putExtra("com.quanevia.app.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        // The builder is made once and reused, so each download and progress update edits the same
        // object. Values set by a progress update stay until overwritten, which is why download
        // resets the content text. The channel id matches the one created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is handed to CacheSettings before any map or receiver is set up.
        CacheSettings.context = getApplicationContext();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id must match the one the builder
        // uses in getDownloadNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map equal to AudioCacheMap.EMPTY is replaced as well as a null one, so the service
        // starts with a map of its own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // The status reporter is not passed to the constructor, so it is attached here and on
        // every map switch. Without it, status changes would not mark the map as modified.
        cache.statusReporter = statusReporter;

        // Register receivers for broadcasts from FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quanevia.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quanevia.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quanevia.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quanevia.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quanevia.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quanevia.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quanevia.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quanevia.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the markers on registration keeps a save or load left over from earlier
                // from blocking new requests.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quanevia.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quanevia.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quanevia.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quanevia.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quanevia.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quanevia.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quanevia.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond keeping the service
        // started.
        final String action = intent.getAction();
        if (action.equals("com.quanevia.app.AudioCache.action.START")) {
        } else if (action.equals("com.quanevia.app.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.quanevia.app.extra.FILENAME");
            // A missing filename falls back to currentKey; if both are empty, startSaver ignores
            // the request.
            if ((key == null || key.length() == 0) && (currentKey != null && currentKey.length() > 0)) {
                key = currentKey;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it, the save always runs.
            if (!intent.getBooleanExtra("com.quanevia.app.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(key);
            }
        } else if (action.equals("com.quanevia.app.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.quanevia.app.extra.FILENAME");
            // Uses the same fallback to currentKey; loadFile ignores an empty key.
            if ((key == null || key.length() == 0) && (currentKey != null && currentKey.length() > 0)) {
                key = currentKey;
            }
            loadFile(key);
        } else if (action.equals("com.quanevia.app.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.quanevia.app.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.quanevia.app.extra.FROM_URI"), intent.getBooleanExtra("com.quanevia.app.extra.OVERWRITE", false), intent.getBooleanExtra("com.quanevia.app.extra.AUTOPLAY", false), intent.getParcelableExtra("com.quanevia.app.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.quanevia.app.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.quanevia.app.extra.FROM_URI"));
        }
        return START_NOT_STICKY; // Do not restore the service if it were to be killed
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save, so this instance no longer hears that
        // save's result.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Last chance to persist changes under currentKey before the map is released.
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners stops a map kept in the static registry from calling back
            // into this destroyed service.
            cache.statusReporter = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // allow rebind
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * AudioCacheLoaderReceiver, which receives the results of loading saved cache data from disk storage
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results for a file other than the one being loaded or selected are mostly ignored,
            // so a late reply for an abandoned selection does not change state.
            final String action = intent.getAction();
            if ("com.quanevia.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.quanevia.app.extra.MERGE_AND_DELETE", false);
                    boolean loaded = false;
                    if (mergeAndDelete) {
                        // The merge branch leaves loadingFile alone, since mergeAndDelete never
                        // sets it.
                        if (key != null && key.length() > 0 && !key.equals(currentKey)) {
                            AudioCacheMap newCache = getCache(key);
                            // The merge needs a map registered under the loaded name. If there is
                            // none, nothing changes and no LOADED is broadcast.
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusReporter = statusReporter;
                                // Entries of the current map are merged into the loaded one. That
                                // map then becomes current and is registered under currentKey,
                                // taking the selected file's place.
                                if (newCache != cache && cache != null)
                                    newCache.mergeFrom(cache);
                                cache = newCache;
                                registerCache(currentKey, cache);

                                // getFileStreamPath points into the app's private files folder.
                                // The merged file is deleted there asynchronously, and the outcome
                                // is ignored.
                                File existing = getFileStreamPath(key);
                                final String path = existing.getAbsolutePath();
                                if (existing.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    }))
                                            .execute(path);
                                }

                                // Marking the key and dropping it from the registry keep a later
                                // mergeAndDelete for the same name from loading it again.
                                markNotFound(AudioCacheService.this, key);

                                if (key != null && key.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(key);
                                }

                                loaded = true;
                            }
                        }

                        if (loaded) {
                            // The map now holds merged entries, so it is marked modified and the
                            // next saveIfChanged writes it.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentKey)) {
                        // A plain load counts only while its file is still selected. switchCache
                        // with merge then takes the map registered for the key and, if it differs
                        // from the current one, merges in the entries gathered meanwhile.
                        switchCache(key, true);
                        if (key.equals(pendingLoadFile)) pendingLoadFile = "";
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFile = "";
                    } else if (key.equals(loadingFile)) {
                        // A load for a file that is no longer selected is dropped; it only
                        // releases the loading marker.
                        loadingFile = "";
                    }
                }
            } else if ("com.quanevia.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.FILENAME");
                // A cancel is reported only for the load this instance is waiting on.
                if (key != null && key.equals(loadingFile)) {
                    broadcastCancelled(key);
                    loadingFile = "";
                }
            } else if ("com.quanevia.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.FILENAME");
                if (intent.getBooleanExtra("com.quanevia.app.extra.MERGE_AND_DELETE", false)) {
                    // A missing file during a merge is marked so it is not tried again, and no
                    // error is broadcast for it.
                    markNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.quanevia.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.FILENAME");
                // Errors during a merge are not reported and leave the key unmarked, so
                // mergeAndDelete can try it again.
                if (!intent.getBooleanExtra("com.quanevia.app.extra.MERGE_AND_DELETE", false) && key != null && key.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * AudioCacheSaverReceiver, which receives the results of saving the cache to persistent storage (disk)
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.quanevia.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.FILENAME");
                // Only the save started through startSaver is acknowledged. lastSavedTime takes
                // the time that save started, so hasUnsavedChanges turns false until the next
                // status change or load, and a change made while it ran still counts as unsaved.
                if (key != null && key.equals(pendingSaveFile)) {
                    lastSavedTime = saveStartedTime;
                    // Notify listeners
                    {
                        Intent tmpIntent = new Intent();
                        tmpIntent.setAction("com.quanevia.app.AudioCache.broadcast.SAVED");
                        tmpIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        tmpIntent.putExtra("com.quanevia.app.extra.FILENAME", key);
                        broadcastManager.sendBroadcast(tmpIntent);
                    }
                    pendingSaveFile = "";
                    // Once the pending save ends in any way, a deferred load starts.
                    // pendingLoadFile is cleared again after loadFile because loadFile leaves it
                    // set when it returns early for a file that is already loading.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.quanevia.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.FILENAME");
                // A cancelled or failed save reports to listeners but leaves lastSavedTime
                // unchanged, so the changes still count as unsaved.
                if (key != null && key.equals(pendingSaveFile)) {
                    broadcastCancelled(key);
                    pendingSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.quanevia.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.FILENAME");
                if (key != null && key.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheUpdaterReceiver, which receives the results of recording downloads in other cache files
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras here are read as KEY and PATH, which FileDownloaderReceiver adds when it
            // forwards a download result to AudioCacheUpdater.
            final String action = intent.getAction();
            if ("com.quanevia.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.quanevia.app.extra.PATH");
                    // Autoplay for these downloads is honoured here; a PendingIntent that has been
                    // cancelled is ignored.
                    if (intent.getBooleanExtra("com.quanevia.app.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.quanevia.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    // If FileDownloaderReceiver already ended the tracking, which it does when the
                    // selected map also holds the item, only DOWNLOADED is broadcast here.
                    // Otherwise this is where the counter goes down.
                    if (isActiveDownload(key)) {
                        // Ensure that this key is removed from set of pending downloads
                        if (key != null && activeDownloadKeys != null) {
                            activeDownloadKeys.remove(key);
                            if (activeDownloadKeys.isEmpty()) {
                                activeDownloadKeys = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Example: two tracked downloads give a count of 2. The first end leaves
                        // 1; the second reaches 0, saves if changed and removes the notification.
                        // An extra end would give -1, which is clamped back to 0.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // remove notification
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.quanevia.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.KEY");
                // Cancel and error only end the tracking here; no item status changes.
                if (key != null && key.length() > 0 && isActiveDownload(key)) {
                    // Ensure that this key is removed from set of pending downloads
                    if (key != null && activeDownloadKeys != null) {
                        activeDownloadKeys.remove(key);
                        if (activeDownloadKeys.isEmpty()) {
                            activeDownloadKeys = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true); // remove notification
                    }
                }
            } else if ("com.quanevia.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.KEY");
                if (key != null && key.length() > 0 && isActiveDownload(key)) {
                    // Ensure that this key is removed from set of pending downloads
                    if (key != null && activeDownloadKeys != null) {
                        activeDownloadKeys.remove(key);
                        if (activeDownloadKeys.isEmpty()) {
                            activeDownloadKeys = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true); // remove notification
                    }
                }
            }
        }
    }

    /**
     * FileDownloaderReceiver, which manages notifications and updates associated with FileDownloader downloads
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.quanevia.app.extra.AUDIO_CACHE_FILENAME");
            // True when the download was stamped with the file selected now. Otherwise the results
            // below still update the selected map if it holds the key.
            final boolean currentCache = filename != null && filename.equals(currentKey);
            if ("com.quanevia.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.FROM_URI");
                // DOWNLOADING re-tracks the key but does not raise activeDownloads, which was
                // already counted when download started it.
                if (key != null && key.length() > 0 && (currentCache || cache.isItemPresent(key))) {
                    String filePath = intent.getStringExtra("com.quanevia.app.extra.TO_PATH");
                    cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADING);
                    trackDownload(key);
                    // Notify listeners
                    {
                        Intent tmpIntent = new Intent();
                        tmpIntent.setAction("com.quanevia.app.AudioCache.broadcast.DOWNLOADING");
                        tmpIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        tmpIntent.putExtra("com.quanevia.app.extra.FROM_URI", key);
                        tmpIntent.putExtra("com.quanevia.app.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(tmpIntent);
                    }
                }
            }
            if ("com.quanevia.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCache || cache.isItemPresent(key)) {
                        String path = intent.getStringExtra("com.quanevia.app.extra.TO_PATH");
                        cache.setItemFlag(key, true);
                        // The flag and the DOWNLOADED state change through the map, which fires
                        // statusReporter and so marks the map modified for the save made at count
                        // zero.
                        cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.quanevia.app.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.quanevia.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        // A result lowers activeDownloads only if it is for the selected file or
                        // its key is still tracked, so a download this instance never counted does
                        // not lower the counter.
                        boolean tracked = true;
                        if (currentCache || isActiveDownload(key)) {
                            // Ensure that this key is removed from set of pending downloads
                            if (activeDownloadKeys != null) {
                                activeDownloadKeys.remove(key);
                                if (activeDownloadKeys.isEmpty()) {
                                    activeDownloadKeys = null;
                                }
                            }
                        } else {
                            tracked = false;
                        }
                        // DOWNLOADED is broadcast before the counter may reach zero and remove the
                        // notification.
                        broadcastDownloaded(key, path);

                        if (tracked) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // remove notification
                            }
                        }
                    }
                    // For another cache file, the result goes to AudioCacheUpdater with all
                    // original extras plus the file name, key and path, so it can be recorded in
                    // that file. The reply arrives in AudioCacheUpdaterReceiver.
                    if (!currentCache) {
                        final String path = intent.getStringExtra("com.quanevia.app.extra.TO_PATH");
                        // Nothing is forwarded when any of the three values is empty.
                        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
                            return;
                        // Let AudioCacheUpdater record the download in the cache file it was started for
                        Intent mergeIntent = new Intent("com.quanevia.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) mergeIntent.putExtras(intent.getExtras());
                        mergeIntent.putExtra("com.quanevia.app.extra.AUDIO_CACHE_FILENAME", filename);
                        mergeIntent.putExtra("com.quanevia.app.extra.KEY", key);
                        mergeIntent.putExtra("com.quanevia.app.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, mergeIntent);
                    }
                }
            } else if ("com.quanevia.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentCache || cache.isItemPresent(key))) {
                    long bytes = intent.getLongExtra("com.quanevia.app.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.quanevia.app.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.quanevia.app.extra.TO_PATH");
                    String file = "";
                    if (filePath != null) {
                        file = filePath;
                        // Keeps only the file name for display, so /sdcard/cache/track.mp3 gives
                        // track.mp3. A backslash is tried when there is no slash, and a name with
                        // neither is shown whole.
                        int delimiterIndex = file.lastIndexOf('/');
                        if (delimiterIndex < 0) {
                            delimiterIndex = file.lastIndexOf('\\');
                        }
                        if (delimiterIndex >= 0) {
                            file = file.substring(delimiterIndex + 1);
                        }
                    }

                    // Reposting under the foreground notification's id replaces it with the file
                    // name and byte progress, and setOnlyAlertOnce keeps repeated updates silent.
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int) totalBytes, (int) bytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.quanevia.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentCache || cache.isItemPresent(key))) {
                    // The status changes only where the download belongs to the selected file or
                    // the selected map holds the item.
                    cache.setItemStatus(key, CacheItem.CacheState.CANCELLED);
                }
                // A download still tracked ends here even when another cache file, which lacks
                // the item, has been selected since it was queued.
                if (key != null && key.length() > 0) {
                    // Remove notification
                    if (currentCache || isActiveDownload(key)) {
                        // Ensure that this key is removed from set of pending downloads
                        if (activeDownloadKeys != null) {
                            activeDownloadKeys.remove(key);
                            if (activeDownloadKeys.isEmpty()) {
                                activeDownloadKeys = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // remove notification
                        }
                    }
                }
            } else if ("com.quanevia.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quanevia.app.extra.FROM_URI");
                // An error that has a message is re-broadcast with that message and the key;
                // without one, the generic broadcastError is sent.
                if (key != null && key.length() > 0 && (currentCache || cache.isItemPresent(key))) {
                    cache.setItemStatus(key, CacheItem.CacheState.ERROR);
                    String msg = intent.getStringExtra("com.quanevia.app.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        // Notify listeners
                        {
                            Intent tmpIntent = new Intent();
                            tmpIntent.setAction("com.quanevia.app.AudioCache.broadcast.ERROR");
                            tmpIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            tmpIntent.putExtra("com.quanevia.app.extra.ERROR_MESSAGE", msg);
                            tmpIntent.putExtra("com.quanevia.app.extra.FILE", key);
                            broadcastManager.sendBroadcast(tmpIntent);
                        }
                    } else {
                        broadcastError();
                    }
                }
                if (key != null && key.length() > 0) {
                    // Tracking ends the same way as for a cancel, even when the item is missing
                    // from the selected map.
                    if (currentCache || isActiveDownload(key)) {
                        // Ensure that this key is removed from set of pending downloads
                        if (activeDownloadKeys != null) {
                            activeDownloadKeys.remove(key);
                            if (activeDownloadKeys.isEmpty()) {
                                activeDownloadKeys = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // remove notification
                        }
                    }
                }
            }
        }
    }
}
