// Replaces ResearchStack's EmailAnswerFormat (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.answerformat;

import android.util.Patterns;

import org.researchstack.backbone.R;
import org.researchstack.backbone.ui.step.body.BodyAnswer;

/** A typed e-mail address; only a well-formed address is valid. */
public class EmailAnswerFormat extends TextAnswerFormat {
    public EmailAnswerFormat() {
    }

    @Override
    public BodyAnswer validateAnswer(String answer) {
        if (answer == null || !Patterns.EMAIL_ADDRESS.matcher(answer.trim()).matches()) {
            return new BodyAnswer(false, R.string.rsb_invalid_answer_email);
        }
        return BodyAnswer.VALID;
    }
}
