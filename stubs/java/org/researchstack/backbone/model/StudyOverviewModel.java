// Replaces ResearchStack's StudyOverviewModel (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model;

import java.io.Serializable;

/** The JSON model of the study overview file; the app names it only as the class its resource is read into. */
public class StudyOverviewModel implements Serializable {
}
