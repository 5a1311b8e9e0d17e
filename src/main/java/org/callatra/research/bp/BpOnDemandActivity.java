/*
 * Shows the user's latest blood pressure readings, compared with the baseline or with the previous
 * reading, and launches the measurement, recalibration or learn-how task. onCreate wires the views
 * and hides the text container, then refreshBpValues waits for the baseline manager and passes it
 * to updateBpUi. updateBpUi picks one of the show methods from which stored measurements exist and
 * from the cuff state. Both task buttons disable themselves, wait for a manager and start
 * BpActiveTaskActivity with request code 1492. An OK result for that code is returned to the
 * caller as RESULT_CODE_ON_DEMAND_COMPLETE, and this screen then closes.
 */
package org.callatra.research.bp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpCheckInManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpMeasurement;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.bridge.rest.model.ScheduledActivity;

public class BpOnDemandActivity extends Activity {
    /**
     * Result code that onActivityResult passes back, with the task's data Intent, once a launched
     * measurement or recalibration task ends with RESULT_OK.
     */
    public static final int RESULT_CODE_ON_DEMAND_COMPLETE = 13;

    public static final int ACTIVITY_REQUEST_CODE = 1520;

    protected Button nextButton;

    protected LinearLayout textContainer;

    protected TextView titleTextView;

    protected TextView textTextView;

    protected View currentBpContainer;

    protected TextView mostRecentValueTextView;

    protected TextView previousTextView;

    protected TextView bpLabelSystolicTextView;

    protected TextView bpLabelDiastolicTextView;

    protected Button recalibrateButton;

    protected TextView learnHowTextView;

    protected Button learnHowButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any font-scale change it makes is already in place when
        // the layout is inflated.
        TextUtils.adjustFontScale(getResources().getConfiguration(), this, 1.3F);

        setContentView(R.layout.bp_activity_on_demand);

        textContainer = (LinearLayout) findViewById(R.id.bp_text_container);
        // Stays hidden until updateBpUi has filled in the texts, which happens only after the
        // asynchronous manager initialization; it is shown again as the last step of updateBpUi.
        textContainer.setVisibility(View.GONE);
        titleTextView = (TextView) findViewById(R.id.bp_on_demand_title);
        textTextView = (TextView) findViewById(R.id.bp_on_demand_text);
        currentBpContainer = findViewById(R.id.bp_on_demand_current_container);
        // Only showMeasurementChanges and showMeanArterialPercentChange make this container
        // visible; the not-enough-data paths leave it hidden.
        currentBpContainer.setVisibility(View.GONE);
        mostRecentValueTextView = (TextView) findViewById(R.id.bp_on_demand_recent_value);
        previousTextView = (TextView) findViewById(R.id.bp_on_previous_text);
        bpLabelSystolicTextView = (TextView) findViewById(R.id.bp_on_demand_systolic_label);
        bpLabelDiastolicTextView = (TextView) findViewById(R.id.bp_on_demand_diastolic_label);

        // The submit bar's back button is hidden; the close button and the system back key both
        // leave through prepareToFinish.
        findViewById(R.id.bp_submit_bar_back).setVisibility(View.GONE);
        findViewById(R.id.bp_submit_bar_container).setBackgroundResource(R.color.white);

        learnHowButton = (Button) findViewById(R.id.bp_learn_how_button);
        learnHowTextView = (TextView) findViewById(R.id.bp_learn_how_text);

        nextButton = (Button) findViewById(R.id.bp_submit_bar_next);
        nextButton.setText(R.string.bp_on_demand_measure);
        nextButton.setOnClickListener((view) -> {
            onNextClicked();
        });

        // The submit bar's skip slot serves as the recalibrate button, and its label is underlined
        // over its full length.
        recalibrateButton = (Button) findViewById(R.id.bp_submit_bar_skip);
        String recalibrateText = getResources().getString(R.string.bp_recalibrate);
        SpannableString spannableText = new SpannableString(recalibrateText);
        spannableText.setSpan(new UnderlineSpan(), 0, recalibrateText.length(), 0);
        recalibrateButton.setText(spannableText);
        recalibrateButton.setOnClickListener(this::onRecalibrateClikced);

        findViewById(R.id.bp_on_demand_close).setOnClickListener((view) -> prepareToFinish());

        refreshBpValues();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both click handlers disable these buttons so that a second tap cannot start another task
        // while the first is pending; returning to this screen, for example from a cancelled task,
        // enables them again.
        nextButton.setEnabled(true);
        recalibrateButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        prepareToFinish();
    }

    private void prepareToFinish() {
        finish();
        // Called right after finish so that this screen closes with the slide_down animation while
        // the screen underneath uses stay.
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    /**
     * Waits for the baseline manager to be initialized, then calls updateBpUi with it and the two most recent
     * stored blood pressure measurements.
     */
    private void refreshBpValues() {
        // The cast picks the baseline-manager listener form of waitForManagerInitialization; the
        // two BpPrefs reads sit inside the lambda, so they run when the callback fires, not when
        // this method is called.
        BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.BaselineManagerInitializationListener) baselineManager -> updateBpUi(
                baselineManager,
                BpPrefs.getInstance().getSecondMostRecentBloodPressure(),
                BpPrefs.getInstance().getMostRecentBloodPressure()));
    }

    /**
     * @param baselineManager the initialized baseline manager
     * @param previousMeasurement the measurement taken before the most recent one
     * @param mostRecentMeasurement the most recent measurement
     */
    protected void updateBpUi(BpBaselineManager baselineManager,
                              BpMeasurement previousMeasurement,
                              BpMeasurement mostRecentMeasurement) {
        // Before doing anything else initially we unconditionally hide our text container,
        // since it may have been visible by a previous invocation of updateBpUi, so we make sure
        // we are starting in a clean state.
        textTextView.setVisibility(View.GONE);

        // A null cuff state counts as no cuff for the learn-how controls below, but the branches
        // here compare only with NONE, so with two measurements a null state takes the
        // showMeasurementChanges path.
        BpBaselineManager.CuffState cuffState = baselineManager.getCuffState();
        // Two measurements: without a cuff they are compared with the baseline, and with a cuff
        // the previous raw value is shown; one measurement with a cuff is not enough; one without
        // a cuff is compared with the baseline; none shows the not-enough message.
        if (mostRecentMeasurement != null && previousMeasurement != null) {
            if (cuffState == BpBaselineManager.CuffState.NONE) {
                showMeanArterialPercentChange(baselineManager, mostRecentMeasurement, previousMeasurement);
            } else {
                showMeasurementChanges(baselineManager, previousMeasurement);
            }
        } else if (mostRecentMeasurement != null && cuffState != BpBaselineManager.CuffState.NONE) {
            showSingleMeasurement(baselineManager);
        } else if (mostRecentMeasurement != null) {
            showMeanArterialPercentChange(baselineManager, mostRecentMeasurement, null);
        } else {
            showNoMeasurementsAvailable();
        }

        // The learn-how text and button appear only when there is no cuff, and the click listener
        // is removed whenever they are hidden.
        if (cuffState == null || cuffState == BpBaselineManager.CuffState.NONE) {
            learnHowTextView.setVisibility(View.VISIBLE);
            learnHowButton.setVisibility(View.VISIBLE);

            learnHowButton.setOnClickListener(this::onLearnHowClicked);
        } else {
            learnHowTextView.setVisibility(View.GONE);
            learnHowButton.setVisibility(View.GONE);

            learnHowButton.setOnClickListener(null);
        }

        // now that we have updated the UI completely, we show our text container
        textContainer.setVisibility(View.VISIBLE);
    }

    protected void showNoMeasurementsAvailable() {
        titleTextView.setText(R.string.bp_on_demand_not_enough_title);
        textTextView.setText(R.string.bp_on_demand_not_enough_text);
        textTextView.setVisibility(View.VISIBLE);
    }

    protected void showSingleMeasurement(BpBaselineManager baselineManager) {
        titleTextView.setText(R.string.bp_on_demand_not_enough_title);
        textTextView.setText(R.string.bp_on_demand_not_enough_text);
        textTextView.setVisibility(View.VISIBLE);
        baselineManager.setMostRecentChangeInBloodPressure(mostRecentValueTextView, null, null);
    }

    protected void showMeasurementChanges(BpBaselineManager baselineManager, BpMeasurement previousMeasurement) {
        titleTextView.setText(R.string.bp_on_demand_your_bp);
        // Previous bp
        if (previousMeasurement != null) {
            double previousSystolic = previousMeasurement.systolic;
            double previousDiastolic = previousMeasurement.diastolic;
            // Math.round gives a long, which suits %d, and Locale.US keeps ASCII digits; for
            // example 121.6 and 79.4 become "122/79".
            setPreviousBpText(String.format(Locale.US, "%d/%d", Math.round(previousSystolic), Math.round(previousDiastolic)));
        } else {
            // no previous value, so hide it
            previousTextView.setVisibility(View.VISIBLE);
            previousTextView.setVisibility(View.GONE);
        }

        baselineManager.setMostRecentChangeInBloodPressure(mostRecentValueTextView, null, null);
        currentBpContainer.setVisibility(View.VISIBLE);
    }

    protected void setPreviousBpText(String previousBpText) {
        String previousFullText = getString(R.string.bp_on_demand_your_previous_bp) + " " + previousBpText;
        SpannableStringBuilder spannable = new SpannableStringBuilder(previousFullText);
        // indexOf returns the first match, which is the appended value unless the prefix string
        // itself contains the same text, so the bold span normally covers only the reading.
        int previousBpStartIndex = previousFullText.indexOf(previousBpText);
        spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), previousBpStartIndex, previousBpStartIndex + previousBpText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        previousTextView.setText(spannable);
        previousTextView.setVisibility(View.VISIBLE);
    }

    protected void showMeanArterialPercentChange(BpBaselineManager baselineManager, BpMeasurement mostRecentMeasurement, BpMeasurement previousMeasurement) {
        BpMeasurement baseline = baselineManager.getBaselineMeasurement();
        // Without a baseline nothing can be expressed as a change, so the screen falls back to the
        // not-enough message.
        if (baseline == null) {
            showNoMeasurementsAvailable();
            return;
        }

        // When the most recent measurement has the baseline's measurementTime, it is the baseline
        // itself, so there is no change to show and the not-enough message is used.
        boolean shouldHidePreviousValue = mostRecentMeasurement == null
                ? false : (baseline.measurementTime == mostRecentMeasurement.measurementTime);

        if (shouldHidePreviousValue) {
            showNoMeasurementsAvailable();
            return;
        }

        // When the previous measurement is the baseline, its change from the baseline would be
        // compared with itself, so the previous line is hidden below.
        boolean shouldHideMostRecentValue = previousMeasurement == null
                ? false : (baseline.measurementTime == previousMeasurement.measurementTime);

        titleTextView.setText(R.string.bp_on_demand_your_bp);

        // The baseline formats the given measurement against itself; the same method formats the
        // previous value below.
        String mostRecentBpString = baseline.toDisplayString1Decimal(mostRecentMeasurement);
        mostRecentValueTextView.setText(mostRecentBpString);

        if (previousMeasurement != null && !shouldHideMostRecentValue) {
            String previousBpString = baseline.toDisplayString1Decimal(previousMeasurement);
            setPreviousBpText(previousBpString);
            previousTextView.setVisibility(View.VISIBLE);
        } else {
            previousTextView.setVisibility(View.GONE);
        }

        // The systolic label slot carries the from-baseline caption and the diastolic label is
        // hidden.
        bpLabelSystolicTextView.setText(R.string.bp_from_baseline);
        bpLabelSystolicTextView.setVisibility(View.VISIBLE);
        bpLabelDiastolicTextView.setVisibility(View.GONE);

        currentBpContainer.setVisibility(View.VISIBLE);

    }

    protected void onRecalibrateClikced(View view) {
        nextButton.setEnabled(false);
        recalibrateButton.setEnabled(false);

        // Both buttons stay disabled until onResume; the recalibrate task starts only once the
        // baseline manager is ready.
        BpDataProvider.getInstance().waitForManagerInitialization(this::runRecalibrateTask);
    }

    protected void onNextClicked() {
        nextButton.setEnabled(false);
        recalibrateButton.setEnabled(false);

        // Initialization failure still starts the measurement, passing null so that
        // runBloodPressureMeasure skips the activity lookup.
        BpDataProvider.getInstance().waitForManagerInitialization(this, new BpDataProvider.TodaysActivitiesManagerInitializationListener() {
            @Override
            public void onInitialized(BpCheckInManager checkInManager) {
                runBloodPressureMeasure(checkInManager);
            }

            @Override
            public void onInitializationFailed(Throwable e) {
                runBloodPressureMeasure(null);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1492 is the request code used by both runRecalibrateTask and runBloodPressureMeasure;
        // any other outcome, such as a cancelled task, leaves this screen open.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 1492)) {
            setResult(RESULT_CODE_ON_DEMAND_COMPLETE, data);
            prepareToFinish();
        }
    }

    private void runRecalibrateTask(BpBaselineManager baselineManager) {
        ScheduledActivity baselineActivity = baselineManager.getBaselineActivity();
        // A missing baseline activity is only logged; the task still runs, and setCurrentActivity
        // below receives null.
        if (baselineActivity == null) {
            LogExt.e(BpMainActivity.class, "Baseline task is null, we will not be able to save the users history, " +
                    "but we can run the task and at least upload the data to synapse later");
        }

        // The provider's current activity is set before the task starts, and is null when no
        // baseline activity exists.
        BpDataProvider.getInstance().setCurrentActivity(baselineActivity);


        NavigableOrderedTask task =
                new BpTaskFactory().createRecalibrateTask(BpOnDemandActivity.this, baselineManager);
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(BpOnDemandActivity.this, BpActiveTaskActivity.class, task);

        startActivityForResult(intent, 1492);
    }

    // if checkInManager is null, we'll still run the measurement task, but without a scheduled activity
    private void runBloodPressureMeasure(BpCheckInManager checkInManager) {
        ScheduledActivity activity = null;
        if (checkInManager != null) {
            // The scheduled activity is looked up by the name "Blood Pressure" in today's list;
            // when it is not found, activity stays null and the task still runs.
            activity = BpDataProvider.findActivity(checkInManager.getTodaysActivityList(), "Blood Pressure");
        }

        if (activity == null) {
            LogExt.d(BpMainActivity.class, "BloodPressure task is null, we will not be able to save the users history, " +
                    "but we can run the task and at least upload the data to synapse later");
        }

        BpDataProvider.getInstance().setCurrentActivity(activity);

        NavigableOrderedTask task = new BpTaskFactory().createOnDemandBpTask(BpOnDemandActivity.this);
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(BpOnDemandActivity.this, BpActiveTaskActivity.class, task);

        startActivityForResult(intent, 1492);
    }

    public void onLearnHowClicked(View view) {
        // Started with startActivity rather than for a result, so finishing this task never
        // reaches onActivityResult.
        Task task = new BpTaskFactory().createTask(this, "learn_how_to_get_actual_bp_values");
        Intent viewTaskActivityIntent = IntentFactory.INSTANCE
                .newTaskIntent(this, BpViewTaskActivity.class, task);
        this.startActivity(viewTaskActivityIntent);
    }
}
