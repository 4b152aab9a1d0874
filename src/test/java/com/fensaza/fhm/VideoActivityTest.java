package com.fensaza.fhm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ChannelsServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VideoActivityTest {
    private static final String NEWS = "https://channels.example/live/news.m3u8?";
    private static final String FILM = "https://channels.example/movies/film.aac";
    private ActivityController<VideoActivity> controller;
    private boolean serverRunning;

    @Before
    public void startServer() throws Exception {
        ChannelsServer.start(ChannelsServer.defaultChannels());
        serverRunning = true;
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (serverRunning) {
            ChannelsServer.stop();
        }
    }

    private VideoActivity launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(VideoActivity.class, intent.putExtras(extras)).setup();
        return controller.get();
    }

    private VideoActivity launchAndLoad() throws InterruptedException {
        final VideoActivity activity = launch(new Intent());
        waitUntil(() -> player(activity) != null && channels(activity).findViewHolderForAdapterPosition(1) != null);
        return activity;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Player player(VideoActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static RecyclerView channels(VideoActivity activity) {
        return activity.findViewById(R.id.recyclerView_channels);
    }

    private static String playing(VideoActivity activity) {
        return player(activity).getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void windowKeepsScreenOnRightToLeftAndFullScreenOnFocus() {
        VideoActivity activity = launch(new Intent());
        assertTrue(activity.findViewById(R.id.playerView) instanceof PlayerView);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View decor = activity.getWindow().getDecorView();
        assertEquals(View.LAYOUT_DIRECTION_RTL, decor.getLayoutDirection());
        activity.onWindowFocusChanged(true);
        int fullScreen = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(fullScreen, decor.getSystemUiVisibility() & fullScreen);
    }

    @Test
    public void startFetchesKeyThenListAndPlaysFirstChannelAsHlsWithKey() throws Exception {
        final VideoActivity activity = launchAndLoad();
        assertEquals("/key.php", ChannelsServer.requests.get(0));
        assertEquals("/ch.php", ChannelsServer.requests.get(1));
        assertEquals(2, channels(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_loading).getVisibility());
        String key = ChannelsServer.keys.iterator().next();
        assertEquals(NEWS + key, playing(activity));
        waitUntil(() -> player(activity).getCurrentManifest() instanceof HlsManifest);
    }
}
