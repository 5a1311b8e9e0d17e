// Replaces ResearchStack's StepPermissionRequest (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.step.layout;

/** A step layout that asked for permissions; told when the answer is in. */
public interface StepPermissionRequest {
    void onUpdateForPermissionResult();
}
