// Replaces ResearchStack's DataResponse (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone;

/** The outcome of a call to the study server: whether it succeeded, with a message. */
public class DataResponse {
    private final boolean success;
    private final String message;

    public DataResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
