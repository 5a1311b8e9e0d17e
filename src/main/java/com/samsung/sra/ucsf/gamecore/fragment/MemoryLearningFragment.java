/*
 * Shows each picture-word pair of a memory set in turn, ahead of the recall trials. After a
 * resume, showNextTrial shows the pair at trialIndex and runs the Lottie timer animation. When the
 * animation ends, the listener hides the pair, advances trialIndex and schedules the next pair
 * 2000 ms later. Once past the last pair it calls onTrialComplete with that index and a null
 * result, and a pause removes pending posts and pauses the animation.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.set.MemoryChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.MemoryChallengeTrial;

public class MemoryLearningFragment extends BaseTaskFragment {
    public static final String TAG = "x";

    private MemoryChallengeSet set;
    private ImageView pictureView;
    private TextView wordView;
    private LottieAnimationView timerAnimation;

    private final Handler handler = new Handler();

    public MemoryLearningFragment() {
        super();
    }

    public static MemoryLearningFragment newInstance(MemoryChallengeSet set) {
        MemoryLearningFragment f = new MemoryLearningFragment();

        Bundle args = new Bundle();
        args.putParcelable("ARG_SET", set);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null)
            throw new IllegalArgumentException("null arguments");

        set = getArguments().getParcelable("ARG_SET");
        // trialIndex serves here as the position of the pair on display, starting from the first.
        trialIndex = 0;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_task_challenge_memory_learning, container, false);

        // The subtitle comes from the first trial and stays the same for every pair.
        showSubtitle(v, set.getTrials().get(0));

        pictureView = v.findViewById(R.id.image_task_picture);
        wordView = v.findViewById(R.id.text_task_word);
        timerAnimation = v.findViewById(R.id.anim_task_timer);
        // This listener drives the whole sequence; without it no pair after the first would
        // appear.
        timerAnimation.addAnimatorListener(animatorListener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Waits 300 ms on every resume, then shows the pair at the current trialIndex, so a pause
        // during the 2000 ms gap leads straight to the next pair.
        handler.postDelayed(this::showNextTrial, 300);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
        // Pausing keeps the animation's progress, which resumeAnimation in showNextTrial continues
        // from.
        timerAnimation.pauseAnimation();
    }

    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {}
        @Override public void onAnimationEnd(Animator animation) {
            hideTrial();
            trialIndex++;
            // Moves to the next pair after a 2000 ms blank gap.
            handler.postDelayed(MemoryLearningFragment.this::showNextTrial, 2000);
        }
        @Override public void onAnimationCancel(Animator animation) {}
        @Override public void onAnimationRepeat(Animator animation) {}
    };

    private void showNextTrial() {
        // With three pairs, indexes 0 to 2 are shown, and at 3 the fragment completes and reports
        // 3.
        if (trialIndex >= set.getTrials().size()) {
            // no more trials
            callback.onTrialComplete(trialIndex, null);
            return;
        }

        MemoryChallengeTrial trial = set.getTrials().get(trialIndex);

        pictureView.setImageResource(getResources().getIdentifier(trial.getImage(),
                "drawable", getActivity().getPackageName() ));
        wordView.setText(trial.getWord());

        pictureView.setVisibility(View.VISIBLE);
        wordView.setVisibility(View.VISIBLE);
        timerAnimation.setVisibility(View.VISIBLE);
        timerAnimation.resumeAnimation();
    }

    private void hideTrial() {
        pictureView.setVisibility(View.GONE);
        wordView.setVisibility(View.GONE);
        timerAnimation.setVisibility(View.GONE);
        timerAnimation.cancelAnimation();
    }
}
