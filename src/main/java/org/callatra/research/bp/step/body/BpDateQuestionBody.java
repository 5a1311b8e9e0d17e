/*
 * Asks for a date with month, day and year pickers and keeps it in a Calendar. Each picker change
 * goes through pick, which keeps the day within the month, pulls dates after now back to today,
 * syncs the month and day pickers, and notifies the bottom controller listener. hasDate makes the
 * answer invalid and the result null until a date is restored or picked.
 */
package org.callatra.research.bp.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpFormStepLayoutResultChangedController;

/**
 * A date asked with month, day and year pickers, up to today. The answer is the date's midnight in
 * epoch milliseconds; there is none until a date is saved or picked.
 */
public class BpDateQuestionBody implements StepBody, BpFormStepLayoutResultChangedController {

    /** Routes a question to this body. */
    public static class AnswerFormat extends org.researchstack.backbone.answerformat.AnswerFormat {
        public AnswerFormat() {
        }

        @Override
        public QuestionType getQuestionType() {
            // The question type names BpDateQuestionBody, so questions with this format are shown
            // by this body.
            return () -> BpDateQuestionBody.class;
        }
    }

    protected QuestionStep step;
    protected StepResult<Long> result;
    /**
     * The fields are set to midnight below, so an unpicked date is today at 00:00; a saved value
     * replaces it as stored.
     */
    protected Calendar calendar = new GregorianCalendar();
    protected boolean hasDate;
    protected BpFormStepLayout.BpBottomControllerOnResultChangedNotifyListener listener;

    /**
     * These two pickers are kept because pick rewrites their values after clamping; the year
     * picker is only set once.
     */
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;

    public BpDateQuestionBody(Step step, StepResult result) {
        this.step = (QuestionStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Object saved = this.result.getResult();
        if (saved instanceof Long) {
            calendar.setTimeInMillis((Long) saved);
            hasDate = true;
        }
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.bp_step_body_date_or_time, parent, false);
        monthPicker = (NumberPicker) view.findViewById(R.id.bp_number_picker_1);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        // getShortMonths returns 13 entries, so only the first 12 are kept to match the 0 to 11
        // range of Calendar.MONTH.
        monthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
        monthPicker.setValue(calendar.get(Calendar.MONTH));
        monthPicker.setOnValueChangedListener((picker, oldVal, newVal) -> pick(Calendar.MONTH, newVal));

        dayPicker = (NumberPicker) view.findViewById(R.id.bp_number_picker_2);
        dayPicker.setMinValue(1);
        // refreshDays sets the maximum for the current month before the value, so a saved 31st is
        // not cut short.
        refreshDays();
        dayPicker.setOnValueChangedListener((picker, oldVal, newVal) -> pick(Calendar.DAY_OF_MONTH, newVal));

        NumberPicker yearPicker = (NumberPicker) view.findViewById(R.id.bp_number_picker_3);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // The year runs from 120 years ago up to the current year.
        yearPicker.setMinValue(thisYear - 120);
        yearPicker.setMaxValue(thisYear);
        yearPicker.setValue(calendar.get(Calendar.YEAR));
        yearPicker.setOnValueChangedListener((picker, oldVal, newVal) -> pick(Calendar.YEAR, newVal));
        return view;
    }

    /** Sets one field; the day is kept within the month, and the date no later than today. */
    private void pick(int field, int value) {
        // Moving to day 1 before changing the month or year stops the lenient Calendar from
        // rolling over. Example: from Jan 31, picking February gives Feb 1, and the old day is
        // then capped at min(31, 28), which is Feb 28 rather than early March.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(field, value);
        if (field != Calendar.DAY_OF_MONTH) {
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        // A date later than now is reset to today's midnight; today itself passes because its
        // midnight is before the current time.
        if (calendar.after(Calendar.getInstance())) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        // NumberPicker.setValue does not call the change listener, so syncing here does not
        // re-enter pick.
        monthPicker.setValue(calendar.get(Calendar.MONTH));
        refreshDays();
        // Any pick counts as an answer, even one that was clamped.
        hasDate = true;
        if (listener != null) {
            listener.onResultChanged();
        }
    }

    private void refreshDays() {
        dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // The result is the local midnight of the chosen date, in epoch milliseconds.
        result.setResult(skipped || !hasDate ? null : calendar.getTimeInMillis());
        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return hasDate ? BodyAnswer.VALID : BodyAnswer.INVALID;
    }

    @Override
    public void setResultChangedListener(BpFormStepLayout.BpBottomControllerOnResultChangedNotifyListener listener) {
        this.listener = listener;
    }
}
