/*
 * Sets up one trails trial from the trial set and index in its arguments and fills in the parts of
 * the result known in advance. It then starts the game screen as a child view. The screen reports
 * back through onResult with the finish time and click list, and the fragment passes the completed
 * result to the host's onTrialComplete.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.TrailsChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.TrailsChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.TrailsChallengeTrial;
import com.samsung.sra.ucsf.gamecore.data.set.TrailsChallengeTrialNode;
import com.samsung.sra.ucsf.gamecore.screen.TrailsChallengeScreen;

/**
 * Runs a single trails trial: the game screen collects the clicks, and its result Bundle finishes
 * the trial.
 */
public class TrailsChallengeFragment extends BaseGameFragment {

    public static final String TAG = "TrailsChallengeFragment";
    private static final String ARG_TRIAL_NUMBER = "ARG_TRIAL_NUMBER";
    private static final String ARG_SET = "ARG_SET";

    /**
     * Built once per fragment and filled in steps: trial data in onCreate, start time in
     * onCreateView, and finish time and clicks in onResult.
     */
    private final TrailsChallengeTrialResult trialResult = new TrailsChallengeTrialResult();
    private TrailsChallengeTrial trial;

    public static TrailsChallengeFragment newInstance(TrailsChallengeSet trialSet, int trialNumber) {
        TrailsChallengeFragment fragment = new TrailsChallengeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TRIAL_NUMBER, trialNumber);
        args.putParcelable(ARG_SET, trialSet);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrailsChallengeSet trialSet = getArguments().getParcelable(ARG_SET);
        // The argument is a zero-based index into the set's trials. It is used as-is for the
        // lookup and is reported to the host.
        trialIndex = getArguments().getInt(ARG_TRIAL_NUMBER);
        trial = trialSet.getTrials().get(trialIndex);

        // The result numbers trials from 1, so index 2 is stored as trial 3.
        trialResult.setTrialNumber(trialIndex + 1);
        trialResult.setTrialName(trial.getName());
        trialResult.setPractice(trial.isPractice());
        // Node names are added to the result's list in the trial's node order.
        for (TrailsChallengeTrialNode node : trial.getNodes()) {
            trialResult.getNodes().add(node.getName());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_challenge_trails, container, false);
        showSubtitle(view, trial);

        TrailsChallengeScreen game = new TrailsChallengeScreen(trial);
        // The fragment itself receives the screen's result Bundle, acting as its BundleCallback.
        game.setResultListener(this);
        attachGameView(view, game);

        // The start time is taken when the view is created; the finish time comes later from the
        // screen's Bundle.
        trialResult.setTimestampStart(System.currentTimeMillis());
        return view;
    }

    @Override
    public void onResult(@NonNull Bundle result) {
        // The screen calls this on the GL thread; the host is called on the UI thread.
        getActivity().runOnUiThread(() -> {
            trialResult.setTimestampFinish(result.getLong("RESULT_BUNDLE_TIMESTAMP_FINISH"));
            trialResult.setClickList(result.getParcelableArrayList("RESULT_BUNDLE_CLICKS"));
            callback.onTrialComplete(trialIndex, trialResult);
        });
    }
}
