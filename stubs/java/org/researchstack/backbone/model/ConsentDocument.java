// Replaces ResearchStack's ConsentDocument (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The consent document as the onboarding reads it: its sections, each with string resource names
 * for its title and summary, from which the consent overview pages are built.
 */
public class ConsentDocument implements Serializable {
    public List<ConsentSection> sections = new ArrayList<>();

    /** One section of the consent document. */
    public static class ConsentSection implements Serializable {
        public String type;
        public String title;
        public String summary;
    }
}
