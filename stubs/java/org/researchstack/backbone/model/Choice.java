// Replaces ResearchStack's Choice (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model;

import java.io.Serializable;

/** One choice of a choice question: the text shown and the value stored. */
public class Choice<T> implements Serializable {
    private String text;
    private T value;
    private String detailText;

    public Choice(String text, T value) {
        this(text, value, null);
    }

    public Choice(String text, T value, String detailText) {
        this.text = text;
        this.value = value;
        this.detailText = detailText;
    }

    public String getText() {
        return text;
    }

    public T getValue() {
        return value;
    }

    public String getDetailText() {
        return detailText;
    }
}
