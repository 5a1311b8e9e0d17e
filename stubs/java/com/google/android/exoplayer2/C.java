// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry serves: the members
// this app calls, playing through android.media.MediaPlayer.
package com.google.android.exoplayer2;

/** Sentinel values for "no window" and "no time". */
public final class C {
    public static final int INDEX_UNSET = -1;
    public static final long TIME_UNSET = Long.MIN_VALUE;

    private C() {
    }
}
