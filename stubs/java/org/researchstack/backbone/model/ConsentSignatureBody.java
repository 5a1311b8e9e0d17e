// Replaces ResearchStack's ConsentSignatureBody (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model;

import java.io.Serializable;
import java.util.Date;

/** A participant's consent signature as it is kept on the device before upload. */
public class ConsentSignatureBody implements Serializable {
    public String name;
    public Date birthdate;
    public String imageData;
    public String imageMimeType;
    public String scope;

    public ConsentSignatureBody() {
    }
}
