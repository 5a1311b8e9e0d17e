/*
 * Handles an incoming link that signs the user in with an email and a token. onCreate reads the
 * intent URI and starts sign-in. On success the session is stored, the consent flag is set, and
 * the screen waits for the check-in manager and then the baseline manager before opening the main
 * activity and closing the task's other activities. Consent-required errors go to re-consent, host
 * lookup and manager failures show an error dialog, and any other sign-in error shows a dialog
 * that restarts login. One progress dialog and one alert dialog are held in fields, replaced and
 * dismissed through the show and hide helpers, and the sign-in subscription is cancelled on
 * destroy.
 */
package org.callatra.research.bp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;

import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.bridge.android.manager.BridgeManagerProvider;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpCheckInManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpOnboardingManager;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.bridge.rest.exceptions.ConsentRequiredException;
import org.callatra.bridge.rest.model.UserSessionInfo;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class BpAuthManagementActivity extends AppCompatActivity {

    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;
    private Subscription signInSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextUtils.adjustFontScale(getResources().getConfiguration(), this, 1.3F);

        // Colouring the decor view fills the screen behind the progress and error dialogs.
        int bpBlue = ResourcesCompat.getColor(getResources(), R.color.bpBlue, null);
        getWindow().getDecorView().setBackgroundColor(bpBlue);

        // Get the intent url
        Uri uri = this.getIntent().getData();
        // Without data no session is started, and the activity stays open showing only the
        // background.
        if (uri == null) {
            LogExt.w(BpAuthManagementActivity.class, "Intent did not contain any data, aborting.");
            return;
        }

        // Every url path starts a session
        String lastPath = uri.getLastPathSegment();
        // The two named pages fall through to default, so any last path segment starts a session.
        switch (lastPath) {
            case "startSession.html":
            case "verifyEmail.html":
            default:
                startSession(uri);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel any progress dialogs/alerts
        this.hideProgressAlert();
        // Both dialogs are dismissed on pause; an error dialog does not come back on resume.
        this.hideAlert();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops sign-in callbacks from reaching a destroyed activity.
        if (signInSubscription != null) {
            signInSubscription.unsubscribe();
            signInSubscription = null;
        }
        super.onDestroy();
    }

    protected void startSession(Uri uri) {

        showAuthenticatingAlert();

        String email = uri.getQueryParameter("email");
        // A link without an email parameter falls back to the stored user email; the token is
        // passed on as read, even when absent.
        if (email == null) {
            email = BpDataProvider.getInstance().getUserEmail(this);
        }
        LogExt.d(BpAuthManagementActivity.class, "startSession with email " + email);

        String token = uri.getQueryParameter("token");

        // The weak reference lets the error paths check that the activity is still alive before
        // showing a dialog.
        WeakReference<Activity> activityRef = new WeakReference<Activity>(this);
        // Results are observed on the main thread so the callbacks can show dialogs; success goes
        // to loadInitialAppState.
        final BpAuthManagementActivity that = this;
        // call bridge with email and token
        signInSubscription = BridgeManagerProvider.getInstance().getAuthenticationManager()
                .signInViaEmailLink(email, token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::loadInitialAppState,
                        e -> {
                            if (e instanceof ConsentRequiredException) {
                                that.launchReconsent((ConsentRequiredException)e);
                            }
                            else if (e instanceof UnknownHostException) {
                                // A host lookup failure shows the general auth error, whose OK
                                // button closes every activity in the task.
                                that.showErrorAlert(activityRef, getString(R.string.bp_auth_error));
                            }
                            else {
                                // Every other error shows a dialog that restarts login from the
                                // overview screen.
                                that.showUnrecoverableError(activityRef);
                            }
                        });
    }

    protected void loadInitialAppState(UserSessionInfo userSessionInfo) {
        WeakReference<Activity> activityRef = new WeakReference<>(this);
        // An email startSession link is supposed to end with all consents signed
        // so we set this on the BpDataProvider
        showGettingDataAlert();

        // The session is stored before the consent flag is read, so the check sees the new user
        // state.
        BpDataProvider.getInstance().setupUserState(userSessionInfo);

        // The link is taken as proof of consent, so the flag is set if it is not already.
        if (!BpDataProvider.getInstance().hasSignedMostRecentRequiredConsent()) {
            BpDataProvider.getInstance().setHasSignedMostRecentRequiredConsent();
        }

        // Need to wait to initialize the CheckIn manager + Baseline manager before finishing login
        BpDataProvider.getInstance().waitForManagerInitialization(this,
                new BpDataProvider.TodaysActivitiesManagerInitializationListener() {
                    @Override
                    public void onInitialized(BpCheckInManager checkInManager) {
                        hideProgressAlert();
                        LogExt.d(BpMainActivity.class, "Today's activities updated successfully");
                        // The baseline wait starts only once the check-in manager is ready, so
                        // both managers exist before the main activity opens; the progress dialog
                        // is already hidden during this second wait.
                        BpDataProvider.getInstance().waitForManagerInitialization(
                                new BpDataProvider.BaselineManagerInitializationListener() {
                                    @Override
                                    public void onInitialized(BpBaselineManager baselineManager) {

                                        // The baseline flag is only ever set here, never cleared;
                                        // the main activity opens either way.
                                        if (userHasPreviouslyCalibratedThisDevice(baselineManager)) {
                                            BpPrefs.getInstance().setHasSetBaseline();
                                        }
                                        launchMainActivity();
                                    }
                                });

                    }

                    @Override
                    public void onInitializationFailed(Throwable e) {
                        hideProgressAlert();
                        // Manager failures are handled like sign-in errors, except that an unknown
                        // error gets the retry-style dialog, not the fresh-login one.
                        if (e instanceof ConsentRequiredException) {
                            launchReconsent((ConsentRequiredException)e);
                        }
                        else {
                            showErrorAlert(activityRef, getString(R.string.bp_auth_error));
                        }
                    }
                });
    }

    /**
     * True only when the baseline manager holds a measurement and the recorder prefs have
     * "cuff_offsets_created" set; a missing key counts as false.
     */
    protected boolean userHasPreviouslyCalibratedThisDevice(BpBaselineManager baselineManager) {
        // User has a baseline set AND they have calibrated cuff offsets for this device
        if (baselineManager.getBaselineMeasurement() != null && BpPrefs.getInstance().getBpRecorderPrefs()
                .getBoolean("cuff_offsets_created", false)) {
            return true;
        }
        return false;
    }

    protected void showUnrecoverableError(WeakReference<Activity> activityRef) {
        final BpAuthManagementActivity that = this;
        // The OK button hides the alert, opens the overview with a fresh login, and finishes every
        // activity in this task.
        showErrorAlert(activityRef, getString(R.string.bp_auth_failed_error),
                (dialogInterface, which) -> {
                    that.hideAlert();
                    BpOverviewActivity.startActivityWithFreshLogin(that);
                    that.finishAffinity();
                });
    }

    protected void launchMainActivity() {
        Intent intent = new Intent(this, BpMainActivity.class);
        this.startActivity(intent);
        // finishAffinity removes this and the activities below it, so Back from the main activity
        // does not return here.
        this.finishAffinity();
    }

    protected void launchReconsent(ConsentRequiredException e) {
        // The consent flag is cleared and the session carried by the exception is stored before
        // onboarding takes over; then this screen closes.
        BpDataProvider.getInstance().setHasNotSignedMostRecentRequiredConsent();
        BpDataProvider.getInstance().setupUserState(e.getSession());
        BpOnboardingManager.getInstance().launchReconsent(this, e);
        finish();
    }

    protected void showAuthenticatingAlert() {
        String alertText = this.getString(R.string.bp_authenticating);
        // The old progress dialog is dismissed first, because the field holds only one; replacing
        // it without this would leave the old one showing with no reference.
        this.hideProgressAlert();
        progressDialog = ProgressDialog.show(BpAuthManagementActivity.this, "", alertText);
    }

    protected void showGettingDataAlert() {
        String alertText = this.getString(R.string.bp_getting_data);
        this.hideProgressAlert();
        progressDialog = ProgressDialog.show(BpAuthManagementActivity.this, "", alertText);
    }

    protected void hideProgressAlert() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void hideAlert() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    protected void showErrorAlert(WeakReference<Activity> activityRef, String error) {
        showErrorAlert(activityRef, error, null);
    }

    protected void showErrorAlert(WeakReference<Activity> activityRef,
                String error, DialogInterface.OnClickListener listener) {
        // No dialog is built for a missing, finishing or destroyed activity, since showing a
        // window on one fails.
        if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()
                || activityRef.get().isDestroyed()) {
            return;
        }

        LogExt.e(BpAuthManagementActivity.class, "Failed to authenticate: " + error);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.bp_error)
                .setMessage(error)
                .setCancelable(false);

        // Without a listener, OK closes every activity in the task.
        if (listener == null) {
            final BpAuthManagementActivity that = this;
            builder.setPositiveButton(R.string.rsb_BUTTON_OK, (dialog, id) -> {
                        that.hideAlert();
                        that.finishAffinity();
                    });
        } else {
            builder.setPositiveButton(R.string.rsb_BUTTON_OK, listener);
        }

        // Kept in the field so that hideAlert and onPause can dismiss it; being non-cancellable,
        // it closes only through its button.
        this.alertDialog = builder.create();
        alertDialog.show();
    }

}
