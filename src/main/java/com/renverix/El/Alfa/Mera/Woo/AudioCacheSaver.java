/*
 * Saves a registered cache map in the background, one intent at a time on the IntentService worker
 * thread. onCreate enters the foreground before any intent is handled, and
 * showForegroundNotification is shared with AudioCacheUpdater. The cancelled flag set in onDestroy
 * turns later intents into CANCELLED before any write.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file of the
 * app's files folder, then broadcasts SAVED, ERROR or CANCELLED with the name. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.renverix.El.Alfa.Mera.Woo.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.renverix.El.Alfa.Mera.Woo.AudioCacheSaver.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground soon after; this
     * does so on the channel that AudioCacheService creates.
     */
    static void showForegroundNotification(Service service) {
        // Both services post under the same id and on the "audio_cache" channel, so they show a
        // single notification.
        service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service,"audio_cache").setContentTitle(service.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setOnlyAlertOnce(true).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Starting at ERROR makes a name with no registered map report ERROR.
        String result = "ERROR";

        // Checked only before the write starts; a write already under way runs to its end.
        if (cancelled) {
            result = "CANCELLED";
        }
        else if (cacheMap != null) {
            try {
                // The same name keys the registered map and names the file, so AudioCacheLoader
                // reads back exactly what this writes.
                cacheMap.write(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
