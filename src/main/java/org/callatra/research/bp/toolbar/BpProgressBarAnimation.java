/*
 * An Animation that moves a ProgressBar from one value to another, setting the bar's progress on
 * each frame from the animation's interpolated time.
 */
package org.callatra.research.bp.toolbar;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a progress bar from one value to another over the animation's duration.
 */
public class BpProgressBarAnimation extends Animation {
    private final ProgressBar progressBar;
    private final int from;
    private final int to;

    public BpProgressBarAnimation(ProgressBar progressBar, int from, int to) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // The progress is a linear mix cast down to int. Going from 20 to 80, time 0.5 gives 50
        // and time 0.26 gives 35.6, which is cut to 35. Any interpolator set on the animation
        // shapes interpolatedTime first.
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
