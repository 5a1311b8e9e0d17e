/*
 * Shows a step header with a close button, a progress bar and a text giving the current step of a
 * total. Progress is kept at 1000 units per step, so setStep can animate the bar smoothly from the
 * current step to the target step through ProgressAnimation. The step text is rewritten only when
 * that animation ends, and getStep reads the step back from the bar's progress. The total is three
 * steps until setMaxNumberOfSteps changes it.
 */
package com.samsung.sra.ucsf.gamecore.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.util.HtmlFormat;

public class HeaderView extends ConstraintLayout {

    private ProgressBar progressBar;
    private TextView stepsText;
    private ImageButton closeButton;

    private int maxSteps = 3;

    public HeaderView(Context context) {
        super(context);
        initViews(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The click listener goes to the close button only, so clicks elsewhere on the header are not
     * delivered to it.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener onClickListener) {
        closeButton.setOnClickListener(onClickListener);
    }

    /**
     * Sets the bar maximum to steps × 1000 and resets the text to step 1 of the new total, without
     * changing the bar's current progress.
     */
    public void setMaxNumberOfSteps(int steps) {
        this.maxSteps = steps;
        progressBar.setMax(maxSteps * 1000);
        stepsText.setText(HtmlFormat.getFormattedText(
                getContext(),
                R.string.header_steps_progress_format,
                1,
                maxSteps)
        );
    }

    /**
     * Integer division rounds down, so during an animation from step 1 to step 2, a progress of
     * 1500 reads as step 1.
     */
    public int getStep() {
        return progressBar.getProgress() / 1000;
    }

    public void setStep(final int step) {
        int progress = step * 1000;
        // There is nothing to animate when the bar is already at the target, and the text is left
        // as it is.
        if (progress == progressBar.getProgress()) {
            return;
        }

        ProgressAnimation anim = new ProgressAnimation(progressBar, progressBar.getProgress(), progress);
        anim.setDuration(500);
        // Waits 200 ms, then moves over 500 ms, slowing towards the end.
        anim.setStartOffset(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The step text changes only after the bar reaches the target step.
                stepsText.setText(HtmlFormat.getFormattedText(
                        getContext(),
                        R.string.header_steps_progress_format,
                        step,
                        maxSteps)
                );
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        progressBar.startAnimation(anim);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_header_dhl, this);
        closeButton = view.findViewById(R.id.view_header_button_close);
        progressBar = view.findViewById(R.id.view_header_progress_bar);
        stepsText = view.findViewById(R.id.view_header_text);

        // Applies the default of three steps, so the bar and the text are set up before any caller
        // changes them.
        setMaxNumberOfSteps(maxSteps);
    }

    /**
     * Moves the bar's progress linearly between start and end using the already-eased animation
     * time; for example, start 1000 and end 2000 at time 0.5 give 1500.
     */
    static class ProgressAnimation extends Animation {
        private final ProgressBar progressBar;
        private final float start;
        private final float end;

        ProgressAnimation(ProgressBar progressBar, float start, float end) {
            this.progressBar = progressBar;
            this.start = start;
            this.end = end;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float value = start + (end - start) * interpolatedTime;
            progressBar.setProgress((int) value);
        }
    }
}
