// Replaces ResearchStack's BodyAnswer (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.step.body;

import android.content.Context;

/** Whether a body's answer may be saved, and if not, why. */
public class BodyAnswer {
    public static final BodyAnswer VALID = new BodyAnswer(true, 0);
    public static final BodyAnswer INVALID = new BodyAnswer(false, org.researchstack.backbone.R.string.rsb_invalid_answer_default);

    private final boolean valid;
    private final int reason;
    private final String[] params;

    public BodyAnswer(boolean valid, int reason, String... params) {
        this.valid = valid;
        this.reason = reason;
        this.params = params;
    }

    public boolean isValid() {
        return valid;
    }

    public String getString(Context context) {
        return reason == 0 ? "" : context.getString(reason, (Object[]) params);
    }
}
