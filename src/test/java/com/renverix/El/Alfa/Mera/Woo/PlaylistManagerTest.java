/*
 * Runs the same tests against Audio626678_PlaylistManager and Audio626784_PlaylistManager. Their
 * static methods are reached by reflection through call() by name. Each test starts intents whose
 * actions are the class's prefix plus "action." plus a command. It then checks the single
 * broadcast that comes back (prefix plus "broadcast." plus a result), its status extra, and the
 * status that readStatus reads back from storage.
 */
package com.renverix.El.Alfa.Mera.Woo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives each playlist manager with its own intents, as Android delivers them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The {0} name puts the manager class in each test's name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[] {Audio626678_PlaylistManager.class}, new Object[] {Audio626784_PlaylistManager.class});
    }

    private final Class<?> manager;
    private final String prefix;
    private AndroidHost host;
    private List<Intent> broadcasts;

    public PlaylistManagerTest(Class<?> p_manager) throws ReflectiveOperationException {
        manager = p_manager;
        // The two classes expose their prefix under different method names, so the name is chosen
        // by class.
        prefix = (String) call(manager == Audio626678_PlaylistManager.class ? "getActionPrefix" : "getPackagePrefix");
    }

    /**
     * Takes the first declared method with that name and invokes it with a null target, so it only
     * works for static methods. Where a name is overloaded, the one taken depends on the order of
     * getDeclaredMethods. An unknown name throws NoSuchMethodException.
     */
    private Object call(String p_name, Object... p_args) throws ReflectiveOperationException {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(p_name)) {
                method.setAccessible(true);
                return method.invoke(null, p_args);
            }
        }
        throw new NoSuchMethodException(p_name);
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        host = new AndroidHost();
        // The cast makes the varargs array hold one null rather than being null itself. The
        // current playlist is static, so it is cleared here before every test.
        call("setCurrentPlaylist", (Playlist) null);
        final List<String> actions = new ArrayList<>();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            actions.add(prefix + "broadcast." + name);
        }
        broadcasts = host.record(actions.toArray(new String[0]));
    }

    private Intent intent(String p_action, String p_filename) {
        final Intent intent = new Intent(prefix + "action." + p_action, null, host.app, manager);
        // Extra keys from Audio626678_PlaylistManager are used for both classes, so both must read
        // the same extra names.
        return intent.putExtra(Audio626678_PlaylistManager.EXTRA_FILENAME, p_filename);
    }

    /** Starts the intent, lets the manager run, and returns the one broadcast it sent. */
    private Intent run(Intent p_intent) {
        broadcasts.clear();
        host.app.startService(p_intent);
        host.settle();
        // Each command here must end in exactly one recorded broadcast.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private Intent load(String p_filename) throws ReflectiveOperationException {
        // The manager builds its own load intent through createLoadIntent.
        return run((Intent) call("createLoadIntent", host.app, p_filename));
    }

    private String status(Intent p_broadcast) {
        return p_broadcast.getStringExtra(Audio626678_PlaylistManager.EXTRA_STATUS);
    }

    private Object readStatus() throws ReflectiveOperationException {
        return call("readStatus", (ContextWrapper) host.app);
    }

    @Test
    public void expandsSavesAndLoadsBackTheAlbum() throws ReflectiveOperationException {
        final Playlist current = new Playlist("album", "Album");
        current.creator = "creator";
        current.image = "image";
        call("setCurrentPlaylist", current);
        final Intent expand = intent("EXPAND", "album.playlist")
                .putExtra(Audio626678_PlaylistManager.EXTRA_FILES_RES_ID, R.array.album626678_files)
                .putExtra(Audio626678_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.album626678_titles)
                .putExtra(Audio626678_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.album626678_descriptions)
                .putExtra(Audio626678_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.album626678_track_types)
                .putExtra(Audio626678_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        // EXPAND with the save flag produces two broadcasts, so it is started directly instead of
        // through run().
        broadcasts.clear();
        host.app.startService(expand);
        host.settle();
        assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"),
                Arrays.asList(broadcasts.get(0).getAction(), broadcasts.get(1).getAction()));
        assertEquals(PlaylistStatus.SAVED, readStatus());

        // Clearing the current playlist makes the loaded one come from the file alone.
        call("setCurrentPlaylist", (Playlist) null);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", load("album.playlist").getAction());
        // A successful load sets the stored status back to FRESH.
        assertEquals(PlaylistStatus.FRESH, readStatus());
        final Playlist loaded = (Playlist) call("getCurrentPlaylist");
        // annotation was never set, so it comes back null while the other fields survive the round
        // trip.
        assertEquals(Arrays.asList("album", "Album", "creator", null, "image"),
                Arrays.asList(loaded.id, loaded.name, loaded.creator, loaded.annotation, loaded.image));
        final String[] files = host.app.getResources().getStringArray(R.array.album626678_files);
        final String[] titles = host.app.getResources().getStringArray(R.array.album626678_titles);
        final String[] descriptions = host.app.getResources().getStringArray(R.array.album626678_descriptions);
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            final AudioItem item = loaded.tracks.get(i);
            // Each track is read back in resource order with its file as uri, and every type comes
            // back as audio/mpeg.
            assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], "audio/mpeg"),
                    Arrays.asList(item.uri, item.title, item.description, item.trackType));
        }
    }

    @Test
    public void loadTellsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        Intent result = load("missing.playlist");
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", status(result));

        call("setCurrentPlaylist", new Playlist("old", "Old"));
        run(intent("SAVE", "old.playlist"));
        // Sleeping 5 ms makes the file older than the 1 ms maximum age given next, so the load
        // reports STALE.
        Thread.sleep(5);
        result = run(intent("LOAD", "old.playlist").putExtra(Audio626678_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("STALE", status(result));

        try (OutputStream out = host.app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }
        // A file that can't be parsed is an error, and so is the stored status.
        assertEquals("ERROR_LOADING", status(load("broken.playlist")));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus());

        result = load("");
        // An empty filename gives the ERROR broadcast, not PLAYLIST_NOT_LOADED, although its
        // status is also ERROR_LOADING.
        assertEquals(prefix + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_LOADING", status(result));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylistAndSaveAFilename() throws ReflectiveOperationException {
        // setUp left no current playlist, so expanding fails with ERROR_EXPANDING.
        Intent result = run(intent("EXPAND", "x.playlist"));
        assertEquals(prefix + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_EXPANDING", status(result));

        assertEquals("ERROR_SAVING", status(run(intent("SAVE", "x.playlist"))));
        call("setCurrentPlaylist", new Playlist("id", "Name"));
        // With a playlist present, a null filename still fails, and the failure is also stored as
        // the status.
        assertEquals("ERROR_SAVING", status(run(intent("SAVE", null))));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus());

        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run(intent("SAVE", "x.playlist")).getAction());
        assertTrue(host.app.getFileStreamPath("x.playlist").isFile());
        // The service is gone; the stored status remains.
        assertEquals(PlaylistStatus.SAVED, readStatus());
    }

}
