/*
 * Collects the digit sequence the user recalls and reports it through callback.onTrialComplete.
 * onCreate loads the trial and fills the result, including the expected sequence as a string. In
 * onCreateView, the NumberKeyboard's digit keys push onto a stack capped at 12, with a 100 ms
 * vibration when it is full, and its zero-key callback pops the last digit. Each change rebuilds
 * the text from the stack and enables continue only while it is nonempty. Continue submits that
 * string and skip submits null.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.NumberSpanChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.NumberSpanChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.NumberSpanChallengeTrial;
import com.samsung.sra.ucsf.gamecore.widget.NumberKeyboard;

import java.util.Stack;

public class NumberSpanChallengeFragment extends BaseTaskFragment {
    public static final String TAG = "y";

    private NumberSpanChallengeSet set;
    private NumberSpanChallengeTrial trial;
    private final NumberSpanChallengeTrialResult result = new NumberSpanChallengeTrialResult();
    /**
     * Created in the constructor rather than in onCreateView, so digits typed so far stay with the
     * fragment instance if its view is rebuilt.
     */
    private Stack<Character> digitStack;

    private TextView answerText;
    private Vibrator vibrator;
    private Button continueButton;

    public NumberSpanChallengeFragment() {
        super();
        digitStack = new Stack<>();
    }

    public static NumberSpanChallengeFragment newInstance(NumberSpanChallengeSet set, int currentTrialIndex) {
        NumberSpanChallengeFragment f = new NumberSpanChallengeFragment();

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

        result.setTrialNumber(trialIndex + 1);
        result.setTrialName(trial.getName());
        result.setPractice(trial.isPractice());
        result.setTimestampStart(System.currentTimeMillis());
        result.setNumberSequence(trial.getNumberSequenceString());

        // Needs the fragment to be attached, since getActivity supplies the service.
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_task_challenge_number_span, container, false);

        showSubtitle(v, trial);

        answerText = v.findViewById(R.id.text_task_answer);

        continueButton = v.findViewById(R.id.button_task_continue);
        continueButton.setOnClickListener(this::onContinueClicked);

        View skipButton = v.findViewById(R.id.button_task_skip);
        skipButton.setOnClickListener(this::onSkipClicked);

        NumberKeyboard keyboard = v.findViewById(R.id.view_task_keyboard);
        keyboard.setListener(new NumberKeyboard.OnKeyPressListener() {
            @Override
            public void onDigitClicked(char keyChar) {
                // Caps the answer at 12 digits; a 13th press vibrates and leaves the answer
                // unchanged.
                if (digitStack.size() < 12) {
                    digitStack.push(keyChar);
                    updateAnswerDisplay();
                } else {
                    // API 26 and above takes a VibrationEffect, while older levels use the
                    // deprecated vibrate(long).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(100);
                    }
                }
            }

            // This callback deletes the last digit, and on an empty stack it does nothing.
            @Override
            public void onZeroClicked() {
                if (!digitStack.isEmpty()) {
                    digitStack.pop();
                    updateAnswerDisplay();
                }
            }
        });

        return v;
    }

    private void onContinueClicked(View v) {
        submitAnswer(currentAnswer());
    }

    private void onSkipClicked(View v) {
        // Null records a skip, kept apart from a typed answer.
        submitAnswer(null);
    }

    private void submitAnswer(String answer) {
        result.setTimestampFinish(System.currentTimeMillis());
        result.setAnswer(answer);
        callback.onTrialComplete(trialIndex, result);
    }

    private String currentAnswer() {
        StringBuilder s = new StringBuilder();

        // A Stack iterates from bottom to top, so pressing 4, 7 and 1 builds "471" in the order of
        // entry.
        for (Character c : digitStack) {
            s.append(c.charValue());
        }

        return s.toString();
    }

    private void updateAnswerDisplay() {
        String s = currentAnswer();
        answerText.setText(s);
        // Disables continue again once the last digit is deleted.
        continueButton.setEnabled(!TextUtils.isEmpty(s));
    }
}
