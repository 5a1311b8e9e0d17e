// Replaces ResearchStack's OnboardingTaskType (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.onboarding;

/** The kinds of onboarding task; toString() gives the task identifier. */
public enum OnboardingTaskType {
    LOGIN("login"),
    REGISTRATION("registration"),
    RECONSENT("reconsent");

    private final String identifier;

    OnboardingTaskType(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return identifier;
    }
}
