/*
 * Presents a yes/no choice to join an intervention study and records the answer. Choosing yes
 * picks one of six intervention groups from the current minute of the hour. The answer and any
 * group are nested under this step's result and also persisted in BpPrefs. The nested Step's skip
 * rule works with BpSleepStudyOptInStepLayout so that at most one of the two studies is joined.
 * When this step is skipped, the skip rule records a false intervention answer. When it is shown,
 * the skip rule records a false sleep-study answer.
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
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.R;
import org.callatra.research.cognition.CognitiveTaskFactory;

public class BpInterventionOptInStepLayout extends BpInstructionStepLayout {

  public BpInterventionOptInStepLayout(Context context) {
    super(context);
  }

  public BpInterventionOptInStepLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BpInterventionOptInStepLayout(Context context, AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP) public BpInterventionOptInStepLayout(Context context,
      AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Turns the instruction layout into a two-button choice: the top button becomes "yes" and the
   * next button is relabelled "no thanks". The text container is then pinned to the top of the
   * parent.
   */
  @Override public void refreshStep() {
    super.refreshStep();
    topButton.setVisibility(VISIBLE);
    // The two buttons go straight to their own handlers, so the inherited forward action is not
    // used; goForwardClicked below is left empty for that reason.
    topButton.setOnClickListener(this::yesClicked);
    nextButton.setText(getContext().getResources().getText(R.string.bp_no_thanks));
    nextButton.setOnClickListener(this::noClicked);
    RelativeLayout.LayoutParams tcParams = (RelativeLayout.LayoutParams) textContainer.getLayoutParams();
    tcParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    textContainer.setLayoutParams(tcParams);
  }

  public void yesClicked(View v) {
    // Disables the "no" button before saving, so that it cannot also produce a result after "yes".
    nextButton.setEnabled(false);
    // The parent result is keyed to this step, and answers are nested under it by identifier
    // ("interventionOptIn", and for yes also "interventionGroup"). Readers such as
    // StepResultHelper.findBooleanResult look them up by those identifiers.
    StepResult result = new StepResult<Boolean>((org.researchstack.backbone.step.Step)step);
    StepResult<Boolean> booleanStepResult = new StepResult<>(
        new org.researchstack.backbone.step.Step("interventionOptIn"));
    booleanStepResult.setResult(Boolean.TRUE);
    result.setResultForIdentifier("interventionOptIn", booleanStepResult);
    // The group is assigned from the current minute of the hour
    int currentMinute = DateTime.now().getMinuteOfHour();
    CognitiveTaskFactory.InterventionTaskGroup group;
    // The hour is split into six 10-minute buckets. For example, minute 7 gives BREATHING_A_B,
    // minute 25 gives MENTAL_A_B, and minute 55 falls to the final else and gives HYBRID_B_A.
    if (currentMinute < 10) {
      group = CognitiveTaskFactory.InterventionTaskGroup.BREATHING_A_B;
    } else if (currentMinute < 20) {
      group = CognitiveTaskFactory.InterventionTaskGroup.BREATHING_B_A;
    } else if (currentMinute < 30) {
      group = CognitiveTaskFactory.InterventionTaskGroup.MENTAL_A_B;
    }  else if (currentMinute < 40) {
      group = CognitiveTaskFactory.InterventionTaskGroup.MENTAL_B_A;
    } else if (currentMinute < 50) {
      group = CognitiveTaskFactory.InterventionTaskGroup.HYBRID_A_B;
    } else {
      group = CognitiveTaskFactory.InterventionTaskGroup.HYBRID_B_A;
    }
    StepResult<String> interventionGroupResult = new StepResult<>(new org.researchstack.backbone.step.Step("interventionGroup"));
    // The group is stored as the enum's toString in both the step result and BpPrefs, so both hold
    // the same name.
    interventionGroupResult.setResult(group.toString());
    result.setResultForIdentifier("interventionGroup", interventionGroupResult);
    BpPrefs.getInstance().setUsersInterventionGroup(group.toString());
    BpPrefs.getInstance().setUsersInterventionOptInStatus(true);
    // Saves and advances in one call. Prefs are written before this, so later steps that read
    // BpPrefs already see the new status.
    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
  }
  public void noClicked(View v) {
    nextButton.setEnabled(false);
    // Records only the false answer with no group. The previously stored intervention group in
    // BpPrefs is not touched here.
    StepResult result = new StepResult<Boolean>((org.researchstack.backbone.step.Step)step);
    StepResult<Boolean> booleanStepResult = new StepResult<>(
            new org.researchstack.backbone.step.Step("interventionOptIn"));
    booleanStepResult.setResult(Boolean.FALSE);
    result.setResultForIdentifier("interventionOptIn", booleanStepResult);
    BpPrefs.getInstance().setUsersInterventionOptInStatus(false);
    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
  }

  /**
   * Left empty because navigation happens only through yesClicked and noClicked.
   */
  @Override public void goForwardClicked(View view) { // Do nothing
  }

  /**
   * Adds the JSON field "buttonText2" to the instruction survey item.
   */
  public static class SurveyItem extends BpInstructionSurveyItem {
    @SerializedName("buttonText2")
    public String buttonText2;

  }

  public static class Step extends BpInstructionStep implements NavigableOrderedTask.NavigationSkipRule {

    public String buttonText2;

    /**
     * BpSleepStudyOptInStepLayout.Step returns this identifier as its jump target when the user
     * declines the sleep study.
     */
    public static String formStepIdentifier = "interventionOptInForm";

    public Step() {}

    public Step(String identifier, String title, String text) {
      super(identifier, title, text);
    }

    @Override
    public Class getStepLayoutClass() {
      return BpInterventionOptInStepLayout.class;
    }

    @Override
    public boolean shouldSkipStep(TaskResult result, List<TaskResult> conditionalRules) {
      Boolean optedInToSleepStudy = StepResultHelper.findBooleanResult("sleepStudyOptIn", result);
      if (optedInToSleepStudy!= null && optedInToSleepStudy) {
        // When skipped, no view ever saves a result, so a false answer is written here under this
        // step's own identifier, and the intervention prefs are reset to not joined with no group.
        StepResult parentResult = new StepResult<>(this);
        StepResult<Boolean> booleanStepResult = new StepResult<>(
            new org.researchstack.backbone.step.Step("interventionOptIn"));
        booleanStepResult.setResult(false);
        parentResult.setResultForIdentifier("interventionOptIn", booleanStepResult);
        result.setStepResultForStepIdentifier(this.getIdentifier(), parentResult);
        BpPrefs.getInstance().setUsersInterventionOptInStatus(false);
        BpPrefs.getInstance().setUsersInterventionGroup(null);
        return true;
      } else {
        // When shown, a false sleep-study answer is stored under the sleep-study form's
        // identifier, together with a null sleep-study group in prefs. A missing or false
        // sleepStudyOptIn therefore ends up as an explicit false.
        StepResult parentResult = new StepResult<>(
            new org.researchstack.backbone.step.Step(BpSleepStudyOptInStepLayout.Step.formStepIdentifier));
        StepResult<Boolean> booleanStepResult = new StepResult<>(
            new org.researchstack.backbone.step.Step("sleepStudyOptIn"));
        booleanStepResult.setResult(false);
        parentResult.setResultForIdentifier("sleepStudyOptIn", booleanStepResult);
        result.setStepResultForStepIdentifier(BpSleepStudyOptInStepLayout.Step.formStepIdentifier, parentResult);
        BpPrefs.getInstance().setUsersSleepStudyOptInStatus(false);
        BpPrefs.getInstance().setUsersSleepStudyGroup(null);

        return false;
      }
    }

  }
}
