/*
 * Validates a manually entered blood pressure cuff reading before the form step may complete, and
 * pre-fills its sliders from a wireless cuff reading when one arrives. The step must first be cast
 * to the nested Step type, whose optional differenceMin sets the smallest allowed gap between
 * systolic and diastolic values. When the task result is delivered, taskResult moves the systolic,
 * diastolic and heart-rate sliders to the received values and sets viaWireless. On completion, a
 * valid reading is saved with a timestamp and, if it came wirelessly, a wireless marker. An
 * invalid reading shows a dialog and keeps the user on the step.
 */
package org.callatra.research.bp.step;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.ui.step.layout.FormStepLayout;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.research.bp.R;
import org.callatra.research.bp.seekbar.BpSeekBar;
import org.callatra.research.bp.step.body.BpIntegerSliderQuestionBody;

public class BpCuffMeasurementFormStepLayout extends BpFormStepLayout implements
        ViewTaskActivity.ResultListener {

  /**
   * Result identifier under which onComplete stores the completion time, as epoch milliseconds
   * converted to a double.
   */
  public static final String TIME_OF_CUFF_MEASUREMENT = "Timestamp_Ref";
  /**
   * Result identifier for a true flag that onComplete adds only when the values were filled from a
   * wireless reading.
   */
  public static final String WIRELESS_MEASUREMENT = "wireless_measurement";
  public static final String SBP_CUFF_MEASUREMENT = "sbp_cuff_measurement";
  public static final String DBP_CUFF_MEASUREMENT = "dbp_cuff_measurement";
  public static final String HR_CUFF_MEASUREMENT = "hr_cuff_measurement";
  /**
   * Boolean task result key that decides whether the pre-filled sliders stay editable; if it is
   * absent, the sliders are disabled.
   */
  public static final String BP_CUFF_ENABLE_SLIDERS = "bp_cuff_enable_sliders";

  /**
   * Holds the cast step from validateCuffMeasurementStep; onComplete reads differenceMin from it,
   * so it must be set before completion.
   */
  protected Step cuffMeasurementStep;
  /**
   * Set to true by taskResult once both pressures arrive as non-zero values; nothing shown here
   * resets it.
   */
  protected boolean viaWireless = false;
  /**
   * Remembered so that setupViews can apply the watch-only title and summary again if the views
   * are rebuilt after taskResult has set it.
   */
  protected boolean useCustomWatchOnlyMessaging = false;

  public BpCuffMeasurementFormStepLayout(Context context) {
    super(context);
  }

  public BpCuffMeasurementFormStepLayout(
      Context context,
      AttributeSet attrs) {
    super(context, attrs);
  }

  public BpCuffMeasurementFormStepLayout(
      Context context,
      AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public BpCuffMeasurementFormStepLayout(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
    // A step of the wrong type throws IllegalStateException here, before any layout setup runs.
    validateCuffMeasurementStep(step);
    // @IMPORTANT cannot call super until after step has been initialized
    super.initialize(step, result);
  }

  @Override
  protected void setupViews() {
    super.setupViews();
    if (useCustomWatchOnlyMessaging) {
      setCustomWatchOnlyMessaging();
    }
  }

  @Override
  public void onComplete() {
    // Check for the diff between DBP and SBP measurements
    Number sbpNumber = StepResultHelper.findNumberResult(
        "cuffvalue_sbp",
        stepResult);
    Number dbpNumber = StepResultHelper.findNumberResult(
        "cuffvalue_dbp",
        stepResult);

    // If either slider result is missing, the else branch logs and completes without validating
    // and without storing a timestamp.
    if (sbpNumber != null && dbpNumber != null) {
      int sbp = sbpNumber.intValue();
      int dbp = dbpNumber.intValue();

      String alertMessage = null;

      // A null differenceMin turns off the gap check. For example, with sbp 120, dbp 115 and
      // differenceMin 10, the gap of 5 is below 10, so the too-close message is chosen.
      if (cuffMeasurementStep.differenceMin != null) {
        int diff = sbp - dbp;
        int diffMin = cuffMeasurementStep.differenceMin.intValue();
        if (diff < diffMin) {
          alertMessage = getString(R.string.bp_error_diastolic_too_close_to_systolic);
        }
      }
      // This check runs second, so it replaces the too-close message. For example, with sbp 100
      // and dbp 110, the gap of -10 first sets too-close, and then this message wins.
      if (dbp > sbp) {
        alertMessage = getString(R.string.bp_error_diastolic_greater_than_systolic);
      }

      // Only a reading with no alert message gets a timestamp and completes; the timestamp is
      // taken at the moment Next is accepted.
      if (alertMessage == null) {
        // save the time of the measurement
        StepResult timeResult = new StepResult<>(new org.researchstack.backbone.step.Step(
            TIME_OF_CUFF_MEASUREMENT));
        timeResult.setResult((double) System.currentTimeMillis());
        stepResult.setResultForIdentifier(TIME_OF_CUFF_MEASUREMENT, timeResult);
        if (viaWireless) {
          StepResult wirelessMeasurementResult = new StepResult<>(new org.researchstack.backbone.step.Step(
              WIRELESS_MEASUREMENT));
          wirelessMeasurementResult.setResult(true);
          stepResult.setResultForIdentifier(WIRELESS_MEASUREMENT, wirelessMeasurementResult);
        }
        // Called last, so that the timestamp and wireless results are already in stepResult when
        // the parent saves it.
        super.onComplete();
      }
      else {
        // The dialog title shows the rejected reading as "sbp/dbp", e.g. "100/110".
        String measurementString = String.format("%s/%s",
            String.valueOf(sbpNumber.intValue()),
            String.valueOf(dbpNumber.intValue()));
        String title = String.format(getString(R.string.bp_invalid_measurement_title_s),
            measurementString);
        String message = String.format(getString(R.string.bp_suspicious_measurement_msg_s),
            alertMessage);
        // The OK button has no listener and super.onComplete is not called, so the user stays on
        // this step to adjust the sliders.
        new AlertDialog.Builder(getContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.rsb_BUTTON_OK, null)
            .create()
            .show();
      }
    }
    else {
      LogExt.e(BpCuffMeasurementFormStepLayout.class,
          "These should not be null, were the step identifier for these changed?");
      super.onComplete();
    }
  }

  /**
   * Checks that the step is the nested Step type and stores it in cuffMeasurementStep.
   */
  protected void validateCuffMeasurementStep(org.researchstack.backbone.step.Step step) {
    if (!(step instanceof Step)) {
      throw new IllegalStateException("BpCuffMeasurementFormStepLayout only works with "
          + "BpCuffMeasurementFormStepLayout.Step");
    }
    this.cuffMeasurementStep = (Step)step;
  }

  /**
   * Method which is called when a task result is received. It takes in an activity from which the
   * task originated, and the task result itself.
   *
   * @param taskViewActivity The activity from which this task originated.
   * @param taskResult The received task result.
   */
  @Override
  public void taskResult(ViewTaskActivity taskViewActivity, TaskResult taskResult) {
    // SBP AND DBP from the wireless cuff measurement, if there is one
    Number sbpNumber = StepResultHelper.findNumberResult(
        SBP_CUFF_MEASUREMENT, taskResult);
    Number dbpNumber = StepResultHelper.findNumberResult(
        DBP_CUFF_MEASUREMENT, taskResult);

    // A missing number becomes 0, so a real zero and an absent value are handled the same way.
    int sbp = (sbpNumber != null) ? sbpNumber.intValue() : 0;
    int dbp = (dbpNumber != null) ? dbpNumber.intValue() : 0;

    // Sliders are touched only when both pressures are present; the watch-only check below runs
    // either way.
    if (sbp != 0 && dbp != 0) {
      Boolean enableSlidersBoolean = StepResultHelper.findBooleanResult(
          BP_CUFF_ENABLE_SLIDERS, taskResult);
      boolean enableSliders = (enableSlidersBoolean != null) ? enableSlidersBoolean.booleanValue() : false;
      viaWireless = true;
      BpSeekBar seekbar = (BpSeekBar) getFormStepData("cuffvalue_sbp").view
          .get().findViewById(R.id.seekbar);
      // Slider progress is measured from the slider's minimum, so the reading is shifted by the
      // first choice value. For example, sbp 130 with a minimum of 80 gives progress 50. The 80
      // and 50 are used only when no minimum can be read.
      int offset = getMinSliderValue("cuffvalue_sbp", 80);
      seekbar.setProgress(sbp - offset);
      seekbar.setStaticTickMarkCount(0);
      seekbar.setEnabled(enableSliders);

      seekbar = (BpSeekBar) getFormStepData("cuffvalue_dbp").view
          .get().findViewById(R.id.seekbar);
      offset = getMinSliderValue("cuffvalue_dbp", 50);
      seekbar.setProgress(dbp - offset);
      seekbar.setStaticTickMarkCount(0);
      seekbar.setEnabled(enableSliders);

      Number hrNumber = StepResultHelper.findNumberResult(HR_CUFF_MEASUREMENT, taskResult);
      int hr = (hrNumber != null) ? hrNumber.intValue() : 0;
      if (hr != 0) {
        seekbar = (BpSeekBar) getFormStepData("cuffvalue_hr").view
            .get().findViewById(R.id.seekbar);
        // The heart-rate offset is fixed at 20 rather than read from the slider's choices; for
        // example, hr 72 gives progress 52.
        offset = 20;
        seekbar.setProgress(hr - offset);
        seekbar.setStaticTickMarkCount(0);
        seekbar.setEnabled(enableSliders);
      }
    }

    // Watch-only devices without a cuff get custom messaging
    if (BpBaselineManager.isWatchOnlyDevice()
        && "None".equals(
        StepResultHelper.findStringResult(taskResult, "cuff_type"))) {
      // Show custom messaging
      useCustomWatchOnlyMessaging = true;
      // Applied at once here, and the flag set just above makes setupViews apply it again.
      setCustomWatchOnlyMessaging();
    }
  }

  /**
   * Shows the summary view and replaces the title and summary text with the watch-required
   * wording.
   */
  private void setCustomWatchOnlyMessaging() {

    formSummaryTextview.setVisibility(View.VISIBLE);
    formTitleTextview.setText(R.string.bp_watch_required_other_cuff_title);
    formSummaryTextview.setText(R.string.bp_watch_required_other_cuff_msg);
  }

  /**
   * Returns the Integer value of the first choice of the slider whose step identifier matches, or
   * defaultValue if the data list is null, no step matches, the format is not a
   * BpIntegerSliderQuestionBody.AnswerFormat, or the first value is not an Integer.
   */
  private int getMinSliderValue(String sliderFormIdentifier, int defaultValue) {
    if (sliderFormIdentifier == null || subQuestionStepData == null) {
      return defaultValue;
    }
    // A matching identifier with an unsuitable format does not end the search; the loop goes on
    // and falls through to defaultValue.
    for (FormStepLayout.FormStepData subStepData : subQuestionStepData) {
      if (subStepData.getStep() != null
          && subStepData.getStep().getIdentifier().equals(sliderFormIdentifier)) {
        if (subStepData.getStep().getAnswerFormat() != null
            && subStepData.getStep().getAnswerFormat() instanceof BpIntegerSliderQuestionBody.AnswerFormat) {
          BpIntegerSliderQuestionBody.AnswerFormat format = (BpIntegerSliderQuestionBody.AnswerFormat)subStepData.getStep()
              .getAnswerFormat();
          // the slider minimum is the value of the first choice
          if (format.getChoices() != null && format.getChoices().length > 0
              && format.getChoices()[0].getValue() instanceof Integer) {
            return ((Integer)format.getChoices()[0].getValue()).intValue();
          }
        }
      }
    }
    return defaultValue;
  }

  public static class Step extends BpFormStep {
    /**
     * Smallest allowed sbp minus dbp, in the same units as the sliders; null disables the check.
     */
    public Integer differenceMin;

    public Step() {
    }

    public Step(String identifier, String title, String text) {
      super(identifier, title, text);
    }

    public Step(String identifier, String title,
        String text, List<QuestionStep> questionSteps) {
      super(identifier, title, text, questionSteps);
    }

    @Override
    public Class getStepLayoutClass() {
      return BpCuffMeasurementFormStepLayout.class;
    }
  }

  public static class SurveyItem extends BpFormSurveyItem {
    /**
     * Filled from the JSON key "differenceMin" through Gson.
     */
    @SerializedName("differenceMin")
    public Integer differenceMin;
  }
}
