// Replaces ResearchStack's User (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model;

import java.io.Serializable;

/** The study participant; here only the data-sharing scope is used. */
public class User implements Serializable {

    /** How widely the participant lets the study share their data. */
    public enum DataSharingScope {
        NONE("no_sharing"),
        STUDY("sponsors_and_partners"),
        ALL("all_qualified_researchers");

        private final String identifier;

        DataSharingScope(String identifier) {
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }
    }
}
