/*
 * Shows the health profile as a list of tappable rows and lets the user edit one field at a time
 * through a one-step survey task. Once the shared profile manager has finished initializing,
 * refreshContent rebuilds the rows from HEALTH_PROFILE_MAP. A row tap cuts the matching form step
 * out of the background survey, prefills it from the stored profile result and launches it.
 * onActivityResult copies the edited answers back into the manager and redraws the rows. The
 * manager is saved when the user leaves by either back path.
 */
package org.callatra.research.bp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.task.OrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.utils.StepResultHelper;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpProfileManager;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.research.bp.step.BpFormStep;

public class BpEditProfileActivity extends Activity {

    /**
     * Maps each profile key to the name of the string resource used as its row title. ImmutableMap
     * keeps insertion order, so rows appear as sex, height, weight, ethnicity. The keys also serve
     * as profile field identifiers and, with a Form suffix added, as step identifiers in the
     * background survey.
     */
    static final Map<String, String> HEALTH_PROFILE_MAP = ImmutableMap.<String, String>builder()
            .put("sex", "rsb_gender")
            .put("height", "bp_height")
            .put("weight", "bp_weight")
            .put("ethnicity", "bp_race")
            .build();

    /**
     * Request code that links the edit task launched in onSettingsRowClicked to its result in
     * onActivityResult.
     */
    public static final int EDIT_PROFILE_TASK = 1501;

    protected BpTaskFactory taskFactory = new BpTaskFactory();
    protected LinearLayout contentContainer;

    protected ImageButton backButton;
    protected TextView toolbarTitle;
    protected BpProfileManager profileManager;
    /**
     * Result identifiers for the row being edited. It is rebuilt on each row tap and read back in
     * onActivityResult, and it stays null until the first tap.
     */
    private List<String> currentlyEditingProfileFields = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextUtils.adjustFontScale(getResources().getConfiguration(), this, 1.3f);
        super.setContentView(R.layout.bp_activity_edit_profile);

        backButton = (ImageButton) findViewById(R.id.bp_button_back);
        backButton.setOnClickListener(this::onBackButtonClicked);

        toolbarTitle = (TextView) findViewById(R.id.bp_edit_profile_toolbar_title);
        toolbarTitle.setText(R.string.bp_profile);

        contentContainer = (LinearLayout) findViewById(R.id.bp_edit_profile_container);

        // The cast picks the profile-manager overload of this listener method. Until the callback
        // runs, profileManager stays null and no rows are drawn, which is why the save and click
        // paths check for null.
        BpDataProvider.getInstance()
                .waitForManagerInitialization((BpDataProvider.ProfileManagerInitializationListener) profileManager -> {
                    this.profileManager = profileManager;

                    this.refreshContent();
                });
    }

    @Override
    public void onBackPressed() {
        // Persists fields changed through onActivityResult before the activity closes.
        if (profileManager != null) {
            profileManager.save(this);
        }
        super.onBackPressed();
    }

    protected void onBackButtonClicked(View view) {
        if (profileManager != null) {
            profileManager.save(this);
        }
        this.finish();
    }

    protected void refreshContent() {
        // Clearing first lets this run after every edit without stacking duplicate sections.
        contentContainer.removeAllViews();
        createSections(
                R.drawable.bp_ic_profile_health, R.string.bp_health_profile, HEALTH_PROFILE_MAP);
    }

    /**
     * A null return means the field has no value yet, and createSections then shows only the
     * title.
     */
    protected String getContentForSettingsRow(String profileKey) {
        return BpProfileFragment.profileFieldValue(this, profileManager, null, profileKey);
    }

    protected void onSettingsRowClicked(String profileKey) {
        // A tap can arrive before the manager callback registered in onCreate has run.
        if (this.profileManager == null) {
            showProfileError();
            return;
        }

        // here we get our OrderedTask for editing from the taskFactory
        Task backgroundSurveyTask = taskFactory.createTask(this, "background_survey");
        if (!(backgroundSurveyTask instanceof OrderedTask)) {
            throw new IllegalStateException("Task must be an OrderedTask to split up");
        }

        OrderedTask profileSurveyTask = (OrderedTask) backgroundSurveyTask;
        List<Step> profileSteps = new ArrayList<>();

        // A fresh list is built on each tap. For key "height" it becomes [heightInputType,
        // height], with the unit choice first and then the value. Other keys, such as "sex", give
        // just [sex].
        this.currentlyEditingProfileFields = new ArrayList<String>();

        if (profileKey.equals("weight")) {
            currentlyEditingProfileFields.add("weightInputType");
        } else if (profileKey.equals("height")) {
            currentlyEditingProfileFields.add("heightInputType");
        }

        currentlyEditingProfileFields.add(profileKey);

        // Keeps the survey step whose identifier is the key plus Form, for example heightForm.
        // Later code uses only the first match and expects one to exist.
        for (Step step : profileSurveyTask.getSteps()) {
            if (step.getIdentifier()
                    .equals(profileKey + "Form")) {
                profileSteps.add(step);
            }
        }

        TaskResult existingTaskResult = null;
        // Prefilling needs a stored profile result and a form step. Otherwise existingTaskResult
        // stays null and the task gets no prior answers.
        if (profileManager.getProfileTaskResult() != null && profileSteps.get(0) instanceof FormStep) {
            FormStep profileStep = (FormStep) profileSteps.get(0);
            // The prefilled result reuses the stored profile result's identifier.
            existingTaskResult = new TaskResult(profileManager
                    .getProfileTaskResult()
                    .getIdentifier());

            StepResult<StepResult> stepResult = new StepResult<>(profileStep);

            if (profileKey.equals("height") || profileKey.equals("weight")) {
                // for the measurement rows, the input type and the value are added to the
                // inner QuestionStep underneath the enclosing FormStep
                QuestionStep internalQuestionStep = ((QuestionStep) profileStep
                        .getFormSteps()
                        .get(0));
                if (internalQuestionStep != null) {
                    StepResult<StepResult> stringInputTypeStepResult = new StepResult<>(internalQuestionStep);
                    for (String stepIdentifer : this.currentlyEditingProfileFields) {
                        stringInputTypeStepResult.setResultForIdentifier(stepIdentifer,
                                org.researchstack.backbone.utils.StepResultHelper.findStepResult(
                                        profileManager.getProfileTaskResult(), stepIdentifer));
                    }
                    // Nesting under the question step's identifier mirrors the
                    // FormStep-over-QuestionStep shape of the measurement forms.
                    stepResult.setResultForIdentifier(stringInputTypeStepResult.getIdentifier(), stringInputTypeStepResult);
                }
            } else {
                // Other forms hold their answers directly. Fields with no stored answer are left
                // out of the prefilled result.
                for (String stepIdentifier : this.currentlyEditingProfileFields) {
                    StepResult originalStepResult = org.researchstack.backbone.utils.StepResultHelper
                            .findStepResult(this.profileManager.getProfileTaskResult(), stepIdentifier);
                    if (originalStepResult != null) {
                        stepResult.setResultForIdentifier(stepIdentifier, originalStepResult);
                    }
                }
            }

            existingTaskResult.setStepResultForStepIdentifier(profileStep.getIdentifier(), stepResult);
        }

        // Show only a save button, without back or skip buttons
        if (profileSteps.get(0) instanceof BpFormStep) {
            BpFormStep profileStep = (BpFormStep) profileSteps.get(0);
            profileStep.hideBackButton = true;
            profileStep.setSkipTitle(null);
            profileStep.setOptional(false);
            profileStep.buttonTitle = getString(R.string.bp_save);
        }

        // Wraps the single step in its own task named after that step, for example heightForm, so
        // the task holds nothing but the chosen form.
        OrderedTask profileTask = new NavigableOrderedTask(profileSteps.get(0)
                .getIdentifier(), profileSteps);

        Intent intent = IntentFactory.INSTANCE.newTaskIntent(this, BpSingleStepViewTaskActivity.class,
                profileTask, existingTaskResult);

        startActivityForResult(intent, BpEditProfileActivity.EDIT_PROFILE_TASK);
    }

    protected void showProfileError() {
        new AlertDialog.Builder(this)
                .setMessage("We're sorry, we could not sync your profile, please try again later.")
                .setPositiveButton("Okay", null)
                .create()
                .show();
    }

    protected void createSections(@DrawableRes int headerIconResId, @StringRes int titleStringResId,
            Map<String, String> resourceMap) {
        // Builds one section in this order: a spacer, a header with icon and title, then one
        // indented row per map entry. Each is appended to contentContainer.
        View header = getLayoutInflater().inflate(R.layout.bp_view_settings_header, null);
        ((ImageView) header.findViewById(R.id.bp_settings_header_image)).setImageResource(
                headerIconResId);
        ((TextView) header.findViewById(R.id.bp_settings_header_title)).setText(titleStringResId);

        // Add margin between sections
        int margin = getResources().getDimensionPixelOffset(R.dimen.bp_margin_medium);
        View view = new Space(this);
        LinearLayout.LayoutParams spaceLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                margin);
        contentContainer.addView(view, spaceLayoutParam);

        // The header and every row share this minimum height, so each stays a usable touch target.
        int minimumTouchSize = getResources().getDimensionPixelOffset(R.dimen.bp_settings_row_height);

        header.setMinimumHeight(minimumTouchSize);
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentContainer.addView(header, headerLayoutParams);

        for (String key : resourceMap.keySet()) {
            View row = getLayoutInflater().inflate(R.layout.bp_view_settings_row, null);

            TextView title = (TextView) row.findViewById(R.id.bp_settings_row_text);
            TextView content = (TextView) row.findViewById(R.id.bp_settings_row_value);
            // The map value is a resource name resolved at run time against this package's string
            // resources, so each name must exist there.
            int stringId = getResources().getIdentifier(resourceMap.get(key), "string", getPackageName());
            String titleString = getString(stringId);
            String contentString = getContentForSettingsRow(key);

            // With no value, the title text moves into the value view and the title view is
            // hidden, so the row shows a single line.
            if (contentString == null) {
                content.setText(titleString);
                title.setVisibility(View.GONE);
            } else {
                title.setText(titleString);
                content.setText(contentString);
            }

            // Each listener captures its own key, so a tap edits the field of that row.
            row.setOnClickListener((view1) -> BpEditProfileActivity.this.onSettingsRowClicked(key));

            int leftMargin = getResources().getDimensionPixelOffset(R.dimen.bp_settings_row_left_margin);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(leftMargin, 0, 0, 0);
            row.setMinimumHeight(minimumTouchSize);
            contentContainer.addView(row, layoutParams);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled tasks and other request codes go to the superclass untouched.
        if (resultCode == RESULT_OK && requestCode == EDIT_PROFILE_TASK) {
            TaskResult result = (TaskResult) data
                    .getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
            // Only the fields listed for the tapped row are written back. After a height edit, for
            // example, both heightInputType and height are copied, while a field missing from the
            // result leaves its stored value as it was.
            for (String key : this.currentlyEditingProfileFields) {
                StepResult stepResult = org.researchstack.backbone.utils.StepResultHelper.findStepResult(result, key);

                if (stepResult != null) {
                    profileManager.setProfileField(key, stepResult.getResult());
                }
            }

            // Redraws the rows so the new values appear. Saving waits until the user leaves the
            // screen.
            this.refreshContent();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
