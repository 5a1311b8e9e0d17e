// Replaces ResearchStack's Result (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.result;

import java.io.Serializable;
import java.util.Date;

/** A named result with the time span it covers; results travel in Intents, so they are Serializable. */
public class Result implements Serializable {
    private String identifier;
    private Date startDate;
    private Date endDate;

    public Result(String identifier) {
        this.identifier = identifier;
        this.startDate = new Date();
        this.endDate = startDate;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
