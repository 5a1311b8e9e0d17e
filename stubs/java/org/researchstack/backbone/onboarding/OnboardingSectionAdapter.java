// Replaces ResearchStack's OnboardingSectionAdapter (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.onboarding;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.researchstack.backbone.ResourceManager;
import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.model.ConsentDocument;
import org.researchstack.backbone.model.survey.SurveyItem;

/**
 * Reads an onboarding section: "onboardingType", an optional "title" and its "items". The consent
 * section's document is its "consentDocument", or else the consent sections resource.
 */
public class OnboardingSectionAdapter implements JsonDeserializer<OnboardingSection> {
    private final OnboardingManager.AdapterContextProvider contextProvider;

    public OnboardingSectionAdapter(OnboardingManager.AdapterContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public OnboardingSection deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        String identifier = object.has("onboardingType") ? object.get("onboardingType").getAsString() : null;
        boolean consent = OnboardingSectionType.fromIdentifier(identifier) == OnboardingSectionType.CONSENT;
        OnboardingSection section = consent ? createConsentOnboardingSection() : createDefaultOnboardingSection();
        section.onboardingSectionIdentifier = identifier;
        section.title = object.has("title") ? object.get("title").getAsString() : null;
        if (object.has("items")) {
            section.surveyItems = context.deserialize(object.get("items"), new TypeToken<List<SurveyItem>>() {}.getType());
        }
        if (consent) {
            ((ConsentOnboardingSection) section).consentDocument = object.has("consentDocument")
                    ? context.deserialize(object.get("consentDocument"), ConsentDocument.class)
                    : loadConsentDocument();
        }
        return section;
    }

    private ConsentDocument loadConsentDocument() {
        ResourceManager resources = ResourceManager.getInstance();
        ResourcePathManager.Resource resource = resources == null ? null : resources.getConsentSections();
        String json = resource == null ? null
                : ResourcePathManager.getResourceAsString(contextProvider.getContext(), resource.getRelativePath());
        return json == null ? null : new Gson().fromJson(json, ConsentDocument.class);
    }

    protected ConsentOnboardingSection createConsentOnboardingSection() {
        return new ConsentOnboardingSection();
    }

    protected OnboardingSection createDefaultOnboardingSection() {
        return new OnboardingSection();
    }
}
