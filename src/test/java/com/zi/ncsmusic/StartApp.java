/*
 * Runs the whole app once against a local HTTP server and prints the player's state for a person
 * to read, asserting nothing. The server maps each request path to a file under stubs/, and
 * Host.start launches the screen and the service. The run then waits for the current song's
 * artwork to be cached, lets 30 seconds of main-looper time pass, and reads the shared state, the
 * notification view and the screen's views, printing one line for each.
 */
package com.zi.ncsmusic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import unnamed.AlbumArtCache;
import unnamed.PlayerState;
import unnamed.Song;

/**
 * The app's start in Robolectric, its host: serves stubs/ on localhost:8765 as the playlist's
 * server, launches PlayerActivity through Host, lets 30 seconds of the song play, and prints what
 * came of it. Run it with the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            // The request path resolves under stubs/, so a request for /art.png reads
            // stubs/art.png.
            byte[] body = Files.readAllBytes(Paths.get("stubs", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Host.start();
            Song song = PlayerState.songList.get(PlayerState.songIndex);
            // Artwork is fetched on its own thread and posted back to the main thread; runUntil
            // gives up after five seconds and the run then goes on.
            Host.runUntil(() -> AlbumArtCache.getInstance().getBitmap(song.getArtworkUrl()) != null);
            // idleFor advances the looper clock, so the 30 seconds of playback pass at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

            System.out.println("Playing: " + PlayerState.songPlaying + ", song " + (PlayerState.songIndex + 1)
                    + " of " + PlayerState.songList.size() + ": " + song.getTitle() + " by " + song.getArtist().getName());
            View shown = Host.notificationView();
            System.out.println("Notification: title '" + Host.text(shown, R.id.textSongName) + "', artist '"
                    + Host.text(shown, R.id.textAlbumName) + "', buttons " + buttons(shown) + ", album art "
                    + Host.colour(shown.findViewById(R.id.imageViewAlbumArt)) + " from " + song.getArtworkUrl());
            View screen = Host.screen.get().getWindow().getDecorView();
            System.out.println("Screen after 30 s: '" + Host.text(screen, R.id.textSongName) + "' by '"
                    + Host.text(screen, R.id.textArtistName) + "', buttons " + buttons(screen) + ", seek bar at "
                    + ((SeekBar) screen.findViewById(R.id.seekBar)).getProgress() + " of 100");
        } finally {
            // Stopped in finally so the port is freed even when the run throws.
            server.stop(0);
        }
    }

    private static String buttons(View root) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.btnPrevious, R.id.btn_player_play, R.id.btn_player_pause, R.id.btn_player_next, R.id.btnDelete}) {
            View button = root.findViewById(id);
            // Ids the view lacks and buttons that are hidden are both left out, so only the
            // visible buttons are listed.
            if (button != null && button.getVisibility() == View.VISIBLE) {
                shown.append('[').append(Host.text(root, id)).append("] ");
            }
        }
        return shown.toString().trim();
    }
}
