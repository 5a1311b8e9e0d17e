// Replaces ResearchStack's SectionModel (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model;

import java.io.Serializable;

/** The JSON model of the learn sections file; the app names it only as the class its resource is read into. */
public class SectionModel implements Serializable {
}
