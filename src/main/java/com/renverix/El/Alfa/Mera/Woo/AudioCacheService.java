/*
 * Keeps a per-URI cache of downloaded audio files in an AudioCacheMap and runs the work through
 * other services it starts with intents: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read whole cache files, and AudioCacheUpdater records downloads in a
 * cache file that is not current. Their results come back as local broadcasts to four inner
 * receivers registered in onCreate, which update item status, release the foreground download
 * notification and re-broadcast events under AudioCache actions. Maps are shared by cache filename
 * through the static audioCacheMaps, and each one is registered there before a save is started
 * with only its filename. pendingSaveFilename and loadingFilename allow one save and one load in
 * flight per name. Status changes stamp lastActivityTime, which saveIfChanged compares with
 * lastSavedTime.
 */
package com.renverix.El.Alfa.Mera.Woo;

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
 * Implements CacheManager by forwarding item queries and updates to the current cacheMap; while
 * cacheMap is null, as after onDestroy, the setters do nothing and the getters return false, "" or
 * CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Registry of maps keyed by cache filename, created on the first registerCacheMap call; being
     * static, it is reachable through getCacheMap without a service instance.
     */
    private static Map<String,AudioCacheMap> audioCacheMaps;
    /**
     * Outside listener that statusCallback forwards each item status change to, after its own
     * broadcast, when it is not null.
     */
    private CacheManager.StatusListener statusListener;
    /**
     * Name of the cache file whose save is in flight, or "" when none; the saver receiver ignores
     * SAVED, CANCELLED and ERROR broadcasts for any other name.
     */
    private String pendingSaveFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose load is in flight, or ""; startLoading will not start a second
     * load of this name until a loader broadcast clears it.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * URIs whose downloads this service started or saw start; it is set back to null whenever its
     * last entry is removed, so null means none are tracked.
     */
    private Set<String> downloadingUris;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification; each end broadcast takes one off,
     * clamps it at zero and at zero saves if changed and leaves the foreground state.
     */
    private int foregroundCount;
    /**
     * Filename of the current cache, "" until one is chosen; it is sent as AUDIO_CACHE_FILENAME
     * with download and cancel requests so the broadcasts that come back can be matched to the
     * cache they belong to.
     */
    private String currentCacheKey = "";
    /**
     * A load to run once the pending save reports back; the saver receiver starts it, and it is
     * cleared when that load starts.
     */
    private String queuedLoadFilename = "";
    /**
     * Set on each status change and each handled LOADED broadcast; hasChangedSinceSave compares it
     * with lastSavedTime, which only a SAVED broadcast for the pending save sets.
     */
    private long lastActivityTime;
    private long lastSavedTime;

    /**
     * Capacity passed to each AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return (1024);
    }

    /**
     * Each call raises the count even when the service is already in the foreground;
     * startForeground with the same id replaces the one notification, so many downloads share it
     * while the count tracks how many must end before it goes.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification,notification);
    }

    // Asks AudioCacheUpdater to record a finished download in a cache file that is not the current one.
    private void requestCacheUpdate(String cacheFilename,String key,String path,Intent source) {
        // All three strings must be non-empty or nothing is sent. The source extras are copied
        // first so that its AUTOPLAY and AUTOPLAY_INTENT reach the updater, and the three puts
        // that follow then overwrite any same-named extras from the source.
        if ((cacheFilename != null) && !cacheFilename.isEmpty() && (key != null) && !key.isEmpty() &&
            (path != null) && !path.isEmpty()) {
            Intent intent = new Intent("com.renverix.El.Alfa.Mera.Woo.AudioCacheUpdater.action.SET_DOWNLOADED",null,
                                getApplicationContext(),AudioCacheUpdater.class);

            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.AUDIO_CACHE_FILENAME",cacheFilename);
            intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.KEY",key);
            intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.PATH",path);
            ContextCompat.startForegroundService(this,intent);
        }
    }

    /**
     * Skips an empty name, a null map and a name whose save is already pending. A different name
     * goes ahead and replaces pendingSaveFilename, so a SAVED for the earlier name is then ignored
     * by the saver receiver.
     */
    private void startSaver(String filename,AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) &&
            !(filename.equals(pendingSaveFilename))) {
            Intent intent = new Intent(this,AudioCacheSaver.class);

            // The saver gets only the filename, so the map must be in the registry under that name
            // before the saver starts.
            registerCacheMap(filename,cacheMap);
            intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME",filename);
            pendingSaveFilename = filename;
            ContextCompat.startForegroundService(this,intent);
        }
    }

    private void switchToCacheKey(String cacheKey,boolean loadFromFilename) {
        AudioCacheMap cacheMap = getCacheMap(cacheKey);

        // With no map registered under the key, an empty map becomes current and is registered at
        // once; when loadFromFilename is true, the current map is kept instead, so its items carry
        // over. The loader is then asked to fill it. Its LOADED broadcast calls back here with
        // loadFromFilename true.
        if (cacheMap == null) {
            if (!loadFromFilename || (this.cacheMap == null)) {
                this.cacheMap = new AudioCacheMap(defaultCapacity(),deleteCallback);
            }
            this.cacheMap.statusListener = statusCallback;
            registerCacheMap(cacheKey,this.cacheMap);
            startLoading(cacheKey);
        }
        else {
            // An existing map found under the key gets this service's listeners, and with
            // loadFromFilename the items of the map in use so far are merged into it before it
            // becomes current.
            cacheMap.deleteListener = deleteCallback;
            cacheMap.statusListener = statusCallback;
            if (loadFromFilename && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Set in both branches, even while the load of a new key is still running, so download
        // broadcasts already tag requests with the new key.
        currentCacheKey = cacheKey;
    }

    /**
     * Called when the last download ends and from onDestroy, so the cache is written only when
     * something changed after the last successful save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentCacheKey,cacheMap);
        }
    }

    /**
     * startSaving reads the cacheMap field, so switchCache must call this before switchToCacheKey
     * replaces the map, or the old key would be saved with the new map.
     */
    private void saveCurrent() {
        registerCacheMap(currentCacheKey,cacheMap);
        startSaving(currentCacheKey);
    }

    /**
     * Strictly greater: equal times count as unchanged, and since both start at zero a new service
     * reports no change until a status change or load.
     */
    private boolean hasChangedSinceSave() {
        return (lastActivityTime > lastSavedTime);
    }

    /**
     * Built once and reused; PROGRESS updates change its text and progress in place, and
     * download() resets the text to "" each time it shows the notification. The "audio_cache"
     * channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).
                    setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startSaving(String filename) {
        startSaver(filename,cacheMap);
    }

    /**
     * The set is created on first use; adding a URI that is already present changes nothing.
     */
    private void markDownloading(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /*package*/ void startLoading(String filename) {
        if ((filename != null) && (filename.length() > 0) && !(filename.equals(loadingFilename))) {
            Intent intent = new Intent(this,AudioCacheLoader.class);

            intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME",filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * Like the three setters below, this forwards to the current map and does nothing while no map
     * is set.
     */
    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public void setItemProgress(String uri,int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri,progress);
        }
    }

    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public void setItemProgressState(String uri,int progress,CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(uri,progress,state);
        }
    }

    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public void setItemStatus(String uri,CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri,status);
        }
    }

    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public void setItemFlag(String uri,boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(uri,cached);
        }
    }

    /**
     * Returns true when the URI is already being downloaded, when a cached copy still exists on
     * disk, or when a download was started; it returns false with no map, an empty URI or no
     * network. forceDownload skips the cache check.
     */
    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public boolean download(final String uri,boolean forceDownload,boolean autoplay,
                            final PendingIntent pendingIntent) {
        if (isDownloading(uri)) {
            return (true);
        }
        // The notification is shown and foregroundCount raised only for a download that is
        // started. DOWNLOADED, CANCELLED and ERROR broadcasts for tracked uris take the count back
        // down.
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            File cacheFile;

            // The cached flag alone is not enough: if the file is gone, the item is downloaded
            // again. For example, a cached URI whose file still exists gets status READY, an
            // ALREADY_IN_CACHE broadcast and true, with no notification.
            if (!forceDownload && cacheMap.isCached(uri)) {
                String filename = cacheMap.getPath(uri);

                cacheFile = new File(filename);
                if (cacheFile.exists()) {
                    cacheMap.setStatus(uri,CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri,filename);
                    return (true);
                }
            }
            if (NetworkUtils.isConnected()) {
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cacheMap.setStatus(uri,CacheItem.Status.QUEUED);
                // The cache directory is created before the downloader is asked to write into it.
                cacheFile = new File(cacheMap.getDirectory());
                cacheFile.mkdirs();

                // A new filename is stored for the URI before TO_PATH is built, because
                // getPath(uri) reads that stored name.
                String partialFilename = cacheMap.createFilename(uri);

                cacheMap.setFilename(uri,partialFilename);

                Intent intent = new Intent(this,FileDownloader.class);

                intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI",uri);
                intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.TO_PATH",cacheMap.getPath(uri));
                intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.ACCEPT_HEADER","audio/*");
                intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.AUTOPLAY",autoplay);
                // The current key goes with the request so that the receiver can tell, when
                // DOWNLOADED arrives, whether the cache has been switched in the meantime.
                intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.AUDIO_CACHE_FILENAME",currentCacheKey);
                intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.TIMESTAMP",System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.AUTOPLAY_INTENT",pendingIntent);
                }
                intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.OVERWRITE",false);
                // Sent along with the audio Accept header as the one type listed under
                // UNACCEPTABLE_MIME_TYPES.
                ArrayList<String> list = new ArrayList<>();

                list.add("text/html");
                intent.putStringArrayListExtra("com.renverix.El.Alfa.Mera.Woo.extra.UNACCEPTABLE_MIME_TYPES",list);
                startService(intent);
                // Tracking starts only after the request is sent, so a repeat call returns true at
                // the top and the end broadcasts know this URI holds a share of foregroundCount.
                markDownloading(uri);
                return (true);
            }
        }
        return (false);
    }

    /**
     * Returns "" when no map is set.
     */
    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return (cacheMap.getDirectory());
        }
        return ("");
    }

    /**
     * Like the other broadcast helpers below, this sends through LocalBroadcastManager with
     * CATEGORY_DEFAULT, so only receivers registered in this process with a matching filter get
     * it.
     */
    private void broadcastAlreadyInCache(String uri,String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI",uri);
        intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastDownloaded(String uri,String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI",uri);
        intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastDeleted(String uri,String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI",uri);
        intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILE","");
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastErrorMessage(String filename,String message) {
        Intent intent = new Intent();

        intent.setAction("com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.ERROR_MESSAGE",message);
        intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILE",filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ boolean isDownloading(String uri) {
        return ((downloadingUris != null) && (uri != null) && downloadingUris.contains(uri));
    }

    /**
     * A key equal to the current one returns at once. With a current key, the old map is saved
     * under that key and the new key gets its own map without the old items. With no key yet (""),
     * loadFromFilename is true, so items gathered before any key was chosen carry over; for
     * example, switchCache("a") then keeps the current map, registers it under "a" and starts
     * loading "a".
     */
    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentCacheKey)) {
                    return;
                }
                if ((currentCacheKey != null) && (currentCacheKey.length() > 0)) {
                    saveCurrent();
                    switchToCacheKey(filename,false);
                }
                else {
                    switchToCacheKey(filename,true);
                }
            }
            else {
                switchToCacheKey(filename,false);
            }
        }
    }

    /**
     * Skips files marked not found and the current key. The loader runs with MERGE_AND_DELETE, and
     * the loader receiver then merges the result into the current cache, deletes the file and
     * marks it not found, so asking again for the same name does nothing.
     */
    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public void mergeCache(String filename) {
        if ((filename.length() > 0) && !isNotFound(this,filename) && !filename.equals(currentCacheKey)) {
            Intent intent = new Intent(this,AudioCacheLoader.class);

            intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME",filename);
            intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.MERGE_AND_DELETE",true);
            startService(intent);
        }
    }

    /**
     * A null map removes the entry for the name; a null or empty name is ignored.
     */
    public static void registerCacheMap(String filename,AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(filename,cacheMap);
                }
                else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or when no map was ever registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (audioCacheMaps != null)) {
            return (audioCacheMaps.get(filename));
        }
        return (null);
    }

    /**
     * Same as download without forcing a new download or autoplay.
     */
    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public boolean queueDownload(String uri) {
        return (download(uri,false,false,null));
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the status changes later, when the
     * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public void cancelDownload(String uri) {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.Status status = cacheMap.getStatus(uri);

            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent("com.renverix.El.Alfa.Mera.Woo.FileDownloader.action.CANCEL",null,
                                    getApplicationContext(),FileDownloader.class);

                intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI",uri);
                intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.TIMESTAMP",System.currentTimeMillis());
                intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.AUDIO_CACHE_FILENAME",currentCacheKey);
                startService(intent);
            }
        }
    }

    /**
     * Needs a map, a non-empty URI, a network connection and a cached item; it returns true once
     * these hold, even when the stored path is empty and nothing is done.
     */
    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public boolean deleteCached(final String uri) {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && NetworkUtils.isConnected() &&
            cacheMap.isCached(uri)) {
            final String filePath = cacheMap.getPath(uri);

            if ((filePath != null) && (filePath.length() > 0)) {
                File file = new File(filePath);

                // An existing file is deleted on a DeleteTask and the item is updated in the
                // callback; a file that is already gone only has its flags reset, with no DELETED
                // broadcast.
                if (file.exists()) {
                    new DeleteTask(new DeleteTask.DeleteCallback() {
                        public void onDeleteComplete(boolean result) {
                            if (result) {
                                cacheMap.setCached(uri,false);
                                cacheMap.setStatus(uri,CacheItem.Status.READY);
                                broadcastDeleted(uri,filePath);
                            }
                            else {
                                broadcastErrorMessage(uri,getString(R.string.unable_to_delete_file,
                                                          filePath));
                            }
                        }
                    }).execute(filePath);
                }
                else {
                    cacheMap.setCached(uri,false);
                    cacheMap.setStatus(uri,CacheItem.Status.READY);
                }
            }
            return (true);
        }
        return (false);
    }

    /**
     * With no map, an empty item is returned rather than null.
     */
    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return (cacheMap.getItem(uri));
        }
        else {
            return (CacheItem.empty());
        }
    }

    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public boolean containsItem(String uri) {
        if (cacheMap != null) {
            return (cacheMap.contains(uri));
        }
        return (false);
    }

    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public boolean isCached(String uri) {
        if (cacheMap != null) {
            return (cacheMap.isCached(uri));
        }
        return (false);
    }

    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public String getCachedPath(String uri) {
        if (cacheMap != null) {
            return (cacheMap.getPath(uri));
        }
        return ("");
    }

    @Override // com.renverix.El.Alfa.Mera.Woo.CacheManager
    public String getPartialPath(String uri) {
        if (cacheMap != null) {
            return (cacheMap.getPartialPath(uri));
        }
        return ("");
    }

    /**
     * Flags live in the private "AudioCacheService" preferences; apply writes them without
     * blocking this thread.
     */
    private static void markNotFound(Context context,String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // Each not-found file has its own flag. For example, "a.cache" is stored as
            // "notfound_a.cache".
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();

                if (e != null) {
                    e.putBoolean("notfound_" + filename,true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes and returns false when it was never set or the name
     * is empty.
     */
    private static boolean isNotFound(Context context,String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);

            if (prefs != null) {
                return (prefs.getBoolean("notfound_" + filename,false));
            }
        }
        return (false);
    }

    /**
     * Handles the downloader's broadcasts. isCurrentCache compares the request's cache key with
     * the key current when the broadcast arrives, and a broadcast for another cache still updates
     * the current map when that map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context,Intent intent) {
            String intentAction = intent.getAction();
            String recvdFilename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = ((recvdFilename != null) && recvdFilename.equals(currentCacheKey));

            if ("com.renverix.El.Alfa.Mera.Woo.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String uri = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI");

                // Re-adds the URI to the tracked set, which changes nothing if it is already
                // there, and re-broadcasts the event under the AudioCache action with the same URI
                // and path.
                if ((uri != null) && (uri.length() > 0) && (isCurrentCache || cacheMap.contains(uri))) {
                    String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.TO_PATH");

                    cacheMap.setStatus(uri,CacheItem.Status.DOWNLOADING);
                    markDownloading(uri);

                    Intent broadcast = new Intent();

                    broadcast.setAction("com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI",uri);
                    broadcast.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.TO_PATH",filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.renverix.El.Alfa.Mera.Woo.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentCache || cacheMap.contains(uri)) {
                        String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.TO_PATH");

                        cacheMap.setCached(uri,true);
                        cacheMap.setStatus(uri,CacheItem.Status.DOWNLOADED);
                        // The PendingIntent from the original request is fired when autoplay was
                        // asked for; if it was cancelled, that is ignored.
                        if (intent.getBooleanExtra("com.renverix.El.Alfa.Mera.Woo.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.renverix.El.Alfa.Mera.Woo.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the URI is removed, because removal makes
                        // isDownloading false. For example, with one download started under the
                        // current key, the count goes from 1 to 0, which saves if changed and
                        // removes the notification.
                        int releaseCount = (isCurrentCache || isDownloading(uri)) ? 1 : 0;
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(uri,filename);
                        if (releaseCount != 0) {
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache is passed to the updater with the whole intent,
                    // so autoplay extras travel too. When the current map did not hold the URI,
                    // the URI is still tracked here and the updater's SAVED broadcast releases its
                    // share of the count.
                    if (!isCurrentCache) {
                        String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.TO_PATH");

                        requestCacheUpdate(recvdFilename,uri,filename,intent);
                    }
                }
            }
            if ("com.renverix.El.Alfa.Mera.Woo.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String uri = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (isCurrentCache || cacheMap.contains(uri))) {

                    long progressBytes = intent.getLongExtra("com.renverix.El.Alfa.Mera.Woo.extra.PROGRESS_BYTES",0);
                    long totalBytes = intent.getLongExtra("com.renverix.El.Alfa.Mera.Woo.extra.TOTAL_BYTES",0);
                    String path = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.TO_PATH");
                    int slash = -1;
                    String filename = "";

                    // Shows only the last path part: "/data/a/song.mp3" gives "song.mp3". With no
                    // '/' the last '\' is tried, with no separator the whole path is used, and a
                    // null path gives "".
                    if (path != null) {
                        slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filename = path.substring(slash + 1);
                        }
                        else {
                            filename = path;
                        }
                    }
                    Notification notification =
                        getNotificationBuilder().setContentText(filename).
                            setProgress((int)totalBytes,(int)progressBytes,false).build();

                    // Notifying with the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            }
            if ("com.renverix.El.Alfa.Mera.Woo.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (isCurrentCache || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri,CacheItem.Status.CANCELLED);
                    // The count is taken down only for the current cache or a tracked URI,
                    // matching the downloads that raised it in download().
                    if (isCurrentCache || isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.renverix.El.Alfa.Mera.Woo.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (isCurrentCache || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri,CacheItem.Status.ERROR);

                    String errorMsg = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.ERROR_MESSAGE");

                    // A message from the downloader is re-broadcast in the FILE extra; without
                    // one, the plain error broadcast is sent.
                    if ((errorMsg != null) && (errorMsg.length() > 0)) {
                        Intent broadcast = new Intent();

                        broadcast.setAction("com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILE",errorMsg);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrentCache || isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles the saver's broadcasts; each action returns early unless its filename is the pending
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();

            if ("com.renverix.El.Alfa.Mera.Woo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME");

                if ((filename == null) || !(filename.equals(pendingSaveFilename))) {
                    return;
                }
                // Only a successful save moves lastSavedTime, so after CANCELLED or ERROR the
                // cache still counts as changed and the next saveIfChanged tries again.
                lastSavedTime = System.currentTimeMillis();

                Intent broadcast = new Intent();

                broadcast.setAction("com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME",filename);
                localBroadcastManager.sendBroadcast(broadcast);
                pendingSaveFilename = "";
                // A load waiting for this save is started now that the save has reported back.
                if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                    startLoading(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }
            if ("com.renverix.El.Alfa.Mera.Woo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME");

                if ((filename == null) || !(filename.equals(pendingSaveFilename))) {
                    return;
                }
                // The pending name is cleared so that a save of the same file can be started
                // again.
                broadcastCancelled(filename);
                pendingSaveFilename = "";
                if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                    startLoading(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }
            if ("com.renverix.El.Alfa.Mera.Woo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME");

                if ((filename == null) || !(filename.equals(pendingSaveFilename))) {
                    return;
                }
                broadcastError();
                pendingSaveFilename = "";
                if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                    startLoading(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles the loader's broadcasts, for ordinary loads and for MERGE_AND_DELETE loads started
     * by mergeCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();

            if ("com.renverix.El.Alfa.Mera.Woo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME");

                if ((filename == null) || (filename.length() <= 0)) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra("com.renverix.El.Alfa.Mera.Woo.extra.MERGE_AND_DELETE",false);
                boolean filenameChanged = false;

                // For a merge, the map found under the loaded name takes in the current map's
                // items and becomes current under currentCacheKey. The source file in the app's
                // private files directory is then deleted with its result ignored, marked not
                // found and dropped from the registry. If no map is found under that name, nothing
                // changes and no LOADED is sent.
                if (mergeAndDelete) {
                    if ((filename.length() > 0) && !filename.equals(currentCacheKey)) {
                        AudioCacheMap cacheMap = getCacheMap(filename);

                        if (cacheMap != null) {
                            cacheMap.deleteListener = deleteCallback;
                            cacheMap.statusListener = statusCallback;
                            if ((cacheMap != AudioCacheService.this.cacheMap) &&
                                (AudioCacheService.this.cacheMap != null)) {
                                cacheMap.merge(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = cacheMap;
                            registerCacheMap(currentCacheKey,AudioCacheService.this.cacheMap);

                            File cacheFile = getFileStreamPath(filename);
                            String cacheFilePath = cacheFile.getAbsolutePath();

                            if (cacheFile.exists()) {
                                new DeleteTask(new DeleteTask.DeleteCallback() {
                                    public void onDeleteComplete(boolean result) {
                                    }
                                }).execute(cacheFilePath);
                            }
                            AudioCacheService.markNotFound(AudioCacheService.this,filename);
                            if ((filename != null) && (filename.length() > 0) && (audioCacheMaps != null)) {
                                audioCacheMaps.remove(filename);
                            }
                            filenameChanged = true;
                        }
                    }
                }
                else {
                    // An ordinary load is applied only when its name is still the current key,
                    // through switchToCacheKey with loadFromFilename true; a LOADED for any other
                    // name changes nothing here.
                    if (filename.equals(currentCacheKey)) {
                        filenameChanged = true;
                        switchToCacheKey(filename,true);
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                    }
                }
                if (filenameChanged) {
                    // Stamping activity makes the loaded or merged state count as unsaved.
                    // loadingFilename is left alone for merges because mergeCache never sets it.
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    if (!mergeAndDelete) {
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.renverix.El.Alfa.Mera.Woo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME");

                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.renverix.El.Alfa.Mera.Woo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.renverix.El.Alfa.Mera.Woo.extra.MERGE_AND_DELETE",false);

                // A merge source that is missing is flagged so mergeCache will not ask for it
                // again; for an ordinary load, only the one in flight reports an error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this,filename);
                }
                else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.renverix.El.Alfa.Mera.Woo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.renverix.El.Alfa.Mera.Woo.extra.MERGE_AND_DELETE",false);

                // Errors from merge loads are dropped; only the ordinary load in flight sends
                // ERROR and clears loadingFilename.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles the updater's broadcasts for downloads recorded in another cache file; KEY carries
     * the URI and PATH the file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context,Intent intent) {
            String intentAction = intent.getAction();

            if ("com.renverix.El.Alfa.Mera.Woo.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.KEY");

                if ((uri != null) && (uri.length() > 0)) {
                    String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.PATH");

                    boolean isAutoPlay = intent.getBooleanExtra("com.renverix.El.Alfa.Mera.Woo.extra.AUTOPLAY",false);

                    // The autoplay extras arrive here because requestCacheUpdate copied the
                    // downloader's extras into the updater request.
                    if (isAutoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.renverix.El.Alfa.Mera.Woo.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URI still tracked here gives back its share of foregroundCount after
                    // DOWNLOADED is broadcast; one already released by FileDownloaderReceiver only
                    // gets the broadcast.
                    if (isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(uri,filename);
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri,filename);
                    }
                }
            }
            else if ("com.renverix.El.Alfa.Mera.Woo.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.KEY");

                // Only tracked URIs change the count, so a second end broadcast for one URI cannot
                // take it down twice.
                if ((uri != null) && (uri.length() > 0) && isDownloading(uri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.renverix.El.Alfa.Mera.Woo.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.KEY");

                if ((uri != null) && (uri.length() > 0) && isDownloading(uri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Result of deletions done by the map: success is broadcast as DELETED, failure as ERROR with
     * the URI and a message naming the file.
     */
    private AudioCacheMap.DeleteListener deleteCallback =
        new AudioCacheMap.DeleteListener() {
            public void onDeleteResult(String uri,String filename,boolean status) {
                if (status) {
                    broadcastDeleted(uri,filename);
                }
                else {
                    broadcastErrorMessage(uri,getString(R.string.unable_to_delete_file,filename));
                }
            }
        };
    /**
     * Each status change stamps lastActivityTime, which marks the cache as changed, broadcasts
     * STATUS_CHANGE with the status name and the URI in FILE, then passes the change to
     * statusListener, read once into a local so a cleared field is not called.
     */
    private CacheManager.StatusListener statusCallback =
        new CacheManager.StatusListener() {
            public void onStatusChanged(String uri,CacheItem.Status status) {

                lastActivityTime = System.currentTimeMillis();

                Intent intent = new Intent();

                intent.setAction("com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.STATUS",status.name());
                intent.putExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILE",uri);
                localBroadcastManager.sendBroadcast(intent);
                CacheManager.StatusListener listener = statusListener;

                if (listener != null) {
                    listener.onStatusChanged(uri,status);
                }
            }
        };
    /**
     * Declared after deleteCallback because field initializers run in order; declared earlier, it
     * would be built with a null delete listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(),deleteCallback);
    /*package*/ LocalBroadcastManager localBroadcastManager;

    /**
     * Each bind gets a new BinderHolder built around this service.
     */
    public IBinder onBind(Intent intent) {
        return new BinderHolder<>(this);
    }

    /**
     * Sets up the notification channel, a usable map and the four receivers; the channel must
     * exist on Android O and later before the foreground notification using "audio_cache" is
     * shown.
     */
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                                              getString(R.string.audio_manager_notification_channel),
                                              NotificationManager.IMPORTANCE_LOW);

            // Low importance with no lights, vibration or badge, and hidden on the lock screen,
            // suits a quiet progress notification.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map or the shared AudioCacheMap.EMPTY is replaced by a fresh map, so the item
        // setters never write into EMPTY.
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(),deleteCallback);
        }
        else if (cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(),deleteCallback);
        }
        cacheMap.statusListener = statusCallback;
        // Each receiver is registered only if not already present, and registering the saver and
        // loader receivers resets their in-flight names to "".
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.renverix.El.Alfa.Mera.Woo.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.renverix.El.Alfa.Mera.Woo.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.renverix.El.Alfa.Mera.Woo.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.renverix.El.Alfa.Mera.Woo.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.renverix.El.Alfa.Mera.Woo.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renverix.El.Alfa.Mera.Woo.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.renverix.El.Alfa.Mera.Woo.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.renverix.El.Alfa.Mera.Woo.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,intentFilter);
                pendingSaveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renverix.El.Alfa.Mera.Woo.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.renverix.El.Alfa.Mera.Woo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.renverix.El.Alfa.Mera.Woo.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.renverix.El.Alfa.Mera.Woo.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renverix.El.Alfa.Mera.Woo.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.renverix.El.Alfa.Mera.Woo.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.renverix.El.Alfa.Mera.Woo.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so that no broadcast reaches the map after it is cleared
     * below.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs before the map is dropped; startSaver registers the map under its key, so
        // the saver can still reach it after this field is null.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to the current key when no filename is given; SAVE_CACHE
     * with ONLY_IF_CHANGED saves only when there was activity after the last save, and it always
     * saves the current map, even under a different filename.
     */
    public int onStartCommand(Intent intent,int flags,int startId) {
        String action = intent.getAction();

        if (action.equals("com.renverix.El.Alfa.Mera.Woo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME");

            if (((filename == null) || (filename.length() == 0)) &&
                (currentCacheKey != null) && (currentCacheKey.length() > 0)) {
                filename = currentCacheKey;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.renverix.El.Alfa.Mera.Woo.extra.ONLY_IF_CHANGED",false);

            if (!onlyIfChanged || hasChangedSinceSave()) {
                startSaving(filename);
            }
        }
        else if (action.equals("com.renverix.El.Alfa.Mera.Woo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILENAME");

            if (((filename == null) || (filename.length() == 0)) &&
                (currentCacheKey != null) && (currentCacheKey.length() > 0)) {
                filename = currentCacheKey;
            }
            startLoading(filename);
        }
        else if (action.equals("com.renverix.El.Alfa.Mera.Woo.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        }
        else if (action.equals("com.renverix.El.Alfa.Mera.Woo.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra is passed as forceDownload, so a cached copy is downloaded
            // again.
            download(intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI"),
                intent.getBooleanExtra("com.renverix.El.Alfa.Mera.Woo.extra.OVERWRITE",false),
                intent.getBooleanExtra("com.renverix.El.Alfa.Mera.Woo.extra.AUTOPLAY",false),
                intent.getParcelableExtra("com.renverix.El.Alfa.Mera.Woo.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.renverix.El.Alfa.Mera.Woo.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // request arrives.
        return (START_NOT_STICKY);
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    public boolean onUnbind(Intent intent) {
        return (true);
    }
}
