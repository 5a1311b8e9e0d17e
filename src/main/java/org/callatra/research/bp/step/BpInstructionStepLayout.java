/*
 * Draws a BpInstructionStep and passes the user's choices to the task's StepCallbacks. initialize
 * checks the step, connectStepUi finds the views and styles the next button, and refreshStep
 * writes the step's texts, image, colours, alignment and button options onto them. Subclasses can
 * call refreshStep again after changing the step. Next and the bottom link both save the step with
 * no result and go forward, and back goes to the previous step.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.InstructionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.views.FixedSubmitBarLayout;
import org.researchstack.backbone.utils.ResUtils;
import org.callatra.research.bp.R;
import org.callatra.research.bp.toolbar.BpTaskBehindToolbarManipulator;

/**
 * The screen of a BpInstructionStep: its image, title, text and more detail, in the step's colours,
 * with a next button, and the bottom link where the step gives its text; the top button is hidden
 * until a subclass shows it.
 */
public class BpInstructionStepLayout extends FixedSubmitBarLayout implements BpTaskBehindToolbarManipulator {
    /**
     * The same step object is held under three types, all set together in initialize.
     */
    protected Step step;
    protected InstructionStep instructionStep;
    protected BpInstructionStep bpInstructionStep;
    /**
     * Set by setCallbacks. Every button and the back event call through it, so it must be set
     * before the user acts.
     */
    protected StepCallbacks callbacks;

    protected View textContainer;
    protected TextView titleTextView;
    protected TextView textTextView;
    protected TextView moreDetailTextView;
    protected Button nextButton;
    protected Button topButton;
    protected Button bottomLinkButton;
    private ImageView imageView;

    public BpInstructionStepLayout(Context context) {
        super(context);
    }

    public BpInstructionStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpInstructionStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpInstructionStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_instruction;
    }

    @Override
    public void initialize(Step step, StepResult result) {
        if (!(step instanceof BpInstructionStep)) {
            throw new IllegalStateException("BpInstructionStepLayout only works with a BpInstructionStep");
        }
        this.step = step;
        // Both fields point at the step; any other step type has already been rejected above.
        instructionStep = bpInstructionStep = (BpInstructionStep) step;
        // The views must be connected before refreshStep, which writes to them. The defaults set
        // here, the Next text and the salmon button, stay unless the step overrides them.
        connectStepUi(R.id.bp_instruction_title, R.id.bp_instruction_text, R.string.rsb_BUTTON_NEXT,
                R.drawable.bp_rounded_button_salmon);
        refreshStep();
    }

    /**
     * Finds the screen's views: the title and text views by id, and the next button, which gets
     * the given text and rounded background.
     */
    public void connectStepUi(int titleResId, int textResId, int nextButtonStringResId, int nextButtonRounded) {
        titleTextView = (TextView) findViewById(titleResId);
        textTextView = (TextView) findViewById(textResId);
        // The detail view, image, buttons and text container use fixed ids. Only the title and
        // text ids are passed in, so a subclass can use its own layout.
        moreDetailTextView = (TextView) findViewById(R.id.bp_instruction_more_detail);
        textContainer = findViewById(R.id.bp_instruction_text_container);
        imageView = (ImageView) findViewById(R.id.bp_instruction_image);
        topButton = (Button) findViewById(R.id.button_top);
        bottomLinkButton = (Button) findViewById(R.id.button_bottom_link);
        nextButton = (Button) findViewById(R.id.button_go_forward);
        nextButton.setText(nextButtonStringResId);
        nextButton.setBackgroundResource(nextButtonRounded);
        // Next runs goForwardClicked and the bottom link runs bottomLinkTextClicked; both end in
        // onSaveStep.
        nextButton.setOnClickListener(this::goForwardClicked);
        bottomLinkButton.setOnClickListener(view -> bottomLinkTextClicked());
    }

    /** Shows the step's texts, image, colours and buttons. */
    public void refreshStep() {
        show(titleTextView, step.getTitle());
        show(textTextView, step.getText());
        // Starts from the text view's current colour, so the detail text matches the main text
        // even when the step names no colour.
        int textColor = textTextView.getCurrentTextColor();
        if (bpInstructionStep.textColorRes != null) {
            textColor = ResourcesCompat.getColor(getResources(),
                    ResUtils.getColorResourceId(getContext(), bpInstructionStep.textColorRes), null);
            titleTextView.setTextColor(textColor);
            textTextView.setTextColor(textColor);
        }
        refreshDetailText(instructionStep.getMoreDetailText(), textColor);
        // A null bottomLinkText hides the link; an empty one still shows it.
        show(bottomLinkButton, bpInstructionStep.bottomLinkText);

        String image = instructionStep.getImage();
        imageView.setVisibility(image == null ? GONE : VISIBLE);
        if (image != null) {
            imageView.setImageResource(ResUtils.getDrawableResourceId(getContext(), image));
        }
        if (bpInstructionStep.backgroundColorRes != null) {
            contentContainer.setBackgroundResource(
                    ResUtils.getColorResourceId(getContext(), bpInstructionStep.backgroundColorRes));
        }
        // When both a colour and a drawable are given, the drawable is set last and replaces the
        // colour.
        if (bpInstructionStep.backgroundDrawableRes != null) {
            contentContainer.setBackgroundResource(
                    ResUtils.getDrawableResourceId(getContext(), bpInstructionStep.backgroundDrawableRes));
        }
        // The same alignment goes to the title, text and detail.
        int gravity = bpInstructionStep.centerText ? Gravity.CENTER_HORIZONTAL : Gravity.START;
        titleTextView.setGravity(gravity);
        textTextView.setGravity(gravity);
        moreDetailTextView.setGravity(gravity);

        if (bpInstructionStep.buttonText != null) {
            // The top button, which the opt-in and watch screens show, takes the same text.
            nextButton.setText(bpInstructionStep.buttonText);
            topButton.setText(bpInstructionStep.buttonText);
        }
        // Any other button type, including none, keeps the background and text colour already on
        // the button.
        if (bpInstructionStep.buttonType == BpInstructionButtonType.DEFAULT_WHITE_DEEP_GREEN) {
            nextButton.setBackgroundResource(R.drawable.bp_rounded_button_white);
            nextButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.deepGreen, null));
        }
    }

    public void refreshDetailText(String text, int color) {
        show(moreDetailTextView, text);
        moreDetailTextView.setTextColor(color);
    }

    /**
     * Hides the view only for null text; an empty string leaves it visible but blank.
     */
    private static void show(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void goForwardClicked(View view) {
        onComplete();
    }

    /** Goes on without a result. */
    public void bottomLinkTextClicked() {
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
    }

    /**
     * Subclasses can override this to change what Next does. Here it saves the step with no result
     * and goes forward.
     */
    protected void onComplete() {
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
    }

    @Override
    public boolean isBackEventConsumed() {
        // Back saves the step with no result and moves to the previous step, then returns false.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        return false;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean bpToolbarStepLayoutBehind() {
        // Taken from the step, so each instruction screen decides whether the toolbar is drawn
        // over it.
        return bpInstructionStep.behindToolbar;
    }
}
