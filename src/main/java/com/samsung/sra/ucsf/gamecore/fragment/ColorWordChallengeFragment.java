/*
 * Runs one trial of a color-word task, in which a word is drawn in one of the set's colors above
 * four color buttons, and hands the choice to the host through callback.onTrialComplete. onCreate
 * reads the set and trial index from the arguments and fills most of the result, onCreateView
 * paints the word and the buttons, and onResume arms an answer timeout. A click and a timeout both
 * go through handleAnswer, which disables the buttons. A practice trial then shows positive or
 * negative text and waits stepsDuration[1] ms before saveAnswer, while any other trial saves at
 * once. The shared handler is cleared on pause, so no pending timeout or feedback delay runs while
 * the fragment is paused.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.ColorWordChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.ColorWordChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.ColorWordChallengeTrial;

public class ColorWordChallengeFragment extends BaseTaskFragment {
    public static final String TAG = "v";

    private ColorWordChallengeSet set;
    private ColorWordChallengeTrial trial;
    /**
     * One result object per fragment instance, filled in onCreate and completed in saveAnswer.
     */
    private final ColorWordChallengeTrialResult result = new ColorWordChallengeTrialResult();
    /**
     * Carries both the answer timeout and the practice feedback delay, so
     * removeCallbacksAndMessages(null) cancels both at once.
     */
    private final Handler handler = new Handler();

    private View positiveText, negativeText;
    private FloatingActionButton[] colorButtons;

    public ColorWordChallengeFragment() {
        super();
    }

    /**
     * The trial index is zero-based and comes back out of the arguments in onCreate.
     */
    public static ColorWordChallengeFragment newInstance(ColorWordChallengeSet set, int currentTrialIndex) {
        ColorWordChallengeFragment f = new ColorWordChallengeFragment();

        Bundle args = new Bundle();
        args.putInt("ARG_TRIAL_NUMBER", currentTrialIndex);
        args.putParcelable("ARG_SET", set);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null)
            throw new IllegalArgumentException("null arguments");

        set = (ColorWordChallengeSet) getArguments().get("ARG_SET");
        trialIndex = getArguments().getInt("ARG_TRIAL_NUMBER");
        // The set must hold an entry at trialIndex, or get throws IndexOutOfBoundsException.
        trial = set.getTrials().get(trialIndex);

        // Result numbers are one-based, so index 0 is stored as trial 1.
        result.setTrialNumber(trialIndex + 1);
        result.setTrialName(trial.getName());
        result.setTimestampStart(System.currentTimeMillis());
        result.setPractice(trial.isPractice());
        result.setWord(trial.getWord());
        result.setCategory(trial.getCategory());
        result.setColorAssignment(trial.getColorAssignment());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_task_challenge_color_word, container, false);

        showSubtitle(v, trial);

        positiveText = v.findViewById(R.id.text_task_result_positive);
        negativeText = v.findViewById(R.id.text_task_result_negative);

        colorButtons = new FloatingActionButton[] {
                v.findViewById(R.id.button_task_color_1),
                v.findViewById(R.id.button_task_color_2),
                v.findViewById(R.id.button_task_color_3),
                v.findViewById(R.id.button_task_color_4) };

        TextView wordView = v.findViewById(R.id.text_task_word);
        wordView.setText(trial.getWord());
        // colorAssignment is one-based, so an assignment of 2 colors the word with getColors()[1];
        // Color.parseColor throws IllegalArgumentException on a string it can't parse.
        wordView.setTextColor(Color.parseColor(set.getColors()[trial.getColorAssignment() - 1]));

        // Button i takes getColors()[i] and answers i + 1, the same numbering that colorAssignment
        // uses, so the set needs at least four colors.
        for (int i = 0; i < colorButtons.length; i++) {
            FloatingActionButton b = colorButtons[i];
            b.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(set.getColors()[i])));
            final int colorIndex = i;
            b.setOnClickListener(view -> onColorClicked(colorIndex, view));
        }

        // Restarts the clock set in onCreate, so response time counts from when the view is built.
        result.setTimestampStart(System.currentTimeMillis());

        return v;
    }

    private void onColorClicked(int choiceIndex, View v) {
        // Shifts the zero-based button index to the one-based numbering used by
        // getColorAssignment.
        handleAnswer(choiceIndex + 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // stepsDuration[0] is the answer limit in ms. It is posted again on every resume, so a
        // pause and resume restart the full limit. An answer already given, whose practice
        // feedback the pause cut short, is saved instead.
        if (colorButtons[0].isEnabled()) {
            handler.postDelayed(this::onTimeout, set.getStepsDuration()[0]);
        } else {
            saveAnswer(result.getAnswer());
        }
    }

    private void onTimeout() {
        // -1 is the timeout answer, and it takes the same path as a click; because colorAssignment
        // minus one indexes the color array, the assignment is at least 1, so a practice timeout
        // shows the negative text.
        handleAnswer(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the pending timeout or feedback delay; onResume either re-arms the timeout or
        // saves the answer already given.
        handler.removeCallbacksAndMessages(null);
    }

    private void handleAnswer(int answer) {
        // Cancels the pending timeout, so a click can't be followed by a second answer of -1.
        handler.removeCallbacksAndMessages(null);

        // Disabled buttons block a second answer and also act as the flag that onResume checks.
        for (FloatingActionButton b : colorButtons) {
            b.setEnabled(false);
        }

        if (trial.isPractice()) {
            if (answer == trial.getColorAssignment())
                positiveText.setVisibility(View.VISIBLE);
            else
                negativeText.setVisibility(View.VISIBLE);

            // Stored now so that onResume can still save this answer if a pause cuts the feedback
            // delay short.
            result.setAnswer(answer);
            handler.postDelayed(() -> onFeedbackDone(answer), set.getStepsDuration()[1]);

        } else {
            saveAnswer(answer);
        }
    }

    private void onFeedbackDone(int answer) {
        saveAnswer(answer);
    }

    private void saveAnswer(int answer) {
        result.setTimestampFinish(System.currentTimeMillis());
        result.setAnswer(answer);
        // callback and trialIndex are inherited from BaseTaskFragment.
        callback.onTrialComplete(trialIndex, result);
    }
}
