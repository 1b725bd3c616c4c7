/*
 * Turns global broadcasts from the notification's buttons and from media keys into
 * PlaybackControls calls, which reach SongService as local broadcasts. A media-button intent is
 * first mapped to one of the app's own action names. Both kinds of intent then go through the same
 * switch, so notification actions pass straight through.
 */
package com.zi.ncsmusic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import unnamed.PlaybackControls;
import unnamed.PlayerState;

/**
 * Takes the notification's buttons and the media keys, which arrive as global broadcasts, and
 * hands them on to SongService, which listens only to local broadcasts.
 */
public class NotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Each key press arrives as a down event and an up event; acting only on down keeps
            // one press from acting twice.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Play/pause and the headset hook toggle, choosing by the shared playing flag
                    // at the moment of the press.
                    action = PlayerState.songPlaying ? "com.zi.ncsmusic.pause" : "com.zi.ncsmusic.play";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = "com.zi.ncsmusic.play";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = "com.zi.ncsmusic.pause";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = "com.zi.ncsmusic.next";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = "com.zi.ncsmusic.previous";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // The stop key closes the player, as the notification's delete button does.
                    action = "com.zi.ncsmusic.delete";
                    break;
            }
        }
        // Actions and key codes not listed match no case in either switch and do nothing.
        switch (action) {
            case "com.zi.ncsmusic.play":
                // true resumes the current song where it stopped instead of loading it again.
                PlaybackControls.play(context, true);
                break;
            case "com.zi.ncsmusic.pause":
                PlaybackControls.pause(context);
                break;
            case "com.zi.ncsmusic.next":
                PlaybackControls.next(context);
                break;
            case "com.zi.ncsmusic.previous":
                PlaybackControls.previous(context);
                break;
            case "com.zi.ncsmusic.delete":
                PlaybackControls.close(context);
                break;
        }
    }
}
