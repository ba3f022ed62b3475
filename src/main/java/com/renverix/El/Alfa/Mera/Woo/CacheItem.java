/*
 * A mutable record that AudioCacheMap creates, changes under its lock and writes as JSON; its
 * fields are package-visible so the map sets them directly.
 */
package com.renverix.El.Alfa.Mera.Woo;

/**
 * One entry of an audio cache map: the local file name of a track, whether the file is complete,
 * and the state and progress of its download.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String filename = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    /**
     * An item for a uri the cache does not hold: no file, not cached, READY.
     */
    static CacheItem empty() {
        // A new object on every call, so a caller that changes it affects neither other lookups
        // nor the map.
        return (new CacheItem());
    }
}
