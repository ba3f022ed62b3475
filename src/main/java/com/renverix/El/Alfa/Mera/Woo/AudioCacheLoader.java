/*
 * Loads one cache file per intent on the IntentService worker thread. The outcome name becomes the
 * suffix of the broadcast action: FILE_NOT_FOUND, LOADED, CANCELLED or ERROR. The cancelled flag
 * set in onDestroy keeps a map read during shutdown from being registered.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into an AudioCacheMap, registers the map with
 * AudioCacheService under the file's name and broadcasts how it went, echoing both extras.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.renverix.El.Alfa.Mera.Woo.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.renverix.El.Alfa.Mera.Woo.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.renverix.El.Alfa.Mera.Woo.AudioCacheLoader.broadcast.";

    /**
     * Set on the main thread when the service is stopped while it reads.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // getFileStreamPath resolves the name inside the app's private files folder.
        File file = getFileStreamPath(filename);
        String result;

        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // read puts each entry through the capacity check, so a file with more entries
                // than the default capacity loses its oldest ones and their files while being
                // read.
                AudioCacheMap cacheMap = AudioCacheMap.read(file,AudioCacheService.defaultCapacity());

                // Checked after the read, the slow step, so a stop that comes during it skips the
                // registration.
                if (cancelled) {
                    result = "CANCELLED";
                }
                else {
                    AudioCacheService.registerCacheMap(filename,cacheMap);
                    result = "LOADED";
                }
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,filename);
        // Echoed so the broadcast's receiver can act on the request without keeping it; a missing
        // extra becomes false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
