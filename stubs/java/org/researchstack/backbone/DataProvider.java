// Replaces ResearchStack's DataProvider (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone;

import android.content.Context;

import org.researchstack.backbone.model.ConsentSignatureBody;
import org.researchstack.backbone.result.TaskResult;

import rx.Observable;

/** The app's link to its study server: sign-up, sign-in, consent and task results. */
public abstract class DataProvider {
    private static DataProvider instance;

    /** The instance that {@link ResearchStack#init} registered. */
    public static DataProvider getInstance() {
        return instance;
    }

    static void init(DataProvider dataProvider) {
        instance = dataProvider;
    }

    public abstract Observable<DataResponse> initialize(Context context);

    public abstract boolean isSignedIn(Context context);

    public abstract boolean isConsented();

    public abstract Observable<DataResponse> signOut(Context context);

    public abstract Observable<DataResponse> signUp(Context context, String email, String username, String password);

    public abstract Observable<DataResponse> requestSignInLink(String email);

    public abstract ConsentSignatureBody loadLocalConsent(Context context);

    public abstract void saveLocalConsent(Context context, ConsentSignatureBody consent);

    public abstract String getUserEmail(Context context);

    /** Handles the result of the onboarding task once it has finished. */
    public abstract void processInitialTaskResult(Context context, TaskResult taskResult);

    public abstract void uploadTaskResult(Context context, TaskResult taskResult);
}
