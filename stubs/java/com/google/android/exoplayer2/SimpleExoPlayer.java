// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry serves: the members
// this app calls, playing through android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one media source in one window through a MediaPlayer, and reports its state (idle,
 * buffering while preparing, ready, ended) and volume to the listeners.
 */
public class SimpleExoPlayer implements Player, SurfaceHolder.Callback {
    private final List<EventListener> listeners = new ArrayList<>();
    private final List<AudioListener> audioListeners = new ArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new ArrayList<>();

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long pendingPositionMs;
    private float volume = 1;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void addAudioListener(AudioListener listener) {
        audioListeners.add(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (playbackState == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** There is one window, so only the position counts. */
    public void seekTo(int windowIndex, long positionMs) {
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingPositionMs = positionMs;
        }
    }

    /**
     * Opens the source and prepares it; the player is ready, and plays if asked to, once
     * MediaPlayer has prepared.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        // resetState is ignored in this stub; in ExoPlayer it decides whether the previous
        // timeline and track state are reset.
        releaseMediaPlayer();
        if (resetPosition) {
            pendingPositionMs = 0;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this::onPrepared);
        mediaPlayer.setOnCompletionListener(mp -> setPlaybackState(STATE_ENDED));
        mediaPlayer.setOnErrorListener(this::onError);
        mediaPlayer.setOnInfoListener(this::onInfo);
        if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
        try {
            mediaSource.open(mediaPlayer);
            mediaPlayer.setVolume(volume, volume);
        } catch (IOException | RuntimeException e) {
            fail(e);
            return;
        }
        setPlaybackState(STATE_BUFFERING);
        mediaPlayer.prepareAsync();
    }

    public void release() {
        releaseMediaPlayer();
        setVideoSurfaceHolder(null);
        listeners.clear();
        audioListeners.clear();
        analyticsListeners.clear();
    }

    public int getCurrentWindowIndex() {
        // Fixed at 0 in this stub, which plays one source; ExoPlayer reports the index of the
        // window being played.
        return 0;
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    public long getCurrentPosition() {
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            return mediaPlayer.getCurrentPosition();
        }
        return pendingPositionMs;
    }

    /** 0 is silent, 1 full volume; listeners hear of each change. */
    public void setVolume(float volume) {
        if (this.volume == volume) {
            return;
        }
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
        for (AudioListener listener : new ArrayList<>(audioListeners)) {
            listener.onVolumeChanged(volume);
        }
    }

    @Override
    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }
        surfaceHolder = holder;
        if (holder != null) {
            holder.addCallback(this);
            if (mediaPlayer != null && holder.getSurface() != null && holder.getSurface().isValid()) {
                mediaPlayer.setDisplay(holder);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    private void onPrepared(MediaPlayer mp) {
        if (pendingPositionMs > 0) {
            mp.seekTo((int) pendingPositionMs);
        }
        if (playWhenReady) {
            mp.start();
        }
        setPlaybackState(STATE_READY);
    }

    private boolean onError(MediaPlayer mp, int what, int extra) {
        fail(new IOException("MediaPlayer error " + what + "/" + extra));
        return true;
    }

    private boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            for (AnalyticsListener listener : new ArrayList<>(analyticsListeners)) {
                listener.onRenderedFirstFrame();
            }
        }
        return false;
    }

    private void fail(Exception cause) {
        releaseMediaPlayer();
        setPlaybackState(STATE_IDLE);
        // Every failure, an IOException while opening the source included, is typed TYPE_RENDERER
        // in this stub, whereas ExoPlayer reports source loading failures as TYPE_SOURCE.
        ExoPlaybackException error = new ExoPlaybackException(ExoPlaybackException.TYPE_RENDERER, cause);
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerError(error);
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (playbackState == STATE_READY) {
                pendingPositionMs = mediaPlayer.getCurrentPosition();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            playbackState = STATE_IDLE;
        }
    }

    private void setPlaybackState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
