package com.zi.ncsmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zi.ncsmusic.activity.PlayerActivity;
import com.zi.ncsmusic.service.SongService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.PlayerState;

/**
 * The host's part, for the start and the tests: media info for the stream URLs on Robolectric's
 * MediaPlayer, creating the service that the app asked to start, and running the main looper
 * while the service's playback thread works.
 */
public class Host {
    public static final int DURATION = 180_000;
    public static ShadowMediaPlayer.MediaInfo media;
    public static ActivityController<PlayerActivity> screen;
    public static ServiceController<SongService> service;
    /** The service's local broadcasts, heard since start() or since the test cleared it. */
    public static final List<Intent> heard = new ArrayList<>();

    /** Launches PlayerActivity as the launcher does and creates the service it asks for. */
    public static SongService start() {
        PlayerState.songList.clear();
        PlayerState.songIndex = 0;
        PlayerState.songPlaying = PlayerState.songPrepared = PlayerState.shuffle = PlayerState.repeat = false;
        media = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        // The library keeps one instance for the process; each test's app gets a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        heard.clear();
        IntentFilter filter = new IntentFilter("com.zi.ncsmusic.loading");
        filter.addAction("com.zi.ncsmusic.duration");
        filter.addAction("Stop player");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(SongService.class, asked).create().startCommand(0, 1);
        awaitLoading();
        return service.get();
    }

    /** Runs until the service says loading true: a song prepared and playing, or a seek done. */
    public static void awaitLoading() {
        runUntil(() -> heard.stream().anyMatch(intent -> intent.getBooleanExtra("com.zi.ncsmusic.loading", false)));
    }

    public static MediaPlayer player() {
        return ReflectionHelpers.getField(service.get(), "mediaPlayer");
    }

    /** The service's notification as it shows, inflated from its small layout. */
    public static View notificationView() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The colour of the image's first pixel, as #RRGGBB; "none" without an image. */
    public static String colour(ImageView view) {
        if (view.getDrawable() == null) {
            return "none";
        }
        return String.format("#%06X", ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF);
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public static void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
