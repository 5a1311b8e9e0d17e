// Replaces ResearchStack's ResearchStack (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone;

import android.content.Context;

import org.researchstack.backbone.onboarding.OnboardingManager;
import org.researchstack.backbone.storage.database.AppDatabase;

/**
 * Wires the app's implementations into the task framework. The app's subclass creates them;
 * {@link #init} registers them before any screen asks for its data provider or storage.
 */
public abstract class ResearchStack {
    private static ResearchStack instance;

    private OnboardingManager onboardingManager;

    public static void init(Context context, ResearchStack concreteResearchStack) {
        instance = concreteResearchStack;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppPrefs.getInstance(app);
        StorageAccess.getInstance().init(concreteResearchStack.createAppDatabaseImplementation(app));
        ResourcePathManager.init(concreteResearchStack.createResourceManagerImplementation(app));
        UiManager.init(concreteResearchStack.createUiManagerImplementation(app));
        DataProvider.init(concreteResearchStack.createDataProviderImplementation(app));
        TaskProvider.init(concreteResearchStack.createTaskProviderImplementation(app));
        PermissionRequestManager.init(concreteResearchStack.createPermissionRequestManagerImplementation(app));
        concreteResearchStack.onboardingManager = concreteResearchStack.createOnboardingManagerImplementation(app);
    }

    public static ResearchStack getInstance() {
        return instance;
    }

    /** May be null when the app has no onboarding. */
    public OnboardingManager getOnboardingManager() {
        return onboardingManager;
    }

    protected abstract AppDatabase createAppDatabaseImplementation(Context context);

    protected abstract ResourceManager createResourceManagerImplementation(Context context);

    protected abstract UiManager createUiManagerImplementation(Context context);

    protected abstract DataProvider createDataProviderImplementation(Context context);

    protected abstract TaskProvider createTaskProviderImplementation(Context context);

    protected abstract PermissionRequestManager createPermissionRequestManagerImplementation(Context context);

    protected abstract OnboardingManager createOnboardingManagerImplementation(Context context);
}
