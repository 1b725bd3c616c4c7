package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/** Sends SongService its commands as local broadcasts. */
public class PlaybackControls {

    /** start true resumes the current song in place; false loads it again from the start. */
    public static void play(Context context, boolean start) {
        send(context, new Intent("com.zi.ncsmusic.play").putExtra("com.zi.ncsmusic.play", start));
    }

    public static void pause(Context context) {
        send(context, new Intent("com.zi.ncsmusic.pause"));
    }

    public static void next(Context context) {
        step(context, 1, "com.zi.ncsmusic.next");
    }

    public static void previous(Context context) {
        step(context, -1, "com.zi.ncsmusic.previous");
    }

    public static void close(Context context) {
        send(context, new Intent("com.zi.ncsmusic.delete"));
    }

    /** SongService plays the index it finds, so the index moves first, wrapping round the list. */
    private static void step(Context context, int by, String action) {
        int size = PlayerState.songList.size();
        PlayerState.songIndex = (PlayerState.songIndex + by + size) % size;
        send(context, new Intent(action));
    }

    private static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
