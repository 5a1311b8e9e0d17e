// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry serves: the members
// this app calls, playing through android.media.MediaPlayer.
package com.google.android.exoplayer2.analytics;

/** Playback analytics; every callback has an empty default. */
public interface AnalyticsListener {
    default void onRenderedFirstFrame() {
    }
}
