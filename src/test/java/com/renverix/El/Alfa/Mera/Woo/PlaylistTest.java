/*
 * Checks that a PlaylistLoader whose state is CANCELLED, or a cancelled PlaylistExpander, stops
 * each step. A cancelled read gives no playlist. A cancelled write throws and leaves no file. A
 * cancelled expand gives a null result.
 */
package com.renverix.El.Alfa.Mera.Woo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cancelReachesReadWriteAndExpand() throws IOException {
        final Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(new Playlist("id", "Name"));
        // A real file is written first, so the read fails because of the cancel and not because
        // the file is missing.
        writer.write(app, "c.playlist");
        final Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.state = Playlist.PlaylistLoader.State.CANCELLED;
        reader.read(app, "c.playlist");
        assertTrue(reader.isCancelled());
        assertNull(reader.toPlaylist(app));

        writer.state = Playlist.PlaylistLoader.State.CANCELLED;
        try {
            writer.write(app, "d.playlist");
            // AssertionError is not an IOException, so it escapes the catch and fails the test.
            throw new AssertionError("a cancelled write must throw");
        } catch (IOException expected) {
            assertFalse(app.getFileStreamPath("d.playlist").exists());
        }

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Name");
        expander.cancel();
        // One-element arrays of files, titles, descriptions and types.
        assertNull(expander.expand(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"y"}).getResult());
        assertTrue(expander.isCancelled());
    }

}
