/*
 * Runs downloads one at a time on the IntentService worker thread, while cancels are recorded on
 * the main thread in onStartCommand so they reach a download already running. Each download intent
 * carries the uri, the target path and a timestamp, and a cancel stamped at or after that
 * timestamp stops it; copy checks this before every read and once more at the end. onHandleIntent
 * checks the target, opens the connection, checks the response code and type, copies into the
 * partial file and renames it. Any IOException deletes the partial file and broadcasts ERROR with
 * the exception's message.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file over HTTP per intent, on a worker thread: first into TO_PATH plus
 * PARTIAL_SUFFIX, renamed to TO_PATH once complete. It broadcasts DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and AUDIO_CACHE_FILENAME. A response whose
 * type is one of UNACCEPTABLE_MIME_TYPES is an error.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.renverix.El.Alfa.Mera.Woo.FileDownloader.action.CANCEL";
    static final String PARTIAL_SUFFIX = ".part";
    private static final String BROADCAST_PREFIX = "com.renverix.El.Alfa.Mera.Woo.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.renverix.El.Alfa.Mera.Woo.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    /**
     * 250 ms between PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 250000000L;

    /**
     * The time of the latest CANCEL for each uri: a download of that uri started at or before it
     * is cancelled, whether it runs or still waits in the queue.
     */
    private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        // Handled here on the main thread: in the queue the cancel would wait for the download it
        // is meant to stop. It is still queued, and ignored there.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()) && (intent.getStringExtra(EXTRA_FROM_URI) != null)) {
            // A cancel with no timestamp uses the current time. A download stamped 1000 is stopped
            // by a cancel stamped 1000 or later, not by one stamped 999.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),intent.getLongExtra(EXTRA_TIMESTAMP,System.currentTimeMillis()));
        }
        return (super.onStartCommand(intent,flags,startId));
    }

    private boolean isCancelled(String uri,long timestamp) {
        Long cancelTime = cancelTimes.get(uri);

        // An equal time counts as cancelled.
        return ((cancelTime != null) && (cancelTime >= timestamp));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel was already recorded in onStartCommand; its queued copy has nothing left
            // to do.
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A download with no timestamp gets 0, so any recorded cancel for its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP,0);
        File target = new File(toPath);
        File partial = new File(toPath + PARTIAL_SUFFIX);
        // DOWNLOADING goes out before any check, so every outcome follows it, even an ERROR for an
        // existing target.
        Intent result = broadcast("DOWNLOADING",intent);

        result.putExtra(EXTRA_TO_PATH,toPath);
        send(result);
        try {
            // A complete file is not replaced unless OVERWRITE is set.
            if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE",false)) {
                throw new IOException(toPath + " exists");
            }
            HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();

            try {
                String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");

                if (accept != null) {
                    connection.setRequestProperty("Accept",accept);
                }
                // getResponseCode sends the request; any code other than 200 is an error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(uri + ": HTTP " + connection.getResponseCode());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");

                if ((type != null) && (unacceptable != null) &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException(uri + ": unacceptable type " + type);
                }
                if (!copy(connection,partial,intent,uri,timestamp)) {
                    // A cancelled download leaves no partial file and broadcasts CANCELLED, not
                    // ERROR.
                    partial.delete();
                    send(broadcast("CANCELLED",intent));
                    return;
                }
            }
            finally {
                // Runs whether the copy finished, was cancelled or threw.
                connection.disconnect();
            }
            // The rename happens only after the connection is closed; a failed rename is an error,
            // and the catch below deletes the partial file.
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to rename " + partial + " to " + target);
            }
            result = broadcast("DOWNLOADED",intent);
            result.putExtra(EXTRA_TO_PATH,toPath);
            result.putExtra(EXTRA_AUTOPLAY,intent.getBooleanExtra(EXTRA_AUTOPLAY,false));
            result.putExtra(EXTRA_AUTOPLAY_INTENT,(Parcelable)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            send(result);
        }
        catch (IOException e) {
            // Only the partial file is deleted, so an existing target that caused the error is
            // left in place.
            partial.delete();
            result = broadcast("ERROR",intent);
            result.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",e.getMessage());
            send(result);
        }
    }

    /**
     * Copies the response body to the file, broadcasting PROGRESS now and then.
     * @return <b>False</b> when a cancel stopped the copy, <b>true</b> once it is complete.
     */
    private boolean copy(HttpURLConnection connection,File file,Intent intent,String uri,long timestamp)
        throws IOException {
        // A server that sends no length gives -1: done then never equals total, only the timer
        // triggers PROGRESS, and TOTAL_BYTES is -1.
        long total = connection.getContentLengthLong();
        long done = 0;
        // Starting at the current time makes the first chunk send a PROGRESS at once.
        long nextProgress = System.nanoTime();

        // Creates the target folder when it is missing, for example on the first download.
        file.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            int count;

            // The cancel is checked before each read, so a copy stops at the next chunk boundary,
            // but a read already blocked must return first.
            while (!isCancelled(uri,timestamp) && ((count = in.read(buffer)) >= 0)) {
                out.write(buffer,0,count);
                done += count;
                // Subtracting and comparing with 0 stays correct if nanoTime wraps; done == total
                // forces a last report at full size. A 1,000,000-byte body read in 16,384-byte
                // chunks reports on the first chunk, then at most every 250 ms, and at 1,000,000.
                if ((System.nanoTime() - nextProgress >= 0) || (done == total)) {
                    nextProgress = System.nanoTime() + PROGRESS_INTERVAL_NANOS;
                    Intent progress = broadcast("PROGRESS",intent);

                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES",done);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES",total);
                    progress.putExtra(EXTRA_TO_PATH,intent.getStringExtra(EXTRA_TO_PATH));
                    send(progress);
                }
            }
        }
        // Checked again so a cancel during the last read, or after the end of the stream, still
        // ends as CANCELLED.
        return (!isCancelled(uri,timestamp));
    }

    private Intent broadcast(String name,Intent source) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,source.getStringExtra(EXTRA_FROM_URI));
        // Every broadcast carries these two extras, so a receiver knows which uri and which cache
        // file it concerns.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,source.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return (intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
