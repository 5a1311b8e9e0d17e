/*
 * Flashes a trial's digits one at a time before the user is asked to recall them. showNextDigit
 * shows the digit at index and schedules onDigitShown after stepsDuration[0] ms. onDigitShown
 * hides it, advances index, and schedules showNextDigit after stepsDuration[1] ms. Once past the
 * end, it calls onTrialComplete with a null result, and a pause removes pending posts.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.set.NumberSpanChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.NumberSpanChallengeTrial;

public class NumberSpanLearningFragment extends BaseTaskFragment {
    public static final String TAG = "z";

    private NumberSpanChallengeSet set;
    private NumberSpanChallengeTrial trial;
    private TextView numberView;

    private final Handler handler = new Handler();
    /**
     * Position within the number sequence, separate from trialIndex and kept across a pause.
     */
    private int index = 0;

    public NumberSpanLearningFragment() {
        super();
    }

    public static NumberSpanLearningFragment newInstance(NumberSpanChallengeSet set, int currentTrialIndex) {
        NumberSpanLearningFragment f = new NumberSpanLearningFragment();

        Bundle args = new Bundle();
        args.putParcelable("ARG_SET", set);
        args.putInt("ARG_TRIAL_NUMBER", currentTrialIndex);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null)
            throw new IllegalArgumentException("null arguments");

        set = getArguments().getParcelable("ARG_SET");
        trialIndex = getArguments().getInt("ARG_TRIAL_NUMBER");
        trial = set.getTrials().get(trialIndex);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_task_challenge_number_span_learning, container, false);
        showSubtitle(v, trial);
        numberView = v.findViewById(R.id.text_task_number);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts at once on every resume: a pause during a digit shows it again for the full time,
        // and a pause during the gap shows the next digit without waiting out the gap.
        showNextDigit();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    private void showNextDigit() {
        // With [3, 8, 1] and durations {1000, 500}, digits appear at 0, 1500 and 3000 ms and
        // completion comes at 4500 ms; an empty sequence completes on the first resume.
        if (index >= trial.getNumberSequence().size()) {
            callback.onTrialComplete(trialIndex, null);
            return;
        }

        int digit = trial.getNumberSequence().get(index);

        showNumber(digit);
        handler.postDelayed(this::onDigitShown, set.getStepsDuration()[0]);
    }

    private void onDigitShown() {
        hideNumber();
        index++;
        handler.postDelayed(this::showNextDigit, set.getStepsDuration()[1]);
    }

    private void showNumber(int num) {
        numberView.setText(String.valueOf(num));
        numberView.setVisibility(View.VISIBLE);
    }

    private void hideNumber() {
        numberView.setVisibility(View.GONE);
    }
}
