/*
 * Shows the current song from PlayerState and drives SongService through local broadcasts in both
 * directions. onCreate registers the receiver for the service's progress, loading and stop
 * broadcasts before anything else happens. It fills the shared song list from the bundled playlist
 * when that list is empty, and starts the service only while no song is prepared. Clicks go out
 * through PlaybackControls or set the shared shuffle and repeat flags, and the seek bar sends a
 * percentage when released. Progress is requested in onResume and stopped in onPause; the visible
 * flag lets a later loading broadcast repeat the request only while the screen shows.
 */
package com.zi.ncsmusic.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zi.ncsmusic.R;
import com.zi.ncsmusic.service.SongService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import unnamed.AppLog;
import unnamed.Artist;
import unnamed.PlaybackControls;
import unnamed.PlayerState;
import unnamed.Song;

/**
 * The launcher and the player screen. It loads the bundled playlist when the song list is empty,
 * starts SongService when no song is loaded, and follows the service's local broadcasts.
 */
public class PlayerActivity extends Activity implements View.OnClickListener {
    private TextView textSongName;
    private TextView textArtistName;
    private SeekBar seekBar;
    private CheckBox checkShuffle;
    private CheckBox checkRepeat;
    /**
     * Set in onResume and cleared in onPause; the receiver reads it to decide whether a newly
     * ready song should ask for progress again.
     */
    private boolean visible = false;
    /**
     * True while a finger is on the seek bar, so incoming progress does not move the thumb under
     * it; the buffer bar still updates.
     */
    private boolean seeking = false;

    /**
     * Handles the three actions registered in onCreate; anything that is neither of the first two
     * is taken as the stop broadcast.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zi.ncsmusic.duration")) {
                long duration = intent.getLongExtra("duration", 0);
                if (duration > 0 && !seeking) {
                    // Progress is a percentage from 0 to 100: current 90000 of duration 180000 ms
                    // gives 9000000 / 180000 = 50. Multiplying before dividing keeps the precision
                    // in long arithmetic, and a duration of zero is skipped so it is never a
                    // divisor.
                    seekBar.setProgress((int) (intent.getLongExtra("current", 0) * 100 / duration));
                }
                // The buffer extra is used as sent, on the same 0 to 100 scale as the progress,
                // and it updates even while seeking.
                seekBar.setSecondaryProgress(intent.getIntExtra("buffer", 0));
            } else if (intent.getAction().equals("com.zi.ncsmusic.loading")) {
                // The extra that shares the action's name tells whether a song is now playing;
                // showSong uses it to pick between the play and pause buttons.
                boolean playing = intent.getBooleanExtra("com.zi.ncsmusic.loading", false);
                showSong(playing);
                // The first request can come before the service is up; a song ready asks again.
                if (playing && visible) {
                    requestProgress(true);
                }
            } else {
                // Only "Stop player" can reach here, because the filter admits no other action.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        textSongName = findViewById(R.id.textSongName);
        textArtistName = findViewById(R.id.textArtistName);
        seekBar = findViewById(R.id.seekBar);
        checkShuffle = findViewById(R.id.checkShuffle);
        checkRepeat = findViewById(R.id.checkRepeat);
        // The shuffle and repeat boxes share this listener; their new checked state is already set
        // by the time onClick runs.
        for (int id : new int[]{R.id.btnPrevious, R.id.btn_player_play, R.id.btn_player_pause,
                R.id.btn_player_next, R.id.checkShuffle, R.id.checkRepeat}) {
            findViewById(id).setOnClickListener(this);
        }
        // The shared state outlives the screen, so a recreated screen shows the toggles as the
        // service last had them.
        checkShuffle.setChecked(PlayerState.shuffle);
        checkRepeat.setChecked(PlayerState.repeat);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Sends the thumb position as a percent; the tests check that 25 seeks to a
                // quarter of the duration.
                send(new Intent("com.zi.ncsmusic.seekbar").putExtra("position", seekBar.getProgress()));
            }
        });

        IntentFilter filter = new IntentFilter("com.zi.ncsmusic.duration");
        filter.addAction("com.zi.ncsmusic.loading");
        filter.addAction("Stop player");
        // Registered before the service is started, so the service's first broadcasts are not
        // missed; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);

        // Loading only into an empty list keeps a recreated screen from adding the playlist a
        // second time.
        if (PlayerState.songList.isEmpty()) {
            loadPlaylist();
        }
        // While a song is prepared the service is already running, so it is not started again.
        if (!PlayerState.songPrepared) {
            startService(new Intent(this, SongService.class));
        }
        // Needs a song at songIndex, because showSong reads the list directly.
        showSong(PlayerState.songPlaying);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Asks the service to start sending progress; this can arrive before the service listens,
        // which the loading branch of the receiver makes up for.
        requestProgress(true);
    }

    @Override
    protected void onPause() {
        visible = false;
        // Stops progress while hidden; visible is cleared first, so a loading broadcast arriving
        // in between does not turn it back on.
        requestProgress(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPrevious:
                PlaybackControls.previous(this);
                break;
            case R.id.btn_player_play:
                PlaybackControls.play(this, true);
                break;
            case R.id.btn_player_pause:
                PlaybackControls.pause(this);
                break;
            case R.id.btn_player_next:
                PlaybackControls.next(this);
                break;
            case R.id.checkShuffle:
                PlayerState.shuffle = checkShuffle.isChecked();
                break;
            case R.id.checkRepeat:
                PlayerState.repeat = checkRepeat.isChecked();
                break;
        }
    }

    private void showSong(boolean playing) {
        // songIndex must lie inside songList; PlaybackControls wraps it round the list on next and
        // previous.
        Song song = PlayerState.songList.get(PlayerState.songIndex);
        textSongName.setText(song.getTitle());
        textArtistName.setText(song.getArtist().getName());
        // Only one of play and pause is shown, the one that would change the current state.
        findViewById(R.id.btn_player_play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_player_pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void requestProgress(boolean updating) {
        send(new Intent("start_update_progress").putExtra("start_update_progress", updating));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Reads res/raw/playlist.json, an array of songs, into PlayerState.songList. */
    private void loadPlaylist() {
        try (InputStream in = getResources().openRawResource(R.raw.playlist)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as a single token.
            JSONArray songs = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < songs.length(); i++) {
                JSONObject song = songs.getJSONObject(i);
                // title, artist, album and streamUrl must be present, or getString throws and the
                // load stops with the songs read so far kept; a missing artworkUrl becomes null.
                PlayerState.songList.add(new Song(song.getString("title"),
                        new Artist(song.getString("artist")), song.getString("album"),
                        song.getString("streamUrl"), song.optString("artworkUrl", null)));
            }
        } catch (IOException | JSONException e) {
            // Errors are only logged, so the list may be left short or empty.
            AppLog.error("loadPlaylist: %s", e.toString());
        }
    }
}
