/*
 * Runs real downloads through the CacheManager bound from AndroidHost, against an AudioHost server
 * on a free localhost port serving the sample tracks in stubs/tracks. It checks statuses, cached
 * files, broadcasts and foreground state. Each test records broadcasts by action first, calls the
 * client, and then lets host.settle(), or deliver() with waitFor(), move things on before it
 * asserts. An extra /slow.mp3 route holds back half of its body behind a latch, so the cancel and
 * cache-switch tests can act while a download is in progress.
 */
package com.renverix.El.Alfa.Mera.Woo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import audiohost.AudioHost;

/**
 * Downloads through AudioCacheService, created and bound as Android does, from the stand-in
 * audio host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    /**
     * Prefix of the cache's broadcast actions; tests append DOWNLOADED, ERROR, DELETED and others
     * to it.
     */
    private static final String BROADCAST = "com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.";
    /**
     * Extra carried by the cache's broadcasts; the tests compare it with the cached file path.
     */
    private static final String TO_PATH = "com.renverix.El.Alfa.Mera.Woo.extra.TO_PATH";

    private AndroidHost host;
    private CacheManager cache;
    private HttpServer server;
    private String base;
    /** Holds the body of /slow.mp3 after its first kilobyte until counted down. */
    private final CountDownLatch slow = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        host = new AndroidHost();
        cache = host.bind();
        // Port 0 lets the server take any free port, which is read back into base at 144.
        server = AudioHost.start(0, new File("stubs/tracks"));
        // HttpServer sends a request to the context with the longest matching path, so this route
        // wins over AudioHost's "/" for /slow.mp3. It declares 2048 bytes and flushes the first
        // 1024 so the client can reach DOWNLOADING. It then waits up to 10 seconds on the latch
        // before writing the rest.
        server.createContext("/slow.mp3", exchange -> {
            try (exchange; OutputStream out = exchange.getResponseBody()) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 2048);
                out.write(new byte[1024]);
                out.flush();
                slow.await(10, TimeUnit.SECONDS);
                out.write(new byte[1024]);
            } catch (InterruptedException e) {
                // A handler may only throw IOException, so an interrupt while waiting is wrapped
                // in one.
                throw new IOException(e);
            }
        });
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Opening the latch before stop releases a handler still waiting from a test that never
        // counted it down.
        slow.countDown();
        server.stop(0);
    }

    /**
     * The sample is found under stubs/tracks by the same relative path as the URI, and the cached
     * copy must match it byte for byte.
     */
    private void assertDownloaded(String p_uri, String p_sample) throws IOException {
        assertTrue(cache.isCached(p_uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(p_uri).status);
        assertArrayEquals(Files.readAllBytes(new File("stubs/tracks", p_sample).toPath()),
                Files.readAllBytes(new File(cache.getCachedPath(p_uri)).toPath()));
    }

    @Test
    public void downloadsTracksOnceAndSendsTheAutoplayIntent() throws IOException {
        // The returned list fills with the matching broadcasts in the order they are sent.
        final List<Intent> broadcasts = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        final String first = base + "/album626678/1.mp3";
        final String second = base + "/album626784/2.mp3";
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(cache.download(first, false, true, autoplay));
        assertTrue(cache.queueDownload(second));
        host.settle();
        assertDownloaded(first, "album626678/1.mp3");
        assertDownloaded(second, "album626784/2.mp3");
        // Cached files sit directly in the cache directory.
        assertEquals(cache.getCacheDirectory(), new File(cache.getCachedPath(first)).getParent());
        assertEquals(2, broadcasts.size());
        assertEquals(cache.getCachedPath(first), broadcasts.get(0).getStringExtra(TO_PATH));
        // There is one DOWNLOADED broadcast per track, in request order, each carrying its track's
        // cached path.
        assertEquals(cache.getCachedPath(second), broadcasts.get(1).getStringExtra(TO_PATH));
        // The autoplay intent is the first broadcast the app sent, ahead of both DOWNLOADED
        // broadcasts.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        broadcasts.clear();
        assertTrue(cache.download(first, false, false, null));
        // Asking again for a cached track still returns true, but no service start is requested;
        // the answer comes as ALREADY_IN_CACHE instead.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.settle();
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", broadcasts.get(0).getAction());
        // Nothing is downloading, so the service has left the foreground.
        assertNull(shadowOf((Service) cache).getLastForegroundNotification());
    }

    @Test
    public void missingTracksPagesAndNoNetworkAreErrors() {
        final List<Intent> errors = host.record(BROADCAST + "ERROR");
        final String missing = base + "/album626678/9.mp3";
        final String page = base + "/";

        // 9.mp3 is not among the samples, so AudioHost answers 404.
        cache.download(missing, false, false, null);
        // The root answers 200 with AudioHost's HTML index rather than audio, and that also ends
        // in ERROR without caching anything.
        cache.download(page, false, false, null);
        host.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        assertFalse(cache.isCached(page));
        assertEquals(2, errors.size());

        final ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline, so download returns false, starts no service and
        // shows no foreground notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "/album626678/2.mp3", false, false, null));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf((Service) cache).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws InterruptedException {
        final String uri = base + "/slow.mp3";

        cache.download(uri, false, false, null);
        // waitFor is used instead of settle because the body cannot finish while the latch is
        // closed.
        host.deliver();
        host.waitFor(() -> cache.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(uri);
        host.deliver();
        // The latch is opened only after the cancel, so the server can finish its reply while the
        // item goes to CANCELLED; neither the cached nor the partial file is left.
        slow.countDown();
        host.waitFor(() -> cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getCachedPath(uri)).exists());
        assertFalse(new File(cache.getPartialPath(uri)).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        final List<Intent> downloaded = host.record(BROADCAST + "DOWNLOADED");
        final String uri = base + "/slow.mp3";

        // The download starts while one.cache is current, and two.cache is switched in while it is
        // running.
        cache.switchCache("one.cache");
        host.settle();
        cache.download(uri, false, false, null);
        host.deliver();
        host.waitFor(() -> cache.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
        cache.switchCache("two.cache");
        slow.countDown();
        host.settle();

        // The finished item is absent from two.cache, but one.cache read from its file holds it,
        // with the full 2048 bytes, and the DOWNLOADED broadcast names that file.
        assertFalse(cache.containsItem(uri));
        final AudioCacheMap one = AudioCacheMap.read(host.app.getFileStreamPath("one.cache"), 10);
        assertTrue(one.isCached(uri));
        assertEquals(2048, new File(one.getPath(uri)).length());
        assertEquals(one.getPath(uri), downloaded.get(0).getStringExtra(TO_PATH));
    }

    @Test
    public void deletesACachedTrackOnlyWhenOnline() throws IOException {
        final List<Intent> deleted = host.record(BROADCAST + "DELETED");
        final String uri = base + "/album626678/3.mp3";

        // A track that was never cached gives false.
        assertFalse(cache.deleteCached(uri));
        cache.download(uri, false, false, null);
        host.settle();
        final File file = new File(cache.getCachedPath(uri));
        assertTrue(file.isFile());

        final ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // While offline the delete is refused and the file stays; after the network is restored,
        // the same call succeeds and DELETED names the removed path.
        assertFalse(cache.deleteCached(uri));
        shadowOf(connectivity).setActiveNetworkInfo(online);

        assertTrue(cache.deleteCached(uri));
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(TO_PATH));
    }

}
