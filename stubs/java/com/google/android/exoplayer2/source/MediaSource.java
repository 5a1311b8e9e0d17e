// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry serves: the members
// this app calls, playing through android.media.MediaPlayer.
package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;

import java.io.IOException;

/** Media that a player can play. */
public interface MediaSource {
    /** Hands the media to a player that is idle. */
    void open(MediaPlayer player) throws IOException;
}
