/*
 * Applies a finished download to a cache file while the service's current map belongs to another
 * file. It uses the map registered under that file name when there is one, otherwise reads the
 * file, otherwise starts an empty map; then it marks the key and writes the whole map back to the
 * file. Intents with any other action are ignored and broadcast nothing. It shares the foreground
 * helper of AudioCacheSaver and uses the same cancelled flag.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: KEY becomes
 * cached at PATH in that file's map, and the map is saved to the file. It broadcasts SAVED with
 * KEY, PATH and the download's autoplay extras, or ERROR or CANCELLED with KEY. It is started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.renverix.El.Alfa.Mera.Woo.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.renverix.El.Alfa.Mera.Woo.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.renverix.El.Alfa.Mera.Woo.extra.KEY";
    static final String EXTRA_PATH = "com.renverix.El.Alfa.Mera.Woo.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.renverix.El.Alfa.Mera.Woo.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.renverix.El.Alfa.Mera.Woo.extra.AUTOPLAY_INTENT";
    private static final String BROADCAST_PREFIX = "com.renverix.El.Alfa.Mera.Woo.AudioCacheUpdater.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast = new Intent();

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY,key);
        if (cancelled) {
            broadcast.setAction(BROADCAST_PREFIX + "CANCELLED");
        }
        else {
            try {
                File file = getFileStreamPath(cacheFilename);
                // A registered map is preferred, so the change also reaches the map held in memory
                // and not only the file.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFilename);

                if (cacheMap == null) {
                    // A missing file gives a fresh map; an unreadable one throws and ends as
                    // ERROR.
                    cacheMap = file.exists() ? AudioCacheMap.read(file,AudioCacheService.defaultCapacity()) :
                                   new AudioCacheMap(AudioCacheService.defaultCapacity(),null);
                }
                // Only the name is kept, and getPath joins it to the map's own directory, so PATH
                // must lie in that folder for getPath to find the file.
                cacheMap.setFilename(key,new File(path).getName());
                cacheMap.setCached(key,true);
                // setStatus also tells the map's status listener, which a map just read or created
                // does not have.
                cacheMap.setStatus(key,CacheItem.Status.DOWNLOADED);
                // Written after all three changes, so the file receives them together.
                cacheMap.write(file);
                broadcast.setAction(BROADCAST_PREFIX + "SAVED");
                broadcast.putExtra(EXTRA_PATH,path);
                broadcast.putExtra(EXTRA_AUTOPLAY,intent.getBooleanExtra(EXTRA_AUTOPLAY,false));
                // The cast selects the putExtra overload for a Parcelable; the autoplay extras go
                // only with SAVED.
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT,(Parcelable)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
            catch (IOException e) {
                broadcast.setAction(BROADCAST_PREFIX + "ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
