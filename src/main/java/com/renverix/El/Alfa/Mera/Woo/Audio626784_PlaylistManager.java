/*
 * Runs playlist load, expand and save jobs one at a time on the worker thread of an IntentService,
 * and reports each outcome through local broadcasts. Callers send an action intent, and
 * onHandleIntent dispatches on it: loading and saving go through a Playlist.PlaylistLoader, and
 * expanding goes through a Playlist.PlaylistExpander fed from string-array resources. Each status
 * change goes to a volatile field and to shared preferences, so static helpers such as
 * isLoadingOrExpanding can answer from any component. The loaded or expanded playlist sits in a
 * static field that other code reads with getCurrentPlaylist. A cancel intent is handled in
 * onStartCommand, ahead of the queue, by setting a flag and cancelling the active loader or
 * expander.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626784_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus. It is volatile because onStartCommand and onDestroy run on
     * the main thread while the jobs run on the worker thread. sendError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent. Nothing in this class clears it, so once set it affects every later
     * load and expand handled by this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the latest load or save, kept so that a cancel or onDestroy can mark it CANCELLED
     * while it works.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the latest expand, kept so that it can be cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance and is shared with other classes. It is
     * replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate. Every broadcast goes through it, so receivers must register with
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcaster;

    public Audio626784_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio626784_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
     * age is accepted. Without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio626784_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value rather than the field, so it works without a service instance. It
     * yields UNKNOWN until the service has stored a status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPackagePrefix() { return PACKAGEPREFIX; }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks go through readStatus, so they reflect the last committed status, which
     * persists across service instances.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so that isLoadingOrExpanding reports true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name skips loading and sends ERROR_LOADING with no filename
                // extra.
                if ((playlistFileName != null) && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAge);

                    // Cancellation takes priority over any result. The service flag, a loader
                    // marked CANCELLED or a cancelled expander each lead to CANCELLED_LOADING, and
                    // a playlist that was read is not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(playlistFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist held from an earlier load or expand. Without
                // one, it reports ERROR_EXPANDING and returns.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }

                // Each missing resource id extra defaults to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // !"".equals(null) is true, so a missing filename with the save flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Assigned to the field before expanding, so a cancel arriving on the main
                        // thread can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander is built from only the id and name, so the remaining
                            // metadata of the source playlist is copied over here.
                            expander.annotation = playlist.annotation;
                            expander.creator = playlist.creator;
                            expander.image = playlist.image;
                            expander.info = playlist.info;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // Checked after expand returns, so a cancel that arrived during expansion reports
                // CANCELLED_EXPANDING even if expand produced a result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist changes and before the broadcast
                    // is sent.
                    AudioService.playlistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(expandedPlaylist);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on this same worker thread, so the next queued intent waits
                    // until it finishes.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever getCurrentPlaylist holds. A null playlist or a null or empty name
                // becomes ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING. Otherwise, a loader that is still
        // reading or writing is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isStarted() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns a playlist only when the file was read and is fresh, otherwise null. Every null
     * outcome sets STALE, NOT_FOUND or ERROR_LOADING, except a cancel, which leaves the status as
     * LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus newStatus;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so age is measured from the start of the load.
                long time = System.currentTimeMillis();
                loader.read(this, playlistFileName);

                // loading was cancelled or failed
                if (loader.isCancelled() || loader.isFailed()) {
                    // Returns null. A cancel leaves the status unchanged, still LOADING at this
                    // point, and a failure sets ERROR_LOADING.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // a file older than maxAge is stale and is not used
                long age = time - loader.timestamp;
                // With maxAge of one day (86,400,000 ms), a timestamp 25 hours back gives an age
                // of 90,000,000 and is STALE. A timestamp ahead of now gives a negative age and is
                // also STALE. A maxAge of 0 skips both checks.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the fresh playlist before onHandleIntent stores it and
                // broadcasts.
                AudioService.playlistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map to NOT_FOUND.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty name, gives ERROR_SAVING without writing. Otherwise the
     * playlist is written through a new loader, followed by a SAVED broadcast or an ERROR_SAVING
     * error.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist == null) || (playlistFileName == null) || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so onStartCommand and onDestroy see the writing loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(playlistFileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(playlistFileName, null);
            }
        }
    }

    private void sendPlaylistSaved(String playlistFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred. The filename
     * and id are added only when they are not null.
     */
    private void sendError(String playlistFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The field is set before the status is committed, so a sendError call right after sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes before returning, unlike apply, so a later readStatus sees this
                // value.
                editor.commit();
            }
        }
    }

    private static final String PACKAGEPREFIX = "com.renverix.El.Alfa.Mera.Woo.Audio626784.PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.renverix.El.Alfa.Mera.Woo.Audio626784.PlaylistManager";

    /**
     * Extra keys use this prefix, not PACKAGEPREFIX, so senders and receivers must use the
     * constants below rather than building keys themselves.
     */
    private static final String EXTRA_PREFIX = "com.renverix.El.Alfa.Mera.Woo.PlaylistManager.";

    private static final String ACTION_LOAD = PACKAGEPREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGEPREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGEPREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGEPREFIX + "action.CANCEL";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGEPREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGEPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGEPREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGEPREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGEPREFIX + "broadcast.ERROR";

    private static final String PREF_STATUS = "STATUS";

    /**
     * One day, 86,400,000 ms, used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
}
