/*
 * Checks each album screen end to end under Robolectric. The screen builds its playlist, saves it,
 * and on a second start reloads it from the file. Picking and long-pressing tracks downloads them
 * from a local HTTP server and shows either their tags or their title and description. Every test
 * gets a fresh AndroidHost and server and runs the screen through start, which lets AndroidHost
 * settle all services; the test then reads the shown titles from the tracks list.
 */
package com.renverix.El.Alfa.Mera.Woo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import audiohost.AudioHost;

/**
 * Each album screen started as Android starts it, with its services and the stand-in track host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is the screen class, its album number, which names resources, files and track
        // uris, and the genre that its first track's tag carries.
        return Arrays.asList(new Object[] {Audio626678.class, "626678", "Blues"}, new Object[] {Audio626784.class, "626784", "Jazz"});
    }

    private final Class<? extends Audio626678> screen;
    private final String album;
    private final String genre;
    private AndroidHost host;
    private HttpServer trackHost;

    public AlbumScreenTest(Class<? extends Audio626678> p_screen, String p_album, String p_genre) {
        screen = p_screen;
        album = p_album;
        genre = p_genre;
    }

    @Before
    public void setUp() throws IOException {
        host = new AndroidHost();
        // The port the albums' track uris name.
        trackHost = AudioHost.start(8765, new File("stubs/tracks"));
    }

    @After
    public void tearDown() {
        // Stopping without delay frees the port for the next test's server.
        trackHost.stop(0);
    }

    private ActivityController<? extends Audio626678> start() {
        // setup takes the activity through create, start and resume; settle then lets the services
        // it started finish before the test looks.
        final ActivityController<? extends Audio626678> controller = Robolectric.buildActivity(screen).setup();
        host.settle();
        return controller;
    }

    private static List<String> shownTracks(Audio626678 p_screen) {
        final ListView list = p_screen.findViewById(R.id.tracks);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    @Test
    public void listsTheAlbumExpandedFirstThenLoadedFromItsFile() {
        final List<String> expected = Arrays.asList(host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier("album" + album + "_titles", "array", host.app.getPackageName())));
        final ActivityController<? extends Audio626678> first = start();
        // Recording starts after the first start, so the single load counted below comes from the
        // second screen reading the saved file.
        final List<Intent> loaded = host.record(first.get().getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        assertEquals(expected, shownTracks(first.get()));
        assertTrue(host.app.getFileStreamPath(screen.getSimpleName() + ".playlist").isFile());

        first.get().setCurrentPlaylist(null);
        first.destroy();
        final Audio626678 second = start().get();
        assertEquals(1, loaded.size());
        assertEquals(expected, shownTracks(second));
    }

    @Test
    public void downloadsAPickedTrackAndShowsTrackInfo() throws InterruptedException, IOException {
        final Audio626678 activity = start().get();
        final ListView list = activity.findViewById(R.id.tracks);
        final String uri = "http://localhost:8765/album" + album + "/1.mp3";

        list.performItemClick(null, 0, 0);
        host.settle();
        // Position 0 is track 1, whose uri must be in the cache once the download settles.
        assertTrue(activity.cacheManager.isCached(uri));

        final String info = host.trackInfo(activity, 0);
        assertTrue(info, info.contains("Artist: Sample Artist " + album + "\nAlbum: Album " + album + "\nGenre: " + genre));
        // Track 2 was never downloaded, so its info shows only title and description.
        assertEquals("Title: " + shownTracks(activity).get(1) + "\nDescription: Track 2 of album " + album, host.trackInfo(activity, 1));

        // Without its ID3v2 tag the file has no tags: only the title and description show.
        final byte[] tagged = Files.readAllBytes(new File("stubs/tracks/album" + album + "/1.mp3").toPath());
        // An ID3v2 header is 10 bytes, with the tag size in bytes 6 to 9 at 7 bits each: bytes 0,
        // 0, 2 and 1 give (2<<7)|1 = 257, so 267 bytes are cut.
        final int tagSize = 10 + ((tagged[6] << 21) | (tagged[7] << 14) | (tagged[8] << 7) | tagged[9]);
        // Only the cached copy is rewritten; the stub file that the server sends stays whole.
        Files.write(new File(activity.cacheManager.getCachedPath(uri)).toPath(), Arrays.copyOfRange(tagged, tagSize, tagged.length));
        assertEquals("Title: " + shownTracks(activity).get(0) + "\nDescription: Track 1 of album " + album, host.trackInfo(activity, 0));

        Files.write(new File(activity.cacheManager.getCachedPath(uri)).toPath(), "not an mp3".getBytes());
        // A file that mp3agic can't parse yields the unable-to-get-track-info text rather than a
        // title and description.
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), host.trackInfo(activity, 0));

        // Asked again while it is still open, the dialog shows the new track.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        final TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Title: " + shownTracks(activity).get(2) + "\nDescription: Track 3 of album " + album, message.getText().toString());
    }

}
