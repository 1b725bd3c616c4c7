/*
 * Robolectric tests for the album-art cache and the playback notification, run against a loopback
 * HTTP server that serves a small magenta PNG. Each test gets a fresh server on a free port, and
 * the server is stopped after the test. A one-permit semaphore in the request handler lets a test
 * stall a download. One test checks that fetched art is cached and handed to the listener on the
 * main looper, and that a 404 yields neither. The other checks that the notification picks up art
 * that arrives late, keeps it across a pause and shows the default thumbnail for the next song.
 */
package unnamed;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.zi.ncsmusic.Host;
import com.zi.ncsmusic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtCacheTest {
    /**
     * Started in serve and stopped in stop, so each test gets its own server.
     */
    private HttpServer server;
    private String base;
    /** Lets downloads through while it holds its one permit; a test takes it to hold one back. */
    private final Semaphore gate = new Semaphore(1);

    /** Serves a magenta PNG at /art.png and 404 for anything else, on loopback. */
    @Before
    public void serve() throws Exception {
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        art.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 asks the system for a free port, so base must read the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Taking and at once returning the permit blocks a request only while a test holds it,
            // and lets requests pass one after another otherwise.
            gate.acquireUninterruptibly();
            gate.release();
            boolean found = exchange.getRequestURI().getPath().equals("/art.png");
            // A length of -1 tells HttpServer there is no body, so the 404 writes nothing.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            exchange.getResponseBody().write(found ? png.toByteArray() : new byte[0]);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aMissIsFetchedKeptAndHandedOnOnTheMainThread() throws Exception {
        AlbumArtCache cache = AlbumArtCache.getInstance();
        String url = base + "/art.png";
        // The URL carries this server's port, so an entry left in the shared singleton by another
        // test would not normally match it.
        assertNull(cache.getBitmap(url));
        List<Object> fetched = new ArrayList<>();
        // The listener records uri, image, thumbnail and whether it ran on the main looper, in
        // that order, which gives indices 0 to 3 below.
        cache.fetchBitmap(url, (uri, image, thumbnail) ->
                fetched.addAll(List.of(uri, image, thumbnail, Looper.myLooper() == getMainLooper())));
        Host.runUntil(() -> !fetched.isEmpty());
        assertEquals(url, fetched.get(0));
        assertSame(fetched.get(1), cache.getBitmap(url));
        assertEquals(Color.MAGENTA, cache.getBitmap(url).getPixel(0, 0));
        assertEquals(Color.MAGENTA, ((Bitmap) fetched.get(2)).getPixel(0, 0));
        assertTrue((boolean) fetched.get(3));

        List<String> failed = new ArrayList<>();
        cache.fetchBitmap(base + "/missing.png", (uri, image, thumbnail) -> failed.add(uri));
        // This gives the failed download time to finish and idle runs anything it posted, so an
        // empty list shows that a 404 calls no listener.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertTrue(failed.isEmpty());
        assertNull(cache.getBitmap(base + "/missing.png"));
    }

    @Test
    public void notificationShowsFetchedThenCachedArtOrTheDefaultThumb() {
        Host.start();
        String url = base + "/art.png";
        Song second = PlayerState.songList.get(1);
        // Keeps the song's title, artist, album and stream URL, but passes the server's art URL as
        // the last argument.
        PlayerState.songList.set(1, new Song(second.getTitle(), second.getArtist(), second.getAlbum(), second.getStreamUrl(), url));
        NotificationManager shown = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // While the gate is held, the art download cannot complete, so the first notification for
        // this song is posted without the art.
        gate.acquireUninterruptibly();
        Host.heard.clear();
        PlaybackControls.next(RuntimeEnvironment.getApplication());
        Host.awaitLoading();
        // What shows is a copy of what was posted, so the art only shows once it is posted again.
        shown.cancelAll();
        gate.release();
        // After cancelAll, a count of one means a notification was posted again once the download
        // was let through.
        Host.runUntil(() -> shadowOf(shown).size() == 1);
        assertEquals(1, shadowOf(shown).size());
        assertEquals("#FF00FF", Host.colour(Host.notificationView().findViewById(R.id.imageViewAlbumArt)));

        // The art must still show after a pause; only the main looper is idled here, with no
        // polling for a download.
        PlaybackControls.pause(RuntimeEnvironment.getApplication());
        shadowOf(getMainLooper()).idle();
        assertEquals("#FF00FF", Host.colour(Host.notificationView().findViewById(R.id.imageViewAlbumArt)));

        Host.heard.clear();
        PlaybackControls.next(RuntimeEnvironment.getApplication());
        Host.awaitLoading();
        Bitmap thumb = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.default_thumb);
        ImageView art = Host.notificationView().findViewById(R.id.imageViewAlbumArt);
        // The mask drops alpha, which gives the "#RRGGBB" form Host.colour returns, as in
        // "#FF00FF".
        assertEquals(String.format("#%06X", thumb.getPixel(0, 0) & 0xFFFFFF), Host.colour(art));
    }
}
