// Replaces ResearchStack's InstructionStep (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step;

/** A step that only shows a title, a text, optional more detail and an image. */
public class InstructionStep extends Step {
    private String moreDetailText;
    private String image;

    public InstructionStep() {
    }

    public InstructionStep(String identifier, String title, String detailText) {
        super(identifier, title);
        setText(detailText);
    }

    public String getMoreDetailText() {
        return moreDetailText;
    }

    public void setMoreDetailText(String moreDetailText) {
        this.moreDetailText = moreDetailText;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
