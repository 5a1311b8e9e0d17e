// Replaces ResearchStack's ConsentVisualStep (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step;

/** One page of the consent overview: a section's title and summary, given as resource ids. */
public class ConsentVisualStep extends Step {
    private int titleRes;
    private int detailRes;
    private int sectionIndex;
    private int sectionCount;

    protected ConsentVisualStep() {
    }

    public ConsentVisualStep(String identifier, int titleRes, int detailRes) {
        super(identifier);
        this.titleRes = titleRes;
        this.detailRes = detailRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDetailRes() {
        return detailRes;
    }

    /** Position of this page among the consent sections, from 0. */
    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    /** The number of consent sections this page is one of. */
    public int getSectionCount() {
        return sectionCount;
    }

    public void setSectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
    }
}
