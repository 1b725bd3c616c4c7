/*
 * Checks PlayerActivity against a real SongService under Robolectric. Each test starts fresh
 * through Host.start, so the first playlist song is already prepared and playing. Helpers read
 * texts and visibilities, click views and run the main looper, and progressHeard watches for the
 * service's progress broadcasts over a stretch of looper time. The tests cover the display and the
 * seek-bar scale, progress across pause and resume, seeking, the playback buttons, the toggles,
 * and closing from the notification.
 */
package com.zi.ncsmusic.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;

import com.zi.ncsmusic.Host;
import com.zi.ncsmusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import unnamed.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private PlayerActivity screen;
    private SeekBar seekBar;

    @Before
    public void launch() {
        Host.start();
        screen = Host.screen.get();
        seekBar = screen.findViewById(R.id.seekBar);
    }

    private String text(int id) {
        return Host.text(screen.getWindow().getDecorView(), id);
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Idling runs the broadcasts the click sent, so their effects are in place before the test
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    private boolean progressHeard(int millis) {
        // Cleared first so only the broadcasts sent during this stretch count.
        Host.heard.clear();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        return Host.heard.stream().anyMatch(intent -> intent.getAction().equals("com.zi.ncsmusic.duration"));
    }

    @Test
    public void showsTheSongAndItsProgressWhileVisible() {
        assertEquals("First Light", text(R.id.textSongName));
        assertEquals("Aurora Lane", text(R.id.textArtistName));
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.zi.ncsmusic.duration")
                .putExtra("current", 90_000L).putExtra("buffer", 70).putExtra("duration", 180_000L));
        shadowOf(getMainLooper()).idle();
        // 90000 of 180000 ms is half, so the thumb sits at 50 of 100.
        assertEquals(50, seekBar.getProgress());
        assertEquals(70, seekBar.getSecondaryProgress());
        assertTrue(progressHeard(1000));
        Host.screen.pause();
        // Two seconds span several half-second progress ticks, so hearing none shows the pause
        // turned progress off.
        assertFalse(progressHeard(2000));
        Host.screen.resume();
        assertTrue(progressHeard(1000));
    }

    @Test
    public void lettingGoOfTheSeekBarSeeksThePlayer() {
        seekBar.setProgress(25);
        // Calls the release callback directly, as lifting a finger would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(getMainLooper()).idle();
        // 25 percent of the 180000 ms duration is 45000 ms, checked within 100 ms.
        assertEquals(Host.DURATION / 4, Host.player().getCurrentPosition(), 100);
    }

    @Test
    public void buttonsControlTheServiceAndShowPlayOrPause() {
        assertEquals(View.VISIBLE, visibility(R.id.btn_player_pause));
        assertEquals(View.GONE, visibility(R.id.btn_player_play));
        click(R.id.btn_player_pause);
        assertFalse(Host.player().isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.btn_player_play));
        assertEquals(View.GONE, visibility(R.id.btn_player_pause));
        click(R.id.btn_player_play);
        assertTrue(Host.player().isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.btn_player_pause));

        // Cleared so awaitLoading waits for the next song's loading broadcast, not the one heard
        // at launch.
        Host.heard.clear();
        click(R.id.btn_player_next);
        Host.awaitLoading();
        assertEquals("Second Wind", text(R.id.textSongName));
        Host.heard.clear();
        click(R.id.btnPrevious);
        Host.awaitLoading();
        // Previous from the second song steps back to the first.
        assertEquals("First Light", text(R.id.textSongName));
    }

    @Test
    public void togglesSetShuffleAndRepeat() {
        click(R.id.checkShuffle);
        click(R.id.checkRepeat);
        assertTrue(PlayerState.shuffle && PlayerState.repeat);
        click(R.id.checkShuffle);
        assertFalse(PlayerState.shuffle);
    }

    @Test
    public void closeFromTheNotificationFinishesTheScreen() {
        // The notification's delete button reaches the service, whose stop broadcast makes the
        // screen finish.
        Host.notificationView().findViewById(R.id.btnDelete).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
