// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry serves: the members
// this app calls, playing through android.media.MediaPlayer.
package com.google.android.exoplayer2.upstream;

/** A transfer listener for bandwidth; with MediaPlayer reading the media there is nothing to measure. */
public final class DefaultBandwidthMeter implements TransferListener {
}
