/*
 * The interface a client receives from the bound cache service's BinderHolder: setters for an
 * item's progress, status and flag, download control, switching or merging cache files, and
 * lookups by uri.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.app.PendingIntent;

/**
 * What a client bound to the audio cache can ask of it.
 */
public interface CacheManager {
    interface StatusListener {
        /**
         * AudioCacheMap calls this for every status it sets, after releasing its lock.
         */
        void onStatusChanged(String uri,CacheItem.Status status);
    }

    void setItemProgress(String uri,int progress);

    void setItemProgressState(String uri,int progress,CacheItem.Status state);

    void setItemStatus(String uri,CacheItem.Status status);

    void setItemFlag(String uri,boolean cached);

    boolean download(String uri,boolean forceDownload,boolean autoplay,PendingIntent pendingIntent);

    String getCacheDirectory();

    /**
     * Audio626678 calls this with its cache file name on each connection.
     */
    void switchCache(String filename);

    void mergeCache(String filename);

    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCached(String uri);

    CacheItem getCacheItem(String uri);

    boolean containsItem(String uri);

    boolean isCached(String uri);

    String getCachedPath(String uri);

    String getPartialPath(String uri);
}
