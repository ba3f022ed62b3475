/*
 * Shows one album's art and track list and lets the user cache a track or read its tags. onCreate
 * registers a local receiver for the playlist manager's broadcasts, binds AudioCacheService and
 * starts a load of the playlist file named after the runtime class. A PLAYLIST_NOT_LOADED reply
 * leads to expandAlbum, which sends an EXPAND request built from the album arrays; any other reply
 * refills the list from the manager's current playlist. Taps go to the bound CacheManager, which
 * stays null until the service connects. The track fields and the helpers that build and show them
 * are package-visible, and the callback objects made by the hooks receive this activity.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An album screen: it loads its album's playlist through its own playlist manager, or builds it
 * from the album's string arrays when none is saved yet, and lists the tracks. A tap downloads a
 * track into the audio cache; a long press shows the track's info. Audio626784 is the same screen
 * for another album, with its own manager, arrays and callback classes.
 */
public class Audio626678 extends Activity {

    /**
     * Every album screen uses this same cache file, which the service is switched to on each
     * connection.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio.cache";

    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackDescription = "";
    String trackDetails = "";
    /**
     * While false, both onCreateDialog and refreshTrackInfo show an empty message instead of
     * trackDetails.
     */
    boolean trackInfoReady = false;
    /** Kept by the tag-reader callback for the error types worth telling. */
    volatile String errorMessage = null;

    /**
     * Null before the service connects and after it disconnects, so downloadTrack and
     * requestTrackInfo test it first.
     */
    CacheManager cacheManager = null;
    private AlertDialog trackInfoDialog = null;
    private ArrayAdapter<String> trackAdapter;
    /**
     * Runs parallel to trackAdapter: list position p shows tracks.get(p), and showTracks refills
     * both together so the indexes stay aligned.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName p_name, IBinder p_binder) {
            // The cast holds only when the service's onBind returns a BinderHolder of a
            // CacheManager, which is what an in-process client receives.
            cacheManager = ((BinderHolder<CacheManager>) p_binder).get();
            // This runs on every connection, including a reconnect, so the service always ends up
            // on this screen's cache file.
            cacheManager.switchCache(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName p_name) {
            cacheManager = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context p_context, Intent p_intent) {
            // No saved playlist means one must be built from the arrays; PLAYLIST_LOADED and
            // PLAYLIST_EXPANDED both only redraw from the current playlist.
            if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(p_intent.getAction())) {
                expandAlbum();
            } else {
                showTracks(getCurrentPlaylist());
            }
        }
    };

    // The album: Audio626784 overrides each of these.

    int getAlbumArt() {
        return R.drawable.album626678_art;
    }

    /** @return The files, titles, descriptions and track types arrays. */
    int[] getAlbumArrays() {
        return new int[] {R.array.album626678_files, R.array.album626678_titles,
                R.array.album626678_descriptions, R.array.album626678_track_types};
    }

    Intent createLoadIntent(String p_filename) {
        return Audio626678_PlaylistManager.createLoadIntent(this, p_filename);
    }

    String getManagerPrefix() {
        return Audio626678_PlaylistManager.getActionPrefix();
    }

    Playlist getCurrentPlaylist() {
        return Audio626678_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist p_playlist) {
        Audio626678_PlaylistManager.setCurrentPlaylist(p_playlist);
    }

    TrackInfoListener createTrackInfoCallback(AudioItem p_item) {
        return new TrackInfoCallbackA(this, p_item);
    }

    Runnable createTrackInfoFallback(AudioItem p_item) {
        return new TrackInfoFallbackA(this, p_item);
    }

    Runnable createTrackInfoErrorNotifier() {
        return new TrackInfoErrorNotifierA(this);
    }

    TagReader.Listener createAudioLoadCallback(AudioItem p_item) {
        return new AudioLoadCallbackA(this, p_item);
    }

    private String getPlaylistFilename() {
        // getClass gives the runtime class, so this yields Audio626678.playlist here and
        // Audio626784.playlist in the subclass.
        return getClass().getSimpleName() + ".playlist";
    }


    @Override
    protected void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);
        setContentView(R.layout.album_screen);
        ((ImageView) findViewById(R.id.album_art)).setImageResource(getAlbumArt());
        trackAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView list = findViewById(R.id.tracks);
        list.setAdapter(trackAdapter);
        // The click position indexes tracks, which showTracks keeps in step with the adapter rows.
        list.setOnItemClickListener((p_parent, p_view, p_position, p_id) -> downloadTrack(tracks.get(p_position)));
        list.setOnItemLongClickListener((p_parent, p_view, p_position, p_id) -> {
            requestTrackInfo(tracks.get(p_position));
            // Returning true consumes the long press, so the click listener does not also start a
            // download.
            return true;
        });

        final IntentFilter filter = new IntentFilter();
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // The broadcasts add CATEGORY_DEFAULT, and a filter matches an intent only if it lists
        // every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so an early reply cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding is asynchronous: cacheManager is set later, in onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        // Undoes both the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Makes a new playlist of this album current and has the manager fill it from the album's
     * arrays and save it. Both managers read the same extras.
     */
    private void expandAlbum() {
        // The playlist takes the runtime class name, which the playlist file name also uses, and
        // the activity's title.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        final int[] arrays = getAlbumArrays();
        final Intent intent = createLoadIntent(getPlaylistFilename());
        intent.setAction(getManagerPrefix() + "action.EXPAND");
        // The indexes follow getAlbumArrays' order: 0 files, 1 titles, 2 descriptions, 3 track
        // types.
        intent.putExtra(Audio626678_PlaylistManager.EXTRA_FILES_RES_ID, arrays[0]);
        intent.putExtra(Audio626678_PlaylistManager.EXTRA_TITLES_RES_ID, arrays[1]);
        intent.putExtra(Audio626678_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, arrays[2]);
        intent.putExtra(Audio626678_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, arrays[3]);
        intent.putExtra(Audio626678_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist p_playlist) {
        // Both are cleared even for a null playlist, which leaves an empty list.
        tracks.clear();
        trackAdapter.clear();
        if (p_playlist != null) {
            tracks.addAll(p_playlist.tracks);
            for (AudioItem item : tracks) {
                trackAdapter.add(item.title);
            }
        }
    }

    void downloadTrack(AudioItem p_item) {
        if (cacheManager != null) {
            // The request asks for no forced re-download, no autoplay and no pending intent; a tap
            // before binding does nothing.
            cacheManager.download(p_item.uri, false, false, null);
        }
    }

    /**
     * Shows dialog 3 while the tags of the track's cached file are read on a worker thread. The
     * result reaches dialog 2 on the main thread through the track-info callback, the fallback
     * (no file or no tags) or the error notifier (a kept error message).
     */
    void requestTrackInfo(AudioItem p_item) {
        // The first showDialog(3) builds the progress dialog through onCreateDialog; later calls
        // reuse it.
        showDialog(3);
        // Reset before each read, so a message left from an earlier track cannot select the error
        // notifier.
        errorMessage = null;
        // A track that is not bound or not cached gets an empty path, which names no file, so the
        // check below sends it straight to the fallback on the main thread.
        final String path = (cacheManager != null && cacheManager.isCached(p_item.uri)) ? cacheManager.getCachedPath(p_item.uri) : "";
        final TagReader.Listener listener = createAudioLoadCallback(p_item);
        final Runnable fallback = createTrackInfoFallback(p_item);
        if (!new File(path).isFile()) {
            fallback.run();
            return;
        }
        final Runnable errorNotifier = createTrackInfoErrorNotifier();
        new Thread(() -> {
            // Only a failed read posts anything here: the notifier when a callback kept an error
            // message during the read, otherwise the fallback.
            if (!TagReader.read(path, listener)) {
                runOnUiThread(errorMessage != null ? errorNotifier : fallback);
            }
        }).start();
    }

    void onTagDataLoaded(AudioItem p_item, TagData p_data) {
        final TrackInfoListener listener = createTrackInfoCallback(p_item);
        // The tags arrive on the worker thread, so the callback's work is moved to the main
        // thread, where dialogs may be touched.
        runOnUiThread(() -> listener.onTrackInfo(p_data));
    }

    void clearTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = "";
        trackDescription = "";
        trackDetails = "";
        trackInfoReady = false;
    }

    /**
     * Joins the fields that have a value, one labelled line each.
     */
    void buildTrackDetails() {
        final String[] labels = getResources().getStringArray(R.array.track_detail_labels);
        final String[] values = {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription};
        final StringBuilder details = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                // A newline goes only between entries: title "A" and genre "B" with the rest empty
                // give "labels[0]: A\nlabels[3]: B". labels is indexed like values, so it needs at
                // least six entries.
                details.append(details.length() > 0 ? "\n" : "").append(labels[i]).append(": ").append(values[i]);
            }
        }
        trackDetails = details.toString();
    }

    /**
     * Shows the details in dialog 2 once they are ready, and nothing before.
     */
    void refreshTrackInfo() {
        if (trackInfoDialog != null) {
            // Only an existing dialog 2 is updated; a dialog not yet made reads the same fields in
            // onCreateDialog.
            trackInfoDialog.setMessage(trackInfoReady ? trackDetails : "");
        }
    }

    @Override
    protected Dialog onCreateDialog(int p_id) {
        switch (p_id) {
            case 2:
                // Made anew for each track: a dismissed one is removed.
                trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                        .setMessage(trackInfoReady ? trackDetails : "").setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(p_dialog -> removeDialog(2)).create();
                return trackInfoDialog;
            case 3:
                // Dialog 3 is never removed, so the activity keeps and reuses this one instance.
                final ProgressDialog wait = new ProgressDialog(this);
                wait.setIndeterminate(true);
                wait.setMessage(getString(R.string.reading_track_info));
                return wait;
            default:
                return super.onCreateDialog(p_id);
        }
    }

}
