// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry serves: the members
// this app calls, playing through android.media.MediaPlayer.
package com.google.android.exoplayer2.upstream;

/**
 * Watches data transfers. MediaPlayer reads the media itself, so this stand-in reports none.
 */
public interface TransferListener {
}
