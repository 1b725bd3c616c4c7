package com.zi.ncsmusic.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zi.ncsmusic.R;
import com.zi.ncsmusic.activity.PlayerActivity;
import com.zi.ncsmusic.receiver.NotificationBroadcast;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import unnamed.AlbumArtCache;
import unnamed.AppLog;
import unnamed.LogHelper;
import unnamed.PlaybackControls;
import unnamed.PlayerState;
import unnamed.PlayerUtils;
import unnamed.Song;

public class SongService extends Service implements
        AudioManager.OnAudioFocusChangeListener {
    // CONTEXT
    private Context context;
    private static Timer refreshTimer;

    private final String LOG_TAG = "SongService";

    // Player
    private MediaPlayer mediaPlayer;

    // Remote controllers
    private static boolean bigNotificationEnabled = false;
    private static boolean remoteControlEnabled = false;
    private RemoteControlClient remoteClient;
    private ComponentName mediaButtonReceiver;
    AudioManager audioManager;
    Handler playbackHandler;
    Thread playbackThread;

    int notificationId = 1111;
    Bitmap albumArt = null;

    int bufferPercent = 0;

    /**
     * Handler() binds to the looper of the thread that creates the service. Once started, the
     * handler reschedules itself every 500 ms until progress updates are switched off or the
     * player becomes null.
     */
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(mediaPlayer!=null){
                long currentPosition = mediaPlayer.getCurrentPosition();
                broadcastProgress(currentPosition,bufferPercent,mediaPlayer.getDuration());
                // At one message every 500 ms, a 3 minute track gives about 360 progress
                // broadcasts.
                sendEmptyMessageDelayed(0,500);
            }else{
                removeMessages(0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        initMediaPlayer();
        context = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once at creation; loss and gain then arrive through
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // These flags are static, so they are shared by every instance in the process and are
        // reset on each onCreate.
        bigNotificationEnabled = PlayerUtils.supportsBigNotification();
        remoteControlEnabled = PlayerUtils.supportsLockScreenControls();
        // Create refresh timer
        refreshTimer = new Timer();
        // Register control event
        registerControlReceiver();
        super.onCreate();
    }

    /**
     * Every start command plays the song at songIndex and shows the notification. An out of range
     * index or any other exception stops the service instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.d(LOG_TAG , "Index: " + PlayerState.songIndex);
            Log.d(LOG_TAG , "Size: " + PlayerState.songList.size());
            Song songFile = PlayerState.songList.get(PlayerState.songIndex);
            if(remoteControlEnabled){
                registerRemoteControl();
            }
            playSong(songFile);
            showNotification();
        } catch (IndexOutOfBoundsException e) {
            Log.e("AAA", "onStartCommand throwIndexOutOfBoundsException\n" + e.toString());
            stopSelf();
        } catch (Exception e){
            Log.e("AAA","Exception");
            e.printStackTrace();
            stopSelf();
        }

        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // never read here, so a null redelivered intent does no harm.
        return START_STICKY;
    }

    private ControlReceiver controlReceiver = new ControlReceiver();

    private class ControlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("Pressed: %s", intent.getAction());
            try {
                if (intent.getAction().equals("com.zi.ncsmusic.play")) {
                    // A missing extra counts as false, which reloads the song rather than
                    // resuming.
                    boolean start = intent.getBooleanExtra("com.zi.ncsmusic.play", false);
                    playOrResume(start);
                } else if (intent.getAction().equals("com.zi.ncsmusic.pause")) {
                    pausePlayback();
                } else if (intent.getAction().equals("com.zi.ncsmusic.next")
                        || intent.getAction().equals("com.zi.ncsmusic.previous")) {
                    notifyNextPrevious();
                } else if (intent.getAction().equalsIgnoreCase(
                        "com.zi.ncsmusic.delete")) {
                    stopPlayback();
                } else if(intent.getAction().equals("com.zi.ncsmusic.seekbar")){
                        int percent = intent.getIntExtra("position", 0);
                        if(mediaPlayer != null && mediaPlayer.getDuration() != 0){
                            // The position extra is a percentage of the track. For example, 25 on
                            // a 200000 ms track seeks to 50000 ms. Multiplying before dividing
                            // keeps integer division from rounding small values down to 0.
                            mediaPlayer.seekTo(percent * mediaPlayer.getDuration() / 100);
                    }
                } else if(intent.getAction().equals("start_update_progress")){
                    boolean updating = intent.getBooleanExtra("start_update_progress",false);
                    setProgressUpdating(updating);
                }
            } catch (IllegalStateException e) {
                AppLog.debug(e, "IllegalStateException: %s", e.toString());
            }
        }
    }
    
    /**
     * Delivery is limited to LocalBroadcastManager, so only senders inside this process reach the
     * receiver.
     */
    private void registerControlReceiver() {

        IntentFilter filter = new IntentFilter("com.zi.ncsmusic.play");
        filter.addAction("com.zi.ncsmusic.pause");
        filter.addAction("com.zi.ncsmusic.next");
        filter.addAction("com.zi.ncsmusic.previous");
        filter.addAction("com.zi.ncsmusic.delete"); // Close button
        filter.addAction("com.zi.ncsmusic.seekbar");
        filter.addAction("start_update_progress");

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(controlReceiver, filter);

    }

    /**
     * Removing message 0 cancels the pending tick, which ends the self-rescheduling loop.
     */
    private void setProgressUpdating(boolean updating){
        progressHandler.removeMessages(0);
        if(updating)
            progressHandler.sendEmptyMessage(0);
    }

    /**
     * The state flags are cleared before broadcasting so listeners see the stopped state. stopSelf
     * then leads to onDestroy, which releases the player.
     */
    private void stopPlayback() {
        PlayerState.songPlaying = false;
        PlayerState.songPrepared = false;
        broadcastLoading(false);
        broadcastStop();
        stopSelf();
    }

    private void broadcastStop() {
        Intent intent = new Intent("Stop player"); //FILTER is a string to identify this intent
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Plays whatever songIndex already holds; the index is not moved here, so callers set it
     * first. Null and index errors are logged and swallowed.
     */
    private void notifyNextPrevious() {
        try {
            Song songFile = PlayerState.songList.get(PlayerState.songIndex);
            playSong(songFile);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG,
                    "notifyNextPrevious Null Pointer: \n" + e.toString());
        } catch (IndexOutOfBoundsException e) {
            Log.e(LOG_TAG,
                    "notifyNextPrevious IndexOutOfBoundsException: \n"
                            + e.toString());
        }
    }

    /**
     * While true, regaining audio focus leaves playback alone.
     */
    boolean paused = false;

    /**
     * Setting paused stops an AUDIOFOCUS_GAIN from restarting playback the user paused.
     */
    private void pausePlayback() {
        //set song is on pause
        PlayerState.songPlaying = false;
        paused = true;
        if (remoteControlEnabled && remoteClient != null) {
            remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        showNotification();
        // This must come after showNotification, which calls startForeground. Here the service
        // leaves the foreground but the paused notification stays visible.
        stopForeground(false);
        broadcastLoading(false);
    }

    /**
     * With start true and an existing player, this resumes in place. Otherwise it reloads the song
     * at PlayerState.songIndex from the start. An out of range index throws from List.get.
     */
    private void playOrResume(boolean start) {
        paused = false;
        if (remoteControlEnabled && remoteClient != null) {
            remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }

        if (start) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                PlayerState.songPlaying = true;
                showNotification();
                broadcastLoading(true);
            } else {
                Song songFile = PlayerState.songList.get(PlayerState.songIndex);
                playSong(songFile);
            }
        } else {
            Song songFile = PlayerState.songList.get(PlayerState.songIndex);
            playSong(songFile);
        }
    }

    /**
     * current and duration are in milliseconds, and buffer is a percentage from 0 to 100.
     */
    private void broadcastProgress(long currentPosition, int bufferPercent, long duration){
        Intent localIntent = new Intent("com.zi.ncsmusic.duration");
        localIntent.putExtra("duration", duration);
        localIntent.putExtra("buffer", bufferPercent);
        localIntent.putExtra("current", currentPosition);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
    }

    private void broadcastLoading(boolean loading) {
        Intent localIntent = new Intent("com.zi.ncsmusic.loading");
        localIntent.putExtra("com.zi.ncsmusic.loading", loading);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    /**
     * Both layouts are rebuilt from the song at songIndex on every call, so play, pause and track
     * changes all go through here to refresh the notification.
     */
    @SuppressLint("NewApi")
    private void showNotification() {
        Song songFile = PlayerState.songList.get(PlayerState.songIndex);
        String songName = songFile.getTitle();
        String artistName = songFile.getArtist().getName();

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews customView = new RemoteViews(getApplicationContext()
                .getPackageName(), R.layout.custom_notification);
        RemoteViews bigView = new RemoteViews(getApplicationContext()
                .getPackageName(), R.layout.big_notification);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext())
                .setSmallIcon(R.drawable.ic_music)
                .setContentTitle(songName)
                .setContentIntent(pendingIntent);

        final Notification notification = builder.build();
        // Wire the control buttons of both layouts
        attachNotificationActions(customView);
        attachNotificationActions(bigView);

        notification.contentView = customView;
        if (bigNotificationEnabled) {
            notification.bigContentView = bigView;
        }

        Bitmap albumArtImage;
        if(songFile.getArtworkUrl() != null){
            albumArtImage = AlbumArtCache.getInstance().getBitmap(songFile.getArtworkUrl());
            // On a cache miss the art is fetched asynchronously. Until it arrives, the image views
            // below receive null; then the notification is shown again.
            if(albumArtImage == null) {
                AlbumArtCache.getInstance().fetchBitmap(songFile.getArtworkUrl(), new AlbumArtCache.FetchListener() {
                    @Override
                    public void onFetched(String imageUri, Bitmap loadedImage, Bitmap artThumb) {
                        LogHelper.debug(LOG_TAG, "fetchBitmapFromURLAsync: set bitmap to ", imageUri);
                        // The posted notification is a copy, so build and post it again; the
                        // cache now holds the art.
                        showNotification();
                    }
                });
            }
        }else{
            albumArtImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb);
        }
        notification.contentView.setImageViewBitmap(R.id.imageViewAlbumArt, albumArtImage);
        if (bigNotificationEnabled) {
            notification.bigContentView.setImageViewBitmap(R.id.imageViewAlbumArt, albumArtImage);
        }
        // Show correct view according to playing status
        if (!PlayerState.songPlaying) {
            notification.contentView.setViewVisibility(R.id.btn_player_pause, View.GONE);
            notification.contentView.setViewVisibility(R.id.btn_player_play, View.VISIBLE);
            if (bigNotificationEnabled) {
                notification.bigContentView.setViewVisibility(R.id.btn_player_pause, View.GONE);
                notification.bigContentView.setViewVisibility(R.id.btn_player_play, View.VISIBLE);
            }
        } else {
            notification.contentView.setViewVisibility(R.id.btn_player_pause, View.VISIBLE);
            notification.contentView.setViewVisibility(R.id.btn_player_play, View.GONE);
            if (bigNotificationEnabled) {
                notification.bigContentView.setViewVisibility(R.id.btn_player_pause, View.VISIBLE);
                notification.bigContentView.setViewVisibility(R.id.btn_player_play, View.GONE);
            }
        }

        // Set the song and artist names
        notification.contentView.setTextViewText(R.id.textSongName, songName);
        notification.contentView.setTextViewText(R.id.textAlbumName, artistName);
        if (bigNotificationEnabled) {
            notification.bigContentView.setTextViewText(R.id.textSongName,
                    songName);
            notification.bigContentView.setTextViewText(R.id.textAlbumName,
                    artistName);
        }

        // An ongoing notification cannot be swiped away by the user.
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;

        // Reusing the same notificationId replaces the existing notification instead of adding a
        // new one.
        startForeground(notificationId, notification);
    }

    /**
     * All five PendingIntents use request code 0. Their distinct actions keep them separate, and
     * FLAG_UPDATE_CURRENT refreshes an existing match rather than creating another.
     */
    public void attachNotificationActions(RemoteViews remoteViews) {
        Intent previousIntent = new Intent("com.zi.ncsmusic.previous");
        Intent stopIntent = new Intent("com.zi.ncsmusic.delete");
        Intent pauseIntent = new Intent("com.zi.ncsmusic.pause");
        Intent nextIntent = new Intent("com.zi.ncsmusic.next");
        Intent playIntent = new Intent("com.zi.ncsmusic.play");

        remoteViews.setOnClickPendingIntent(R.id.btnPrevious,
                PendingIntent.getBroadcast(getApplicationContext(), 0,
                        previousIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.btnDelete,
                PendingIntent.getBroadcast(getApplicationContext(), 0,
                        stopIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.btn_player_pause,
                PendingIntent.getBroadcast(getApplicationContext(), 0,
                        pauseIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.btn_player_next,
                PendingIntent.getBroadcast(getApplicationContext(), 0,
                        nextIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.btn_player_play,
                PendingIntent.getBroadcast(getApplicationContext(), 0,
                        playIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Setting mediaPlayer to null also makes progressHandler stop rescheduling itself. The
     * playback looper, receiver, remote control, audio focus and timer are released here to match
     * playSong, onCreate and registerRemoteControl.
     */
    @Override
    public void onDestroy() {
        if (playbackHandler != null) {
            // quit drops the play tasks still queued, so none makes a player after release.
            playbackHandler.getLooper().quit();
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // stop is only called while playing; release frees the player in any state.
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
        if (remoteClient != null) {
            audioManager.unregisterRemoteControlClient(remoteClient);
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        }
        audioManager.abandonAudioFocus(this);
        refreshTimer.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The first call starts one background thread with its own Looper and handler. Later calls
     * post to that same handler, so play tasks run one at a time, in order, off the main thread.
     */
    private void playSong(final Song song) {
        try {
            if(playbackHandler == null){

                playbackThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Looper.prepare must come before new Handler(), which binds to the
                        // current thread's looper. Looper.loop then blocks, keeping the thread
                        // alive for later posts until onDestroy quits it.
                        Looper.prepare();
                        playbackHandler = new Handler();
                        playbackHandler.post(createPlayTask(song));
                        Looper.loop();
                    }
                });
                playbackThread.start();

            }else{
                playbackHandler.post(createPlayTask(song));
            }
        }catch (IndexOutOfBoundsException e){
            Log.e(LOG_TAG, "Error IndexOutOfBoundsException: " + e.toString());
            stopSelf();
        }
    }

    /**
     * Each task either resets the existing player or builds a new one, then loads the song's
     * stream. Playback does not start here; it starts in preparedListener once preparation
     * finishes.
     */
    private Runnable createPlayTask(final Song song) {
        return new Runnable() {
            @Override
            public void run() {
                // Reset
            if (mediaPlayer != null) {
                // reset returns the player to the idle state. setDataSource is only legal in that
                // state and throws IllegalStateException otherwise.
                mediaPlayer.reset();
            } else {
                initMediaPlayer();
            }
            PlayerState.songPrepared = false;
            broadcastLoading(false);
            // Toast needs a Looper on the calling thread. This task runs on the playback thread,
            // which has one.
            Toast.makeText(context, "Start streaming ...",
                    Toast.LENGTH_SHORT).show();
            try {
                String linkSource = song.getStreamUrl();
                    mediaPlayer.setDataSource(linkSource);
                    // prepareAsync returns at once; onPrepared fires later on success, or onError
                    // on failure.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setLooping(PlayerState.repeat);// loop current song

                } catch (IllegalStateException|StringIndexOutOfBoundsException e) {
                Log.e(LOG_TAG,
                        "playAudioFromUrl IllegalStateException: "
                                + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(LOG_TAG, "run: ", e);
                AppLog.debug(e, "playAudioFromUrl: %s ", e.toString());
            }
        }
        };
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener. The timeout is checked against extra, while the other cases are checked against
     * what.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int whatError, int extra) {
            AppLog.error("onError: what: %d, extra: %d", whatError, extra);
            String message = "Buffer";
            PlayerState.songPlaying = false;
            PlayerState.songPrepared = false;
            if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                message = "Time out error";
            } else if (whatError == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                message = "Server die";
            } else if (whatError == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                message = "Error connect to server. Try again";
            }

            // "Buffer" is the no-match default, and no toast is shown for it.
            if(!message.equals("Buffer"))
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            broadcastLoading(false);
            return true;
        }
    };

    /**
     * songPlaying is set before showNotification because the notification reads it to choose
     * between the play and pause buttons. Start is called last, after the UI and remote state say
     * playing.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer media) {
        try {
            AppLog.debug("onPrepared");
            paused = false;
            PlayerState.songPlaying = true;
            PlayerState.songPrepared = true;
            if (remoteControlEnabled) {
                updateRemoteMetadata();
                if (remoteClient != null) {
                    remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
            }
                showNotification();
                broadcastLoading(true);
                media.start();
            } catch (Exception e) {
                AppLog.debug(e, "onPrepared: %s", e.toString());
            }
        }
    };

    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
        try {
                AppLog.debug("OnSeekCompleteListener");
                PlayerState.songPrepared = true;
                broadcastLoading(true);
            } catch (Exception e) {
            }
        }
    };

    private Handler durationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try{
                if(mediaPlayer != null && mediaPlayer.getDuration() != 0){
                    // For example, 30000 ms played of a 120000 ms track gives 25 percent. The
                    // zero-duration check above avoids dividing by zero.
                    int percent = mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration();
                    broadcastProgress(percent, mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                }
            } catch (IllegalStateException e){
                AppLog.debug(e,"IllegalStateException: handlerDuration: %s", e.toString());
            } catch (ArithmeticException e){
                AppLog.debug(e,"ArithmeticException: handlerDuration: %s", e.toString());
            }
        }
    };

    /**
     * With shuffle on, a new index is picked before playing. Without it, the song at the unchanged
     * songIndex is played again.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            AppLog.debug("onCompletion");

            if (PlayerState.shuffle) {//is set shuffle
                // For 10 songs this picks 0 to 9, and the same song can come up again. nextInt
                // throws IllegalArgumentException on an empty list.
                PlayerState.songIndex = (new Random()).nextInt(PlayerState.songList.size());
            }
            notifyNextPrevious();
        }
    };

    /**
     * percent runs from 0 to 100. It is only stored here; progressHandler sends it out with each
     * tick.
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            AppLog.debug("Buffer: %d", percent);
            bufferPercent = percent;
        }
    };


    /**
     * The remote client is built and registered only once. Later calls just reapply the transport
     * flags. The media button PendingIntent names its receiver component explicitly.
     */
    @SuppressLint("NewApi")
    private void registerRemoteControl() {
        mediaButtonReceiver = new ComponentName(getApplicationContext(), NotificationBroadcast.class);

        try {
            if (remoteClient == null) {
                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mediaButtonReceiver);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
                remoteClient = new RemoteControlClient(mediaPendingIntent);
                audioManager.registerRemoteControlClient(remoteClient);
            }
            remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                    | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        } catch (Exception e) {
        }
    }

    /**
     * editMetadata(true) clears earlier metadata first. Art comes only from the cache, or the
     * default thumb when there is no URL or the cache misses; nothing is fetched here. Audio focus
     * is requested again each time.
     */
    @SuppressLint("NewApi")
    private void updateRemoteMetadata() {
        if (remoteClient != null) {
            Song songFile = PlayerState.songList.get(PlayerState.songIndex);
            RemoteControlClient.MetadataEditor editor = remoteClient.editMetadata(true);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, songFile.getAlbum());
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, songFile.getArtist().getName());
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, songFile.getTitle());

            if(songFile.getArtworkUrl() == null){
                albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb);
            } else {
                albumArt = AlbumArtCache.getInstance().getBitmap(songFile.getArtworkUrl());
                if(albumArt == null){
                    albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb);
                }
            }
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);
            editor.apply();
            audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Full loss and transient loss pause through PlaybackControls. Ducking drops the volume to 10
     * percent. Gain restores full volume and resumes only when the user has not paused.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    PlaybackControls.pause(context);
                    AppLog.debug("AUDIOFOCUS_LOSS");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e("IllegalStateException", " onAudioFocusChange  " + e.toString());

                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    PlaybackControls.pause(context);
                    AppLog.debug("AUDIOFOCUS_LOSS_TRANSIENT");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e("IllegalStateException", " onAudioFocusChange  " + e.toString());

                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (mediaPlayer.isPlaying() && PlayerState.songPlaying) {
                        // 0.1f is 10 percent of full volume on each channel.
                        mediaPlayer.setVolume(0.1f, 0.1f);
                    }
                    AppLog.debug("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e("IllegalStateException", " onAudioFocusChange  " + e.toString());

                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if (!paused) {
                        if(mediaPlayer != null && !mediaPlayer.isPlaying()){
                            PlaybackControls.play(context, true);
                        }
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    AppLog.debug("AUDIOFOCUS_GAIN");
                }catch (IllegalStateException e){
                    e.printStackTrace();
                    Log.e("IllegalStateException", " onAudioFocusChange  " + e.toString());
                }
        }
    }
}
