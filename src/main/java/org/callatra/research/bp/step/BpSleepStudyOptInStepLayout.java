/*
 * Presents a yes/no choice to join a sleep study and records the answer. Choosing yes assigns one
 * of two orderings by whether the current minute is even. The answer and any group are nested
 * under this step's result and persisted in BpPrefs. After this step, the nested Step's
 * nextStepIdentifier continues normally on yes. On no, it clears any intervention answer and jumps
 * to the intervention opt-in form, whose skip rule only skips it when the sleep study was joined.
 */
package org.callatra.research.bp.step;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.R;
import org.callatra.research.bp.utils.BpStepResultHelper;
import org.callatra.research.cognition.CognitiveTaskFactory;

public class BpSleepStudyOptInStepLayout extends BpInstructionStepLayout {

  public BpSleepStudyOptInStepLayout(Context context) {
    super(context);
  }

  public BpSleepStudyOptInStepLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BpSleepStudyOptInStepLayout(Context context, AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP) public BpSleepStudyOptInStepLayout(Context context,
      AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Uses the same two-button arrangement as the intervention opt-in, but the next button is
   * labelled plainly "no".
   */
  @Override public void refreshStep() {
    super.refreshStep();
    topButton.setVisibility(VISIBLE);
    topButton.setOnClickListener(this::yesClicked);
    nextButton.setText(getContext().getResources().getText(R.string.bp_no));
    nextButton.setOnClickListener(this::noClicked);
    RelativeLayout.LayoutParams tcParams = (RelativeLayout.LayoutParams) textContainer.getLayoutParams();
    tcParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    textContainer.setLayoutParams(tcParams);
  }

  public void yesClicked(View v) {
    // Disables the "no" button before saving, so that it cannot also produce a result after "yes".
    nextButton.setEnabled(false);
    StepResult result = new StepResult<Boolean>((org.researchstack.backbone.step.Step)step);
    StepResult<Boolean> booleanStepResult = new StepResult<>(
        new org.researchstack.backbone.step.Step("sleepStudyOptIn"));
    booleanStepResult.setResult(Boolean.TRUE);
    result.setResultForIdentifier("sleepStudyOptIn", booleanStepResult);
    DateTime currentDate = DateTime.now();
    // Even minutes give SLEEP_A_B and odd minutes give SLEEP_B_A. For example, minute 14 gives A_B
    // and minute 37 gives B_A.
    boolean sleepAFirst = (currentDate.getMinuteOfHour() % 2) == 0;
    CognitiveTaskFactory.SleepStudyTaskGroup group;
    if (sleepAFirst) {
      group = CognitiveTaskFactory.SleepStudyTaskGroup.SLEEP_A_B;
    } else {
      group = CognitiveTaskFactory.SleepStudyTaskGroup.SLEEP_B_A;
    }
    String groupName = group.toString();
    LogExt.d(BpSleepStudyOptInStepLayout.class, "Assigned group " + groupName);
    StepResult<String> sleepStudyGroupResult = new StepResult<>(new org.researchstack.backbone.step.Step("sleepStudyGroup"));
    sleepStudyGroupResult.setResult(group.toString());
    result.setResultForIdentifier("sleepStudyGroup", sleepStudyGroupResult);
    // The group name and opt-in are persisted alongside the result, so later code can read them
    // from BpPrefs.
    BpPrefs.getInstance().setUsersSleepStudyGroup(group.toString());
    BpPrefs.getInstance().setUsersSleepStudyOptInStatus(true);
    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
  }
  public void noClicked(View v) {
    nextButton.setEnabled(false);
    StepResult result = new StepResult<Boolean>((org.researchstack.backbone.step.Step)step);
    StepResult<Boolean> booleanStepResult = new StepResult<>(
            new org.researchstack.backbone.step.Step("sleepStudyOptIn"));
    booleanStepResult.setResult(Boolean.FALSE);
    result.setResultForIdentifier("sleepStudyOptIn", booleanStepResult);
    // Records only the false answer. The stored sleep-study group is left as it was.
    BpPrefs.getInstance().setUsersSleepStudyOptInStatus(false);
    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
  }

  /**
   * Left empty because navigation happens only through yesClicked and noClicked.
   */
  @Override public void goForwardClicked(View view) { // Do nothing
  }

  public static class SurveyItem extends BpInstructionSurveyItem {
    @SerializedName("buttonText2")
    public String buttonText2;

  }

  public static class Step extends BpInstructionStep {

    public String buttonText2;

    /**
     * The intervention Step writes its forced false sleep-study answer under this identifier.
     */
    public static String formStepIdentifier = "sleepStudyOptInForm";

    public Step() {}

    public Step(String identifier, String title, String text) {
      super(identifier, title, text);
    }

    @Override
    public Class getStepLayoutClass() {
      return BpSleepStudyOptInStepLayout.class;
    }

    /**
     * Opting in returns null, so no jump is requested. Any other answer, including none, first
     * clears the intervention state and then jumps to the intervention opt-in form.
     */
    @Override public String nextStepIdentifier(TaskResult result,
        List<TaskResult> conditionalRules) {
      Boolean optedIn = StepResultHelper.findBooleanResult("sleepStudyOptIn", result);
      if (optedIn != null && optedIn) {
        return null;
      } else {
        // Removes any earlier intervention answer and resets the prefs flag, so an old yes does
        // not remain when the user returns to that form.
        BpStepResultHelper.removeResultFromParentStepResult("interventionOptIn", result);
        BpPrefs.getInstance().setUsersInterventionOptInStatus(false);
        return BpInterventionOptInStepLayout.Step.formStepIdentifier;
      }
    }

  }
}
