// Replaces ResearchStack's OnboardingManager (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.researchstack.backbone.ResourceManager;
import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.model.survey.SurveyItem;
import org.researchstack.backbone.model.survey.SurveyItemAdapter;
import org.researchstack.backbone.model.survey.factory.ConsentDocumentFactory;
import org.researchstack.backbone.model.survey.factory.SurveyFactory;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;

/**
 * Builds and starts the onboarding task (login, registration or reconsent) from the sections of
 * the onboarding resource, which are read when first needed.
 */
public class OnboardingManager implements SurveyFactory.CustomStepCreator {

    /** Gives the section adapter a context to read resources with. */
    public interface AdapterContextProvider {
        Context getContext();
    }

    private final Context context;
    private List<OnboardingSection> sections;

    public OnboardingManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The onboarding resource's sections; null when it cannot be read. */
    public List<OnboardingSection> getSections() {
        if (sections == null) {
            ResourcePathManager.Resource resource = ResourceManager.getInstance().getOnboardingManager();
            String json = resource == null ? null
                    : ResourcePathManager.getResourceAsString(context, resource.getRelativePath());
            if (json != null) {
                GsonBuilder builder = new GsonBuilder();
                registerSurveyItemAdapter(builder);
                registerOnboardingSectionAdapter(builder, () -> context);
                Gson gson = builder.create();
                JsonObject object = gson.fromJson(json, JsonObject.class);
                sections = gson.fromJson(object.get("sections"), new TypeToken<List<OnboardingSection>>() {}.getType());
            }
        }
        return sections;
    }

    public void registerSurveyItemAdapter(GsonBuilder builder) {
        builder.registerTypeAdapter(SurveyItem.class, new SurveyItemAdapter());
    }

    public void registerOnboardingSectionAdapter(GsonBuilder builder, AdapterContextProvider contextProvider) {
        builder.registerTypeAdapter(OnboardingSection.class, new OnboardingSectionAdapter(contextProvider));
    }

    /** Steps of item types the framework does not know; none by default. */
    @Override
    public Step createCustomStep(Context context, SurveyItem item, boolean isSubtaskStep, SurveyFactory factory) {
        return null;
    }

    public void launchOnboarding(OnboardingTaskType type, Context context) {
        List<Step> steps = new ArrayList<>();
        if (getSections() != null) {
            for (OnboardingSection section : getSections()) {
                if (shouldInclude(context, section, type)) {
                    List<Step> sectionSteps = steps(context, section, type);
                    if (sectionSteps != null) {
                        setStepTitles(section, sectionSteps);
                        steps.addAll(sectionSteps);
                    }
                }
            }
        }
        Intent intent = createOnboardingTaskActivityIntent(context, createOnboardingTask(type.toString(), steps));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Login takes the login section; registration every section but login; reconsent the consent
     * section. Custom sections ask {@link #shouldIncludeCustomSection}.
     */
    protected boolean shouldInclude(Context context, OnboardingSection section, OnboardingTaskType type) {
        OnboardingSectionType sectionType = section.getOnboardingSectionType();
        if (sectionType == OnboardingSectionType.CUSTOM) {
            return shouldIncludeCustomSection(context, section.getOnboardingSectionIdentifier(), type);
        }
        switch (type) {
            case LOGIN:
                return sectionType == OnboardingSectionType.LOGIN;
            case REGISTRATION:
                return sectionType != OnboardingSectionType.LOGIN;
            default:
                return sectionType == OnboardingSectionType.CONSENT;
        }
    }

    public boolean shouldIncludeCustomSection(Context context, String sectionIdentifier, OnboardingTaskType type) {
        return false;
    }

    /**
     * The section's steps; null for a section the task type does not include. A reconsent takes
     * the consent document's reconsent step alone.
     */
    public List<Step> steps(Context context, OnboardingSection section, OnboardingTaskType type) {
        if (!shouldInclude(context, section, type)) {
            return null;
        }
        SurveyFactory factory = section.getDefaultOnboardingSurveyFactory(context, this);
        if (type == OnboardingTaskType.RECONSENT && factory instanceof ConsentDocumentFactory) {
            ((ConsentDocumentFactory) factory).setContext(context);
            return new ArrayList<>(Collections.singletonList(((ConsentDocumentFactory) factory).reconsentStep()));
        }
        return factory.createSurveySteps(context, section.getSurveyItems());
    }

    /** Steps without a title take their section's title. */
    public void setStepTitles(OnboardingSection section, List<Step> steps) {
        for (Step step : steps) {
            if (step.getTitle() == null) {
                step.setTitle(section.getTitle());
            }
        }
    }

    public OnboardingManagerTask createOnboardingTask(String identifier, List<Step> steps) {
        return new OnboardingManagerTask(identifier, steps);
    }

    /** The Intent that shows the onboarding task; the app names its own task screen. */
    public Intent createOnboardingTaskActivityIntent(Context context, NavigableOrderedTask task) {
        throw new UnsupportedOperationException("The task framework's own onboarding screen is not part of this app's build");
    }
}
