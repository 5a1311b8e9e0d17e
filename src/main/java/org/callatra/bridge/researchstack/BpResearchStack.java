package org.callatra.bridge.researchstack;

import android.content.Context;

import org.researchstack.backbone.DataProvider;
import org.researchstack.backbone.PermissionRequestManager;
import org.researchstack.backbone.ResearchStack;
import org.researchstack.backbone.ResourceManager;
import org.researchstack.backbone.TaskProvider;
import org.researchstack.backbone.UiManager;
import org.researchstack.backbone.onboarding.OnboardingManager;
import org.researchstack.backbone.storage.database.AppDatabase;

/**
 * The app's implementations for the task framework: the data provider on the study server, the
 * app's resources, tabs, tasks, permissions and onboarding, and no local result database. The
 * app's settings are opened first, as the data provider reads them.
 */
public class BpResearchStack extends ResearchStack {

    public BpResearchStack(Context context) {
        BpPrefs.init(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    @Override
    protected AppDatabase createAppDatabaseImplementation(Context context) {
        return new BpEmptyAppDatabase();
    }

    @Override
    protected ResourceManager createResourceManagerImplementation(Context context) {
        return new BpResourceManager();
    }

    @Override
    protected UiManager createUiManagerImplementation(Context context) {
        return new BpUiManager();
    }

    @Override
    protected DataProvider createDataProviderImplementation(Context context) {
        return new BpDataProvider();
    }

    @Override
    protected TaskProvider createTaskProviderImplementation(Context context) {
        return new BpTaskProvider(context);
    }

    @Override
    protected PermissionRequestManager createPermissionRequestManagerImplementation(Context context) {
        return new BpPermissionRequestManager();
    }

    @Override
    protected OnboardingManager createOnboardingManagerImplementation(Context context) {
        return new BpOnboardingManager(context);
    }
}
