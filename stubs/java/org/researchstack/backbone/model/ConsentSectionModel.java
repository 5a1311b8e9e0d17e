// Replaces ResearchStack's ConsentSectionModel (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model;

import java.io.Serializable;

/** The JSON model of the consent file's sections as the study overview reads them; the app names it only as the class its resource is read into. */
public class ConsentSectionModel implements Serializable {
}
