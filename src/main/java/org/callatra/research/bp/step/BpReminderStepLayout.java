/*
 * Prefills a reminder form from the saved settings for one reminder type, then writes the user's
 * choices back and reschedules reminders when the form completes. initialize must run first: it
 * binds the Step, resolves reminderType and seeds the three known answers before the base form is
 * built. It also marks the screen's start time, and onComplete marks its end. The nested Step
 * carries the image name, toolbar flag, reminder type and neverSkip flag, and skips itself once a
 * reminder of its type has been set.
 */
package org.callatra.research.bp.step;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.utils.ResUtils;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.R;
import org.callatra.research.bp.reminder.BpReminderManager;
import org.callatra.research.bp.toolbar.BpTaskBehindToolbarManipulator;
import org.callatra.research.bp.toolbar.BpTaskHideToolbarManipulator;

/**
 * BpReminderStepLayout is a specialized implementation of BpFormStepLayout that fills in the
 * reminder frequency, time and checkbox results from the saved reminder settings, as well as
 * displaying an optional image at the top of the layout. If an image is not set, then the space
 * is NOT used. (Only padding is used)
 * <p>
 * When setting up your BpReminderStepLayout.Step, add its QuestionSteps via
 * {@link Step#Step(String, String, String, List)}, and any additional
 * attributes you'd like set and then your step is ready to go.
 */
public class BpReminderStepLayout extends BpFormStepLayout implements BpTaskHideToolbarManipulator,
        BpTaskBehindToolbarManipulator {

    /**
     * These must match the identifiers of the form's QuestionSteps. initialize prefills only these
     * three, and onComplete reads all three, so the form is expected to contain each.
     */
    public static final String REMINDER_FREQ_RESULT_ID = "reminderFrequency";
    public static final String REMINDER_TIME_RESULT_ID = "reminderTime";
    public static final String REMINDER_CHECKBOX_RESULT_ID = "reminderCheckbox";

    private static final String LOG_TAG = BpReminderStepLayout.class.getCanonicalName();

    /**
     * Resolved in initialize from the Step's reminder type string, and used for every
     * BpReminderManager read and write.
     */
    protected BpReminderManager.Type reminderType;
    protected ImageView imageView;
    /**
     * Set by validateAndSetBpReminderStep at the start of initialize, before super.initialize, so
     * later callbacks can use it.
     */
    protected BpReminderStepLayout.Step bpReminderStep;


    //region Constructors

    public BpReminderStepLayout(Context context)
    {
        super(context);
    }

    public BpReminderStepLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BpReminderStepLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BpReminderStepLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //endregion

    //region StepLayout

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result)
    {
        // Must come first, because reminderType and the prefill loop below both read
        // bpReminderStep.
        validateAndSetBpReminderStep(step);

        reminderType = BpReminderManager.Type.fromString(bpReminderStep.getReminderType());

        // A null incoming result is replaced so the prefilled answers have a parent to attach to.
        if (result == null) {
            result = new StepResult(bpReminderStep);
        }
        // Each question gets a fresh result that replaces any passed-in answer with the same
        // identifier. A question with any other identifier gets a result with nothing set.
        for (QuestionStep qs : bpReminderStep.getFormSteps()) {
            StepResult tempResult = new StepResult(qs);
            if (qs.getIdentifier().equals(REMINDER_FREQ_RESULT_ID)) {
                // With no saved frequency, the form offers EVERYDAY.
                if (BpReminderManager.getReminderFrequency(reminderType) == null) {
                    tempResult.setResult(BpReminderManager.Frequency.EVERYDAY.value());
                } else {
                    tempResult.setResult(BpReminderManager.getReminderFrequency(reminderType).value());
                }
            } else if (qs.getIdentifier().equals(REMINDER_TIME_RESULT_ID)) {
                tempResult.setResult(BpReminderManager.getReminderTime(reminderType));
            } else if (qs.getIdentifier().equals(REMINDER_CHECKBOX_RESULT_ID)) {
                // The checkbox is unchecked only when the saved frequency is exactly OFF. With no
                // saved frequency, null is not OFF, so it starts checked.
                if (BpReminderManager.getReminderFrequency(reminderType) == BpReminderManager.Frequency.OFF) {
                    tempResult.setResult(new Boolean(false));
                } else {
                    tempResult.setResult(new Boolean(true));
                }
            }
            result.setResultForIdentifier(qs.getIdentifier(), tempResult);
        }

        // The start time is stamped here; onComplete stamps the matching end time.
        BpReminderManager.setReminderScreenStartTime();
        super.initialize(step, result);
    }

    //endregion

    @Override
    public void setupViews() {
        super.setupViews();
        int padding = getResources().getDimensionPixelOffset(R.dimen.bp_margin_small);
        // Zero bottom padding keeps the text close to the form below it.
        textContainer.setPadding(padding, padding, padding, 0);
    }

    protected void validateAndSetBpReminderStep(org.researchstack.backbone.step.Step step)
    {
        // Fails fast on any other step type, because the prefill and onComplete depend on the
        // Step's fields.
        if (!(step instanceof Step))
        {
            throw new IllegalStateException("BpReminderStepLayout only works with BpReminderStep");
        }
        bpReminderStep = (Step) step;
    }

    @Override
    public void onComplete()
    {
        BpReminderManager.Frequency freq;
        Log.d(LOG_TAG, "onComplete()");
        // An unchecked box saves OFF whatever frequency was chosen. For example, checkbox false
        // with frequency "everyday" still stores OFF. A checked box parses the chosen frequency
        // string.
        if (!(Boolean)stepResult.getResultForIdentifier(REMINDER_CHECKBOX_RESULT_ID).getResult()) {
            freq = BpReminderManager.Frequency.OFF;
        } else {
            freq = BpReminderManager.Frequency.fromString(
                    (String) stepResult.getResultForIdentifier(REMINDER_FREQ_RESULT_ID).getResult());
        }

        Log.d(LOG_TAG, "Reminder Frequency: " + freq.value());

        // The frequency and time are saved before rescheduleReminders, so rescheduling works from
        // the new values.
        BpReminderManager.setReminderFrequency(freq, reminderType);
        BpReminderManager.setReminderScreenEndTime();
        BpReminderManager.setReminderTime((String) stepResult.getResultForIdentifier(REMINDER_TIME_RESULT_ID)
                .getResult(), reminderType);
        BpReminderManager.rescheduleReminders(getContext());

        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, bpReminderStep, stepResult);
    }

    @Override
    protected void initStepLayout(FormStep step)
    {
        super.initStepLayout(step);

        imageView = (ImageView) findViewById(R.id.bp_image_view);
        // Uses bpReminderStep, which initialize assigns before handing over to super.
        refreshImage(bpReminderStep.getImage());
    }

    @Override
    public int getContentResourceId()
    {
        // This layout must contain bp_image_view for initStepLayout's lookup.
        return R.layout.bp_step_layout_reminder;
    }

    @Override
    protected void onSkipButtonClicked(View v) {
        // Hides the keyboard before the base skip handling, so it does not stay open after the
        // step leaves.
        Log.d(LOG_TAG, "onSkipButtonClicked()");
        hideKeyboard();
        super.onSkipClicked();
    }

    protected void refreshImage(String imageName)
    {
        // A null name hides the image, so no space is used. A name that resolves to no drawable
        // (id 0) leaves the view's visibility unchanged.
        if (imageName != null) {
            int imageResId = ResUtils.getDrawableResourceId(getContext(), imageName);
            if (imageResId != 0) {
                imageView.setImageResource(imageResId);
                imageView.setVisibility(View.VISIBLE);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean bpToolbarHide() {
        // Reads the Step's private flag directly, which Java allows inside the enclosing class.
        return bpReminderStep.hideToolbar;
    }

    @Override
    public boolean bpToolbarStepLayoutBehind() {
        return true;
    }

    /**
     * Carries the reminder-specific settings, and serves as the navigation skip rule for this
     * screen.
     */
    public static class Step extends BpFormStep implements NavigableOrderedTask.NavigationSkipRule {

        private String image;
        private boolean hideToolbar;
        private String reminderType;
        /**
         * When true, shouldSkipStep always returns false and the screen is shown even after a
         * reminder exists.
         */
        private boolean neverSkip;

        public Step() {
        }

        public Step(String identifier, String title, String text) {
            super(identifier, title, text);
        }

        public Step(String identifier, String title, String text, List<QuestionStep> formSteps)
        {
            super(identifier, title, text, formSteps);
        }

        public void setNeverSkip(boolean neverSkip) {
            this.neverSkip = neverSkip;
        }

        public boolean getNeverSkip() {
            return this.neverSkip;
        }

        public void setHideToolbar(boolean hideToolbar) {
            this.hideToolbar = hideToolbar;
        }

        public boolean getHideToolbar() {
            return this.hideToolbar;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getImage() {
            return this.image;
        }

        public void setReminderType(String reminderTypeString) {
            this.reminderType = reminderTypeString;
        }

        public String getReminderType() {
            return this.reminderType;
        }

        @Override
        public Class getStepLayoutClass()
        {
            return BpReminderStepLayout.class;
        }

        @Override
        public boolean shouldSkipStep(TaskResult result,
                                      List<TaskResult> conditionalRules)
        {
            // Skip once the reminder has been set, unless the step should never be skipped
            if (neverSkip) {
                return false;
            }
            // The reminder type string is parsed again on each evaluation, so the check follows
            // whatever setReminderType last stored.
            return BpPrefs.getInstance().hasReminderBeenSet(BpReminderManager.Type.fromString(this.reminderType));
        }
    }
}
