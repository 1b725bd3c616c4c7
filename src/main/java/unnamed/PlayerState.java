package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The playback state shared by the screen, the receiver and SongService. */
public class PlayerState {
    public static List<Song> songList = new ArrayList<>();
    public static int songIndex = 0;
    public static boolean songPlaying = false;
    public static boolean songPrepared = false;
    public static boolean shuffle = false;
    public static boolean repeat = false;
}
