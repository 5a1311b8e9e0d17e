// Replaces ResearchStack's OnboardingSectionType (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.onboarding;

/** The kinds of onboarding section, by the identifier the onboarding JSON gives them. */
public enum OnboardingSectionType {
    LOGIN("login"),
    CONSENT("consent"),
    PASSCODE("passcode"),
    PROFILE("profile"),
    ELIGIBILITY("eligibility"),
    REGISTRATION("registration"),
    EMAIL_VERIFICATION("emailVerification"),
    PERMISSIONS("permissions"),
    COMPLETION("completion"),
    CUSTOM("custom");

    private final String identifier;

    OnboardingSectionType(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** The type with this identifier; any other identifier names a CUSTOM section. */
    public static OnboardingSectionType fromIdentifier(String identifier) {
        for (OnboardingSectionType type : values()) {
            if (type.identifier.equals(identifier)) {
                return type;
            }
        }
        return CUSTOM;
    }
}
