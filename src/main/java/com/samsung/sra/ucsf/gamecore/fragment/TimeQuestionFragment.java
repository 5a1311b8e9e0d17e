/*
 * Asks for a time of day with a CustomTimePicker and returns it to the host as an IntroTimeResult.
 * The arguments carry the question text id, a default AM/PM choice and an optional earlier answer.
 * An earlier answer fills the picker and enables next; otherwise only AM/PM is preset.
 * previousResult holds the current selection, which onTimeSelected replaces or clears, and
 * onResume applies it again when updateTimeFormat reports true.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.IntroTimeCallback;
import com.samsung.sra.ucsf.gamecore.data.result.IntroTimeResult;
import com.samsung.sra.ucsf.gamecore.widget.CustomTimePicker;

public class TimeQuestionFragment extends Fragment
        implements CustomTimePicker.OnCustomTimeSetListener {

    public static final String TAG = "o";
    private IntroTimeCallback callback;

    /**
     * Read from the arguments only when there is no earlier answer; otherwise it stays false.
     */
    private boolean isAm;
    private Button nextButton;
    private CustomTimePicker timePicker;
    /**
     * Starts as the earlier answer from the arguments and then follows the picker. Null means no
     * complete time is chosen.
     */
    private IntroTimeResult previousResult;

    public static TimeQuestionFragment newInstance(int question, boolean isAm, IntroTimeResult previousResult) {
        TimeQuestionFragment fragment = new TimeQuestionFragment();

        Bundle args = new Bundle();
        args.putInt("ARG_QUESTION_SURVEY", question);
        args.putBoolean("ARG_IS_AM", isAm);
        args.putParcelable("ARG_PREVIOUS_RESULT", previousResult);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof IntroTimeCallback)) {
            throw new RuntimeException(context.toString()
                    + " must implement IInterventionSleepIntroCallback");
        }
        callback = (IntroTimeCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (timePicker != null) {
            // Only when updateTimeFormat returns true are the hour and minute, or the AM/PM
            // default, set again, using the same rule as onCreateView. By then previousResult may
            // be the user's own selection rather than the argument.
            if (timePicker.updateTimeFormat(getContext())) {
                if (previousResult != null) {
                    timePicker.setHour(previousResult.getHour());
                    timePicker.setMinute(previousResult.getMinutes());
                } else {
                    timePicker.setAmPm(isAm);
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sleep_intervention_intro_time_picker,
                container, false);

        TextView title = view.findViewById(R.id.text_follow_up_title);
        // The question argument is a string resource id.
        title.setText(getArguments().getInt("ARG_QUESTION_SURVEY"));
        nextButton = view.findViewById(R.id.button_follow_up_next);
        nextButton.setOnClickListener(this::onNextClicked);
        timePicker = view.findViewById(R.id.time_picker_follow_up_time);
        timePicker.setOnCustomTimePickerListener(this);

        // Read from the arguments each time the view is created, so a new view starts from the
        // caller's earlier answer, not from a selection made in a previous view.
        previousResult = getArguments().getParcelable("ARG_PREVIOUS_RESULT");
        if (previousResult != null) {
            timePicker.setHour(previousResult.getHour());
            timePicker.setMinute(previousResult.getMinutes());
            // A prefilled time counts as an answer, so next can be used at once.
            nextButton.setEnabled(true);
        } else {
            isAm = getArguments().getBoolean("ARG_IS_AM");
            timePicker.setAmPm(isAm);
        }
        view.findViewById(R.id.button_follow_up_back).setOnClickListener(this::onBackClicked);

        return view;
    }

    private void onNextClicked(View view) {
        // This code enables the button only while previousResult is non-null, both at prefill and
        // in onTimeSelected.
        callback.onTimeRecorded(previousResult);
    }

    private void onBackClicked(View view) {
        callback.onComplete();
    }

    @Override
    public void onTimeSelected(int hour, int minutes) {
        // A value of -1 for either field marks an incomplete time, so the selection is dropped and
        // next is disabled. Example: hour 22 with minutes 30 stores a new result with the current
        // timestamp and enables next.
        if (hour == -1 || minutes == -1) {
            previousResult = null;
            nextButton.setEnabled(false);
        } else {
            previousResult = new IntroTimeResult();
            previousResult.setHour(hour);
            previousResult.setMinutes(minutes);
            previousResult.setTimestamp(System.currentTimeMillis());
            nextButton.setEnabled(true);
        }
    }
}
