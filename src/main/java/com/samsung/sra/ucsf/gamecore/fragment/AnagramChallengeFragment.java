/*
 * Runs a timed block of anagram trials inside one fragment. Letters typed on the keyboard fill one
 * slot per anagram character, and a full entry is checked against the expected answer. A correct
 * or skipped trial moves on to the next trial of the same block. showTrial both reports the trial
 * just left through the host callback and sets up a fresh result for the next one. A Lottie timer
 * animation bounds the whole block; when it ends, the rest of the block is skipped and the current
 * result is reported. Answer checks run delayed on a Handler, are dropped on pause and are posted
 * again on resume.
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
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.AnagramChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.AnagramChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.AnagramChallengeTrial;
import com.samsung.sra.ucsf.gamecore.widget.AnagramKeyboard;

import java.util.ArrayList;
import java.util.List;

public class AnagramChallengeFragment extends BaseTaskFragment {

    public static final String TAG = "t";
    private static final String ARG_TRIAL_NUMBER = "ARG_TRIAL_NUMBER";
    private static final String ARG_SET = "ARG_SET";

    /**
     * Letters in typing order; its size is compared with the answer length to decide when a check
     * runs.
     */
    private final List<Character> enteredLetters = new ArrayList<>();
    private final Handler handler = new Handler();
    /**
     * The delayed answer check still waiting to run, kept with its delay so onResume can post it
     * again; onResume uses the full delay, not the time that was left. Null when no check is
     * pending.
     */
    private Runnable pendingCheck;
    private long pendingDelay;
    private AnagramChallengeSet trialSet;
    private AnagramChallengeTrial trial;
    private AnagramChallengeTrialResult trialResult;
    /**
     * Block of the starting trial; showTrial and the timer end both stop at the first trial whose
     * block differs.
     */
    private int block;
    private View resultPositiveView;
    private TextView wordView;
    private ViewGroup answerContainer;
    private AnagramKeyboard keyboard;
    private LottieAnimationView timerAnimation;

    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            trialResult.setTimestampFinish(System.currentTimeMillis());

            // time is up: skip the remaining trials of the current block
            while (trialIndex < trialSet.getTrialCount() - 1) {
                // Example: with blocks [1, 1, 1, 2] and trialIndex 0, the loop moves to 1 and then
                // 2, stops at 3, and trial 2 is reported, so the host receives the last index of
                // the block.
                if (trialSet.getTrials().get(trialIndex + 1).getBlock() == block) {
                    trialIndex++;
                } else {
                    break;
                }
            }

            callback.onTrialComplete(trialIndex, trialResult);
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    public AnagramChallengeFragment() {
    }

    public static AnagramChallengeFragment newInstance(AnagramChallengeSet trialSet, int trialNumber) {

        AnagramChallengeFragment fragment = new AnagramChallengeFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SET, trialSet);
        args.putInt(ARG_TRIAL_NUMBER, trialNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            throw new IllegalArgumentException("null arguments");
        }

        // trialIndex and block are taken from the arguments here; block then stays fixed for the
        // life of the fragment.
        trialSet = getArguments().getParcelable(ARG_SET);
        trialIndex = getArguments().getInt(ARG_TRIAL_NUMBER);
        trial = trialSet.getTrials().get(trialIndex);
        block = trial.getBlock();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_task_challenge_anagram, container, false);
        showSubtitle(view, trial);

        wordView = view.findViewById(R.id.text_task_word);
        keyboard = view.findViewById(R.id.view_task_keyboard);
        answerContainer = view.findViewById(R.id.view_group_task_answer);
        resultPositiveView = view.findViewById(R.id.text_task_result_positive);

        // One letter slot per anagram character; refreshLetterViews and onAnswerChecked cast every
        // child of the container to TextView, so the slot layout must be a TextView.
        for (int i = 0; i < trial.getAnagram().length(); i++) {
            inflater.inflate(R.layout.view_trial_letter, answerContainer, true);
        }

        keyboard.setListener(this::onKeyPressed);

        timerAnimation = view.findViewById(R.id.anim_task_timer);
        timerAnimation.addAnimatorListener(animatorListener);

        // Practice trials hide the skip button, so only a correct answer or the timer can leave
        // them.
        if (trial.isPractice()) {
            view.findViewById(R.id.button_task_skip).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.button_task_skip).setOnClickListener(this::onSkipClicked);
        }

        showTrial();
        return view;
    }

    private void onSkipClicked(View view) {
        // The skip is stamped and flagged on the current result; showTrial then reports it under
        // trialIndex - 1, which after the increment is the skipped trial.
        trialResult.setTimestampFinish(System.currentTimeMillis());
        trialResult.setSkipped(true);
        trialIndex++;
        showTrial();
    }

    @Override
    public void onResume() {
        super.onResume();
        timerAnimation.resumeAnimation();
        // onPause drops any pending check, so it is posted again here.
        if (pendingCheck != null) {
            handler.postDelayed(pendingCheck, pendingDelay);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        timerAnimation.pauseAnimation();
        // Removes every queued message on this handler, including a pending answer check;
        // pendingCheck itself is kept for onResume.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        timerAnimation.cancelAnimation();
        super.onDestroy();
    }

    private void showTrial() {

        // Report the trial just left; trialResult is null only before the first trial has been set
        // up, so nothing is reported on the first call.
        if (trialResult != null) {
            callback.onTrialComplete(trialIndex - 1, trialResult);
        }

        // Past the last trial, or at a trial of another block below, return without showing
        // anything; the previous result has already been reported above.
        if (trialIndex > trialSet.getTrialCount() - 1) {
            return;
        }

        trial = trialSet.getTrials().get(trialIndex);

        // move onto the next block
        if (trial.getBlock() != block) {
            return;
        }

        // A correct practice answer hides the keyboard and shows the positive view, so both are
        // restored for the next practice trial.
        if (trial.isPractice()) {
            resultPositiveView.setVisibility(View.GONE);
            keyboard.setVisibility(View.VISIBLE);
        }

        trialResult = new AnagramChallengeTrialResult();
        // Trial numbers in results are one-based, so index 0 is recorded as trial 1.
        trialResult.setTrialNumber(trialIndex + 1);
        trialResult.setTrialName(trial.getName());
        trialResult.setPractice(trial.isPractice());
        trialResult.setTimestampStart(System.currentTimeMillis());
        trialResult.setBlock(trial.getBlock());
        trialResult.setAnagram(trial.getAnagram());
        trialResult.setExpectedAnswer(trial.getAnswer());

        enteredLetters.clear();
        refreshLetterViews();

        wordView.setText(trial.getAnagram());

        keyboard.setAnagram(trial.getAnagram());
    }

    private void onKeyPressed(char character, boolean isInserted) {
        // A removed key takes out the last occurrence of that letter by searching from the end:
        // with entries [a, b, a], removing 'a' leaves [a, b]. If the letter is absent, nothing
        // changes.
        if (!isInserted) {
            for (int i = enteredLetters.size() - 1; i >= 0; i--) {
                if (enteredLetters.get(i).equals(character)) {
                    enteredLetters.remove(i);
                    break;
                }
            }
        } else {
            enteredLetters.add(character);
        }

        refreshLetterViews();

        // Any check still waiting is cancelled, so a key pressed during the delay replaces it with
        // a check of the new entry.
        handler.removeCallbacksAndMessages(null);
        pendingCheck = null;
        checkAnswer();
    }

    private void checkAnswer() {
        // Only an entry whose length equals the answer length is checked; an entry of any other
        // length leaves the trial open.
        if (enteredLetters.size() == trial.getAnswer().length()) {
            String answer = currentAnswer();
            boolean isCorrect = answer.equals(trial.getAnswer());

            // Wrong answers and non-practice answers move on after 150 ms; a correct practice
            // answer waits 2000 ms while the positive view is shown.
            long delay = 150;

            if (isCorrect) {
                trialResult.setAnswer(answer);
                trialResult.setTimestampFinish(System.currentTimeMillis());

                if (trial.isPractice()) {
                    delay = 2000;
                    resultPositiveView.setVisibility(View.VISIBLE);
                    keyboard.setVisibility(View.INVISIBLE);
                }

            } else {
                // Each wrong full entry is appended, so a repeated wrong answer is recorded once
                // for every time it is entered.
                trialResult.getWrongAnswers().add(answer);
            }

            pendingCheck = () -> onAnswerChecked(isCorrect);
            pendingDelay = delay;
            handler.postDelayed(pendingCheck, delay);
        }
    }

    private void onAnswerChecked(boolean isCorrect) {
        pendingCheck = null;
        if (isCorrect) {
            trialIndex++;
            showTrial();
        } else {
            // A wrong entry is wiped: the letters, the keyboard state and the slot texts are all
            // cleared, so the user retypes from scratch.
            enteredLetters.clear();
            keyboard.reset();
            for (int i = 0; i < answerContainer.getChildCount(); i++) {
                ((TextView) answerContainer.getChildAt(i)).setText("");
            }
        }
    }

    private String currentAnswer() {
        StringBuilder sb = new StringBuilder();

        for (char c : enteredLetters) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Slot i shows the i-th entered letter or is left blank, so every slot past the entry length
     * is cleared.
     */
    private void refreshLetterViews() {
        for (int i = 0; i < answerContainer.getChildCount(); i++) {
            ((TextView) answerContainer.getChildAt(i)).setText(i < enteredLetters.size() ? String.valueOf(enteredLetters.get(i)) : "");
        }
    }

}
