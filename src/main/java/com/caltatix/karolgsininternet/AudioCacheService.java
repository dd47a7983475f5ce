/*
 * Keeps the audio cache map for the current cache file in memory and drives worker services around
 * it. Selecting a file hands the old map over through the static caches map and starts
 * AudioCacheSaver and AudioCacheLoader. Downloads run through FileDownloader, and a finished
 * download that belongs to another cache file goes to AudioCacheUpdater. Each worker answers with
 * local broadcasts, which the four receivers registered in onCreate turn into state changes and
 * into this service's own AudioCache broadcasts. pendingDownloads and activeDownloads count
 * downloads in flight and keep the foreground notification up until the count reaches zero, and
 * then the map is saved if lastChangeTime is newer than lastSaveTime.
 */
package com.caltatix.karolgsininternet;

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

import com.caltatix.karolgsininternet.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by the action strings handled in onStartCommand, and as a
 * bound service whose public methods form the AudioCacheApi.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the file the last started AudioCacheLoader is working on. It is null until onCreate
     * sets it to empty. startLoader drops a second request for the same name, and loader replies
     * for other names are ignored.
     */
    private String loadingFile;
    /**
     * Cache file whose map is cacheMap. It stays empty until switchCache runs. It is the fallback
     * name for SAVE_CACHE and LOAD_CACHE, and it is sent along with each download request.
     */
    private String currentFile = "";
    /**
     * File waiting to be loaded once the running save ends. Each saver reply for savingFile starts
     * a loader for it when it is non-empty, and startLoader clears it when that file's loader
     * starts.
     */
    private String queuedFile = "";
    /**
     * File a save was last started for. startSaving skips a second save of the same name, and
     * saver replies for any other name are ignored until this is cleared.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Time the last SAVED reply for savingFile arrived. hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    // Cache maps handed over to the saver and loader services, keyed by file name.
    private static Map<String, AudioCacheMap> caches;
    /**
     * Stamped on every status change and after each load or merge, so a later saveIfChanged writes
     * the map.
     */
    private long lastChangeTime;
    /**
     * Set in onCreate. Every broadcast sent and received by this service goes through it, so they
     * stay inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys with a download started here or reported as downloading. It is reset to null whenever
     * it empties, which is why isQueued checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads keeping the service in the foreground. Only startDownloadWithOptions
     * raises it. The receivers lower it and clamp it at zero; at zero they save changes and drop
     * the foreground notification.
     */
    private int activeDownloads;
    /**
     * Optional extra listener that statusListener calls after each STATUS_CHANGE broadcast; null
     * means none.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Built once and reused, so progress updates change the same ongoing notification that
     * startForeground posted.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Saves the current map under currentFile only when a change is newer than the last completed
     * save. startSaving still drops the request if that file is already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges() ) {
            startSaving(currentFile, cacheMap);
        }
    }



    /**
     * Writes a "notfound_" flag for the file into the service's private preferences. mergeCache
     * reads it and does not try to merge that file again. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a file already being saved. Only one name is
     * held in savingFile, so starting a save for a second file makes replies for the first one be
     * ignored.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
                cache != null && ! filename.equals(savingFile)) {

            Intent save = new Intent(this, AudioCacheSaver.class);
            // The map is stored under the file name in the static caches before the saver starts,
            // so it is registered by the time the saver runs.
            putCache(filename, cache);
            save.putExtra("com.caltatix.karolgsininternet.extra.FILENAME",
                    filename);
            savingFile = filename;

            // The saver is started as a foreground service and gets only the file name in its
            // intent.
            ContextCompat.startForegroundService(this, save);
        }
    }

    /**
     * Lazily creates the shared ConcurrentHashMap. A non-null cache is stored under filename, a
     * null cache removes that entry, and a null or empty filename changes nothing. For example,
     * putCache("a", null) drops any map stored for "a".
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null && cache != null) {
                caches.put(filename, cache);
            }
            else if (caches != null) {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been stored, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            map = caches.get(filename);
        }
        return map;
    }


    /**
     * Receives delete results from the map and turns them into a DELETED broadcast, or an ERROR
     * broadcast whose message names the path that could not be deleted.
     */
    private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {

        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Map for currentFile. switchCache and the loader receiver replace it, and onDestroy sets it
     * to null, which is why most public methods check it first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Makes filename current. With no stored map yet, a fresh empty map is installed (with
     * loadFromFile true the map in use is kept instead) and a loader is started, and its LOADED
     * broadcast calls back here with loadFromFile true. A stored map gets this service's listeners
     * attached again, since onDestroy detaches them.
     */
    private void switchCache(String filename, boolean loadFromFile) {

        AudioCacheMap stored = getCache(filename);

        // With no stored map, the new or kept map is registered under filename before the loader
        // starts. The loader's LOADED reply then finds an entry to switch to.
        if (stored == null) {
            if (! loadFromFile) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            startLoader(filename);
        }
        else {
            stored.deleteListener = mapListener;
            stored.statusListener = statusListener;

            // When loading from file, merge is called on the stored map with the map in use before
            // the stored map replaces it. Nothing is merged when both are the same object.
            if (loadFromFile && cacheMap != null && stored != cacheMap) {
                stored.merge(cacheMap);
            }
            cacheMap = stored;
        }

        currentFile = filename;
    }

    /**
     * Each change stamps lastChangeTime, which is what hasUnsavedChanges reads. The status travels
     * as its enum name in the STATUS extra, with the key in the FILE extra.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction(
                    "com.caltatix.karolgsininternet.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(
                    "com.caltatix.karolgsininternet.extra.STATUS", status.name());
            broadcast.putExtra(
                    "com.caltatix.karolgsininternet.extra.FILE", key);

            localBroadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Example: a change at 1000 after a save acknowledged at 900 gives true. A SAVED reply at 1200
     * makes it false. A change at 1100, made while that save was running, also counts as saved,
     * because the stamp is taken when the reply arrives.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps the repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves the map in use, whatever file filename names.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Creates the set on first use. Adding a key that is already present has no effect.
     */
    private void addPending(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }



    /**
     * Dispatches on the action string. START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.caltatix.karolgsininternet.AudioCache.action.START")) {
        }
        else if (action.equals("com.caltatix.karolgsininternet.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.caltatix.karolgsininternet.extra.FILENAME");

            // An empty or missing file name falls back to currentFile. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // acknowledged save. Without it, the save always runs.
            boolean changesOnly = intent.getBooleanExtra("com.caltatix.karolgsininternet.extra.ONLY_IF_CHANGED", false);

            if (! changesOnly || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.caltatix.karolgsininternet.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.caltatix.karolgsininternet.extra.FILENAME");

            // Same fallback as for saving. startLoader then drops an empty name or a file that is
            // already loading.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            startLoader(filename);
        }
        else if (action.equals("com.caltatix.karolgsininternet.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.caltatix.karolgsininternet.AudioCache.action.DOWNLOAD")) {
            // The result of starting the download is not passed back. Callers learn the outcome
            // from the DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE or ERROR broadcasts.
            startDownloadWithOptions(
                intent.getStringExtra("com.caltatix.karolgsininternet.extra.FROM_URI"),
                intent.getBooleanExtra("com.caltatix.karolgsininternet.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.caltatix.karolgsininternet.AudioCache.action.DELETE")) {
            // Removes the downloaded file for the given URI through deleteCache. The outcome
            // arrives as a DELETED or ERROR broadcast.
            deleteCache(intent.getStringExtra("com.caltatix.karolgsininternet.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the static directory shared by all AudioCacheMap instances to the "audio" folder
        // under the app's files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();
        NetworkChecker.setContext(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // The shared EMPTY map is swapped for a private map, so that attaching statusListener does
        // not change the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        IntentFilter filter;

        // Each receiver is created and registered only when its field is null. onDestroy
        // unregisters it and resets the field, so a recreated service registers it once again.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.caltatix.karolgsininternet.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.caltatix.karolgsininternet.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.caltatix.karolgsininternet.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.caltatix.karolgsininternet.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.caltatix.karolgsininternet.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.caltatix.karolgsininternet.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.caltatix.karolgsininternet.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.caltatix.karolgsininternet.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A new saver receiver has seen no save, so no save is marked as running.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.caltatix.karolgsininternet.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.caltatix.karolgsininternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.caltatix.karolgsininternet.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.caltatix.karolgsininternet.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is marked as running when the loader receiver is first
                // registered.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.caltatix.karolgsininternet.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.caltatix.karolgsininternet.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.caltatix.karolgsininternet.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no further worker replies reach this instance,
     * including the reply to the save that saveIfChanged may start here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, because startSaving needs the map.
        saveIfChanged();

        // Detaches this service from the map. The map may still be held in the static caches, and
        // switchCache attaches the listeners again.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Starts a plain, non-foreground loader for a non-empty name that is not already loading, and
     * records it in loadingFile. If that file was waiting in queuedFile, it is no longer waiting.
     */
    final void startLoader(String filename) {

        if (filename != null && filename.length() > 0 && ! filename.equals(loadingFile)) {

            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.caltatix.karolgsininternet.extra.FILENAME",
                    filename);
            loadingFile = filename;

            startService(loader);

            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Passes the call to the current map. With no map, the call is dropped; setStatus and
     * setCached behave the same way.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setCached(String key, boolean exists) {
        if (cacheMap != null) {
            cacheMap.setCached(key, exists);
        }
    }

    /**
     * Selecting the current file again does nothing. With a current file, its map is stored and
     * saved under that name, then a fresh map is used for the new file. With no current file yet,
     * the map in use is kept for the new file. With no map at all, a fresh one is made.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }

                if (currentFile != null && currentFile.length() > 0) {
                    // Stores the outgoing map under its own name before switching, so a later
                    // selection of that file finds it through getCache instead of loading again.
                    putCache(currentFile, cacheMap);
                    saveCache(currentFile);
                    switchCache(filename, false);
                }
                else {
                    switchCache(filename, true);
                }
            }
            else {
                switchCache(filename, false);
            }
        }
    }

    public final boolean startDownload(String key) {
        // Plain request: no overwrite, no autoplay, and no autoplay intent.
        return startDownloadWithOptions(key,false, false, null);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isQueued(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A key that is already pending returns true without starting anything. Otherwise the
     * foreground notification and activeDownloads are raised only for a started download. The result is true
     * when the file is already on disk or a download was started, and false for an empty key, no
     * map or no network.
     */
    public final boolean startDownloadWithOptions(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(key)) {
            return true;
        }

        // The notification is built before anything is decided, but it is only shown when a
        // download actually starts.
        Notification notification =
                getNotificationBuilder().
                        setContentText("").
                        build();

        boolean result = false;
        if(cacheMap != null && key != null && key.length() > 0) {

            // An entry marked downloaded whose file still exists is reported as ready at once. If
            // the file is gone, the code goes on to download it again.
            if (! overwrite && cacheMap.isDownloaded(key)) {
                String path = cacheMap.getPath(key);
                if (new File(path).exists()) {
                    result = true;
                    cacheMap.setStatus(key, CacheState.READY);

                    Intent downloaded = new Intent();
                    downloaded.setAction(
                            "com.caltatix.karolgsininternet.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra(
                            "com.caltatix.karolgsininternet.extra.FROM_URI", key);
                    downloaded.putExtra(
                            "com.caltatix.karolgsininternet.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloaded);
                }
            }

            if (! result) {
                // Without a network, nothing is started and the entry's status is left as it was,
                // so the result stays false.
                if(NetworkChecker.isAvailable()) {
                    cacheMap.setStatus(key, CacheState.QUEUED);
                    final String dstPath = cacheMap.getDirectory();
                    File dstDir = new File(dstPath);
                    if (!dstDir.exists()) {
                        dstDir.mkdirs();
                    }
                    // A new path is created and stored before the downloader starts, so the
                    // TO_PATH extra below matches what the map records.
                    final String path = cacheMap.createPath(key);
                    cacheMap.setPath(key, path);

                    Intent downloader = new Intent(this,
                            FileDownloader.class);
                    downloader.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", key);
                    downloader.putExtra("com.caltatix.karolgsininternet.extra.TO_PATH",
                            cacheMap.getPath(key));
                    downloader.putExtra("com.caltatix.karolgsininternet.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", autoplay);
                    // The downloader's replies carry this name back. The receiver uses it to tell
                    // whether a reply belongs to the current map or must go to AudioCacheUpdater.
                    downloader.putExtra("com.caltatix.karolgsininternet.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloader.putExtra("com.caltatix.karolgsininternet.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        downloader.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // decides whether the already-cached check above is skipped.
                    downloader.putExtra("com.caltatix.karolgsininternet.extra.OVERWRITE", false);

                    // A text/html response is rejected as not acceptable audio.
                    ArrayList<String> blackList = new ArrayList<>();
                    blackList.add("text/html");
                    downloader.putStringArrayListExtra("com.caltatix.karolgsininternet.extra.UNACCEPTABLE_MIME_TYPES", blackList);

                    // Each started download adds one to the count and posts or refreshes the
                    // foreground notification. The receivers take it down when the count returns
                    // to zero.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloader);
                    // Marking the key pending after the start makes repeated requests for the same
                    // key return true at the top without starting a second download.
                    addPending(key);

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Sends a cancel only for an entry that is QUEUED or DOWNLOADING. The status and the counters
     * change later, when FileDownloader answers with CANCELLED.
     */
    public final void cancelDownload(String key) {
        if(cacheMap != null && key != null && key.length() > 0) {
            CacheState status =  cacheMap.getStatus(key);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.caltatix.karolgsininternet.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", key);
                intent.putExtra("com.caltatix.karolgsininternet.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.caltatix.karolgsininternet.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the entry is marked downloaded, before the asynchronous delete
     * finishes, and false when there is no network. A path whose file is already missing is reset
     * on the spot, with no broadcast.
     */
    public final boolean deleteCache(final String key) {
        boolean result = false;

        if (cacheMap != null && key != null && key.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cacheMap.isDownloaded(key)) {
                    result = true;
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback reads the cacheMap field when it runs, so it updates
                            // whatever map is current at that time.
                            final FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                            if (deleted) {
                                                cacheMap.setCached(key, false);
                                                cacheMap.setStatus(key, CacheState.READY);
                                                broadcastDeleted(key, path);
                                            } else {
                                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                                        path));
                                            }
                                        }
                                    }
                            );
                            task.execute(path);
                        } else {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheState.READY);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map.
     */
    public final CacheItem getCacheItem(String key) {

        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {

        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {

        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Skips the current file and any file flagged by markNotFound. Otherwise it starts a loader
     * with MERGE_AND_DELETE. This bypasses the loadingFile check, and the loader receiver then
     * folds the loaded map into the current one.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename.length() > 0) {
                SharedPreferences sp = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }

            if (! notFound && ! filename.equals(currentFile)) {

                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.caltatix.karolgsininternet.extra.FILENAME",
                        filename);
                loader.putExtra("com.caltatix.karolgsininternet.extra.MERGE_AND_DELETE",
                        true);

                startService(loader);
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent loaded = new Intent();
        loaded.setAction("com.caltatix.karolgsininternet.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.caltatix.karolgsininternet.extra.FILENAME",
                filename);

        localBroadcastManager.sendBroadcast(loaded);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.caltatix.karolgsininternet.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.caltatix.karolgsininternet.extra.FILENAME",
                filename);

        localBroadcastManager.sendBroadcast(cancelled);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.caltatix.karolgsininternet.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", from);
        downloaded.putExtra("com.caltatix.karolgsininternet.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, for failures that do not belong to a
     * particular entry.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(
                "com.caltatix.karolgsininternet.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.caltatix.karolgsininternet.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String fileURI, String text) {
        Intent broadcast = new Intent();
        broadcast.setAction(
                "com.caltatix.karolgsininternet.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.caltatix.karolgsininternet.extra.ERROR_MESSAGE", text);
        broadcast.putExtra(
                "com.caltatix.karolgsininternet.extra.FILE", fileURI);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deleted = new Intent();
        deleted.setAction("com.caltatix.karolgsininternet.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI",
                fromUri);
        deleted.putExtra("com.caltatix.karolgsininternet.extra.TO_PATH",
                toPath);

        localBroadcastManager.sendBroadcast(deleted);
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads for a cache file other than
     * the current one. It does not change cacheMap. It only fires autoplay, rebroadcasts
     * DOWNLOADED, and releases pending downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.caltatix.karolgsininternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.caltatix.karolgsininternet.extra.KEY");

                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.caltatix.karolgsininternet.extra.PATH");
                    if (intent.getBooleanExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download is still
                                // reported.
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key gives back its share of activeDownloads. The last one to
                    // finish saves any changes and removes the foreground notification.
                    if (isQueued(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A download that was not started here is still announced to listeners.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.caltatix.karolgsininternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.caltatix.karolgsininternet.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.caltatix.karolgsininternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.caltatix.karolgsininternet.extra.KEY");

                if (key != null && key.length() > 0) {

                    if (isQueued(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply counts as current when its AUDIO_CACHE_FILENAME
     * equals currentFile. A key from another file is still handled when the current map tracks it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.caltatix.karolgsininternet.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.caltatix.karolgsininternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.caltatix.karolgsininternet.extra.FROM_URI");
                // A download reported here may have been started elsewhere. Adding it to
                // pendingDownloads lets later replies lower activeDownloads, and the clamp at zero
                // absorbs a decrement that was never counted.
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.caltatix.karolgsininternet.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheState.DOWNLOADING);
                    addPending(key);
                    Intent downloading = new Intent();
                    downloading.setAction("com.caltatix.karolgsininternet.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", key);
                    downloading.putExtra("com.caltatix.karolgsininternet.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloading);
                }
            }

            if ("com.caltatix.karolgsininternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.caltatix.karolgsininternet.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Marks the entry cached and DOWNLOADED in the current map. It then fires
                    // autoplay if the reply asks for it.
                    if (isCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.caltatix.karolgsininternet.extra.TO_PATH");
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the key is removed below; afterwards isQueued(key) would
                        // be false.
                        boolean isQueued = isCurrent || isQueued(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (isQueued) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the key was already handled above. A null or empty
                    // AUDIO_CACHE_FILENAME makes isCurrent false but fails the check below, so the
                    // updater is not started.
                    if (! isCurrent) {
                        // The download belongs to another cache file: let the updater record it there.
                        String path = intent.getStringExtra("com.caltatix.karolgsininternet.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {

                            Intent updater = new Intent(
                                    "com.caltatix.karolgsininternet.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All extras of the downloader's reply, such as AUTOPLAY and its
                                // intent, are passed on, and then the updater's own keys are
                                // added.
                                updater.putExtras(intent.getExtras());
                            }

                            updater.putExtra("com.caltatix.karolgsininternet.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFilename);
                            updater.putExtra("com.caltatix.karolgsininternet.extra.KEY", key);
                            updater.putExtra("com.caltatix.karolgsininternet.extra.PATH", path);

                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updater);
                        }
                    }
                }
            } else if ("com.caltatix.karolgsininternet.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(
                        "com.caltatix.karolgsininternet.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        // Missing extras default to 0. Both values are cast to int, because
                        // setProgress takes ints.
                        long progress = intent.getLongExtra("com.caltatix.karolgsininternet.extra.PROGRESS_BYTES", 0);
                        long maximum = intent.getLongExtra("com.caltatix.karolgsininternet.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.caltatix.karolgsininternet.extra.TO_PATH");
                        // Shows only the file name: "/x/audio/a.mp3" gives "a.mp3". A path with no
                        // '/' is cut at its last '\\', and one with neither is shown whole.
                        String shortname = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                shortname = path.substring(pos+1);
                            }
                            else {
                                shortname = path;
                            }
                        }
                        Notification notification = getNotificationBuilder().
                                setContentText(shortname).
                                setProgress((int) maximum, (int) progress, false).
                                build();
                        // Uses the same id as startForeground, so the foreground notification
                        // itself shows the progress.
                        notificationManager.notify(R.id.audio_download_notification,
                        notification);
                    }
                }
            } else if ("com.caltatix.karolgsininternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.caltatix.karolgsininternet.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        // The entry is marked CANCELLED whenever it is current or tracked. The
                        // counter is lowered only when the reply is current or the key is pending.
                        cacheMap.setStatus(key, CacheState.CANCELLED);
                        if (isCurrent || isQueued(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.caltatix.karolgsininternet.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.caltatix.karolgsininternet.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheState.ERROR);

                        String message =
                                intent.getStringExtra("com.caltatix.karolgsininternet.extra.ERROR_MESSAGE");

                        // A reply with a message is passed on with the key. Without one, the
                        // generic error broadcast is sent instead.
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.caltatix.karolgsininternet.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.caltatix.karolgsininternet.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.caltatix.karolgsininternet.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isQueued(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver that name savingFile. Each outcome clears savingFile
     * and starts the loader for any file in queuedFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.caltatix.karolgsininternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.caltatix.karolgsininternet.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime forward. After a cancel or an
                    // error, the changes still count as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction(
                            "com.caltatix.karolgsininternet.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(
                            "com.caltatix.karolgsininternet.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(saved);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.caltatix.karolgsininternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.caltatix.karolgsininternet.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.caltatix.karolgsininternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.caltatix.karolgsininternet.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A MERGE_AND_DELETE reply, started by mergeCache,
     * folds a loaded file into the current map. A plain reply for currentFile makes the loaded map
     * current. Replies for other files only clear loadingFile when it matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caltatix.karolgsininternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.caltatix.karolgsininternet.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.caltatix.karolgsininternet.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // A merge reply for the current file is ignored, since merging a file into
                        // itself would delete it.
                        if (! filename.equals(currentFile)) {
                            AudioCacheMap loaded = getCache(filename);
                            if (loaded != null) {
                                loaded.deleteListener = mapListener;
                                loaded.statusListener = statusListener;
                                // merge is called on the loaded map with the map in use. The
                                // loaded map then becomes current and is stored under currentFile,
                                // so it is the one that gets saved.
                                if (loaded != cacheMap && cacheMap != null) {
                                    loaded.merge(cacheMap);
                                }
                                cacheMap = loaded;
                                putCache(currentFile, cacheMap);

                                // The merged file is no longer needed: delete it and remember it is gone.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteListener() {
                                                @Override
                                                public final void onDeleted(boolean deleted) {
                                                }
                                            }
                                    );
                                    task.execute(path);
                                }
                                // Flagged so mergeCache does not ask for this file again, and its
                                // map is dropped from the shared caches.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                // Stamping a change makes the next saveIfChanged write the merged
                                // map under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // A plain load for the current file goes through switchCache with
                        // loadFromFile true. This swaps in the stored map and merges the map in
                        // use into it.
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared here even when loadingFile named another file.
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // A load that finishes after the user moved to another file only frees the
                        // guard. Its map is not used here.
                        loadingFile = "";
                    }
                }
            } else if ("com.caltatix.karolgsininternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.caltatix.karolgsininternet.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.caltatix.karolgsininternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.caltatix.karolgsininternet.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caltatix.karolgsininternet.extra.MERGE_AND_DELETE", false);

                // A merge source that does not exist is flagged, so it is not asked for again. No
                // error broadcast is sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.caltatix.karolgsininternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.caltatix.karolgsininternet.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caltatix.karolgsininternet.extra.MERGE_AND_DELETE", false);

                // Errors while loading a merge source are dropped. Only a failed plain load for
                // loadingFile is reported.
                if (! mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
