/*
 * Keeps an in-memory cache map of audio items keyed by source URI and coordinates the services
 * that download, load, save and update cache files. Requests arrive as start intents in
 * onStartCommand or as direct calls from bound clients through the CacheOperations methods.
 * Results come back as local broadcasts to the four receivers, which update item states, the
 * pending-download set and the foreground notification, then re-broadcast under the AudioCache
 * action names. The name guards savingFileName, loadingFileName and pendingFileName share state
 * with the timestamps lastChangeTime, lastCheckTime and saveStartTime, which decide whether a save
 * is needed. onCreate must run before any other call, because it sets broadcastManager and
 * registers the receivers; onDestroy unregisters them and saves if anything changed.
 */
package com.zenleto.songs.beehits;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheOperations {
    /**
     * Set in onCreate. Every broadcast this class sends or receives goes through it, so a call
     * made before onCreate would dereference null.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Cache file that the active map belongs to; empty until switchCacheFile sets it. It is the
     * fallback name for SAVE_CACHE and LOAD_CACHE, and it decides whether a downloader broadcast
     * counts as being for the current file.
     */
    String currentFileName = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file whose save is in flight, or empty when none is; startSave refuses a second
     * save of the same name until the saver reports back.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is in flight, or empty when none is; loadCache refuses to start
     * the same load twice while it is set.
     */
    private String loadingFileName;
    /**
     * File to load once the running save ends; the saver receiver loads it and clears it on SAVED,
     * CANCELLED or ERROR.
     */
    private String pendingFileName = "";
    /**
     * Start time of the last confirmed save. Example: a change at 1000, a save starting at 1500
     * and a change at 1700; when SAVED arrives this becomes 1500, and since 1700 > 1500 a change
     * still counts as unsaved.
     */
    private long lastCheckTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * URIs with a download queued here or reported as DOWNLOADING. It is null whenever it would be
     * empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second receiver of item state changes; it is called after the STATUS_CHANGE
     * broadcast, and only when it is not null.
     */
    private ItemStateListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Called by the map after it deletes an item's file. On success it sends DELETED; on failure
     * it sends ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String fileKey, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileKey, path);
            } else {
                broadcastErrorMessage(fileKey, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Initial map, created with the default size; onCreate replaces it if it is null or is the
     * EMPTY_MAP sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    /**
     * Each state change reported by the active map stamps lastChangeTime, which is what later
     * makes hasUnsavedChanges true. It then broadcasts STATUS_CHANGE with the state's enum name
     * and the cache file key.
     */
    private ItemStateListener statusListener = new ItemStateListener() {
        @Override
        public void onItemStateChanged(String cacheFile, CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.zenleto.songs.beehits.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zenleto.songs.beehits.extra.STATUS", status.name());
            intent.putExtra("com.zenleto.songs.beehits.extra.FILE", cacheFile);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onItemStateChanged(cacheFile, status);
            }
        }
    };

    /**
     * Registry shared by all instances, mapping a cache file name to its map. It is created lazily
     * as a ConcurrentHashMap, so maps can be put and looked up from different threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Downloads currently holding the foreground notification. It goes up in
     * startForegroundNotification and down in endActiveDownload.
     */
    private int activeDownloads;

    /**
     * Size argument given to each AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Creates the set on first use; adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Sets the field back to null once the last URI is gone, which keeps the field's
     * empty-means-null rule.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Gives back one active download slot. The count is clamped at zero; when the last active
     * download ends, the cache is saved if it changed and the foreground notification is removed.
     */
    private void endActiveDownload() {
        --activeDownloads;
        // The clamp keeps surplus end signals from driving the count negative. Example: with one
        // download active, two end signals give 0 and then -1, which is reset to 0, so the next
        // queued download counts from 1 again.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Reads the "notfound_" + name flag from the private "AudioCacheService" preferences. An empty
     * name returns false without reading anything.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Sets the same "notfound_" + name flag that isMarkedNotFound reads. apply() writes in the
     * background, and a null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A non-null map is stored under the name, replacing any earlier one; a null map removes the
     * entry. A null or empty name is ignored.
     */
    public static void registerMap(String cacheFile, AudioCacheMap map) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(cacheFile, map);
                } else {
                    cacheMaps.remove(cacheFile);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap findMap(String cacheFile) {
        AudioCacheMap result = null;
        if (cacheFile != null && cacheFile.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(cacheFile);
        }
        return result;
    }

    public AudioCacheService() {
        super();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        // Each receiver is built and registered only while its field is null, so a receiver that
        // is already registered is never added a second time. The notification channel
        // "audio_cache" exists only on API 26 and later, and the notification builder uses the
        // same id.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Swaps in a fresh map when the field is null or holds the shared EMPTY_MAP sentinel, so
        // later setters never write into the sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        // Without this listener, item changes would neither stamp lastChangeTime nor be broadcast.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenleto.songs.beehits.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zenleto.songs.beehits.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zenleto.songs.beehits.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zenleto.songs.beehits.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenleto.songs.beehits.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenleto.songs.beehits.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zenleto.songs.beehits.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zenleto.songs.beehits.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // startSave compares new requests against this name, so it starts out empty.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenleto.songs.beehits.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zenleto.songs.beehits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zenleto.songs.beehits.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenleto.songs.beehits.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenleto.songs.beehits.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zenleto.songs.beehits.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zenleto.songs.beehits.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Makes the map registered for fileName the active one. If none is registered, a fresh empty
     * map is registered and a load from disk is started. When LOADED for that name arrives while
     * it is current, the loader receiver calls this again, finds the registered map and, if it
     * differs from the active one, merges the active map's items into it. Example: with nothing
     * registered under "a", switchCacheFile("a", true) activates an empty map and loads "a" in the
     * background.
     */
    final void switchCacheFile(String fileName, boolean mergeCurrent) {
        final AudioCacheMap newMap = findMap(fileName);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            // Items are merged only on request and only between two distinct maps, so a map is
            // never merged into itself.
            if (mergeCurrent && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = fileName;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Each recognized action reads its own extras; START, SET_ITEM and any unknown action do
        // nothing. START_NOT_STICKY means the system does not recreate the service after killing
        // it.
        if (action.equals("com.zenleto.songs.beehits.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("com.zenleto.songs.beehits.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.zenleto.songs.beehits.extra.FILENAME");
            // An empty or missing name falls back to currentFileName. If both are empty, startSave
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zenleto.songs.beehits.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFile(fileName);
            }
        } else if (action.equals("com.zenleto.songs.beehits.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zenleto.songs.beehits.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.zenleto.songs.beehits.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.zenleto.songs.beehits.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.zenleto.songs.beehits.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.zenleto.songs.beehits.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.zenleto.songs.beehits.extra.AUTOPLAY", false);
            // The pending intent travels with the download request and comes back in the
            // downloader's DOWNLOADED broadcast, where it is sent if autoplay is on.
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.zenleto.songs.beehits.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.zenleto.songs.beehits.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.zenleto.songs.beehits.extra.FROM_URI");
            deleteCacheFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void startSave(String fileName, AudioCacheMap map) {
        // The request is skipped for an empty name, a null map, or a name whose save is already in
        // flight.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map is published in the static
            // registry before the saver starts.
            AudioCacheService.registerMap(fileName, map);
            intent.putExtra("com.zenleto.songs.beehits.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver starts. At SAVED, lastCheckTime moves to this time, so
            // changes made while the save ran still count as unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private boolean hasUnsavedChanges() {
        // A change counts as unsaved while lastChangeTime is later than lastCheckTime; a SAVED
        // broadcast from the saver moves lastCheckTime to the time that save started.
        return lastChangeTime > lastCheckTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Because savingFileName was just cleared, the same-name guard in startSave cannot block
        // this final save.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone, so its callbacks
            // into this instance are detached.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands the client a new ServiceBinder around this service, which is how bound
        // callers reach the CacheOperations methods.
        return new ServiceBinder<>(this);
    }


    //region Actions


    /**
     * Saves the currently active cache to a file
     */
    final void saveCacheFile(String fileName) {
        startSave(fileName, cacheMap);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.zenleto.songs.beehits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenleto.songs.beehits.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenleto.songs.beehits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.zenleto.songs.beehits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenleto.songs.beehits.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenleto.songs.beehits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty here; the ERROR_MESSAGE extra is not set.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.zenleto.songs.beehits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenleto.songs.beehits.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the name of the file or key it concerns.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.zenleto.songs.beehits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenleto.songs.beehits.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zenleto.songs.beehits.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.zenleto.songs.beehits.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenleto.songs.beehits.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenleto.songs.beehits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.zenleto.songs.beehits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenleto.songs.beehits.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save as well as for a cancelled load; the FILENAME extra tells them
     * apart.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.zenleto.songs.beehits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenleto.songs.beehits.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Begins loading a cache from a file
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // The loader is started as an ordinary service, unlike the saver and the updater,
            // which are started in the foreground.
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zenleto.songs.beehits.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Starting the pending file here clears it, so the saver receiver will not start the
            // same load again.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    //endregion Actions


    //region CacheOperations

    /**
     * Returns the path to the cache folder
     */
    public final String getCacheDirectory() {
        String result = "";
        // Returns an empty string when there is no map, for example after onDestroy.
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * Queues a download of the data at the given URI, without overwriting and without autoplay.
     *
     * @return True if the download is already pending, was queued or the file is already cached
     */
    public final boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * One builder is shared by the queued notification and every progress update, so each update
     * changes the same notification. It is tied to the "audio_cache" channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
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

    /**
     * Each queued download calls this. Calling startForeground again with the same id updates the
     * one notification instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts downloading the data at the given URI into the cache, unless a download for it is already pending
     * or, without overwrite, its file already exists in the cache
     * @return True if the download is already pending, was queued or the file is already cached
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes first, so a second request for a pending URI is neither restarted nor
        // counted twice, even when overwrite is set.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // Without a map, with a null or empty URI, or with no connection this returns false.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An item the map calls cached whose file is gone from disk falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.isFileCached(fromUri)) {
                final String toPath = cacheMap.getFilePath(fromUri);
                final File file = new File(toPath);
                final boolean fileExists = file.exists();
                if (fileExists) {
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (ConnectivityUtils.isConnected()) {
                // Only a queued download raises the count and shows the ongoing notification.
                final Notification notification = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(notification);
                cacheMap.setState(fromUri, CacheItem.CacheItemState.QUEUED);

                final File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The target name is stored in the map before the downloader starts, so
                // getFilePath already returns the download path while the download runs.
                final String fileName = cacheMap.generateFileName(fromUri);
                cacheMap.setFilePath(fromUri, fileName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zenleto.songs.beehits.extra.FROM_URI", fromUri);
                intent.putExtra("com.zenleto.songs.beehits.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.zenleto.songs.beehits.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zenleto.songs.beehits.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.zenleto.songs.beehits.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.zenleto.songs.beehits.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.zenleto.songs.beehits.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.zenleto.songs.beehits.extra.OVERWRITE", false);
                // Together with the audio Accept header, this tells the downloader to reject HTML
                // responses.
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.zenleto.songs.beehits.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The URI is marked pending only after the downloader service is started, and only
                // on this queued path.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Deletes the cached file of an item, clears its flag and sets it back to READY
     * @return True if the item is in the cache
     */
    public final boolean deleteCacheFile(String fromUri) {
        // The item's file is deleted on a FileDeleteTask, and the flag and READY state are reset
        // in its callback only when the delete succeeds. If the file is already gone, they are
        // reset at once and no broadcast is sent. The method returns true for any cached item,
        // even when its path is empty or the delete later fails.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            final boolean isInCache = cacheMap.isFileCached(fromUri);
            if (isInCache) {
                final String toPath = cacheMap.getFilePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    final File file = new File(toPath);
                    if (file.exists()) {
                        final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setFlag(fromUri, false);
                                    cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        task.execute(toPath);
                    } else {
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the cache item for the given key
     */
    public final CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty() instead of null when there is no map.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Like the other setters below, this does nothing when there is no map, for example after
     * onDestroy.
     */
    public final void setItemValue(String fromUri, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(fromUri, value);
        }
    }

    public final void setItemValueState(String fromUri, int value, CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setValueState(fromUri, value, state);
        }
    }

    /**
     * Sets the state of an item
     */
    public final void setItemState(String fromUri, CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    /**
     * Returns true if the map has an item
     */
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    /**
     * Returns true if the map reports the item's file as cached
     */
    public final boolean isFileCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isFileCached(fromUri);
        }
        return false;
    }

    /**
     * Returns the path of the item's cached file, or an empty string when there is no map
     */
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }

    //endregion CacheOperations


    //region Receivers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast counts as being for the current file when its AUDIO_CACHE_FILENAME
            // equals currentFileName. Otherwise the active map is still updated if it already
            // holds the URI. The action checks below are separate ifs, but at most one of them can
            // match a single action.
            final String action = intent.getAction();
            boolean isCurrentFile = false;
            final String fileName = intent.getStringExtra("com.zenleto.songs.beehits.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                isCurrentFile = true;
            }
            if ("com.zenleto.songs.beehits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenleto.songs.beehits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.zenleto.songs.beehits.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    // A download this instance did not queue becomes pending here without raising
                    // activeDownloads. Its end broadcast then calls endActiveDownload, and the
                    // clamp at zero absorbs that extra call.
                    addPendingDownload(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.zenleto.songs.beehits.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.zenleto.songs.beehits.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.zenleto.songs.beehits.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.zenleto.songs.beehits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenleto.songs.beehits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.zenleto.songs.beehits.extra.TO_PATH");
                        // The flag is set before the DOWNLOADED state, so listeners that react to
                        // the state change already see the flag.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.zenleto.songs.beehits.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenleto.songs.beehits.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A CanceledException means the pending intent's target was
                                    // cancelled; autoplay is then skipped and the download still
                                    // completes normally.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would otherwise make
                        // isPendingDownload return false for this URI.
                        boolean cacheChanged = isCurrentFile || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (cacheChanged) {
                            endActiveDownload();
                        }
                    }

                    if (!isCurrentFile) {
                        final String toPath = intent.getStringExtra("com.zenleto.songs.beehits.extra.TO_PATH");

                        // Downloads for another cache file are recorded through the updater service
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // The updater receives every extra from the downloader's broadcast,
                            // with the cache file, key and path set explicitly on top. When the
                            // active map also holds the URI, both this block and the one above run
                            // for the same broadcast.
                            final Intent updaterIntent = new Intent("com.zenleto.songs.beehits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.zenleto.songs.beehits.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.zenleto.songs.beehits.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.zenleto.songs.beehits.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.zenleto.songs.beehits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenleto.songs.beehits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.zenleto.songs.beehits.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.zenleto.songs.beehits.extra.TOTAL_BYTES", 0);

                    String displayName = "";
                    String path = intent.getStringExtra("com.zenleto.songs.beehits.extra.TO_PATH");
                    if (path != null) {
                        // The display name is the text after the last '/' or, failing that, the
                        // last backslash. Example: "/data/cache/abc.mp3" gives "abc.mp3", and a
                        // path with neither separator is used whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index  = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            displayName = path.substring(index + 1);
                        } else {
                            displayName = path;
                        }
                    }
                    // The (int) casts keep only the low 32 bits, so byte counts above
                    // Integer.MAX_VALUE wrap. Missing extras default to 0, which gives a progress
                    // bar with a maximum of 0.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.zenleto.songs.beehits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenleto.songs.beehits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                }
                // A download started for another cache file is still this service's to count.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || isPendingDownload(fromUri))) {
                    removePendingDownload(fromUri);
                    endActiveDownload();
                }
            }
            if ("com.zenleto.songs.beehits.FileDownloader.broadcast.ERROR".equals(action)) {
                // Unlike the CANCELLED branch, this one also broadcasts an error for the URI.
                String fromUri = intent.getStringExtra("com.zenleto.songs.beehits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.zenleto.songs.beehits.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.zenleto.songs.beehits.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message is carried in the FILE extra of this broadcast.
                        // Without a message, broadcastError sends an empty FILE extra instead.
                        errorIntent.putExtra("com.zenleto.songs.beehits.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
                // The same rule as for CANCELLED: this instance's pending downloads end their slot
                // even when they were for another cache file.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || isPendingDownload(fromUri))) {
                    removePendingDownload(fromUri);
                    endActiveDownload();
                }
            }
        }
    }

    /**
     * Handles the saver's three outcomes for the file named in savingFileName; broadcasts about
     * any other name, such as an older save, are ignored. Each outcome clears savingFileName and
     * then starts any load waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenleto.songs.beehits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenleto.songs.beehits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // This confirms every change up to the moment the save started, not up to now;
                    // see lastCheckTime.
                    lastCheckTime = saveStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zenleto.songs.beehits.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.zenleto.songs.beehits.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.zenleto.songs.beehits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenleto.songs.beehits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.zenleto.songs.beehits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zenleto.songs.beehits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcomes. With MERGE_AND_DELETE, a loaded file is folded into the
     * active cache and then removed. Without it, a load completes only for the current file or
     * clears the guard of the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenleto.songs.beehits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenleto.songs.beehits.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    final boolean mergeAndRemove = intent.getBooleanExtra("com.zenleto.songs.beehits.extra.MERGE_AND_DELETE", false);
                    if (mergeAndRemove) {
                        boolean mergedAndDeleted = false;
                        // Example: with current "main" and loaded "old", main's items are merged
                        // into old's map. That map becomes active and is registered under "main".
                        // The private file "old" is deleted in the background and flagged as not
                        // found, and the "old" registry entry is dropped.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap mapToMerge = findMap(fileName);
                            if (mapToMerge != null) {
                                mapToMerge.deleteListener = deleteListener;
                                mapToMerge.statusListener = statusListener;
                                if (mapToMerge != cacheMap && cacheMap != null) {
                                    mapToMerge.mergeFrom(cacheMap);
                                }
                                cacheMap = mapToMerge;
                                AudioCacheService.registerMap(currentFileName, cacheMap);
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                final boolean exists = file.exists();
                                if (exists) {
                                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // save writes it under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Merging the active map into the loaded one keeps items that were added
                        // while the load was running.
                        switchCacheFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // Another cache file's map is now registered for a later switch.
                        loadingFileName = "";
                    }
                }
            } else if ("com.zenleto.songs.beehits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenleto.songs.beehits.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.zenleto.songs.beehits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.zenleto.songs.beehits.extra.FILENAME");
                final boolean mergeAndRemove = intent.getBooleanExtra("com.zenleto.songs.beehits.extra.MERGE_AND_DELETE", false);
                // A missing file that was due to be merged is only flagged as not found; the flag
                // does not depend on the loadingFileName guard.
                if (mergeAndRemove) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.zenleto.songs.beehits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zenleto.songs.beehits.extra.FILENAME");
                final boolean mergeAndRemove = intent.getBooleanExtra("com.zenleto.songs.beehits.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored; only the load in flight is reported as an
                // error and has its guard cleared.
                if (!mergeAndRemove) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads finished for a cache file other
     * than the current one. A key that is pending here ends its active download slot; the other
     * keys are only re-broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenleto.songs.beehits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenleto.songs.beehits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.zenleto.songs.beehits.extra.PATH");
                    // The autoplay extras here are whatever the updater sent back, which the
                    // request filled in by copying the downloader's extras.
                    boolean autoplay = intent.getBooleanExtra("com.zenleto.songs.beehits.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenleto.songs.beehits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A download this instance did not track still produces a DOWNLOADED
                    // broadcast, but it never touches activeDownloads.
                    boolean cacheChanged = isPendingDownload(fromUri);
                    if (cacheChanged) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        endActiveDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.zenleto.songs.beehits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenleto.songs.beehits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancelled and failed updates send no broadcast; they only free the pending
                    // entry and its download slot.
                    boolean cacheChanged = isPendingDownload(fromUri);
                    if (cacheChanged) {
                        removePendingDownload(fromUri);
                        endActiveDownload();
                    }
                }
            } else if ("com.zenleto.songs.beehits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenleto.songs.beehits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final boolean cacheChanged = isPendingDownload(fromUri);
                    if (cacheChanged) {
                        removePendingDownload(fromUri);
                        endActiveDownload();
                    }
                }
            }
        }
    }

    //endregion Receivers
}
