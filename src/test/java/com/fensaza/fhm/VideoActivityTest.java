/*
 * Robolectric tests that drive VideoActivity against the local ChannelsServer, which each test
 * starts with the default channel list and tearDown stops. Helpers launch the activity through the
 * app's launch intent, then pump the main looper while polling, because the key and list requests
 * and playback finish on other threads. The player, channel list and current stream URI are read
 * back from the views, and ChannelsServer.requests and keys show which calls reached the server
 * and which keys it issued.
 */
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
import android.media.AudioManager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.util.JsonUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ChannelsServer;

/**
 * Conscrypt is switched off, so HTTPS calls use the JDK's own TLS provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VideoActivityTest {
    /**
     * Ends in '?', so the server serves it only with a key it issued appended as the query; the
     * played URI is this plus the key.
     */
    private static final String NEWS = "https://channels.example/live/news.m3u8?";
    /**
     * No '?' and no m3u8 in its name, so it needs no key and comes back as a plain ADTS stream
     * without a manifest.
     */
    private static final String FILM = "https://channels.example/movies/film.aac";
    private ActivityController<VideoActivity> controller;
    /**
     * False once a test has stopped the server itself, so tearDown does not stop it again.
     */
    private boolean serverRunning;

    @Before
    public void startServer() throws Exception {
        // The default list is expected to hold two rows, NEWS first and FILM second.
        ChannelsServer.start(ChannelsServer.defaultChannels());
        serverRunning = true;
    }

    @After
    public void tearDown() {
        // Skips activities a test already closed itself.
        if (controller != null && !controller.get().isDestroyed()) {
            close();
        }
        if (serverRunning) {
            ChannelsServer.stop();
        }
    }

    private void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Restarts the server with a new /ch.php body, which also clears keys and requests; null makes
     * /ch.php answer 500.
     */
    private static void serve(String channels) throws Exception {
        ChannelsServer.stop();
        ChannelsServer.start(channels);
    }

    private VideoActivity launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks the launcher entry points at VideoActivity before building it; setup() runs it
        // through create, start and resume.
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(VideoActivity.class, intent.putExtras(extras)).setup();
        return controller.get();
    }

    private VideoActivity launchAndLoad() throws InterruptedException {
        final VideoActivity activity = launch(new Intent());
        // Row 1 existing means at least two channels are bound and laid out.
        waitUntil(() -> player(activity) != null && channels(activity).findViewHolderForAdapterPosition(1) != null);
        return activity;
    }

    /**
     * Polls up to 3000 times, each advancing the paused main looper 10 ms and sleeping 10 ms of
     * real time so background network threads can post results; after about 30 s of each it fails
     * the assertion.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static SimpleExoPlayer player(VideoActivity activity) {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static RecyclerView channels(VideoActivity activity) {
        return activity.findViewById(R.id.recyclerView_channels);
    }

    private static String playing(VideoActivity activity) {
        // The URI of the media item the player currently holds, query included.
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
        // Masking keeps only these three bits, so other system UI flags do not matter.
        int fullScreen = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(fullScreen, decor.getSystemUiVisibility() & fullScreen);
    }

    @Test
    public void startFetchesKeyThenListAndPlaysFirstChannelAsHlsWithKey() throws Exception {
        final VideoActivity activity = launchAndLoad();
        // The key is requested before the list.
        assertEquals("/key.php", ChannelsServer.requests.get(0));
        assertEquals("/ch.php", ChannelsServer.requests.get(1));
        assertEquals(2, channels(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_loading).getVisibility());
        // Only one key has been issued so far, so it must be the one appended to NEWS.
        String key = ChannelsServer.keys.iterator().next();
        assertEquals(NEWS + key, playing(activity));
        // NEWS has m3u8 in its last path segment, so the server answers with an HLS playlist.
        waitUntil(() -> player(activity).getCurrentManifest() instanceof HlsManifest);
    }

    @Test
    public void tapFetchesFreshKeyAndPlaysThatChannelOnTheSamePlayer() throws Exception {
        final VideoActivity activity = launchAndLoad();
        Player player = player(activity);
        channels(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        waitUntil(() -> playing(activity).equals(FILM));
        // A tap fetches a new key even for FILM, which needs none: two keys in total.
        assertEquals(2, ChannelsServer.keys.size());
        // The tapped channel plays on the same player instance rather than a new one.
        assertSame(player, player(activity));
        assertTrue(player.getPlayWhenReady());
        waitUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        // A progressive stream has no manifest, unlike the HLS first channel.
        assertNull(player.getCurrentManifest());
        assertTrue(channels(activity).findViewHolderForAdapterPosition(1).itemView.isSelected());
        assertFalse(channels(activity).findViewHolderForAdapterPosition(0).itemView.isSelected());
    }

    @Test
    public void offlineAtStartOrOnTapShowsSnackbar() throws Exception {
        VideoActivity activity = launchAndLoad();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline to a ConnectivityManager check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        channels(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertSnackbar(activity, R.string.no_internet_message);
        close();
        // Cleared so the next assertion can show that an offline launch sends no request.
        ChannelsServer.requests.clear();
        assertSnackbar(launch(new Intent()), R.string.no_internet_message);
        assertTrue(ChannelsServer.requests.isEmpty());
    }

    private void assertSnackbar(final VideoActivity activity, int message) throws InterruptedException {
        // Polls because the Snackbar's text view only exists once it has been shown.
        waitUntil(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(message), text.getText().toString());
    }

    @Test
    public void failedListRequestShowsSnackbarAndHidesSpinner() throws Exception {
        // Null list body: /ch.php answers 500 while /key.php still works.
        serve(null);
        VideoActivity activity = launch(new Intent());
        assertSnackbar(activity, R.string.no_internet_message);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_loading).getVisibility());
    }

    @Test
    public void failedKeyRequestShowsToast() throws Exception {
        // Stopping the server makes the first request, for the key, fail at connection.
        ChannelsServer.stop();
        serverRunning = false;
        final VideoActivity activity = launch(new Intent());
        waitUntil(() -> activity.getString(R.string.sorry_error_happen).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyListOrEmptyBodyShowsEmptyChannelsText() throws Exception {
        // An empty array and an empty body must both yield the empty-list message.
        for (String body : new String[] {"{\"channels\": []}", ""}) {
            serve(body);
            final VideoActivity activity = launch(new Intent());
            final TextView message = activity.findViewById(R.id.textView_message);
            waitUntil(() -> message.getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.text_empty_channel), message.getText().toString());
            close();
        }
    }

    private static int icon(VideoActivity activity) {
        ImageView volume = activity.findViewById(R.id.imageView_volume);
        // The resource id the volume icon's current drawable was created from.
        return shadowOf(volume.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void volumeSliderSetsMusicStreamAndShowsMutedAtZero() throws Exception {
        VideoActivity activity = launchAndLoad();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar slider = activity.findViewById(R.id.volume_seekBar);
        // The slider's range is the music stream's full range, so progress maps one-to-one onto
        // stream volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());
        slider.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_on, icon(activity));
        slider.setProgress(0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_off, icon(activity));
    }

    @Test
    public void muteButtonSilencesPlayerAndRestoresCapturedVolume() throws Exception {
        VideoActivity activity = launchAndLoad();
        SimpleExoPlayer audio = player(activity);
        // The volume before muting, which the second tap must restore exactly.
        float volume = audio.getVolume();
        activity.findViewById(R.id.imageView_volume).performClick();
        assertEquals(0f, audio.getVolume(), 0f);
        assertEquals(R.drawable.ic_volume_off, icon(activity));
        activity.findViewById(R.id.imageView_volume).performClick();
        assertEquals(volume, audio.getVolume(), 0f);
        assertEquals(R.drawable.ic_volume_on, icon(activity));
    }

    @Test
    public void spinnerShowsWhileBufferingAndHidesWhenReady() throws Exception {
        final VideoActivity activity = launchAndLoad();
        final View spinner = activity.findViewById(R.id.progressBar_media);
        // Waits for the first channel to be ready so the tap below starts a fresh buffering phase.
        waitUntil(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        // Records the spinner's visibility at each move into buffering, since it may already be
        // hidden again by the time the test looks.
        final List<Integer> whileBuffering = new ArrayList<>();
        player(activity).addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    whileBuffering.add(spinner.getVisibility());
                }
            }
        });
        channels(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        waitUntil(() -> !whileBuffering.isEmpty() && player(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals(View.VISIBLE, (int) whileBuffering.get(0));
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void failingStreamHidesSpinnerAndOpensDialog() throws Exception {
        // One channel at an address the local server does not host, so playback fails.
        serve("{\"channels\": [{\"name\": \"x\", \"url\": \"https://nowhere.example/x.m3u8\"}]}");
        VideoActivity activity = launch(new Intent());
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.streamnotworking), title.getText().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The media spinner is hidden once the stream fails.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_media).getVisibility());
    }

    @Test
    public void recreateRestoresListChannelMuteAndKeyWithoutRequests() throws Exception {
        // Swaps the order so row 1 plays NEWS with a key, which recreation must keep.
        serve("{\"channels\": [{\"name\": \"a\", \"url\": \"" + FILM + "\"}, {\"name\": \"b\", \"url\": \"" + NEWS + "\"}]}");
        final VideoActivity activity = launchAndLoad();
        channels(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        waitUntil(() -> playing(activity).startsWith(NEWS));
        final String played = playing(activity);
        activity.findViewById(R.id.imageView_volume).performClick();
        // Cleared so any request the recreated activity makes would show up.
        ChannelsServer.requests.clear();
        final VideoActivity restored = controller.recreate().get();
        waitUntil(() -> player(restored) != null && channels(restored).findViewHolderForAdapterPosition(1) != null);
        // The same URI, key included, comes back without a new key request.
        assertEquals(played, playing(restored));
        assertTrue(player(restored).getPlayWhenReady());
        assertTrue(channels(restored).findViewHolderForAdapterPosition(1).itemView.isSelected());
        assertEquals(0f, player(restored).getVolume(), 0f);
        assertEquals(R.drawable.ic_volume_off, icon(restored));
        // Neither key nor list was fetched again, so both must have been kept across recreation.
        assertFalse(ChannelsServer.requests.contains("/key.php") || ChannelsServer.requests.contains("/ch.php"));
        close();
        // With the list failing there is no channel, and recreation yields no player.
        serve(null);
        launch(new Intent());
        assertNull(player(controller.recreate().get()));
    }

    @Test
    public void pauseAndStopPauseAndDestroyReleasesPlayer() throws Exception {
        VideoActivity activity = launchAndLoad();
        Player player = player(activity);
        // Playing is forced on so each pause has something to stop.
        player.setPlayWhenReady(true);
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        player.setPlayWhenReady(true);
        controller.pause().stop();
        assertFalse(player.getPlayWhenReady());
        // Destroy releases the player, which leaves it idle.
        controller.destroy();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void bannerIsPersonalizedOrNotAndNoneWhenOpenedFromNotification() {
        JsonUtils.personalization_ad = true;
        LinearLayout banner = launch(new Intent()).findViewById(R.id.ad_view);
        // Personalized requests carry no extras bundle for the adapter key.
        assertNull(((AdView) banner.getChildAt(0)).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        close();
        JsonUtils.personalization_ad = false;
        banner = launch(new Intent()).findViewById(R.id.ad_view);
        AdRequest request = ((AdView) banner.getChildAt(0)).getAdRequest();
        // Non-personalized requests carry npa set to 1.
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        close();
        // Opened with isNotification true, no AdView is placed first in the banner layout.
        banner = launch(new Intent().putExtra("isNotification", true)).findViewById(R.id.ad_view);
        assertFalse(banner.getChildAt(0) instanceof AdView);
    }

    private void rotate(String orientation) {
        // A leading plus adds the qualifier to the current configuration rather than replacing it
        // all.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.configurationChange();
    }

    @Test
    public void landscapeCountsDownThenHidesBannerAndPortraitBringsListBack() {
        VideoActivity activity = launch(new Intent());
        // Removes any stored countdown length so the default value applies.
        activity.getSharedPreferences(VideoActivity.USER_PREF, Context.MODE_PRIVATE).edit().remove(VideoActivity.KEY_BannerVerticalTime).commit();
        View banner = activity.findViewById(R.id.ad_view);
        TextView timer = activity.findViewById(R.id.timer);
        View close = activity.findViewById(R.id.close);
        rotate("land");
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout_channels).getVisibility());
        View player = activity.findViewById(R.id.frameLayout_player);
        // In landscape the player frame takes a weight of 3 in its LinearLayout.
        assertEquals(3f, ((LinearLayout.LayoutParams) player.getLayoutParams()).weight, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After 1 s the remaining time starts with 11, so between 110 and 119 seconds remain.
        assertTrue(timer.getText().toString().startsWith("الوقت المتبقي: 11"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        // At 120 s the countdown is over: timer gone, close button shown, banner still visible.
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Within 30 s more the banner is hidden.
        assertEquals(View.GONE, banner.getVisibility());
        rotate("port");
        // Back in portrait the list and banner return and the close button is hidden again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout_channels).getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
    }

    @Test
    public void landscapeHidesBannerAtOnceUnlessBannerVerticalIsTrue() {
        VideoActivity activity = launch(new Intent());
        // BannerVertical set to false skips the countdown and hides the banner as soon as
        // landscape starts.
        activity.getSharedPreferences(VideoActivity.USER_PREF, Context.MODE_PRIVATE).edit().putString(VideoActivity.KEY_BannerVertical, "false").commit();
        rotate("land");
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.timer).getVisibility());
    }

    @Test
    public void closeButtonHidesBanner() {
        VideoActivity activity = launch(new Intent());
        // The close button hides the banner even in portrait, with no countdown.
        activity.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
    }
}
