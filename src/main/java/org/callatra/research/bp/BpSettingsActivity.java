/*
 * Builds a settings screen as a vertical list of rows grouped under two headers, and sends row
 * taps to ResearchStack tasks, web documents or reminder editors. refreshSettingsContent rebuilds
 * the list from the two identifier arrays, asking getTitleForSettingsRow and
 * getContentForSettingsRow for each row's text. It is called again when a task returns, so changed
 * reminder values show. Tasks are started for a result with one of two request codes.
 * onActivityResult uses the code and the returned TaskResult identifier to pick the follow-up: a
 * data download, a feedback submission, or saving and rescheduling reminders.
 */
package org.callatra.research.bp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.researchstack.backbone.DataResponse;
import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.ViewWebDocumentActivity;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.bridge.researchstack.BpResourceManager;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.research.bp.reminder.BpReminderManager;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class BpSettingsActivity extends Activity {
    private static final String LOG_TAG = BpSettingsActivity.class.getCanonicalName();

    /**
     * Each identifier is also the name of a string resource, because getTitleForSettingsRow looks
     * the row title up by this name; the same value is the switch key in getContentForSettingsRow
     * and onSettingsRowClicked.
     */
    protected static final String CHECK_IN_REMINDERS_MORNING        = "bp_morning_reminders";
    protected static final String CHECK_IN_REMINDERS_AFTERNOON      = "bp_body_and_mind_reminders";
    protected static final String CHECK_IN_REMINDERS_NIGHT          = "bp_night_reminders";
    protected static final String CHECK_IN_REMINDERS_NOTIFICATIONS  = "bp_notifications";
    protected static final String DOWNLOAD_DATA                     = "bp_download_data";
    protected static final String FEEDBACK                          = "bp_feedback";
    protected static final String PRIVACY_POLICY                    = "bp_privacy_policy";
    protected static final String LICENSE_INFO                      = "bp_license_info";
    protected static final String COPYRIGHT_INFO                    = "bp_copyright_info";

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell general tasks,
     * whose TaskResult identifier selects the action, from reminder tasks, which refresh the list
     * after any result code.
     */
    public static final int SETTINGS_TASK = 1501;
    public static final int SETTINGS_REMINDERS_TASK = 1502;

    /**
     * Array order is the display order of the rows under each header.
     */
    static final String[] GENERAL_SETTINGS_CONTENT = { CHECK_IN_REMINDERS_MORNING,
            CHECK_IN_REMINDERS_AFTERNOON, CHECK_IN_REMINDERS_NIGHT, CHECK_IN_REMINDERS_NOTIFICATIONS };

    static final String[] ABOUT_THE_STUDY_CONTENT = {DOWNLOAD_DATA, FEEDBACK, PRIVACY_POLICY, LICENSE_INFO, COPYRIGHT_INFO };

    protected TextView toolbarTitle;
    protected ImageButton backButton;

    protected TextView versionText;

    protected LinearLayout contentContainer;

    protected ProgressDialog progressDialog;

    /**
     * Holds the download subscription so onDestroy can cancel it and its callbacks stop reaching
     * this activity's dialogs.
     */
    protected final CompositeSubscription compositeSubscription = new CompositeSubscription();

    /**
     * Builds the Task for each identifier string passed from onSettingsRowClicked,
     * startRemindersTask and startDownloadDataTask.
     */
    protected BpTaskFactory taskFactory = new BpTaskFactory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font scale is adjusted before the layout below is inflated.
        TextUtils.adjustFontScale(getResources().getConfiguration(), this, 1.3f);
        super.setContentView(R.layout.bp_activity_settings);

        backButton = (ImageButton)findViewById(R.id.bp_button_back);
        backButton.setOnClickListener(this::onBackButtonClicked);

        toolbarTitle = (TextView) findViewById(R.id.bp_settings_toolbar_title);
        toolbarTitle.setText(R.string.rsb_settings);

        versionText = (TextView) findViewById(R.id.bp_settings_version_text);
        contentContainer = (LinearLayout)findViewById(R.id.bp_settings_container);
        // Fills the container once here; later rebuilds come from onActivityResult.
        refreshSettingsContent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Close keyboard when view is initialized
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputManager != null && inputManager.isActive()) {
            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    protected void onBackButtonClicked(View sender) {
        this.finish();
    }

    protected void refreshSettingsContent() {
        // Clearing first lets this run repeatedly without duplicating headers and rows.
        contentContainer.removeAllViews();

        createSections(R.drawable.bp_ic_general_settings, R.string.bp_general_settings, GENERAL_SETTINGS_CONTENT);
        createSections(R.drawable.bp_ic_about_study, R.string.bp_about_the_study, ABOUT_THE_STUDY_CONTENT);

        refreshVersion();
    }

    protected void refreshVersion() {
        String version = String.format(Locale.US, "Version %s (%s)", "2.3.0",
                String.valueOf(148));
        this.versionText.setText(version);
        this.versionText.setOnClickListener(HIDE_LOGOUT ? null : this::showLogoutDialog);
    }

    private static final boolean HIDE_LOGOUT = true;
    private void showLogoutDialog(View view) {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure?")
                .setPositiveButton("Logout", (dialog, which) -> {
                    BpDataProvider.getInstance().signOut(BpSettingsActivity.this);
                    finish();
                    finish();
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Appends one section to contentContainer: a spacer of bp_margin_medium height, a header with
     * icon and title, then one row per identifier, each bp_settings_row_height tall. Views are
     * inflated with a null parent, so each addView supplies explicit LayoutParams for width and
     * height.
     */
    protected void createSections(@DrawableRes int iconRes, @StringRes int titleRes, String[] titleIdentifiers) {
        View view = getLayoutInflater().inflate(R.layout.bp_view_settings_header, null);

        ImageView icon = (ImageView) view.findViewById(R.id.bp_settings_header_image);
        icon.setImageResource(iconRes);
        TextView title = (TextView) view.findViewById(R.id.bp_settings_header_title);
        title.setText(titleRes);

        int marginTopBottom = getResources().getDimensionPixelOffset(R.dimen.bp_margin_medium);
        Space space = new Space(this);
        contentContainer.addView(space, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, marginTopBottom));

        int height = getResources().getDimensionPixelOffset(R.dimen.bp_settings_row_height);

        contentContainer.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height));

        for (String titleIdentifier : titleIdentifiers) {
            view = getLayoutInflater().inflate(R.layout.bp_view_settings_row, null);

            TextView generalTextView = (TextView) view.findViewById(R.id.bp_settings_row_text);
            TextView valueTextView = (TextView) view.findViewById(R.id.bp_settings_row_value);

            String titleFromIdentifier = getTitleForSettingsRow(titleIdentifier);
            String contentFromIdentifier = getContentForSettingsRow(titleIdentifier);

            if (contentFromIdentifier == null) {
                // If there is no content in this row, put the value in the centered portion
                valueTextView.setText(titleFromIdentifier);
                generalTextView.setVisibility(View.GONE);
            } else {
                // Otherwise, title is left aligned, value is right aligned
                generalTextView.setText(titleFromIdentifier);
                valueTextView.setText(contentFromIdentifier);
            }

            // The lambda captures this iteration's identifier, so each row reports its own key
            // when tapped.
            view.setOnClickListener(v -> onSettingsRowClicked(titleIdentifier));

            int marginLeft = getResources().getDimensionPixelOffset(R.dimen.bp_settings_row_left_margin);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height);
            // Only rows get the left margin, so they sit indented under the unindented header.
            params.setMargins(marginLeft, 0, 0, 0);

            contentContainer.addView(view, params);
        }
    }

    /**
     * Resolves the identifier as a string resource name in this package. getIdentifier returns 0
     * when no such resource exists, and getString then throws Resources.NotFoundException, so
     * every identifier in the section arrays needs a matching string.
     */
    protected String getTitleForSettingsRow(String titleIdentifier) {
        int resId = getResources().getIdentifier(titleIdentifier, "string", getPackageName());
        return getString(resId);
    }

    /**
     * Describes one reminder slot from the frequency and time stored by BpReminderManager.
     * EVERYDAY with time T gives "Daily at T", EVERY_OTHER_DAY gives "Every other day at T", and a
     * null or any other frequency gives "None".
     */
    protected String buildReminderString(BpReminderManager.Type reminderType) {
        StringBuilder builder = new StringBuilder();
        BpReminderManager.Frequency frequency = BpReminderManager.getReminderFrequency(reminderType);
        String time = BpReminderManager.getReminderTime(reminderType);
        if (frequency == null) {
            return "None";
        }
        switch (frequency) {
            case EVERYDAY:
                builder.append("Daily at ").append(time);
                break;

            case EVERY_OTHER_DAY:
                builder.append("Every other day at ").append(time);
                break;

            default:
                builder.append("None");
                break;
        }

        return builder.toString();
    }

    /**
     * Returns the right-hand value for a row. While the global reminder switch is on, the three
     * time slots show their reminder description; while it is off they show bp_off. The
     * notifications row shows bp_on or bp_off from the same switch. The About rows return null, so
     * createSections shows a title-only row, and an unknown identifier returns itself.
     */
    protected String getContentForSettingsRow(String titleIdentifier) {
        switch (titleIdentifier) {
            case CHECK_IN_REMINDERS_MORNING:
                if (BpPrefs.getInstance().getRemindersOnGlobal()) {
                    return buildReminderString(BpReminderManager.Type.MORNING);
                } else {
                    return getString(R.string.bp_off);
                }
            case CHECK_IN_REMINDERS_AFTERNOON:
                if (BpPrefs.getInstance().getRemindersOnGlobal()) {
                    return buildReminderString(BpReminderManager.Type.BODY_AND_MIND);
                } else {
                    return getString(R.string.bp_off);
                }
            case CHECK_IN_REMINDERS_NIGHT:
                if (BpPrefs.getInstance().getRemindersOnGlobal()) {
                    return buildReminderString(BpReminderManager.Type.EVENING);
                } else {
                    return getString(R.string.bp_off);
                }
            case CHECK_IN_REMINDERS_NOTIFICATIONS:
                if (BpPrefs.getInstance().getRemindersOnGlobal()) {
                    return getString(R.string.bp_on);
                } else {
                    return getString(R.string.bp_off);
                }
            case DOWNLOAD_DATA:
            case FEEDBACK:
            case PRIVACY_POLICY:
            case LICENSE_INFO:
            case COPYRIGHT_INFO:
                return null;
            default:
                return titleIdentifier;
        }
    }

    /**
     * Maps a row identifier to a task or document. The four reminder rows go to startRemindersTask
     * and feedback goes to startSettingsTask; identifiers not listed here do nothing.
     */
    protected void onSettingsRowClicked(String titleIdentifier) {
        switch (titleIdentifier) {
            case CHECK_IN_REMINDERS_MORNING:
                startRemindersTask("reminder_morning");
                break;
            case CHECK_IN_REMINDERS_AFTERNOON:
                startRemindersTask("reminder_body_and_mind");
                break;
            case CHECK_IN_REMINDERS_NIGHT:
                startRemindersTask("reminder_evening");
                break;
            case CHECK_IN_REMINDERS_NOTIFICATIONS:
                startRemindersTask("reminder_on_global");
                break;
            case DOWNLOAD_DATA:
                startDownloadDataTask();
                break;
            case FEEDBACK:
                startSettingsTask("feedback");
                break;
            case PRIVACY_POLICY:
                showPrivacyPolicy();
                break;
            case LICENSE_INFO:
                showLicenseInfo();
                break;
            case COPYRIGHT_INFO:
                showCopyrightInfo();
                break;
        }
    }

    /**
     * Reminder tasks use SETTINGS_REMINDERS_TASK, so their result reaches the reminder branch of
     * onActivityResult.
     */
    protected void startRemindersTask(String taskIdentifier) {
        Task task = taskFactory.createTask(this, taskIdentifier);
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(this,
                BpSingleStepViewTaskActivity.class, task);
        startActivityForResult(intent, SETTINGS_REMINDERS_TASK);
    }

    /**
     * Opens the download form with a prefilled TaskResult: the start date is the participant's
     * creation time and the end date is now, both in epoch milliseconds. The TaskResult identifier
     * "Download Data" must match the switch in onActivityResult, and the keys "downloadStartDate"
     * and "downloadEndDate" must match the ones downloadData reads.
     */
    protected void startDownloadDataTask() {
        Task task = taskFactory.createTask(this, "settings_download_data");


        TaskResult taskResult = new TaskResult("Download Data");
        StepResult stepResult = new StepResult(new Step("downloadDataForm"));

        {
            StepResult<Long> startDateResult = new StepResult<>(new Step("downloadStartDate"));
            startDateResult.setResult(BpDataProvider.getInstance().getParticipantCreatedOn().getMillis());
            stepResult.setResultForIdentifier("downloadStartDate", startDateResult);
        }

        {
            StepResult<Long> endDateResult = new StepResult<>(new Step("downloadEndDate"));
            endDateResult.setResult(DateTime.now().getMillis());
            stepResult.setResultForIdentifier("downloadEndDate", endDateResult);
        }

        // The form's step result is stored under "downloadDataForm", the same identifier as its
        // Step.
        taskResult.getResults().put("downloadDataForm", stepResult);

        Intent intent = IntentFactory.INSTANCE.newTaskIntent(this,
                BpSingleStepViewTaskActivity.class, task, taskResult);
        startActivityForResult(intent, SETTINGS_TASK);
    }

    protected void startSettingsTask(String taskIdentifier) {
        Task task = taskFactory.createTask(this, taskIdentifier);
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(this,
                BpSingleStepViewTaskActivity.class, task);
        startActivityForResult(intent, SETTINGS_TASK);
    }

    protected void showNotImplemented() {
        new AlertDialog.Builder(this)
                .setMessage("This feature will be implemented in a future version")
                .setPositiveButton("Okay", null)
                .create()
                .show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // General tasks act only on RESULT_OK with a non-null TaskResult, and the identifier picks
        // downloadData, submitFeedback or a plain refresh. A cancelled general task, or one with
        // no result, falls through to super.
        if (resultCode == RESULT_OK && requestCode == SETTINGS_TASK) {
            TaskResult taskResult = (TaskResult)data.getSerializableExtra("ViewTaskActivity.ExtraTaskResult");

            if (taskResult != null) {
                switch (taskResult.getIdentifier()) {
                    case "Download Data":
                        downloadData(taskResult);
                        return;
                    case "Feedback":
                        submitFeedback(taskResult);
                        return;
                    default:
                        refreshSettingsContent();
                        return;
                }
            }
        } else if (requestCode == SETTINGS_REMINDERS_TASK) {
            // The list is refreshed after any result code, but reminders are saved and rescheduled
            // only on RESULT_OK.
            if (resultCode == RESULT_OK) {
                TaskResult taskResult = (TaskResult) data.getSerializableExtra(
                        "ViewTaskActivity.ExtraTaskResult");
                Boolean isOn = StepResultHelper.findBooleanResult("reminderOnGlobal", taskResult);
                // A missing reminderOnGlobal answer counts as on, so finishing any reminder task
                // turns reminders on globally unless the task recorded false.
                if (isOn != null) {
                    BpDataProvider.getInstance().getReminderManager().setReminderOnGlobal(isOn);
                } else {
                    BpDataProvider.getInstance().getReminderManager().setReminderOnGlobal(true);
                }
                // Converts the task identifier to the slot name passed to saveRemindersOnBridge:
                // reminder_body_and_mind gives body_and_mind and reminder_evening gives evening.
                // Every other identifier, including reminder_morning and reminder_on_global, gives
                // morning.
                String taskIdentifier = "morning";
                if ("reminder_body_and_mind".equals(taskResult.getIdentifier())) {
                    taskIdentifier = "body_and_mind";
                } else if ("reminder_evening".equals(taskResult.getIdentifier())) {
                    taskIdentifier = "evening";
                }
                BpDataProvider.getInstance().getReminderManager().saveRemindersOnBridge(
                        this, "settings", taskIdentifier);
                // Rescheduling runs after the new on/off state and slot have been saved.
                BpReminderManager.rescheduleReminders(this);
            }
            refreshSettingsContent();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the chosen range against the current time, then downloads it asynchronously behind a
     * progress dialog.
     */
    public void downloadData(TaskResult taskResult) {
        Date startDate = StepResultHelper.findDateResult("downloadStartDate", taskResult);
        Date endDate = StepResultHelper.findDateResult("downloadEndDate", taskResult);
        Date now = new Date();

        // Rejects a start or end in the future and a start after the end. For example, start
        // yesterday and end tomorrow fails on endDate.after(now). Equal start and end dates pass.
        if (startDate.after(now) || startDate.after(endDate) || endDate.after(now)) {
            showAlert(getString(R.string.bp_download_invalid_date_range));
            return;
        }

        showLoadingDialog(getString(R.string.rsb_loading_ellipses));

        // The range is passed as LocalDate, so the time of day is dropped: a start of 09:30
        // yesterday becomes just yesterday's date.
        Subscription subscription = BpDataProvider.getInstance()
                .downloadData(
                        LocalDate.fromDateFields(startDate),
                        LocalDate.fromDateFields(endDate))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((DataResponse dataResponse) -> {
                    // Both callbacks run on the main thread because of observeOn, which the dialog
                    // calls need.
                    hideLoadingDialog();
                    showAlert(getString(R.string.bp_download_data_success));
                }, (Throwable e) -> {
                    LogExt.w(BpSettingsActivity.class, "Download data failed");
                    hideLoadingDialog();
                    // An unknown host is reported as no internet; any other error shows its own
                    // message.
                    if (e instanceof UnknownHostException) {
                        showAlert(getString(R.string.rsb_error_no_internet));
                    } else {
                        showAlert(e.getMessage());
                    }
                });

        compositeSubscription.add(subscription);
    }

    /**
     * Rejects null, empty or whitespace-only feedback. Sending waits until BpDataProvider hands
     * over its feedback manager, and the whole taskResult is sent, not just the text. The
     * thank-you alert is shown after the callback is registered, not from inside it.
     */
    public void submitFeedback(TaskResult taskResult) {
        String feedback = StepResultHelper.findStringResult(taskResult, "feedback");
        if (feedback == null || feedback.trim().length() <= 0) {
            showAlert(getString(R.string.bp_feedback_blank));
            return;
        }
        BpDataProvider.getInstance().waitForManagerInitialization(
                (BpDataProvider.FeedbackManagerInitializationListener) manager -> {
            manager.sendFeedback(BpSettingsActivity.this, taskResult);
        });
        showAlert(getString(R.string.bp_feedback_thank_you));
    }

    public void showAlert(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Okay", null)
                .create()
                .show();
    }

    /**
     * Dismisses any dialog already held before showing a new one, so progressDialog always refers
     * to the newest.
     */
    public void showLoadingDialog(String message) {
        hideLoadingDialog();
        progressDialog = ProgressDialog.show(this,"", message);
    }

    /**
     * Dismisses the dialog without clearing the field; onDestroy also calls this to close a dialog
     * still open at teardown.
     */
    public void hideLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opens the privacy policy file provided by BpResourceManager in ViewWebDocumentActivity,
     * using its absolute path.
     */
    public void showPrivacyPolicy() {
        String privacyPolicyUrl = BpResourceManager.getInstance().getPrivacyPolicy().getAbsolutePath();
        Intent intent = ViewWebDocumentActivity.newIntentForPath(
                this,
                getString(R.string.rsb_settings_privacy_policy),
                privacyPolicyUrl);
        startActivity(intent);
    }

    public void showCopyrightInfo() {
        String privacyPolicyUrl = new ResourcePathManager.Resource(0, "html", "copyright")
                .getAbsolutePath();
        Intent intent = ViewWebDocumentActivity.newIntentForPath(
                this,
                getString(R.string.bp_copyright_info),
                privacyPolicyUrl);
        startActivity(intent);
    }

    public void showLicenseInfo() {
        String softwareNoticesUrl = BpResourceManager.getInstance().getSoftwareNotices()
                .getAbsolutePath();
        Intent intent = ViewWebDocumentActivity.newIntentForPath(
                this,
                getString(R.string.rsb_settings_general_software_notices),
                softwareNoticesUrl);
        startActivity(intent);
    }

    /**
     * Unsubscribing stops download callbacks after destruction; an unsubscribed
     * CompositeSubscription also unsubscribes any subscription added to it later.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        compositeSubscription.unsubscribe();
        hideLoadingDialog();
    }
}
