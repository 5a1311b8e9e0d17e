/*
 * Shows a single attention trial. onCreate fills the result from the trial, and onCreateView
 * builds an AttentionChallengeScreen with the set's step duration and attaches it. The screen
 * reports back through onResult with the time its presentation finished, which reveals the yes/no
 * answer group. The first press of either button disables both and submits the answer, reporting
 * the trial to the host with a reaction time measured from that finish time.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.AttentionChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.AttentionChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.AttentionChallengeTrial;
import com.samsung.sra.ucsf.gamecore.screen.AttentionChallengeScreen;

public class AttentionChallengeFragment extends BaseGameFragment {

    public static final String TAG = "u";
    private static final String ARG_TRIAL_NUMBER = "ARG_TRIAL_NUMBER";
    private static final String ARG_SET = "ARG_SET";

    /**
     * One result per fragment, because each instance runs exactly one trial.
     */
    private final AttentionChallengeTrialResult trialResult = new AttentionChallengeTrialResult();
    private AttentionChallengeSet trialSet;
    private AttentionChallengeTrial trial;
    private View resultGroup;
    private long finishTimestamp;

    public AttentionChallengeFragment() {
    }

    public static AttentionChallengeFragment newInstance(AttentionChallengeSet trialSet, int trialNumber) {

        AttentionChallengeFragment fragment = new AttentionChallengeFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TRIAL_NUMBER, trialNumber);
        args.putParcelable(ARG_SET, trialSet);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            throw new IllegalArgumentException("null arguments");
        }

        trialSet = (AttentionChallengeSet) getArguments().get(ARG_SET);
        trialIndex = getArguments().getInt(ARG_TRIAL_NUMBER);
        trial = trialSet.getTrials().get(trialIndex);

        // The trial's fixed properties are recorded up front, with a one-based trial number; only
        // the start, answer and finish fields are set later.
        trialResult.setTrialNumber(trialIndex + 1);
        trialResult.setTrialName(trial.getName());
        trialResult.setPractice(trial.isPractice());
        trialResult.setNumberOfStimuli(trial.getNumberOfStimuli());
        trialResult.setNumberOfTargets(trial.getNumberOfTargets());
        trialResult.setTarget(trial.isTarget());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_challenge_attention, container, false);
        showSubtitle(view, trial);

        resultGroup = view.findViewById(R.id.group_task_result);

        // The fragment registers itself as the screen's result listener, so onResult below
        // receives the screen's finish bundle.
        AttentionChallengeScreen game = new AttentionChallengeScreen(trial, trialSet.getStepsDuration());
        game.setResultListener(this);
        attachGameView(view, game);

        Button positiveButton = view.findViewById(R.id.button_task_result_positive);
        Button negativeButton = view.findViewById(R.id.button_task_result_negative);

        positiveButton.setOnClickListener(v -> onPositiveClicked(positiveButton, negativeButton, v));
        negativeButton.setOnClickListener(v -> onNegativeClicked(positiveButton, negativeButton, v));

        // The start time is taken when the view is built, before the screen has run.
        trialResult.setTimestampStart(System.currentTimeMillis());

        return view;
    }

    private void onPositiveClicked(Button positiveButton, Button negativeButton, View v) {
        // Both buttons are disabled before submitting, so a second press cannot report the trial
        // twice.
        positiveButton.setEnabled(false);
        negativeButton.setEnabled(false);

        submitAnswer(true);
    }

    private void onNegativeClicked(Button positiveButton, Button negativeButton, View v) {
        positiveButton.setEnabled(false);
        negativeButton.setEnabled(false);

        submitAnswer(false);
    }

    @Override
    public void onResult(@NonNull Bundle result) {
        // A missing key reads as 0 from the Bundle, so the answer time would then be measured from
        // the epoch.
        finishTimestamp = result.getLong("RESULT_BUNDLE_TIMESTAMP_FINISH");
        resultGroup.setVisibility(View.VISIBLE);
    }


    private void submitAnswer(boolean didPress) {
        trialResult.setAnswer(didPress);
        // Answer time is counted from the screen's finish: a finish at 10000 ms and a press at
        // 10750 ms record 750 ms.
        trialResult.setAnswerTime(System.currentTimeMillis() - finishTimestamp);
        trialResult.setTimestampFinish(System.currentTimeMillis());

        callback.onTrialComplete(trialIndex, trialResult);
    }

}
