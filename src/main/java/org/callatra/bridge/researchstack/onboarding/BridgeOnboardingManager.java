package org.callatra.bridge.researchstack.onboarding;

import android.content.Context;

import org.researchstack.backbone.onboarding.OnboardingManager;

/**
 * The onboarding manager of apps on the study server; the app's subclass adds its steps and
 * screens.
 */
public class BridgeOnboardingManager extends OnboardingManager {

    public BridgeOnboardingManager(Context context) {
        super(context);
    }
}
