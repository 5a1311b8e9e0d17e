// Replaces ResearchStack's ResourceManager (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone;

/** The app's documents that the task framework itself asks for. */
public abstract class ResourceManager extends ResourcePathManager {

    public static ResourceManager getInstance() {
        return (ResourceManager) ResourcePathManager.getInstance();
    }

    public abstract Resource getStudyOverview();

    public abstract Resource getConsentHtml();

    public abstract Resource getConsentPDF();

    public abstract Resource getConsentSections();

    public abstract Resource getLearnSections();

    public abstract Resource getPrivacyPolicy();

    public abstract Resource getSoftwareNotices();

    public abstract Resource getTasksAndSchedules();

    public abstract Resource getTask(String taskFileName);

    public abstract Resource getInclusionCriteria();

    public abstract Resource getOnboardingManager();

    public abstract Resource getLicense();
}
