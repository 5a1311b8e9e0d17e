/*
 * Shows one consent visual step as an image, a title and a scrollable summary, using this app's
 * own content layout and buttons in place of the parent's. initializeStep finds the views, fills
 * them from the parent's getImageRes, getTitle and getSummary, and sends next clicks to the
 * parent's nextButtonClicked and back clicks to a save with ACTION_PREV. BpConsentVisualStep only
 * changes getStepLayoutClass, so a step built from it is shown by this layout.
 */
package org.callatra.research.bp.step.consent;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.researchstack.backbone.step.ConsentVisualStep;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.ConsentVisualStepLayout;
import org.callatra.research.bp.R;
import org.callatra.research.bp.toolbar.BpTaskStatusBarManipulator;

public class BpConsentVisualStepLayout extends ConsentVisualStepLayout implements BpTaskStatusBarManipulator {
    protected ImageView imageView;
    protected TextView titleTextview;
    protected Button nextButton;
    protected Button backButton;
    protected TextView textTextview;

    public BpConsentVisualStepLayout(Context context) {
        super(context);
    }

    public BpConsentVisualStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpConsentVisualStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void initializeStep() {
        imageView = (ImageView) findViewById(R.id.bp_image_view);
        nextButton = (Button) findViewById(R.id.bp_button_next);
        backButton = (Button) findViewById(R.id.bp_button_back);
        titleTextview = (TextView) findViewById(R.id.bp_intruction_title);
        textTextview = (TextView) findViewById(R.id.bp_intruction_text);
        // Email addresses and phone numbers in the summary become tappable links, drawn in white
        // below.
        textTextview.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        textTextview.setLinksClickable(true);

        textTextview.setLinkTextColor(Color.WHITE);
        // Lets a long summary scroll inside the TextView itself.
        textTextview.setMovementMethod(new ScrollingMovementMethod());

        imageView.setImageResource(getImageRes());
        titleTextview.setText(getTitle());
        textTextview.setText(getSummary());

        nextButton.setOnClickListener((v) -> {
            nextButtonClicked();
        });
        backButton.setOnClickListener((v) -> {
            backButtonClicked();
        });

        // The back button is hidden for the first section (index 0) and shown for every later one.
        backButton.setVisibility(step.getSectionIndex() == 0 ? View.GONE : View.VISIBLE);
    }

    protected void backButtonClicked() {
        // Goes back with a null result, so nothing is recorded for this step.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
    }

    @Override
    public int getFixedSubmitBarLayoutId() {
        return R.layout.bp_step_layout_container;
    }

    @Override
    public int getContentContainerLayoutId() {
        return R.id.bp_step_layout_container;
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_consent_visual;
    }

    /**
     * Status bar color resource applied by the toolbar manipulator.
     */
    @Override
    public int bpStatusBarColor() {
        return R.color.bpStatusBarGray;
    }

    public static class BpConsentVisualStep extends ConsentVisualStep {
        public BpConsentVisualStep(String identifier, @DrawableRes int imageRes, @StringRes int summaryRes) {
            super(identifier, imageRes, summaryRes);
        }

        protected BpConsentVisualStep() {
        }

        @Override
        public Class getStepLayoutClass() {
            return BpConsentVisualStepLayout.class;
        }
    }

}
