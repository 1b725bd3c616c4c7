/*
 * Drives SongService through the channels the app uses: local broadcasts, PlaybackControls,
 * notification buttons, and media-key broadcasts to NotificationBroadcast. It then checks the
 * MediaPlayer, the shared PlayerState, the foreground notification, the broadcasts Host records
 * and, through reflection, the lock-screen client. Each test begins after Host.start, with the
 * three-song playlist loaded and its first song prepared and playing. Playback time passes by
 * advancing the main looper, so song ends, progress ticks and errors all happen inside the test.
 * reloading waits for a new loading true broadcast after any action that prepares a song.
 */
package com.zi.ncsmusic.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;

import com.zi.ncsmusic.Host;
import com.zi.ncsmusic.R;
import com.zi.ncsmusic.activity.PlayerActivity;
import com.zi.ncsmusic.receiver.NotificationBroadcast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import unnamed.PlaybackControls;
import unnamed.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class SongServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SongService service;

    @Before
    public void launch() {
        service = Host.start();
    }

    private void send(Intent command) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(command);
        // Runs the main looper so the service handles the broadcast before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void click(int button) {
        // Inflates the notification's content view and clicks a button in it, which fires that
        // button's pending intent.
        Host.notificationView().findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Does the action, then runs until the service says loading true again. */
    private void reloading(Runnable action) {
        // Cleared so that awaitLoading cannot be satisfied by a loading broadcast heard before the
        // action.
        Host.heard.clear();
        action.run();
        Host.awaitLoading();
    }

    private List<Object> heard(String action, String extra) {
        // Collects one extra from each heard broadcast with the given action, in the order they
        // arrived.
        return Host.heard.stream().filter(intent -> intent.getAction().equals(action))
                .map(intent -> intent.getExtras().get(extra)).collect(Collectors.toList());
    }

    private List<Object> loading() {
        return heard("com.zi.ncsmusic.loading", "com.zi.ncsmusic.loading");
    }

    private String title() {
        // The title the service put in the extras of its last foreground notification.
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    private void playFor(int millis) {
        // Advances the looper clock, which also moves the player's position forward.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchPlaysTheFirstPlaylistSongAndShowsItsNotification() {
        assertEquals(3, PlayerState.songList.size());
        assertTrue(PlayerState.songPlaying && PlayerState.songPrepared && Host.player().isPlaying());
        // The service sends loading false while preparing and true once the song plays, in that
        // order.
        assertEquals(List.of(false, true), loading());
        assertEquals("First Light", title());

        // Index 3 is past the end of the three-song list, and the next start command then makes
        // the service stop itself.
        PlayerState.songIndex = 3;
        Host.service.startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationShowsTheSongAndOpensTheScreen() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        View shown = Host.notificationView();
        assertEquals("First Light", Host.text(shown, R.id.textSongName));
        assertEquals("Aurora Lane", Host.text(shown, R.id.textAlbumName));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btn_player_pause).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.btn_player_play).getVisibility());
        assertEquals(R.drawable.ic_music, notification.getSmallIcon().getResId());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationButtonsReachTheServiceAndStepRoundTheList() {
        // Previous from index 0 wraps to the last of the three songs, and next from there wraps
        // back to the first.
        reloading(() -> click(R.id.btnPrevious));
        assertEquals("Third Rail", title());
        reloading(() -> click(R.id.btn_player_next));
        assertEquals("First Light", title());
        click(R.id.btn_player_pause);
        assertFalse(Host.player().isPlaying());
        click(R.id.btn_player_play);
        assertTrue(Host.player().isPlaying());
        // The delete button stops the service.
        click(R.id.btnDelete);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mediaKeysReachTheService() {
        ComponentName receiver = new ComponentName(app, NotificationBroadcast.class);
        // The up event comes first and is ignored, so the player is still playing; the down event
        // then toggles it to paused.
        for (int action : new int[]{KeyEvent.ACTION_UP, KeyEvent.ACTION_DOWN}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
            shadowOf(getMainLooper()).idle();
            assertEquals(action == KeyEvent.ACTION_UP, Host.player().isPlaying());
        }
        // A next key down steps to index 1 and prepares that song.
        reloading(() -> app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))));
        assertEquals("Second Wind", title());
    }

    @Test
    public void pauseShowsPlayAndLeavesTheForegroundThenPlayResumesOrReloads() {
        playFor(10_000);
        Host.heard.clear();
        // Cleared first so that only the broadcasts caused by the pause are checked.
        PlaybackControls.pause(app);
        shadowOf(getMainLooper()).idle();
        assertFalse(Host.player().isPlaying() || PlayerState.songPlaying);
        assertEquals(View.VISIBLE, Host.notificationView().findViewById(R.id.btn_player_play).getVisibility());
        assertEquals(View.GONE, Host.notificationView().findViewById(R.id.btn_player_pause).getVisibility());
        // A paused service leaves the foreground, while its notification shows play instead of
        // pause.
        assertTrue(shadowOf(service).isForegroundStopped());
        // A pause sends exactly one loading false.
        assertEquals(List.of(false), loading());

        // true resumes from the 10000 ms reached before the pause.
        PlaybackControls.play(app, true);
        shadowOf(getMainLooper()).idle();
        assertTrue(Host.player().isPlaying());
        assertEquals(10_000, Host.player().getCurrentPosition(), 100);

        // false prepares the song again, so playback restarts near 0.
        reloading(() -> PlaybackControls.play(app, false));
        assertEquals(0, Host.player().getCurrentPosition(), 100);
    }

    @Test
    public void closeStopsSaysSoAndFreesThePlayer() {
        MediaPlayer player = Host.player();
        Host.heard.clear();
        send(new Intent("com.zi.ncsmusic.delete"));
        // Close sends loading false, and the last broadcast heard is the stop that finishes the
        // screen.
        assertEquals(List.of(false), loading());
        assertEquals("Stop player", Host.heard.get(Host.heard.size() - 1).getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service releases the player and clears the field, leaving the old
        // instance in the END state.
        Host.service.destroy();
        assertNull(Host.player());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void seekGoesToThePercentThenSaysLoading() {
        // Position 25 is a percent, so the player goes to a quarter of 180000 ms, 45000 ms, within
        // 100 ms; a seek ends with loading true, which reloading waits for.
        reloading(() -> send(new Intent("com.zi.ncsmusic.seekbar").putExtra("position", 25)));
        assertEquals(Host.DURATION / 4, Host.player().getCurrentPosition(), 100);
    }

    @Test
    public void progressIsSentEveryHalfSecondWhileOn() {
        Host.heard.clear();
        // With progress on, one second of looper time brings three broadcasts, the first and third
        // 1000 ms apart in current position and each carrying the 180000 ms duration.
        send(new Intent("start_update_progress").putExtra("start_update_progress", true));
        playFor(1000);
        List<Object> current = heard("com.zi.ncsmusic.duration", "current");
        assertEquals(3, current.size());
        assertEquals(1000L, (long) current.get(2) - (long) current.get(0));
        assertEquals(Host.DURATION, Host.heard.get(2).getLongExtra("duration", 0));
        // Once progress is off, two seconds pass with nothing heard.
        send(new Intent("start_update_progress").putExtra("start_update_progress", false));
        Host.heard.clear();
        playFor(2000);
        assertTrue(Host.heard.isEmpty());
    }

    @Test
    public void endOfSongReplaysTheSameIndexOrLoopsWithRepeat() {
        // With neither shuffle nor repeat, the end of the song prepares index 0 again from the
        // start.
        reloading(() -> playFor(Host.DURATION));
        assertEquals(0, PlayerState.songIndex);
        assertEquals(0, Host.player().getCurrentPosition(), 100);

        PlayerState.repeat = true;
        // With repeat on, preparing the song again leaves the player looping, so running past its
        // end keeps it playing and sends no loading broadcast.
        reloading(() -> PlaybackControls.play(app, false));
        Host.heard.clear();
        playFor(Host.DURATION + 1000);
        assertTrue(Host.player().isLooping() && Host.player().isPlaying());
        assertTrue(loading().isEmpty());
    }

    @Test
    public void endOfSongWithShufflePicksARandomIndex() {
        PlayerState.shuffle = true;
        // A random pick can be the same index; ten ends in a row on the first song would be a fault.
        for (int i = 0; i < 10 && PlayerState.songIndex == 0; i++) {
            reloading(() -> playFor(Host.DURATION));
        }
        assertNotEquals(0, PlayerState.songIndex);
        // The notification title follows the song that was picked.
        assertEquals(PlayerState.songList.get(PlayerState.songIndex).getTitle(), title());
    }

    @Test
    public void streamErrorsToastByCodeAndClearTheFlags() {
        // Each row holds the error's what and extra codes and the expected toast; the I/O row
        // shows no toast, so after reset the latest text is null.
        Object[][] cases = {
                {MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT, "Time out error"},
                {MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0, "Server die"},
                {MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, "Error connect to server. Try again"},
                {MediaPlayer.MEDIA_ERROR_IO, 0, null}};
        for (Object[] error : cases) {
            // Both flags are set again before each row, so the check that the error clears them
            // holds for every row.
            PlayerState.songPlaying = PlayerState.songPrepared = true;
            // Reset so a toast from the previous row cannot be read as this row's.
            ShadowToast.reset();
            Host.heard.clear();
            shadowOf(Host.player()).invokeErrorListener((int) error[0], (int) error[1]);
            shadowOf(getMainLooper()).idle();
            assertEquals(error[2], ShadowToast.getTextOfLatestToast());
            assertFalse(PlayerState.songPlaying || PlayerState.songPrepared);
            assertEquals(List.of(false), loading());
        }
    }

    @Test
    public void audioFocusLossPausesDuckingLowersAndGainRestores() {
        // Takes the listener from the service's last audio-focus request, so the test can deliver
        // focus changes as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // Both full and transient loss pause; play(true) resumes before the next case so each loss
        // starts from playing.
        for (int loss : new int[]{AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT}) {
            focus.onAudioFocusChange(loss);
            shadowOf(getMainLooper()).idle();
            assertFalse(Host.player().isPlaying() || PlayerState.songPlaying);
            PlaybackControls.play(app, true);
            shadowOf(getMainLooper()).idle();
            assertTrue(Host.player().isPlaying());
        }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.1, and gaining focus brings it back to 1.0.
        assertEquals(0.1f, shadowOf(Host.player()).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(Host.player()).getLeftVolume(), 0);
    }

    @Test
    public void lockScreenClientShowsTheSongAndPlayState() {
        // The lock-screen client and its fields are read by reflection.
        RemoteControlClient client = ReflectionHelpers.getField(service, "remoteClient");
        PendingIntent mediaButton = ReflectionHelpers.getField(client, "mRcMediaIntent");
        // The media-button pending intent targets NotificationBroadcast, so lock-screen keys take
        // the same path as media keys.
        assertEquals(NotificationBroadcast.class.getName(),
                shadowOf(mediaButton).getSavedIntent().getComponent().getClassName());
        Bundle metadata = ReflectionHelpers.getField(client, "mMetadata");
        assertEquals("First Light", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
        assertEquals("Aurora Lane", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST)));
        assertEquals("Morning Tapes", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ALBUM)));
        // Compared by first pixel, the client's artwork at this point is the default_thumb
        // drawable.
        Bitmap thumb = BitmapFactory.decodeResource(app.getResources(), R.drawable.default_thumb);
        Bitmap art = ReflectionHelpers.getField(client, "mOriginalArtwork");
        assertEquals(thumb.getPixel(0, 0), art.getPixel(0, 0));
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
        PlaybackControls.pause(app);
        shadowOf(getMainLooper()).idle();
        // Pausing switches the client's state to paused.
        assertEquals(RemoteControlClient.PLAYSTATE_PAUSED, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
    }
}
