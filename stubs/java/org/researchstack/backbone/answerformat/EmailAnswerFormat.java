// Replaces ResearchStack's EmailAnswerFormat (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.answerformat;

/** A typed e-mail address. */
public class EmailAnswerFormat extends TextAnswerFormat {
    public EmailAnswerFormat() {
    }
}
