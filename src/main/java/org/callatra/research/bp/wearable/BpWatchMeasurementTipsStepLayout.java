/*
 * Shows watch measurement tips by rendering the step's more-detail text as HTML with tappable
 * links; otherwise it behaves as the base instruction layout, and Step binds an instruction step
 * to this layout.
 */
package org.callatra.research.bp.wearable;

import android.content.Context;
import android.support.v4.text.HtmlCompat;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import org.callatra.research.bp.step.BpInstructionStep;
import org.callatra.research.bp.step.BpInstructionStepLayout;

/**
 * A step layout that shows watch measurement tips, rendering the detail text as HTML with links
 */
public class BpWatchMeasurementTipsStepLayout extends BpInstructionStepLayout {

    public BpWatchMeasurementTipsStepLayout(Context context) {
        super(context);
    }

    public BpWatchMeasurementTipsStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpWatchMeasurementTipsStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpWatchMeasurementTipsStepLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void refreshStep() {
        super.refreshStep();
        // A null more-detail text keeps whatever the superclass rendered.
        if (bpInstructionStep.getMoreDetailText() == null) {
            return;
        }
        // Compact mode parses the HTML, and LinkMovementMethod is what makes anchor tags respond
        // to taps; without it links render but do nothing.
        moreDetailTextView.setText(HtmlCompat
                .fromHtml(bpInstructionStep.getMoreDetailText(),
                        HtmlCompat.FROM_HTML_MODE_COMPACT));
        moreDetailTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static class Step extends BpInstructionStep {

        public Step(String identifier, String title, String detailText) {
            super(identifier, title, detailText);
        }

        @Override
        public Class getStepLayoutClass() {
            return BpWatchMeasurementTipsStepLayout.class;
        }
    }
}
