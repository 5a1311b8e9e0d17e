/*
 * Plays one raw video resource full-screen in an ExoPlayer, logs lifecycle and playback changes as
 * an ordered list of TaskEvent objects, and when the video ends returns that list to the caller as
 * an extra on the launching intent with RESULT_OK. The player is created in startPlayback and
 * destroyed in releasePlayer; above SDK 23 this pairs with onStart/onStop, otherwise with
 * onResume/onPause. onPause saves the window and position, and the next startPlayback seeks back
 * to them. Two sound buttons swap the volume between 1 and 0, and an audio listener records each
 * change as a mute or unmute event.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.Util;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.TaskEvent;
import com.samsung.sra.ucsf.gamecore.util.MediaSources;

import java.util.ArrayList;

public class InterventionVideoActivity extends AppCompatActivity implements Player.EventListener, AnalyticsListener, ErrorMessageProvider{

    SimpleExoPlayer player;
    private MediaSource mediaSource;
    private PlayerView playerView;
    @Nullable
    private ImageButton soundOnButton;
    @Nullable
    private ImageButton soundOffButton;
    /**
     * Ordered event log, handed back whole as a parcelable list extra when playback ends.
     */
    private final ArrayList<TaskEvent> taskEvents = new ArrayList<>();

    /**
     * Unset sentinels mean no seek happens on the first start; onPause replaces them with real
     * values.
     */
    private int savedWindowIndex = C.INDEX_UNSET;
    private long savedPosition = C.TIME_UNSET;
    private boolean soundEnabled = true;

    @SuppressWarnings("unchecked")
    @Override
    public Pair getErrorMessage(Throwable e) {
        // Casts unconditionally, so any throwable other than ExoPlaybackException raises
        // ClassCastException.
        return createErrorMessage((ExoPlaybackException) e);
    }

    /**
     * Empty override, so the back button neither finishes the activity nor returns a result.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() !=null)
            getSupportActionBar().hide();

        final Intent i = getIntent();
        setRequestedOrientation(i.getIntExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        final int resId = i.getIntExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_RES_ID", 0);
        // A missing resource extra also defaults to 0, so the launcher must always supply a real
        // resource id.
        if (resId ==0)
            throw new IllegalArgumentException(String.format("Invalid video: resId={'%d'}", resId));

        // Must run before the findViewById call below, because it sets the content view.
        setUpViews();

        playerView = findViewById(R.id.player_view);
        playerView.setErrorMessageProvider(this);
        playerView.requestFocus();

        // Built once here and reused by every later startPlayback, including after the player is
        // released.
        mediaSource = MediaSources.createRawMediaSource(this, resId);

    }

    @Override
    protected void onStart() {
        if (Util.SDK_INT > 23) {
            startPlayback(this, mediaSource);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        // Because onPause always appends EVENT_PAUSE, the list is non-empty on every resume after
        // the first.
        if (!taskEvents.isEmpty()) { // Skipped on the first resume
            taskEvents.add(new TaskEvent("EVENT_START"));
        }
        // The null check also rebuilds the player on newer SDKs if it was released.
        if (Util.SDK_INT <= 23 || player == null) {
            startPlayback(this, mediaSource);
        }

        // Reapplies the stored sound choice to the player, which may be a newly created instance.
        updateSoundState(soundEnabled);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Assumes the player exists; clamping stops a negative content position from being passed
        // to seekTo later.
        savedWindowIndex = player.getCurrentWindowIndex();
        savedPosition = Math.max(0, player.getContentPosition());

        // Adds a paused event only when the video was actually playing, not when it was buffering
        // or already paused.
        if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY){
            taskEvents.add(new TaskEvent("EVENT_VIDEO_PAUSED"));
        }

        taskEvents.add(new TaskEvent("EVENT_PAUSE"));

        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        clearPlayerOverlay();
        super.onDestroy();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Ending stores the log in the launching intent, sets it as the result and finishes; with
        // playWhenReady true neither branch below then fires.
        if (playbackState == Player.STATE_ENDED) {
            taskEvents.add(new TaskEvent("EVENT_VIDEO_ENDED"));
            getIntent().putParcelableArrayListExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS", taskEvents);
            setResult(RESULT_OK, getIntent());
            finish();
        }
        // For example, a READY callback with playWhenReady true logs PLAYING, while any callback
        // with playWhenReady false logs PAUSED whatever the state.
        if (playWhenReady && playbackState == Player.STATE_READY) {
            taskEvents.add(new TaskEvent("EVENT_VIDEO_PLAYING"));
        } else if (!playWhenReady) {
            taskEvents.add(new TaskEvent("EVENT_VIDEO_PAUSED"));
        }
    }

    /**
     * Starts from the generic message and narrows it only for renderer errors caused by decoder
     * initialization; the integer in the pair is always 0.
     */
    public Pair<Integer, String> createErrorMessage(ExoPlaybackException e) {
        String errorString = getString(R.string.dhl_player_error_generic);
        if (e.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = e.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                // A null decoder name means no decoder was chosen: either the decoder query
                // failed, or no secure or ordinary decoder exists for the mime type. A non-null
                // name means that named decoder failed to start.
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause()
                            instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.dhl_player_error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = getString(R.string.dhl_player_error_no_secure_decoder,
                                decoderInitializationException.mimeType);
                    } else {
                        errorString = getString(R.string.dhl_player_error_no_decoder,
                                decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = getString(R.string.dhl_player_error_instantiating_decoder,
                            decoderInitializationException.decoderName);
                }
            }
        }
        return Pair.create(0, errorString);
    }


    void setUpViews() {
        setContentView(R.layout.activity_intervention_video);

        soundOnButton = findViewById(R.id.exo_sound_on);
        soundOnButton.setOnClickListener(this::onSoundOnClick);
        soundOffButton = findViewById(R.id.exo_sound_off);
        soundOffButton.setOnClickListener(this::onSoundOffClick);
    }

    /**
     * Both handlers flip the current state, so whichever button is visible toggles sound.
     */
    private void onSoundOnClick(View v) {
        updateSoundState(!soundEnabled);
    }

    private void onSoundOffClick(View v) {
        updateSoundState(!soundEnabled);
    }


    /**
     * Creates and wires the player only when none exists, so listeners are attached once per
     * instance.
     */
    private void startPlayback(Context context, MediaSource mediaSource){
        this.mediaSource = mediaSource;
        if(player == null){
            player = ExoPlayerFactory.newSimpleInstance(context);
            player.setPlayWhenReady(true);
            player.addListener(this);

            player.addAudioListener(new AudioListener() {
                @Override
                public void onVolumeChanged(float volume) {
                    if (volume == 0.0f)
                        taskEvents.add(new TaskEvent("EVENT_VIDEO_MUTE"));
                    else
                        taskEvents.add(new TaskEvent("EVENT_VIDEO_UNMUTE"));
                }
            });

            player.addAnalyticsListener(this);
        }
        // For example, a pause at window 0 and 12000 ms seeks to (0, 12000) before prepare;
        // passing false for resetPosition keeps that seek.
        boolean haveStartPosition = savedWindowIndex != C.INDEX_UNSET;
        if (haveStartPosition && savedPosition != C.TIME_UNSET) {
            player.seekTo(savedWindowIndex, savedPosition);
        }
        player.prepare(this.mediaSource, false, false);
        playerView.setPlayer(player);
        playerView.onResume();
    }

    /**
     * The null checks let this run more than once, and nulling the field signals startPlayback to
     * build a new player.
     */
    private void releasePlayer(){
        if(playerView != null){
            playerView.onPause();
        }
        if(player != null){
            player.release();
            player = null;
        }
    }

    /**
     * Assumes playerView was set in onCreate.
     */
    private void clearPlayerOverlay() {
        mediaSource = null;
        playerView.getOverlayFrameLayout().removeAllViews();
    }

    /**
     * Returns early if either button is missing, leaving soundEnabled unchanged; otherwise the
     * player must exist, and the audio listener records mute or unmute from the resulting volume
     * change.
     */
    private void updateSoundState(boolean enabled){
        if (soundOnButton == null || soundOffButton == null) {
            return;
        }
        soundEnabled = enabled;
        if (soundEnabled) {
            player.setVolume(1);
            soundOnButton.setVisibility(View.VISIBLE);
            soundOffButton.setVisibility(View.GONE);
        } else {
            player.setVolume(0);
            soundOnButton.setVisibility(View.GONE);
            soundOffButton.setVisibility(View.VISIBLE);
        }
    }
}
