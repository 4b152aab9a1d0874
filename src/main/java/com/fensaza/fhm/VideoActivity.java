/*
 * Plays a list of live channels in an ExoPlayer view, with a channel list, volume controls and a
 * banner ad. On a fresh start it fetches an unlock key, then the channel list as JSON, fills the
 * list and prepares the current channel. Each later channel click fetches a fresh key before
 * re-preparing the same player. The sendUpdateKeyRequest flag, set by initializePlayer, tells the
 * key response which of these two paths to take. Playback start state, mute state, channel list,
 * selected channel and key are saved to the instance state bundle; onCreate restores them and
 * skips the network when a list was saved.
 */
package com.fensaza.fhm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.exo.GetChannelResponse;
import com.app.exo.GetVideoRequest;
import com.app.exo.ItemChannelAdapter;
import com.app.exo.MySingleton;
import com.app.exo.OnItemClickListener;
import com.app.exo.SharedMethod;
import com.app.util.JsonUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.parceler.Parcels;

/**
 * Listens to its own player through Player.EventListener. Only the state-change and error
 * callbacks do anything; the other callbacks are empty.
 */
public class VideoActivity extends AppCompatActivity implements Player.EventListener {
    private final String TAG = VideoActivity.class.getSimpleName();
    /**
     * Name of the private preferences file that onConfigurationChanged reads for the banner
     * settings.
     */
    public static final String USER_PREF = "USER_PREF";
    ImageView Close;
    TextView timer;
    SharedPreferences sp;
    /**
     * Delay in milliseconds before the banner hides in landscape; it is read again on each
     * configuration change.
     */
    Integer BannerPresistTime;
    /**
     * True when the mute icon shows muted. It is set by the mute button, by the volume bar
     * reaching 0, and by restored state.
     */
    private boolean isMuted = false;
    /**
     * Index into the channel list of the current channel. It is 0 on a fresh start and is saved
     * and restored across recreation.
     */
    private int mCurrentChannelPosition = 0;
    private PlayerView mPlayerView;
    private SeekBar mVolumeSeekBar;
    private ImageView mMuteImageView;
    private RecyclerView mChannelRecyclerView;
    private ProgressBar mMovieProgressBar;
    private ProgressBar mInternetProgressBar;
    private TextView mInternetTextView;
    private FrameLayout mPlayerFrameLayout;
    private FrameLayout mChannelsFrameLayout;
    private SimpleExoPlayer mExoPlayer;
    private AudioManager audioManager;
    /**
     * Start state for the player: whether to play when ready, and the window and position to seek
     * to. clearStartPosition resets these fields and updateStartPosition copies them from the
     * player in onPause.
     */
    private boolean mPlayWhenReady;
    private int mPlayStartWindow;
    private long mCurrentPlayPosition;
    /**
     * Player volume read when the list is set up, restored by the mute button when unmuting.
     */
    private float mCurrentVolume;
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private final String CHANNEL_VIDEO_STATE = "video_state";
    private final String CHANNEL_VIDEO_POSITION = "video_position";
    private final String CHANNEL_VIDEO_WINDOW = "video_window";
    private final String CHANNEL_VIDEO_IS_MUTED = "video_is_muted";
    private final String CHANNEL_VIDEO_CURRENT_VOLUME = "video_current_volume";
    private final String CHANNEL_EXTRA_VIDEO = "extra_video";
    private final String CURRENT_CHANNEL_POSITION = "current_channel";
    private final String UNLOCK_KEY_EXTRA = "unlock_key_extra";
    /**
     * Preference key holding the banner hide delay in milliseconds, stored as a string.
     */
    public static final String KEY_BannerVerticalTime = "KEY_BannerVerticalTime";

    private final String CONTENT_URL = "https://channels.example/ch.php";
    private final String UNLOCK_URL = "https://channels.example/key.php";
    /**
     * Parsed channel list response. It is null until loaded; when non-null, initializeViews builds
     * the list without a network call.
     */
    private GetVideoRequest mGetVideoRequest;
    /**
     * Key from the unlock endpoint, appended to stream URLs ending in '?'. It stays empty until a
     * response arrives.
     */
    private String unlockKey = "";
    LinearLayout adLayout;
    JsonUtils jsonUtils;
    /**
     * Countdown started by Timer in landscape and cancelled on return to portrait.
     */
    CountDownTimer closetimer;
    /**
     * Posts the delayed banner hide; its pending messages are dropped on return to portrait.
     */
    private final Handler bannerHandler = new Handler();
    boolean isRunning;
    /**
     * False until initializePlayer first runs. While false, an unlock-key response loads the
     * channel list; after that, the response starts the requested channel instead.
     */
    private boolean sendUpdateKeyRequest = false;
    boolean isNotification;
    /**
     * Preference key whose value "true" keeps the banner visible for a while in landscape; any
     * other stored value hides it at once.
     */
    public static final String KEY_BannerVertical = "KEY_BannerVertical";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio);
        // Keeps the display on while this activity is visible, so the screen timeout does not
        // interrupt playback.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sp = getSharedPreferences(USER_PREF, MODE_PRIVATE);
        adLayout = findViewById(R.id.ad_view);
        jsonUtils = new JsonUtils(this);
        jsonUtils.forceRTLIfSupported(getWindow());
        // Banner ads load only when the activity was not started with isNotification set to true.
        // The static JsonUtils flag chooses personalised or non-personalised ads.
        isNotification = getIntent().getBooleanExtra("isNotification", false);
        if (!isNotification) {

            if (JsonUtils.personalization_ad) {
                JsonUtils.showPersonalizedAds(adLayout, this);

            } else {
                JsonUtils.showNonPersonalizedAds(adLayout, this);
            }
        }
        timer = findViewById(R.id.timer);
        Close = findViewById(R.id.close);


        // A restored bundle brings back the start state, the parsed channel list, the channel
        // index and the key, so the list can be rebuilt offline. Otherwise the start state is
        // cleared, which also makes initializePlayer skip its seek.
        if (savedInstanceState != null) {
            mPlayWhenReady = savedInstanceState.getBoolean(CHANNEL_VIDEO_STATE);
            Log.d(TAG, "savedInstanceState : mPlayWhenReady > " + mPlayWhenReady);
            mCurrentPlayPosition = savedInstanceState.getLong(CHANNEL_VIDEO_POSITION);
            mPlayStartWindow = savedInstanceState.getInt(CHANNEL_VIDEO_WINDOW);
            // Parceler unwraps the saved response. It is null when no list had loaded before the
            // save, and that sends initializeViews back to the network.
            mGetVideoRequest = Parcels.unwrap(savedInstanceState.getParcelable(CHANNEL_EXTRA_VIDEO));
            mCurrentChannelPosition = savedInstanceState.getInt(CURRENT_CHANNEL_POSITION);
            unlockKey = savedInstanceState.getString(UNLOCK_KEY_EXTRA, "");
        } else {
            clearStartPosition();
        }

        initializeViews();
        // This must run after initializeViews, because mMuteImageView and mExoPlayer are assigned
        // there. The player only exists at this point when a saved channel list was restored, so
        // without one only the icon and isMuted are restored.
        if (savedInstanceState != null) {
            isMuted = savedInstanceState.getBoolean(CHANNEL_VIDEO_IS_MUTED);
            if (isMuted) {
                mMuteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off));
                if (mExoPlayer != null) {
                    mExoPlayer.setVolume(0f);
                }
                isMuted = true;
            } else {
                mMuteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_on));
                if (mExoPlayer != null) {
                    mExoPlayer.setVolume(mExoPlayer.getVolume());
                }
                isMuted = false;
            }
        }
        // Shows a fixed long toast each time the activity is created.
        Toast.makeText(getApplicationContext(), "قم بتحويل الجهاز إلى الوضع الأفقي لتكبير الصورة", Toast.LENGTH_LONG).show();
    }

    /**
     * Binds the views and the audio service, then either starts the network chain or rebuilds the
     * list from a restored response.
     */
    @SuppressLint("CutPasteId")
    private void initializeViews() {
        mChannelRecyclerView = findViewById(R.id.recyclerView_channels);
        mVolumeSeekBar = findViewById(R.id.volume_seekBar);
        mPlayerView = findViewById(R.id.playerView);
        mMuteImageView = findViewById(R.id.imageView_volume);
        mMovieProgressBar = findViewById(R.id.progressBar_media);
        mInternetProgressBar = findViewById(R.id.progressBar_loading);
        mInternetTextView = findViewById(R.id.textView_message);
        mPlayerFrameLayout = findViewById(R.id.frameLayout_player);
        mChannelsFrameLayout = findViewById(R.id.frameLayout_channels);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        //load Data
        if (mGetVideoRequest == null) {
            // On a fresh start the key is fetched first, with an empty Uri. The Uri goes unused
            // because sendUpdateKeyRequest is still false, so the response goes on to load the
            // channel list.
            if (SharedMethod.isOnline(getApplicationContext())) {
                sendGetUnlockKeyRequest(Uri.parse(""));
            } else {
                // Offline, only a snackbar is shown and the list stays empty.
                SharedMethod.showSnackBar(getApplicationContext(), mChannelRecyclerView, getString(R.string.no_internet_message));
            }
        } else {
            setupChannelsRecyclerView(mGetVideoRequest.getGetChannelResponseArrayList());

        }
    }

    /**
     * Builds the adapter with a click handler, lays the list out vertically, starts the player on
     * the current channel, then wires the volume controls. The list must not be empty, because the
     * entry at mCurrentChannelPosition is read right away.
     */
    private void setupChannelsRecyclerView(final ArrayList<GetChannelResponse> getChannelResponseArrayList) {
        ItemChannelAdapter itemChannelAdapter = new ItemChannelAdapter(getApplicationContext(), getChannelResponseArrayList, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A click on a non-null entry marks it current and fetches a fresh key. The player
                // already exists by then, so the key response calls initializePlayer with this
                // channel's URL.
                if (getChannelResponseArrayList.get(position) != null) {
                    String mediaUrl = getChannelResponseArrayList.get(position).getChannelUrl();
                    mPlayWhenReady = true;
                    mCurrentChannelPosition = position;
                    if (SharedMethod.isOnline(getApplicationContext())) {
                        sendGetUnlockKeyRequest(Uri.parse(mediaUrl));
                    } else {
                        SharedMethod.showSnackBar(getApplicationContext(), mChannelRecyclerView, getString(R.string.no_internet_message));
                    }
                } else {
                    SharedMethod.showSnackBar(getApplicationContext(), mChannelRecyclerView, getString(R.string.text_no_streaming));
                }
            }
        });
        mChannelRecyclerView.setAdapter(itemChannelAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        mChannelRecyclerView.setHasFixedSize(true);
        mChannelRecyclerView.setLayoutManager(layoutManager);
        // The first play uses the restored channel index, or 0 on a fresh start.
        Uri mediaUri = Uri.parse(getChannelResponseArrayList.get(mCurrentChannelPosition).getChannelUrl());
        initializePlayer(mediaUri);
        // Only a non-zero index is passed to the adapter for highlighting.
        if (mCurrentChannelPosition != 0) {
            itemChannelAdapter.setSelectedItemPosition(mCurrentChannelPosition);
        }
        initControls();
        // Read after initializePlayer, which always leaves mExoPlayer non-null, so unmuting has a
        // level to return to.
        mCurrentVolume = mExoPlayer.getVolume();
    }

    /**
     * The seek bar controls the device music stream, while the mute button controls only the
     * player's own volume. The two levels are independent of each other.
     */
    private void initControls() {
        try {
            mVolumeSeekBar = findViewById(R.id.volume_seekBar);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The bar's range matches the music stream and starts at the current stream level. For
            // example, a stream maximum of 15 gives steps 0 to 15.
            mVolumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            mVolumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    Log.d(TAG, "onProgressChanged>" + progress);
                    // Every change, whether by the user or by setProgress, sets the stream volume
                    // with flags 0, so no system volume panel appears.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    // Reaching 0 only switches the icon and isMuted; the player volume is left
                    // unchanged.
                    if (progress == 0) {
                        mMuteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off));
                        isMuted = true;
                    } else {
                        mMuteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_on));
                        isMuted = false;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMuteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unmuting restores mCurrentVolume, the level read at list setup (for example
                // 1.0), rather than leaving the volume at 0.
                if (isMuted) {
                    mMuteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_on));
                    mExoPlayer.setVolume(mCurrentVolume);
                    isMuted = false;
                } else {
                    mMuteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off));
                    mExoPlayer.setVolume(0f);
                    isMuted = true;
                }
            }
        });
    }

    /**
     * Plays one stream URL. It builds the player on first use and re-prepares the existing player
     * on later calls.
     */
    private void initializePlayer(Uri mediaUri) {

        // From here on, unlock-key responses start a channel instead of loading the list.
        sendUpdateKeyRequest = true;
        // Stream URLs ending in '?' expect the unlock key appended
        if (mediaUri.toString().charAt(mediaUri.toString().length() - 1) == '?') {
            // For example, a URL ending "live.m3u8?" with key "k1" becomes "live.m3u8?k1".
            mediaUri = Uri.parse(mediaUri.toString() + unlockKey);
            Log.d(TAG, "IsEqual");
        }

        Log.d(TAG, "mediaUri>" + mediaUri);
        // On first use, the player is built with default track selection, load control and
        // renderers, attached to the view, and this activity is registered as its listener.
        if (mExoPlayer == null) {
            TrackSelector trackSelector =
                    new DefaultTrackSelector();
            LoadControl loadControl = new DefaultLoadControl();
            RenderersFactory renderersFactory = new DefaultRenderersFactory(getApplicationContext());
            mExoPlayer = new SimpleExoPlayer.Builder(getApplicationContext(), renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            mPlayerView.setPlayer(mExoPlayer);
            String userAgent = Util.getUserAgent(getApplicationContext(), getString(R.string.app_name));
            mExoPlayer.prepare(prepareMediaSource(mediaUri, userAgent));
            mExoPlayer.addListener(this);
            mExoPlayer.prepare(prepareMediaSource(mediaUri, userAgent));
            // Plays at once only when mPlayWhenReady is true. On a fresh start clearStartPosition
            // left it false, so the first channel is prepared but waits paused; after recreation
            // it comes from the bundle.
            mExoPlayer.setPlayWhenReady(mPlayWhenReady);
            Log.d(TAG, "PlayWhenReady>" + mPlayWhenReady);
            // clearStartPosition sets the window to C.INDEX_UNSET, so a fresh start skips the seek.
            // Only a restored state carries a real window and position.
            boolean haveStartPosition = mPlayStartWindow != C.INDEX_UNSET;
            if (haveStartPosition) {
                mExoPlayer.seekTo(mPlayStartWindow, mCurrentPlayPosition);
            }
        } else {
            // On reuse, the old start state is cleared so a later save does not carry the previous
            // channel's position, and the new source plays immediately.
            clearStartPosition();
            mPlayWhenReady = true;
            String userAgent = Util.getUserAgent(getApplicationContext(), getString(R.string.app_name));
            mExoPlayer.prepare(prepareMediaSource(mediaUri, userAgent));
            mExoPlayer.setPlayWhenReady(mPlayWhenReady);
        }
    }

    /**
     * Chooses the source type from the last path segment. A segment containing "m3u8", such as
     * "index.m3u8", gets an HLS source; anything else, such as "clip.mp4", is loaded
     * progressively. Both sources use a data source carrying the app's user agent.
     */
    private MediaSource prepareMediaSource(Uri uri, String userAgent) {
        if (uri.getLastPathSegment().contains("m3u8")) {
            return new HlsMediaSource.Factory(new DefaultDataSourceFactory(getApplicationContext(), userAgent)).createMediaSource(uri);
        }
        return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(getApplicationContext(), userAgent)).createMediaSource(uri);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the fields rather than querying the live player, so the stored position is the one
        // updateStartPosition copied in onPause. The response is wrapped with Parceler so the list
        // survives recreation without a refetch.
        super.onSaveInstanceState(outState);
        outState.putBoolean(CHANNEL_VIDEO_STATE, mPlayWhenReady);
        outState.putLong(CHANNEL_VIDEO_POSITION, mCurrentPlayPosition);
        outState.putInt(CHANNEL_VIDEO_WINDOW, mPlayStartWindow);
        outState.putBoolean(CHANNEL_VIDEO_IS_MUTED, isMuted);
        outState.putParcelable(CHANNEL_EXTRA_VIDEO, Parcels.wrap(mGetVideoRequest));
        outState.putInt(CURRENT_CHANNEL_POSITION, mCurrentChannelPosition);
        outState.putString(UNLOCK_KEY_EXTRA, unlockKey);
        Log.d(TAG, "test play ready>" + mPlayWhenReady);
    }

    private void updateStartPosition() {
        if (mExoPlayer != null) {
            Log.d(TAG, "updateStartPosition : PlayWhenReady > " + mExoPlayer.getPlayWhenReady());
            mPlayWhenReady = mExoPlayer.getPlayWhenReady();
            mPlayStartWindow = mExoPlayer.getCurrentWindowIndex();
            // Clamps the position to 0, so a negative value such as -1 is stored as 0.
            mCurrentPlayPosition = Math.max(0, mExoPlayer.getCurrentPosition());
        }
    }

    /**
     * The unset markers tell initializePlayer there is nothing to seek to.
     */
    private void clearStartPosition() {
        mPlayWhenReady = false;
        mPlayStartWindow = C.INDEX_UNSET;
        mCurrentPlayPosition = C.TIME_UNSET;
    }

    /**
     * Stops and releases the player, then drops the reference so the null checks elsewhere skip
     * it.
     */
    private void releasePlayer() {
        if (mExoPlayer != null) {
            mExoPlayer.stop();
            mExoPlayer.release();
            mExoPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        // Records the start state before pausing, so that play-when-ready is stored as the user
        // left it rather than as the pause below sets it.
        if (mExoPlayer != null) {
            updateStartPosition();
            mExoPlayer.setPlayWhenReady(false);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mExoPlayer != null) {
            // Pauses without releasing; the player is kept until onDestroy.
            mExoPlayer.setPlayWhenReady(false);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Shows the spinner while buffering and hides it when ready. Idle and ended states leave
        // it as it is.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                mMovieProgressBar.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY:
                mMovieProgressBar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Logs the cause for the three error types handled here; any other type is not logged.
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                Log.e(TAG, "TYPE_SOURCE: " + error.getSourceException().getMessage());
                break;

            case ExoPlaybackException.TYPE_RENDERER:
                Log.e(TAG, "TYPE_RENDERER: " + error.getRendererException().getMessage());
                break;

            case ExoPlaybackException.TYPE_UNEXPECTED:
                Log.e(TAG, "TYPE_UNEXPECTED: " + error.getUnexpectedException().getMessage());
                break;
        }
        // Hides the spinner and shows a dialog whose OK button only dismisses it. The player is
        // not re-prepared here, so a channel click is what starts playback again.
        mMovieProgressBar.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.streamnotworking));
        builder.setMessage(getString(R.string.streamnotworkingtext));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }


    /* send json request */
    private void sendGetLoadVideoRequest() {
        // Hides the list behind the loading spinner until the response or the error arrives.
        showLoadingLayout();
        Log.d(TAG, "sendGetLoadVideoRequest: url > " + CONTENT_URL);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, CONTENT_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideLoadingLayout();
                Log.d(TAG, "sendGetLoadVideoRequest: response > " + response);
                Gson gson = new Gson();
                // Gson maps the whole body onto GetVideoRequest. A null result is shown as an
                // empty channel list.
                mGetVideoRequest = gson.fromJson(response, GetVideoRequest.class);
                if (mGetVideoRequest != null) {
                    ArrayList<GetChannelResponse> getChannelResponseArrayList = mGetVideoRequest.getGetChannelResponseArrayList();
                    Log.d(TAG, "getChannelResponseArrayList>" + getChannelResponseArrayList.size());
                    // Only a non-empty list is set up, since setupChannelsRecyclerView reads its
                    // entry at the current index.
                    if (getChannelResponseArrayList.size() > 0) {
                        setupChannelsRecyclerView(getChannelResponseArrayList);
                    } else {
                        showEmptyChannels();
                    }
                } else {
                    showEmptyChannels();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On failure, a snackbar is shown and the loading layout hidden; nothing is
                // parsed.
                SharedMethod.showSnackBar(getApplicationContext(), mChannelRecyclerView, getResources().getString(R.string.no_internet_message));
                hideLoadingLayout();
            }
        });
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Fetches the key as the raw response body, then continues according to sendUpdateKeyRequest.
     * While the flag is false it loads the channel list; afterwards it starts mediaUri.
     */
    private void sendGetUnlockKeyRequest(final Uri mediaUri) {
        Log.d(TAG, "sendGetUnlockKeyRequest: url > " + UNLOCK_URL);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, UNLOCK_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideLoadingLayout();
                // A null body keeps the previous key.
                if (response != null) {
                    unlockKey = response;
                }
                Log.d(TAG, "sendGetUnlockKeyRequest: unlockKey >" + unlockKey);
                // This branch runs only before initializePlayer has first been called, that is, on
                // a fresh start.
                if (!sendUpdateKeyRequest) {
                    if (SharedMethod.isOnline(getApplicationContext())) {
                        sendGetLoadVideoRequest();
                    } else {
                        SharedMethod.showSnackBar(getApplicationContext(), mChannelRecyclerView, getString(R.string.no_internet_message));
                    }
                } else {
                    initializePlayer(mediaUri);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only a toast appears. The key stays as it was, and neither the list
                // nor the player is started.
                Toast.makeText(getApplicationContext(), getString(R.string.sorry_error_happen), Toast.LENGTH_LONG).show();
                error.printStackTrace();
            }
        });
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Shows the empty-list message in the text view that hideLoadingLayout hides.
     */
    private void showEmptyChannels() {
        mInternetTextView.setVisibility(View.VISIBLE);
        mInternetTextView.setText(getResources().getString(R.string.text_empty_channel));
    }

    private void showLoadingLayout() {
        mInternetProgressBar.setVisibility(View.VISIBLE);
        mChannelRecyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Also hides the message text, so showEmptyChannels must run after this call, as it does in
     * the list response.
     */
    private void hideLoadingLayout() {
        mChannelRecyclerView.setVisibility(View.VISIBLE);
        mInternetProgressBar.setVisibility(View.GONE);
        mInternetTextView.setVisibility(View.GONE);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The banner time is stored as a string and used as a delay in milliseconds, 150 s when
        // it was never stored.
        BannerPresistTime = Integer.parseInt(sp.getString(KEY_BannerVerticalTime, "150000"));
        System.out.println("BannerPresistTime =" + BannerPresistTime);
        Log.d(TAG, "onConfigurationChanged > " + newConfig.orientation);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the player frame takes weight 3 at full height, and the channel frame
            // is hidden.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 3.0f);

            // Nothing changes for the banner when the preference is absent. With "true", the
            // banner stays until BannerPresistTime passes (for example 150000 ms) and a 120 s
            // countdown starts; with any other value it hides at once.
            if (sp.contains(KEY_BannerVertical)) {
                if (sp.getString(KEY_BannerVertical, KEY_BannerVertical).equals("true")) {

                    bannerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            adLayout.setVisibility(View.GONE);
                        }
                    }, BannerPresistTime);
                    Timer();
                } else {
                    adLayout.setVisibility(View.GONE);

                    System.out.println("it's false the view should be gone now !!");
                }
            }

            mPlayerFrameLayout.setLayoutParams(layoutParams);
            mChannelsFrameLayout.setVisibility(View.GONE);

        } else {
            mChannelsFrameLayout.setVisibility(View.VISIBLE);
            // In portrait the player gets zero height and weight 1, so its height comes from its
            // share of the layout weight.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            mPlayerFrameLayout.setLayoutParams(layoutParams);
            adLayout.setVisibility(View.VISIBLE);
            bannerHandler.removeCallbacksAndMessages(null);
            // Going back to portrait stops the countdown and the pending banner hide, and shows the
            // banner again. The timer and the close button are hidden.
            if (closetimer != null) {
                closetimer.cancel();
            }
            timer.setVisibility(View.GONE);
            Close.setVisibility(View.GONE);


        }
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies immersive sticky full screen each time the window regains focus.
        if (hasFocus) {
            // Hide both the navigation bar and the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Hides the banner. It takes a View so that it fits the click handler signature.
     */
    public void Close(View view) {
        adLayout.setVisibility(View.GONE);
    }

    /**
     * Starts a 120 s countdown that ticks each second. Each tick shows the whole seconds left, so
     * 119400 ms shows 119. When it finishes, the timer text hides and the close button appears.
     */
    public void Timer() {
        closetimer = new CountDownTimer(120000, 1000) {
            public void onTick(long millisUntilFinished) {
                timer.setText("الوقت المتبقي: " + millisUntilFinished / 1000);
                timer.setVisibility(View.VISIBLE);
            }

            public void onFinish() {
                timer.setVisibility(View.GONE);
                Close.setVisibility(View.VISIBLE);

            }
        }.start();
    }

}
