// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry serves: the members
// this app calls, playing through android.media.MediaPlayer.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ErrorMessageProvider;

/**
 * Shows a player's video on a surface, an overlay frame above it for the app's own views, and
 * the text of a playback error.
 */
public class PlayerView extends FrameLayout implements Player.EventListener {
    private final SurfaceView surfaceView;
    private final FrameLayout overlayFrameLayout;
    private final TextView errorMessageView;
    private Player player;
    private ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        overlayFrameLayout = new FrameLayout(context);
        addView(overlayFrameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        errorMessageView = new TextView(context);
        errorMessageView.setTextColor(Color.WHITE);
        errorMessageView.setVisibility(GONE);
        addView(errorMessageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setErrorMessageProvider(ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider) {
        this.errorMessageProvider = errorMessageProvider;
    }

    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(this);
            this.player.setVideoSurfaceHolder(null);
        }
        this.player = player;
        errorMessageView.setVisibility(GONE);
        if (player != null) {
            player.addListener(this);
            player.setVideoSurfaceHolder(surfaceView.getHolder());
        }
    }

    /** Shows the video surface again. */
    public void onResume() {
        surfaceView.setVisibility(VISIBLE);
    }

    /** Hides the video surface, so no stale frame stays while the player is away. */
    public void onPause() {
        surfaceView.setVisibility(GONE);
    }

    public FrameLayout getOverlayFrameLayout() {
        return overlayFrameLayout;
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Pair<Integer, String> message = errorMessageProvider != null ? errorMessageProvider.getErrorMessage(error) : null;
        errorMessageView.setText(message != null ? message.second : error.getMessage());
        errorMessageView.setVisibility(VISIBLE);
    }
}
