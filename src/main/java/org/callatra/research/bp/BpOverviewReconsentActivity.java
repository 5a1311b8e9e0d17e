/*
 * Forces a fresh server check by requesting the activities from now through one day ahead, then
 * acts on the outcome. Success goes to the main screen, a consent error starts reconsent, and a
 * not-found error signs out and restarts login. Any other error shows its message with a retry
 * button. The request starts in onCreate and again on each retry tap, and onDestroy drops its
 * subscription.
 */
package org.callatra.research.bp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;

import org.joda.time.DateTime;
import org.researchstack.backbone.ui.views.AlertFrameLayout;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpOnboardingManager;
import org.callatra.bridge.rest.exceptions.ConsentRequiredException;
import org.callatra.bridge.rest.exceptions.EntityNotFoundException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class BpOverviewReconsentActivity extends AppCompatActivity {

    protected AlertFrameLayout mAlertContainer;
    protected TextView mTitleTextView;
    protected Button mRetryButton;

    /**
     * Holds the latest request so onDestroy can unsubscribe; each retry replaces it.
     */
    private Subscription mActivitiesSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bp_activity_overview_reconsent);

        mAlertContainer = (AlertFrameLayout) findViewById(R.id
                .bp_overview_consent_alert_container);

        // The title shows the error message when loading fails
        mTitleTextView = (TextView) findViewById(R.id.bp_reconsent_overview_title);

        mRetryButton = (Button) findViewById(R.id.bp_overview_retry_button);
        mRetryButton.setOnClickListener((v) -> BpOverviewReconsentActivity.this.forceReauthentication());

        forceReauthentication();
    }

    @SuppressLint("RxLeakedSubscription")
    protected void forceReauthentication() {
        // Disabled while a request is in flight so retries cannot stack. Only the generic error
        // branch enables it again.
        mRetryButton.setEnabled(false);
        mAlertContainer.showLoadingDialog();

        WeakReference<AlertFrameLayout> alertFrameLayoutWeakReference =
                new WeakReference<>(mAlertContainer);
        mActivitiesSubscription = BpDataProvider.getInstance().getActivities(DateTime.now(), DateTime.now().plusDays(1))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((list) -> {
                    // Returns without touching the UI when the alert layout has been garbage
                    // collected or has no context.
                    if (alertFrameLayoutWeakReference.get() == null
                            || alertFrameLayoutWeakReference.get().getContext() == null) {
                        return;
                    }

                    mAlertContainer.hideLoadingDialog();
                    launchMainActivity();
                }, (e) -> {
                    if (alertFrameLayoutWeakReference.get() == null
                            || alertFrameLayoutWeakReference.get().getContext() == null) {
                        return;
                    }

                    mAlertContainer.hideLoadingDialog();

                    if (e instanceof ConsentRequiredException) {
                        launchReconsent((ConsentRequiredException)e);
                    } else if (e instanceof EntityNotFoundException) {
                        handleUnrecoverableResponse();
                    } else {
                        mRetryButton.setVisibility(View.VISIBLE);
                        mRetryButton.setEnabled(true);
                        // A missing host is shown as the no-internet message. Any other error
                        // shows its raw message in the title.
                        if (e instanceof UnknownHostException) {
                            mTitleTextView.setText(getString(R.string.rsb_error_no_internet));
                        } else {
                            mTitleTextView.setText(e.getMessage());
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (mActivitiesSubscription != null) {
            mActivitiesSubscription.unsubscribe();
            mActivitiesSubscription = null;
        }
        super.onDestroy();
    }

    protected void launchMainActivity() {
        // Reached only after the activities request succeeded, which this code takes to mean
        // consent is current, so it sets the flag before leaving.
        BpDataProvider.getInstance().setHasSignedMostRecentRequiredConsent();
        startActivity(new Intent(this, BpMainActivity.class));
        finishAffinity();
    }

    protected void launchReconsent(ConsentRequiredException exception) {
        // The session carried by the exception is stored first, so the user state is set up before
        // the reconsent flow is launched.
        BpDataProvider.getInstance().setupUserState(exception.getSession());
        BpOnboardingManager.getInstance().launchReconsent(this, exception);
        finishAffinity();
    }

    protected void handleUnrecoverableResponse() {
        BpDataProvider.getInstance().signOut(this);
        BpOverviewActivity.startActivityWithFreshLogin(this);
    }
}
