/*
 * Keeps a LinkedHashMap from track uri to CacheItem in insertion order, so the first entry is the
 * least recently added. The setters create entries on demand through item, and each creation may
 * evict the eldest entry, deleting its file from the shared audio folder and reporting to the
 * delete listener. The getters return an empty item instead of null for an unknown uri. write and
 * read turn the map into a JSON array and back.
 */
package com.renverix.El.Alfa.Mera.Woo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks, keyed by uri, oldest first. Past its capacity the map drops its oldest entry and
 * deletes that entry's file. Every method is synchronized: the service changes a map on the main
 * thread while the loader, saver and updater read or write it on theirs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String uri,String filename,boolean status);
    }

    /**
     * Stands for no map at all; the service never changes it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0,null);

    /**
     * The app's cache folder on Android, where the runtime points java.io.tmpdir, so that a map
     * made before its service has a Context still knows it.
     */
    private static final String DIRECTORY = new File(System.getProperty("java.io.tmpdir"),"audio").getPath();

    /**
     * With capacity 0, as in EMPTY, put adds an entry, finds size 1 > 0 and evicts that same
     * entry, so such a map never keeps anything.
     */
    private final int capacity;
    private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<>();
    /**
     * A public field that is read without the lock; setStatus copies it to a local before use.
     */
    public CacheManager.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int capacity,DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for a uri, made when there is none yet.
     */
    private CacheItem item(String uri) {
        // Get-or-create, so the setters never fail on an unknown uri, but each creation counts
        // against the capacity.
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            put(uri,item);
        }
        return (item);
    }

    private void put(String uri,CacheItem item) {
        // Replacing an existing key keeps its place in a LinkedHashMap; only a new key grows the
        // size.
        items.put(uri,item);
        if (items.size() > capacity) {
            // Each put adds at most one entry and drops at most one, which keeps the size at or
            // below capacity: capacity 2 holding a and b, put c gives size 3, and a is dropped.
            Iterator<Map.Entry<String,CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String,CacheItem> entry = eldest.next();

            eldest.remove();
            // Only a cached entry with a file name has a file to delete; the result of the delete
            // is reported whether or not it succeeded.
            if (entry.getValue().cached && !entry.getValue().filename.isEmpty()) {
                String path = new File(DIRECTORY,entry.getValue().filename).getPath();
                boolean deleted = new File(path).delete();

                if (deleteListener != null) {
                    deleteListener.onDeleteResult(entry.getKey(),path,deleted);
                }
            }
        }
    }

    /**
     * Takes every entry of another map, which wins where both hold a uri.
     */
    public synchronized void merge(AudioCacheMap other) {
        // entries copies the other map under its own lock, so this loop walks a snapshot while the
        // other map may still change.
        for (Map.Entry<String,CacheItem> entry : other.entries().entrySet()) {
            // Removing first makes put append the uri at the newest end; merged entries thus count
            // as newest and can evict this map's older ones. The CacheItem objects are shared with
            // the other map, not copied.
            items.remove(entry.getKey());
            put(entry.getKey(),entry.getValue());
        }
    }

    private synchronized Map<String,CacheItem> entries() {
        // A shallow copy that lets write and merge iterate without holding this lock for the whole
        // loop.
        return (new LinkedHashMap<>(items));
    }

    public synchronized void setProgress(String uri,int progress) {
        item(uri).progress = progress;
    }

    /**
     * Not atomic: progress and status are set in two separate locked steps, so a reader can see
     * the new progress with the old status.
     */
    public void setProgressAndStatus(String uri,int progress,CacheItem.Status status) {
        setProgress(uri,progress);
        setStatus(uri,status);
    }

    /**
     * Tells the status listener, outside the lock, of every status set.
     */
    public void setStatus(String uri,CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // Read once into a local, so a change to null between the test and the call cannot throw.
        CacheManager.StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(uri,status);
        }
    }

    public synchronized void setCached(String uri,boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized void setFilename(String uri,String filename) {
        item(uri).filename = filename;
    }

    public synchronized boolean isCached(String uri) {
        // Uses getItem rather than item, so a query never creates an entry or evicts one.
        return (getItem(uri).cached);
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return (getItem(uri).status);
    }

    /**
     * @return The entry for the uri, or an empty item when the map holds none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);

        return ((item != null) ? item : CacheItem.empty());
    }

    public synchronized boolean contains(String uri) {
        return (items.containsKey(uri));
    }

    public String getDirectory() {
        return (DIRECTORY);
    }

    /**
     * A new local file name for a uri's track, keeping the extension of the uri's last segment.
     */
    public String createFilename(String uri) {
        // "a/b/song.mp3" gives name "song.mp3" and dot 4, so the result is a random UUID plus
        // ".mp3"; a last segment with no dot gives a bare UUID, and a uri with no slash is taken
        // whole.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');

        return (UUID.randomUUID().toString() + ((dot >= 0) ? name.substring(dot) : ""));
    }

    /**
     * @return The path of the uri's file, or "" when it has none.
     */
    public synchronized String getPath(String uri) {
        String filename = getItem(uri).filename;

        // An empty result lets callers test isEmpty; otherwise the file name is joined to
        // DIRECTORY.
        return (filename.isEmpty() ? "" : new File(DIRECTORY,filename).getPath());
    }

    /**
     * @return The path the uri's file is downloaded to until it is complete, or "" when it has none.
     */
    public synchronized String getPartialPath(String uri) {
        String path = getPath(uri);

        // A path ending in x.mp3 gives x.mp3.part, the name FileDownloader writes to before
        // renaming.
        return (path.isEmpty() ? "" : path + FileDownloader.PARTIAL_SUFFIX);
    }

    /**
     * Writes the entries, oldest first, as JSON.
     */
    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();

        try {
            for (Map.Entry<String,CacheItem> entry : entries().entrySet()) {
                CacheItem item = entry.getValue();

                // The status is stored by enum name and read back with valueOf, so renaming a
                // constant makes older files fail to read.
                array.put(new JSONObject().put("uri",entry.getKey()).put("filename",item.filename)
                              .put("cached",item.cached).put("status",item.status.name())
                              .put("progress",item.progress));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        // The whole file is rewritten on every call.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map written by write. Content that isn't such JSON throws an IOException.
     */
    public static AudioCacheMap read(File file,int capacity) throws IOException {
        // The buffer is sized from the file length, and the loop repeats because a read may return
        // fewer bytes than asked for.
        byte[] content = new byte[(int)file.length()];

        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int count;

            while ((offset < content.length) && ((count = in.read(content,offset,content.length - offset)) > 0)) {
                offset += count;
            }
        }
        // Built with no delete listener, so evictions during the read delete files without any
        // report.
        AudioCacheMap map = new AudioCacheMap(capacity,null);

        try {
            JSONArray array = new JSONArray(new String(content,StandardCharsets.UTF_8));

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();

                item.filename = json.getString("filename");
                item.cached = json.getBoolean("cached");
                // valueOf throws IllegalArgumentException for an unknown name; it is caught below
                // with the JSON errors and rethrown as an IOException.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                // Entries are put in array order, which write made oldest first, so the order
                // survives a round trip.
                map.put(json.getString("uri"),item);
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return (map);
    }
}
