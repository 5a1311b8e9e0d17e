/*
 * Lets the user enter a time of day with two or three NumberPickers (hour, minute and, in 12-hour
 * mode, AM/PM), stored in one Calendar. The constructor requires a QuestionStep whose format is
 * the nested AnswerFormat. It seeds the calendar with today's date at midnight or with the millis
 * of an earlier result. Each picker listener edits one calendar field and then notifies the form
 * listener. getStepResult returns the calendar's epoch millis, and the answer counts as valid only
 * after a picker has changed.
 */
package org.callatra.research.bp.step.body;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpQuestionBodyResultChangedListener;

public class BpTimeQuestionBody implements StepBody, BpFormStepLayout.BpFormResultChangedListener {
    
    /**
     * This marker format carries no data; the constructor uses it to reject steps meant for other
     * bodies.
     */
    public static class AnswerFormat extends org.researchstack.backbone.answerformat.AnswerFormat {
        @Override
        public QuestionType getQuestionType() {
            return () -> BpTimeQuestionBody.class;
        }
    }

    /**
     * Set by the enclosing form through setBpFormResultChangedListener; it may still be null when
     * pickers change.
     */
    protected BpQuestionBodyResultChangedListener resultChangedListener;

    /**
     * Only notifyResultChangedListeners sets this, so getBodyAnswerState stays INVALID until the
     * user moves a picker.
     */
    private boolean hasChanged = false;

    protected QuestionStep                          step;
    protected StepResult<Long>                      result;
    protected Calendar                              calendar;
    protected AnswerFormat                          bpTimeAnswerFormat;

    protected NumberPicker hourPicker;
    protected NumberPicker minutePicker;
    protected NumberPicker amPmPicker;

    public BpTimeQuestionBody(Step step, StepResult result) {
        if (!(step instanceof QuestionStep)) {
            throw new IllegalStateException("BpTimeQuestionBody only works with QuestionSteps");
        }

        this.step = (QuestionStep) step;
        this.result = result == null ? new StepResult<>(step) : result;
        // A fresh answer starts at 00:00:00.000 on the current date, so the stored millis include
        // today's date, not only a time.
        this.calendar = new GregorianCalendar();
        this.calendar.set(Calendar.HOUR_OF_DAY, 0);
        this.calendar.set(Calendar.MINUTE, 0);
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MILLISECOND, 0);

        if (this.step.getAnswerFormat() == null ||
                !(this.step.getAnswerFormat() instanceof AnswerFormat)) {
            throw new IllegalStateException("BpTimeQuestionBody only works with BpTimeQuestionBody.AnswerFormat");
        }

        this.bpTimeAnswerFormat = (AnswerFormat) this.step.getAnswerFormat();

        // A restored value replaces the whole instant, including its date part.
        Long timeMillis = this.result.getResult();
        if (timeMillis != null) {
            this.calendar.setTimeInMillis(timeMillis);
        }
    }

    @Override public View getBodyView(int stepViewType, LayoutInflater inflater, ViewGroup parent) {
        View bodyView = inflater.inflate(R.layout.bp_step_body_date_or_time, parent, false);

        // The system 12/24-hour setting is read each time the view is built, and it decides the
        // hour range and whether the AM/PM column is shown.
        final boolean is24HourMode = DateFormat.is24HourFormat(bodyView.getContext());

        hourPicker = (NumberPicker) bodyView.findViewById(R.id.bp_number_picker_1);
        if (is24HourMode) {
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
        } else {
            hourPicker.setMinValue(1);
            hourPicker.setMaxValue(12);
        }
        hourPicker.setWrapSelectorWheel(false);
        // In 12-hour mode, a picker value of 12 maps to Calendar.HOUR 0 while AM_PM is left as it
        // was: 12 with PM gives 12:00 (noon), and 3 with PM gives 15:00.
        hourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (is24HourMode) {
                calendar.set(Calendar.HOUR_OF_DAY, newVal);
            } else {
                if (newVal == 12) {
                    calendar.set(Calendar.HOUR, 0);
                } else {
                    calendar.set(Calendar.HOUR, newVal);
                }
            }

            notifyResultChangedListeners();
        });
        // The values are set after the listeners are attached, but NumberPicker.setValue does not
        // call OnValueChangedListener, so filling in the pickers does not mark the answer as
        // changed.
        if (is24HourMode) {
            hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        } else {
            // Calendar.HOUR is 0 for midnight and noon, and this is shown as 12 on the 12-hour
            // wheel.
            if (calendar.get(Calendar.HOUR) == 0) {
                hourPicker.setValue(12);
            } else {
                hourPicker.setValue(calendar.get(Calendar.HOUR));
            }
        }

        minutePicker = (NumberPicker) bodyView.findViewById(R.id.bp_number_picker_2);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // These labels give two-digit minutes, such as "05". Locale.US keeps the digits ASCII in
        // any device locale.
        final String[] minutes = new String[60];
        for (int i = 0; i < 60; i++) {
            minutes[i] = String.format(Locale.US, "%02d", i);
        }
        minutePicker.setDisplayedValues(minutes);
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            calendar.set(Calendar.MINUTE, newVal);

            notifyResultChangedListeners();
        });
        minutePicker.setValue(calendar.get(Calendar.MINUTE));

        amPmPicker = (NumberPicker) bodyView.findViewById(R.id.bp_number_picker_3);

        if (is24HourMode) {
            // Hides both the AM/PM picker and its container, so the 24-hour wheel alone sets
            // HOUR_OF_DAY.
            bodyView.findViewById(R.id.bp_number_picker_3_container).setVisibility(View.GONE);
            amPmPicker.setVisibility(View.GONE);
        } else {
            // Indices 0 and 1 match Calendar.AM and Calendar.PM, which is why calendar.get(AM_PM)
            // can be passed straight to setValue below.
            amPmPicker.setMinValue(0);
            amPmPicker.setMaxValue(1);
            final String[] amPm = new String[] { "AM", "PM" };
            amPmPicker.setDisplayedValues(amPm);
            amPmPicker.setWrapSelectorWheel(false);
            amPmPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (newVal == 0) {
                    calendar.set(Calendar.AM_PM, Calendar.AM);
                } else {
                    calendar.set(Calendar.AM_PM, Calendar.PM);
                }

                notifyResultChangedListeners();
            });
            amPmPicker.setValue(calendar.get(Calendar.AM_PM));
        }

        return bodyView;
    }

    /**
     * Marks the answer as changed before telling the form, so the listener already sees a VALID
     * state.
     */
    protected void notifyResultChangedListeners() {
        this.hasChanged = true;

        if (resultChangedListener != null) {
            resultChangedListener.onResultChanged(this);
        }
    }

    @Override
    public void setBpFormResultChangedListener(BpQuestionBodyResultChangedListener listener) {
        this.resultChangedListener = listener;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // A skipped step stores null; otherwise the result is the calendar's epoch millis, date
        // included.
        if (skipped) {
            result.setResult(null);
        } else {
            result.setResult(calendar.getTimeInMillis());
        }
        return result;
    }

    @Override public BodyAnswer getBodyAnswerState() {
        // A result restored in the constructor still reads INVALID until a picker changes again.
        if (hasChanged) {
            return BodyAnswer.VALID;
        } else {
            return BodyAnswer.INVALID;
        }
    }
}
