/*
 * Keeps an in-memory map of audio items keyed by source URI and drives separate services that
 * download files, load and save the map to a named file, and record finished downloads in other
 * map files, relaying their local broadcasts as the service's own. Requests come in through
 * onStartCommand actions or, for bound clients, through the AudioCacheApi methods. requestDownload
 * raises a foreground notification, marks the URI pending and starts FileDownloader, and
 * FileDownloaderReceiver then tracks that download's progress and outcome. Each pending download
 * that finishes, is cancelled or fails calls onFileDone, which lowers the foreground count and, at
 * zero, saves the current map if it changed and leaves the foreground state. A static registry of
 * maps by file name, together with savingFileName and loadingFileName, lets loader and saver
 * replies be matched to the map they concern.
 */
package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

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

/**
 * Started clients send action intents to onStartCommand, while bound clients get this instance
 * through the LocalBinder from onBind and call the AudioCacheApi methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    //==============================================================================================
    // Inner Classes
    //==============================================================================================
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * isCurrentFile is computed once for every branch below, and a broadcast is acted on only
         * when it names the current map file or when its URI is already an item of the current
         * map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // requestDownload and cancelDownload stamp this extra with currentFileName, so a match
            // means the request was made while this map file was current; a null extra never
            // matches.
            String audio_cache_filename = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (audio_cache_filename != null && audio_cache_filename.equals(currentFileName));
            // Rebroadcasts under the service's own DOWNLOADING action. pendingUrls is a set, so a
            // URI that requestDownload already added is held only once. No return follows this
            // branch, but the later tests compare other actions and don't match it.
            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI");
                if ((from_uri != null) && (from_uri.length() > 0) && (isCurrentFile || cache.contains(from_uri))) {
                    final String to_path = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.TO_PATH");
                    cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(from_uri);
                    broadcastDownloading(from_uri, to_path);
                }
            }
            // Two separate steps. If the download belongs to the current map, its item is marked
            // cached and DOWNLOADED, autoplay fires and the service broadcasts. Independently, if
            // the extra names a different map file, startSetDownloaded asks AudioCacheUpdater to
            // record the result in that file; this also runs when the URI happens to be in the
            // current map too.
            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI");
                if ((from_uri != null) && (from_uri.length() > 0)) {
                    if (isCurrentFile || cache.contains(from_uri)) {
                        final String to_path = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.TO_PATH");
                        cache.setCached(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                        // Autoplay needs both the flag and a PendingIntent extra, and a cancelled
                        // PendingIntent is silently skipped.
                        final boolean doAutoplay = intent.getBooleanExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.AUTOPLAY", false);
                        if (doAutoplay) {
                            PendingIntent autoplay_intent = intent.getParcelableExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Read before removePendingUrl, which would otherwise turn isPending
                        // false. Example: the URI is pending and isCurrentFile is false, so
                        // doForeground is true; the URI is then removed and onFileDone balances
                        // the startForegroundNotification made in requestDownload.
                        boolean doForeground = isCurrentFile || isPending(from_uri);
                        removePendingUrl(from_uri);
                        broadcastDownloaded(from_uri, to_path);
                        if (doForeground) {
                            onFileDone();
                        }
                    }
                    // When the extra is null or empty, startSetDownloaded returns at its first
                    // check, so nothing is sent to the updater.
                    if (!isCurrentFile) {
                        final String to_path = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.TO_PATH");
                        startSetDownloaded(audio_cache_filename, from_uri, to_path, intent);
                    }
                }
                return;
            }

            // Updates the download notification in place, with the last path segment of TO_PATH as
            // its text; missing byte extras default to 0.
            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from_uri = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI");
                if ((from_uri != null) && (from_uri.length() > 0) && (isCurrentFile || cache.contains(from_uri))) {
                    long bytes_so_far = intent.getLongExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.PROGRESS_BYTES", 0);
                    long content_length = intent.getLongExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.TOTAL_BYTES", 0);
                    String to_path = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.TO_PATH");
                    String filename = (to_path != null ? getFileNameFromPath(to_path) : "");
                    // The builder is cached, so text set here stays on it until the next caller
                    // overwrites it, as requestDownload does with an empty string.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) content_length, (int) bytes_so_far, false)
                            .build();
                    // Same id as startForeground uses, so this replaces the foreground
                    // notification instead of posting another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // A cancelled download counts toward foreground bookkeeping only when it is for the
            // current file or still pending, and only then is it removed and onFileDone called.
            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI");
                if ((from_uri != null) && (from_uri.length() > 0) && (isCurrentFile || cache.contains(from_uri))) {
                    cache.setStatus(from_uri, CacheItem.Status.CANCELLED);
                    boolean doForeground = isCurrentFile || isPending(from_uri);
                    if (doForeground) {
                        removePendingUrl(from_uri);
                        onFileDone();
                    }
                }
                return;
            }

            // The downloader's own message, when present, is sent under FILE of the service's
            // ERROR broadcast; broadcastErrorMessage, by contrast, puts text under ERROR_MESSAGE
            // and the key under FILE.
            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI");
                if ((from_uri != null) && (from_uri.length() > 0) && (isCurrentFile || cache.contains(from_uri))) {
                    cache.setStatus(from_uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same rule as the cancelled case: only a current-file or pending download
                    // ends one foreground unit.
                    boolean doForeground = isCurrentFile || isPending(from_uri);
                    if (doForeground) {
                        removePendingUrl(from_uri);
                        onFileDone();
                    }
                }
                return;
            }
        }

    }

    /**
     * Handles replies from AudioCacheSaver. Only a reply naming savingFileName counts, so a reply
     * for any other file is dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // markSaved copies saveStartTime into lastSaveTime rather than taking the current
            // time, so a status change made while the save ran still counts as unsaved afterward.
            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    markSaved();
                    broadcastSaved(filename);
                    // Clearing is needed because startSaver refuses a filename equal to
                    // savingFileName, so without it the same file could not be saved again.
                    savingFileName = "";
                    // startLoader clears pendingFileName itself when it starts, but it skips a
                    // file already being loaded, so the explicit clear covers that case too.
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            // Unlike SAVED there is no markSaved, so lastSaveTime is unchanged and the changes
            // stay unsaved for the next saveCurrentCache.
            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            // A failed save also leaves lastSaveTime untouched, and clients only get the generic
            // error broadcast with an empty FILE.
            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. Replies with MERGE_AND_DELETE set answer
     * requestMergeAndDelete and fold another file's map into the current one; the others finish a
     * load started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeAndDeleteCache returns true only when the file is not the current
                        // one and the registry held a map for it; otherwise nothing is marked or
                        // broadcast.
                        if (mergeAndDeleteCache(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is accepted only while its file is still current; if
                        // switchCurrentFile moved on in the meantime, this reply changes nothing.
                        if (filename.equals(currentFileName)) {
                            // With current true, a registered map for the file is adopted and
                            // merge is called on it with the map used until now. If none is
                            // registered, setCurrentFile makes a new map and calls startLoader,
                            // but loadingFileName still equals filename here, so no second load
                            // starts.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            markChanged();
                            broadcastLoaded(filename);
                            // Cleared only after setCurrentFile, so the startLoader guard inside
                            // it still sees the load in flight.
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME");
                // Unlike LOADED, cancel and error replies are matched against loadingFileName, the
                // file actually being loaded.
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.MERGE_AND_DELETE", false);
                // For a merge request the file is recorded as missing in preferences, so
                // requestMergeAndDelete won't ask the loader for it again; setNotFound ignores a
                // null or empty name.
                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are ignored here; only a plain load's error is
                // reported, as the generic error broadcast.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, keyed by KEY, the source URI that startSetDownloaded
     * put on the request.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.PATH");
                    final boolean doAutoplay = intent.getBooleanExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.AUTOPLAY", false);
                    if (doAutoplay) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // The DOWNLOADED broadcast goes out either way; only a pending key also ends
                    // one foreground unit through onFileDone.
                    if (isPending(key)) {
                        removePendingUrl(key);
                        broadcastDownloaded(key, path);
                        onFileDone();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // Cancel and error replies send nothing to clients; they only settle the pending entry
            // and foreground count when the key is still pending.
            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePendingUrl(key);
                        onFileDone();
                    }
                }
                return;
            }

            if ("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePendingUrl(key);
                        onFileDone();
                    }
                }
            }
        }
    }

    //==============================================================================================
    // Internal Constants
    //==============================================================================================
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Preference keys are this prefix plus a map file name, set true once that file was found
     * missing or merged away.
     */
    private static final String PREFS_KEY_NOT_FOUND = "notfound_";

    //==============================================================================================
    // Class Variables
    //==============================================================================================
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Returns null for a null or empty name and before any registerCache has run, and callers
     * treat null as "not registered".
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
            cache = cacheRegistry.get(filename);
        }
        return cache;
    }

    /**
     * Static and takes a Context so the inner receivers can pass AudioCacheService.this. It writes
     * to the same "AudioCacheService" preferences that requestMergeAndDelete reads, and apply
     * commits in the background.
     */
    private static void setNotFound(Context context, String filename) {

        if ((filename == null) || (filename.length() <= 0)) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putBoolean(PREFS_KEY_NOT_FOUND + filename, true);
        editor.apply();
    }

    /**
     * A null map removes the entry, which is how mergeAndDeleteCache forgets a merged file. The
     * registry is created lazily as a ConcurrentHashMap, which accepts neither null keys nor null
     * values; the checks here keep both out.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    //==============================================================================================
    // Instance Variables
    //==============================================================================================
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Package-private, unlike the other fields, and set in onCreate; every broadcast method and
     * receiver registration goes through it.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Empty means no map file has been chosen yet; switchCurrentFile treats that as the first
     * selection.
     */
    private String currentFileName = "";
    /**
     * Null until onCreate sets it to empty; each comparison calls equals on the other string, so
     * null is never dereferenced here.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, used by startLoader to skip duplicates and by the loader
     * receiver to match cancel and error replies.
     */
    private String loadingFileName;
    /**
     * Any non-empty value is loaded once the running save reports back; startLoader and a
     * successful load clear it.
     */
    private String pendingFileName = "";

    /**
     * Number of startForegroundNotification calls not yet balanced by onFileDone; onFileDone
     * clamps it at zero.
     */
    private int foregroundCount;
    /**
     * Set to null whenever it empties, so isPending and removePendingUrl check for null first.
     */
    private Set<String> pendingUrls;

    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds compared by hasUnsavedChanges.
     * lastSaveTime is when the last successful save started. For example, a change at 1000 and a
     * save started at 1500 means nothing to save, while a later change at 2000, even one made
     * while that save runs, makes it unsaved again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped by startSaver when a save begins and copied into lastSaveTime only when the saver
     * reports SAVED.
     */
    private long saveStartTime;

    /**
     * Attached to every map this service makes or adopts, and turns each deletion result into a
     * DELETED broadcast or an ERROR broadcast carrying a message.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The first map has no statusListener until onCreate assigns one.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Every status change stamps lastChangeTime, so the next saveCurrentCache writes the map; the
     * change is then broadcast and forwarded to externalListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            markChanged();
            broadcastStatusChanged(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    private StatusListener externalListener;

    /**
     * Each call adds one unit to foregroundCount even though startForeground reuses one
     * notification id, so every call needs a matching onFileDone.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a map file other than the current
     * one. All extras of the downloader's broadcast, such as AUTOPLAY and AUTOPLAY_INTENT, are
     * copied first so the updater can echo them, and then the file name, key and path are set over
     * them. Nothing is sent unless all three are non-empty.
     */
    private void startSetDownloaded(String filename, String key, String path, Intent intent) {
        if ((filename == null) || filename.isEmpty()) return;
        if ((key == null) || key.isEmpty()) return;
        if ((path == null) || path.isEmpty()) return;
        Intent updateIntent = new Intent("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.AUDIO_CACHE_FILENAME", filename);
        updateIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.KEY", key);
        updateIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.PATH", path);
        // On newer platforms a service started this way must itself call startForeground soon
        // after starting.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Does nothing for an empty name or for the file already being loaded. loadingFileName is set
     * before startService so the loader's replies can be matched against it.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * The map is registered under filename before the saver starts so that getCache(filename)
     * returns it. A file equal to savingFileName is skipped until the saver reports back, and
     * saveStartTime is stamped at launch.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cache != null) && !filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Adopts the registered map for filename, moving this service's listeners onto it; with
     * current true, merge is called on it with the map used until now. If none is registered, a
     * new empty map is made, registered and loaded in the background, and the old map is not
     * merged. currentFileName changes in both cases.
     */
    private void setCurrentFile(String filename, boolean current) {
        AudioCacheMap otherCache = getCache(filename);
        if (otherCache == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            otherCache.deleteListener = deleteListener;
            otherCache.statusListener = statusListener;
            if (current && (cache != null) && (otherCache != cache)) {
                otherCache.merge(cache);
            }
            cache = otherCache;
        }
        currentFileName = filename;
    }

    /**
     * Ends one foreground unit; when none remain the map is saved if it changed and the
     * notification is removed by stopForeground(true).
     */
    private void onFileDone() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Paired with the SAVED reply only, so a cancelled or failed save never moves lastSaveTime.
     */
    private void markSaved() {
        lastSaveTime = saveStartTime;
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so a change stamped in the same millisecond as the save's start counts
        // as saved.
        return (lastChangeTime > lastSaveTime);
    }

    //==============================================================================================
    // Internal Service methods
    //==============================================================================================
    private void saveCurrentCache() {
        // Saves only the current map under currentFileName, and only after a change newer than the
        // last successful save start.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Built once and reused by every later notification; it posts to the "audio_cache" channel
     * that onCreate creates on newer platforms.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // Can't be dismissed
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use after removePendingUrl dropped it.
     */
    private void addPendingUrl(String from_uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(from_uri);
    }

    /**
     * Dropping the emptied set lets isPending answer false through its null check.
     */
    private void removePendingUrl(String from_uri) {
        if (pendingUrls != null) {
            pendingUrls.remove(from_uri);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    //==============================================================================================
    // Android Service Lifecycle
    //==============================================================================================
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate()
    //----------------------------------------------------------------------------------------------
    {
        // Registration is guarded by the null checks below, so a second onCreate on the same
        // instance would not register the receivers twice.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on newer platforms; the channel is low importance and
        // hidden on the lock screen so download progress stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one before the status
        // listener is attached.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFileName starts as empty here, so the first startSaver is never blocked by
                // a stale name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same for loadingFileName, so startLoader accepts the first load.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent)
    //----------------------------------------------------------------------------------------------
    {
        // Each bind returns a new LocalBinder holding this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action; START and SET_ITEM only start or keep the service alive.
        // START_NOT_STICKY means the system won't restart it with an empty intent after killing
        // it.
        final String action = intent.getAction();
        if (action.equals("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName; if both are empty, startSaver
            // rejects the name and nothing is saved.
            if (((filename == null) || (filename.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                filename = currentFileName;
            }
            boolean onlyIfChanges = intent.getBooleanExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless hasUnsavedChanges; without it the
            // map is saved regardless.
            if (!onlyIfChanges || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                filename = currentFileName;
            }
            // Loads in the background, and startLoader skips the file if it is already loading.
            startLoader(filename);
        } else if (action.equals("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.action.DOWNLOAD")) {
            final String key = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI");
            final boolean download_even_if_cached = intent.getBooleanExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.OVERWRITE", false);
            final boolean autoplay_wanted = intent.getBooleanExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.AUTOPLAY", false);
            final PendingIntent autoplay_intent = intent.getParcelableExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.AUTOPLAY_INTENT");
            // The intent's extras map one to one onto requestDownload's arguments, so both entry
            // points follow the same path.
            requestDownload(key, download_even_if_cached, autoplay_wanted, autoplay_intent);
        } else if (action.equals("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI");
            // The result of deleteCache is discarded for intent callers; they learn the outcome
            // from the DELETED or ERROR broadcasts.
            deleteCache(key);
        }
        return START_NOT_STICKY;
    }


    //----------------------------------------------------------------------------------------------
    @Override
    public void onLowMemory()
    //----------------------------------------------------------------------------------------------
    {
        super.onLowMemory();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onTaskRemoved(Intent rootIntent)
    //----------------------------------------------------------------------------------------------
    {
        super.onTaskRemoved(rootIntent);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onUnbind(Intent intent)
    //----------------------------------------------------------------------------------------------
    {
        // Returning true makes the platform call onRebind when a client binds again later.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    //----------------------------------------------------------------------------------------------
    {

        // Receivers are removed first, so replies from services still running no longer reach this
        // instance.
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
        // Only starts the saver; the map it writes is the one startSaver placed in the static
        // registry.
        saveCurrentCache();
        // Detaching the listeners keeps the map, which may still sit in the registry, from calling
        // back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    //==============================================================================================
    // Broadcaster convenience methods
    //==============================================================================================

    private void broadcastDownloading(String key, String path) {
        // Each broadcast carries CATEGORY_DEFAULT and goes through LocalBroadcastManager, so only
        // receivers in this process whose filters include that category get it.
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI", key);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI", key);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI", key);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE, so receivers can't tell which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses FILENAME for the key, unlike the download broadcasts, which use FROM_URI.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI", key);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so receivers can turn it back with Status.valueOf.
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.STATUS", status.name());
        intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    //==============================================================================================
    // File Path Helper Methods for public methods
    //==============================================================================================

    static String getFileNameFromPath(String path) {
        // A forward slash wins over a backslash when both appear. Examples: "a/b/c.mp3" gives
        // "c.mp3", "dir\x.mp3" gives "x.mp3", "a\b/c" gives "c", a name with no separator is
        // returned whole and a trailing slash gives "".
        if (path == null) return "";
        int lastIndex = path.lastIndexOf('/');
        if (lastIndex < 0) {
            lastIndex = path.lastIndexOf('\\');
        }
        if (lastIndex >= 0) {
            return path.substring(lastIndex + 1);
        } else {
            return path;
        }
    }

    //==============================================================================================
    // Public Methods
    //==============================================================================================
    private void saveFile(String filename) {
        // Saves the in-memory map under filename, with no check for unsaved changes.
        startSaver(filename, cache);
    }

    @Override
    public final void requestMergeAndDelete(String filename) {
        // filename must not be null. Nothing is asked of the loader when the file was earlier
        // recorded as not found or is the current file; the loader's reply carries
        // MERGE_AND_DELETE and is handled by the loader receiver.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(PREFS_KEY_NOT_FOUND + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FILENAME", filename);
                intent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Adopts the registered map of another file, calling merge on it with the current map, and
     * re-registers it under currentFileName. The other file's stored copy is then deleted in the
     * background, it is recorded as not found and its registry entry is dropped. Returns true only
     * when a map was registered for that file.
     */
    private boolean mergeAndDeleteCache(String filename) {
        boolean deleted = false;
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName)) {
            AudioCacheMap otherCache = getCache(filename);
            if (otherCache != null) {
                if (otherCache != null) {
                    otherCache.deleteListener = deleteListener;
                    otherCache.statusListener = statusListener;
                    if ((otherCache != cache) && (cache != null)) {
                        otherCache.merge(cache);
                    }
                    cache = otherCache;
                    // registerCache ignores an empty currentFileName, so with no current file the
                    // merged map is not registered.
                    registerCache(currentFileName, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the stored map file sits.
                File cacheFile = getFileStreamPath(filename);
                String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                        }
                    }).execute(cacheFilePath);
                }
                // Recording the file as not found keeps requestMergeAndDelete from asking for it
                // again after its map was merged in.
                setNotFound(AudioCacheService.this, filename);
                registerCache(filename, null);
                deleted = true;
            }
        }
        return deleted;
    }

    @Override
    public final void switchCurrentFile(String filename) {
        // filename must not be null. A name equal to currentFileName returns at once with no save.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    // Already there
                    return;
                }
                // On the first selection setCurrentFile is called with current true, so items
                // gathered before any file was chosen go through merge with the adopted map.
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    setCurrentFile(filename, true);
                    return;
                }
                // Switching from a named file re-registers the old map and saves it under its old
                // name before switching without merging.
                registerCache(currentFileName, cache);  // Store changes to the back-store
                saveFile(currentFileName);  // Ensure that back-store updated
            }
            // Also reached when no map exists, and then setCurrentFile sees no cache to merge.
            setCurrentFile(filename, false);
        }
    }

    @Override
    public final String getCacheDirectory() {
        // These getters delegate to the current map and fall back to an empty string, false or
        // CacheItem.empty() when it is null, as it is after onDestroy.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public final String getFileUri(String key) {
        if (cache != null) {
            return cache.getFileUri(key);
        }
        return "";
    }

    /**
     * False for a null key and whenever no URI is pending.
     */
    final boolean isPending(String key) {
        return ((pendingUrls != null) && (key != null) && pendingUrls.contains(key));
    }

    @Override
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    @Override
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final boolean containsItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean deleteCache(final String fromUri) {
        // Proceeds only when NetworkUtils.isAvailable is true, even though deleting is local.
        // Returns true for any cached item even when its path is empty and nothing is deleted; the
        // outcome of a real deletion arrives later as a broadcast.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0) && NetworkUtils.isAvailable()) {
            if (cache.isCached(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                if ((path != null) && (path.length() > 0)) {
                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                // Runs when the background delete finishes and uses whatever map
                                // the cache field holds at that moment.
                                if (result) {
                                    cache.setCached(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the item is only reset, and no DELETED
                        // broadcast is sent.
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean download(String uri) {
        // A plain download that keeps an existing cached copy and does no autoplay.
        return requestDownload(uri, false, false, null);
    }

    @Override
    public final boolean requestDownload(String uri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URI returns true at once, so a second request neither restarts the download
        // nor adds another foreground unit.
        if (isPending(uri)) return true;
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            // A cached item whose file still exists is reported as already cached and marked
            // READY; if its file is gone the request falls through to a fresh download.
            if (!overwriteExisting && cache.isCached(uri)) {
                String filePath = cache.getFilePath(uri);
                File cachedFile = new File(filePath);
                if (cachedFile.exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, filePath);
                    return true;
                }
            }
            // With no network nothing is started and false is returned.
            if (NetworkUtils.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Entering the foreground first adds one unit that a later downloader broadcast
                // must balance through onFileDone.
                startForegroundNotification(notification);
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                // The new file name is stored on the item before getFilePath is read, so TO_PATH
                // points at the new file.
                String filename = cache.createFileName(uri);
                cache.setFileName(uri, filename);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI", uri);
                downloaderIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.TO_PATH", cache.getFilePath(uri));
                downloaderIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.AUTOPLAY", autoplay);
                downloaderIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // overwriteExisting only decides whether the cached check above is skipped; the
                // downloader is always sent OVERWRITE false.
                downloaderIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.OVERWRITE", false);
                ArrayList<String> mimeBlacklist = new ArrayList<>();
                mimeBlacklist.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.UNACCEPTABLE_MIME_TYPES", mimeBlacklist);
                startService(downloaderIntent);
                // Marked pending right after the downloader starts, so isPending blocks a repeat
                // request from then on.
                addPendingUrl(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String URL) {
        // Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast
        // then updates the status and foreground count, so nothing changes here right away.
        if ((cache != null) && (URL != null) && (URL.length() > 0)) {
            CacheItem.Status status = cache.getStatus(URL);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent downloaderIntent = new Intent("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.FROM_URI", URL);
                downloaderIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloaderIntent);
            }
        }
    }

    @Override
    public final void setItemLocked(String key, boolean isLocked) {
        if (cache != null) {
            cache.setCached(key, isLocked);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

}
