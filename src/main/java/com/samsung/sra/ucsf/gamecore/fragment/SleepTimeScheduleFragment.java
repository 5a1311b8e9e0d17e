/*
 * Lets the user set a bedtime and a wake time on a circular slider and hands the chosen pair to
 * the host. The arguments give the starting pair; in extension mode the wake time is moved later
 * before display. updateTimes is the one place that rebuilds both results and their labels. It
 * runs once from onCreateView and again on every slider move, and the Next button passes on
 * whatever pair it last produced.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.IntroTimeCallback;
import com.samsung.sra.ucsf.gamecore.data.result.IntroTimeResult;
import com.samsung.sra.ucsf.gamecore.util.HtmlFormat;
import com.samsung.sra.ucsf.gamecore.util.TimeFormat;
import com.samsung.sra.ucsf.gamecore.widget.CircularRangeSliderView;

public class SleepTimeScheduleFragment extends Fragment {
    public static final String TAG = "p";

    private static final String ARG_BEDTIME = "ARG_BEDTIME";
    private static final String ARG_WAKE_TIME = "ARG_WAKE_TIME";
    private static final String ARG_IS_EXTENSION = "ARG_IS_EXTENSION";

    private IntroTimeCallback callback;
    /**
     * Rebuilt by every updateTimes call; setupSlider reads these fields, so updateTimes must run
     * before it.
     */
    private IntroTimeResult bedTime;
    private IntroTimeResult wakeTime;
    private TextView bedTimeView;
    private TextView wakeTimeView;

    public static SleepTimeScheduleFragment newInstance(IntroTimeResult bedTime, IntroTimeResult wakeTime, boolean isExtension) {
        SleepTimeScheduleFragment fragment = new SleepTimeScheduleFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_BEDTIME, bedTime);
        args.putParcelable(ARG_WAKE_TIME, wakeTime);
        args.putBoolean(ARG_IS_EXTENSION, isExtension);

        fragment.setArguments(args);
        return fragment;
    }

    public SleepTimeScheduleFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IntroTimeCallback) {
            callback = (IntroTimeCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IInterventionSleepIntroCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() == null) {
            throw new IllegalArgumentException("null arguments");
        }

        IntroTimeResult bedTimeArg = getArguments().getParcelable(ARG_BEDTIME);
        IntroTimeResult wakeTimeArg = getArguments().getParcelable(ARG_WAKE_TIME);
        // Both times must be present and valid before anything is drawn; otherwise the fragment
        // fails at once with both values in the message.
        if (bedTimeArg == null || !bedTimeArg.isValid() || wakeTimeArg == null || !wakeTimeArg.isValid()) {
            throw new IllegalArgumentException(String.format("Invalid args:\nbedtime='%s';\nwakeTime='%s'",
                    bedTimeArg, wakeTimeArg));
        }

        View view = inflater.inflate(R.layout.fragment_sleep_intervention_time_schedule, container, false);
        bedTimeView = view.findViewById(R.id.text_time_schedule_bed_time);
        wakeTimeView = view.findViewById(R.id.text_time_schedule_wake_time);

        // Extension mode keeps the bedtime and replaces the wake time with the extended one.
        if (getArguments().getBoolean(ARG_IS_EXTENSION)) {
            int[] extension = computeExtensionTime(bedTimeArg.getHour(), bedTimeArg.getMinutes(), wakeTimeArg.getHour(), wakeTimeArg.getMinutes());
            updateTimes(bedTimeArg.getHour(), bedTimeArg.getMinutes(), extension[0], extension[1]);
        } else {
            updateTimes(bedTimeArg.getHour(), bedTimeArg.getMinutes(), wakeTimeArg.getHour(), wakeTimeArg.getMinutes());
        }

        CircularRangeSliderView sliderView = view.findViewById(R.id.slider_time_schedule);
        setupSlider(sliderView);

        view.findViewById(R.id.button_time_schedule_next).setOnClickListener(this::onNextClicked);

        return view;
    }

    private void onNextClicked(View v) {
        callback.onTimesRecorded(bedTime, wakeTime);
    }

    private void updateTimes(int bedTimeHours, int bedTimeMinutes, int wakeTimeHours, int wakeTimeMinutes) {

        // Both results share one timestamp, the moment of this update.
        long now = System.currentTimeMillis();

        bedTime = new IntroTimeResult();
        bedTime.setHour(bedTimeHours);
        bedTime.setMinutes(bedTimeMinutes);
        bedTime.setTimestamp(now);

        wakeTime = new IntroTimeResult();
        wakeTime.setHour(wakeTimeHours);
        wakeTime.setMinutes(wakeTimeMinutes);
        wakeTime.setTimestamp(now);

        bedTimeView.setText(
                HtmlFormat.getFormattedText(getContext(), R.string.sleep_intro_time_schedule_bedtime, TimeFormat.formatTime(getContext(), bedTime.getHour(), bedTime.getMinutes())));

        wakeTimeView.setText(
                HtmlFormat.getFormattedText(getContext(), R.string.sleep_intro_time_schedule_wake_time, TimeFormat.formatTime(getContext(), wakeTime.getHour(), wakeTime.getMinutes())));
    }

    private int[] computeExtensionTime(int bedTimeHours, int bedTimeMinutes, int wakeTimeHours, int wakeTimeMinutes) {
        // The sleep window grows by one hour but is capped at nine hours: a 420-minute window
        // becomes 480, while a 500-minute window becomes min(560, 540) = 540.
        int extension = Math.min(TimeFormat.minutesBetween(bedTimeHours, bedTimeMinutes, wakeTimeHours, wakeTimeMinutes) + 60, 9 * 60);
        // The new wake time is counted forward from the bedtime in minutes and then split back
        // into hour and minute.
        int wakeTimeMins = TimeFormat.toMinutes(bedTimeHours, bedTimeMinutes) + extension;
        return TimeFormat.splitMinutes(wakeTimeMins);
    }

    private void setupSlider(CircularRangeSliderView sliderView) {
        // 288 positions of 5 minutes each span the 1440 minutes of a day.
        sliderView.setMax(288);
        // Positions are minutes divided by 5 with integer division, so a time that is not on a
        // 5-minute step is rounded down to the step before it.
        int startPos = TimeFormat.toMinutes(bedTime.getHour(), bedTime.getMinutes()) / 5;
        // The end position is the start plus the window length in steps; a 480-minute window ends
        // 96 positions after the start.
        int range = startPos + TimeFormat.minutesBetween(bedTime.getHour(), bedTime.getMinutes(), wakeTime.getHour(), wakeTime.getMinutes()) / 5;
        sliderView.setRange(startPos, range);
        sliderView.setListener(this::onSliderChanged);
    }

    private void onSliderChanged(int startMul5, int endMul5) {

        // Slider positions become minutes again by multiplying by 5; for example, position 276
        // gives 1380 minutes before splitting.
        int[] bedTimeHM = TimeFormat.splitMinutes(startMul5 * 5);
        int[] wakeTimeHM = TimeFormat.splitMinutes(endMul5 * 5);

        updateTimes(bedTimeHM[0], bedTimeHM[1], wakeTimeHM[0], wakeTimeHM[1]);
    }

}
