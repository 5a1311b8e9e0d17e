/*
 * Acts as the app's entry screen. Each time it resumes, it initializes the shared DataProvider
 * and, once that emits, sends the user to one of five places: joining, the main screen, a
 * watch-required screen, a resumed onboarding flow or sign-in. The two static starters put a
 * boolean extra on the intent. onCreate turns that extra into a one-shot flag, and the onResume
 * subscriber reads both flags and then clears them. The three buttons disable themselves when
 * tapped to block double taps, and every resume enables them again. Signed-in users pass a consent
 * check and a baseline-cache check before the main activity starts.
 */
package org.callatra.research.bp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import org.researchstack.backbone.DataProvider;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.onboarding.OnboardingTaskType;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.ObservableUtils;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpCheckInManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpOnboardingManager;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.bridge.rest.exceptions.ConsentRequiredException;
import org.callatra.research.bp.bluetooth.BleManager;

public class BpOverviewActivity extends AppCompatActivity {

    protected ProgressDialog progressDialog;

    protected Button mLearnMoreButton;
    protected Button mJoinButton;
    protected Button mSignInButton;

    /**
     * Set from the freshLogin extra in onCreate. It makes the first initialization result open
     * sign-in, but only when the user is not signed in, is not sent to the watch-required screen
     * and has no saved onboarding results. It is then cleared.
     */
    private boolean proceedDirectlyToLogin = false;

    /**
     * Set from the join extra. It is checked before the signed-in test, so it opens registration
     * even for a signed-in user. It is cleared after the first result.
     */
    private boolean proceedDirectlyToJoin = false;

    public static void startActivityWithFreshLogin(Context context) {
        Intent intent = new Intent(context, BpOverviewActivity.class);
        intent.putExtra("freshLogin", true);
        context.startActivity(intent);
    }

    public static void startActivityWithJoinIntent(Context context) {
        Intent intent = new Intent(context, BpOverviewActivity.class);
        intent.putExtra("join", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Always scale fonts up
        TextUtils.adjustFontScale(getResources().getConfiguration(), this, 1.3f);

        setContentView(R.layout.bp_activity_overview);

        mLearnMoreButton = (Button) findViewById(R.id.bp_overview_learn_more_button);
        mLearnMoreButton.setOnClickListener(this::learnMoreClicked);

        mJoinButton = (Button) findViewById(R.id.bp_overview_join_button);
        mJoinButton.setOnClickListener(this::joinClicked);

        mSignInButton = (Button) findViewById(R.id.bp_overview_sign_in_button);
        mSignInButton.setOnClickListener(this::signInClicked);

        // freshLogin wins when both extras are true, because only one flag is set here.
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("freshLogin", false)) {
                proceedDirectlyToLogin = true;
            } else if (getIntent().getBooleanExtra("join", false)) {
                proceedDirectlyToJoin = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Undoes the disabling done by the click handlers, so the buttons work again after the
        // user returns from the screens they opened.
        mLearnMoreButton.setEnabled(true);
        mSignInButton.setEnabled(true);
        mJoinButton.setEnabled(true);

        // Set status bar color
        int color = ResourcesCompat.getColor(getResources(), R.color.bpBlue, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }

        BpMainApplication.mockAuthenticate(this);

        // The routing runs inside the subscriber, so isSignedIn and the saved onboarding state are
        // only checked after initialization emits.
        DataProvider.getInstance().initialize(this).compose(ObservableUtils.applyDefault())
                .subscribe((result) -> {
                    if (proceedDirectlyToJoin) {
                        joinClicked(null);
                    } else if (DataProvider.getInstance().isSignedIn(BpOverviewActivity.this)) {
                        LogExt.d(BpOverviewActivity.class, "User is signed in");
                        checkDataStateAndLaunchMainActivity();
                    } else if (shouldShowWatchRequiredScreen()) {
                        showWatchRequiredScreen();
                    } else {
                        TaskResult onboardingResults = BpPrefs.getInstance().getOnboardingTaskResult();
                        // Only a non-empty list of step results counts as an unfinished
                        // onboarding. A null or empty result falls through to the optional
                        // sign-in.
                        if (onboardingResults != null && onboardingResults.getResults() != null &&
                                !onboardingResults.getResults().isEmpty()) {
                            LogExt.d(BpOverviewActivity.class, "User has saved onboarding results");
                            // User started onboarding but did not finish it
                            launchRegistrationFromSavedState(onboardingResults);
                        } else {
                            if (proceedDirectlyToLogin) {
                                signInClicked(null);
                            }
                        }
                    }
                    // Clearing the flags here makes each extra act once, so a later resume of the
                    // same activity instance does not open join or sign-in again.
                    proceedDirectlyToLogin = false;
                    proceedDirectlyToJoin = false;
                });

    }

    /**
     * Returns true if this is a watch-only device without a compatible Samsung BP watch.
     */
    protected boolean shouldShowWatchRequiredScreen() {
        if (!BpBaselineManager.isWatchOnlyDevice()) {
            return false;
        }

        BleManager bleManager = BpDataProvider.getInstance().getBleManager();
        // With no BLE manager the check returns false, so the user is not held at the
        // watch-required screen.
        if (bleManager == null) {
            return false;
        }

        boolean hasCompatibleWatch = bleManager.hasCompatibleSamsungBpWatch();
        return !hasCompatibleWatch;
    }

    protected void showWatchRequiredScreen() {
        startActivity(new Intent(this, BpWatchRequiredActivity.class));
        finish();
    }

    /**
     * Check to see if the user must resign the latest consent, or if everything is up to date and
     * they can proceed to the main activity.
     */
    protected void checkDataStateAndLaunchMainActivity() {
        LogExt.d(BpOverviewActivity.class, "checkDataStateAndLaunchMainActivity");

        // Consent is checked first: if the latest required consent is unsigned, the user goes to
        // the reconsent screen even when a baseline is cached.
        if (!BpDataProvider.getInstance().hasSignedMostRecentRequiredConsent()) {
            // Launch re-consent screen
            startActivity(new Intent(this, BpOverviewReconsentActivity.class));
            finish();
            return;
        }

        // Skip and go to the main activity if we have fetched the baseline activity and
        // have cached it
        if (BpPrefs.getInstance().hasCachedBaselineActivity()) {
            launchMainActivity();
            return;
        }

        // The user waits behind a progress dialog for the check-in manager to initialize only when
        // no baseline activity is cached.
        showAuthenticatingAlert();
        BpDataProvider.getInstance().waitForManagerInitialization(this,
                new BpDataProvider.TodaysActivitiesManagerInitializationListener() {
                    @Override
                    public void onInitialized(BpCheckInManager manger) {
                        hideAuthenticatingAlert();
                        LogExt.d(BpOverviewActivity.class,
                                "Todays activities success, transitioning to main activity");
                        launchMainActivity();
                    }

                    @Override
                    public void onInitializationFailed(Throwable e) {
                        hideAuthenticatingAlert();

                        // A consent error hands off to the onboarding manager's reconsent flow and
                        // finishes this screen instead of showing an alert.
                        if (e instanceof ConsentRequiredException) {
                            BpOnboardingManager.getInstance().launchReconsent(
                                    BpOverviewActivity.this, (ConsentRequiredException)e);
                            finish();
                            return;
                        }

                        // Let the user into the app even if today's activities could not be found
                        if ("Could not find today's activities".equals(e.getMessage())) {
                            LogExt.d(BpOverviewActivity.class, "Todays activities success, but error " +
                                    "finding todays data, allowing the user to proceed into the app anyways.");
                            launchMainActivity();
                            return;
                        }

                        // Show user alert
                        String errorMessage = getString(R.string.bp_auth_error);
                        LogExt.e(BpOverviewActivity.class, e.getMessage() +
                                " error while initializing activities showing user " + errorMessage);
                        showErrorAlertAndAskToSignOut(errorMessage);
                    }
                });
    }

    protected void showAuthenticatingAlert() {
        String authenticating = getString(R.string.bp_authenticating);

        // Dismissing any earlier dialog first keeps at most one progress dialog on screen, since
        // the field only holds the latest one.
        hideAuthenticatingAlert();
        progressDialog = ProgressDialog.show(this, "", authenticating);
    }

    protected void hideAuthenticatingAlert() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected void showErrorAlertAndAskToSignOut(String errorMessage) {
        LogExt.e(BpAuthManagementActivity.class, "Failed to authenticate: " + errorMessage);

        // The dialog cannot be cancelled, so the user must choose: OK finishes this activity, and
        // log out signs out through the DataProvider.
        new AlertDialog.Builder(this)
                .setTitle(R.string.bp_error)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.rsb_BUTTON_OK,
                        (dialog, id) -> BpOverviewActivity.this.finish())
                .setNegativeButton(R.string.rsb_log_out,
                        (dialog, id) -> DataProvider.getInstance().signOut(BpOverviewActivity.this))
                .create()
                .show();
    }

    protected void launchRegistrationFromSavedState(TaskResult taskResult) {
        mSignInButton.setEnabled(false);

        OnboardingTaskType onboardingTaskType = OnboardingTaskType.REGISTRATION;
        // A saved result whose identifier equals the RECONSENT task type's string resumes
        // reconsent. Any other identifier, or a null result, resumes registration.
        if (taskResult != null && OnboardingTaskType.RECONSENT.toString().equals(taskResult.getIdentifier())) {
            onboardingTaskType = OnboardingTaskType.RECONSENT;
        }

        BpOnboardingManager.getInstance()
                .launchOnboardingFromSavedState(this, onboardingTaskType, taskResult);
    }

    /**
     * onResume also calls this with a null view; the view argument is not used.
     */
    protected void signInClicked(View v) {
        // Make sure user doesn't tap twice
        mSignInButton.setEnabled(false);
        BpOnboardingManager.getInstance().launchOnboarding(OnboardingTaskType.LOGIN, this);
    }

    protected void joinClicked(View v) {
        // Make sure user doesn't tap twice
        mJoinButton.setEnabled(false);
        BpOnboardingManager.getInstance().launchOnboarding(OnboardingTaskType.REGISTRATION, this);
    }

    protected void learnMoreClicked(View v) {
        // Make sure user doesn't tap twice
        mLearnMoreButton.setEnabled(false);

        // The task is built from the about_the_study identifier. The Learn More button stays
        // disabled until the next onResume.
        Task task = new BpTaskFactory().createTask(
                this, "about_the_study");

        startActivity(IntentFactory.INSTANCE.newTaskIntent(
                this, BpViewTaskActivity.class, task));
    }

    protected void launchMainActivity() {
        Intent intent = new Intent(this, BpMainActivity.class);
        // Forwards the on-demand flag as true whenever the extra is present, whatever its original
        // value.
        if (getIntent() != null && getIntent().hasExtra("start_on_demand_bp")) {
            intent.putExtra("start_on_demand_bp", true);
        }
        startActivity(intent);
        // finishAffinity closes this activity and the ones below it in the task with the same
        // affinity, so pressing back does not return to the overview.
        finishAffinity();
    }
}
