/*
 * Shows a BpFormStep's questions with the step's display options, and adds its own handling of the
 * Next button and a bottom panel. initialize checks and keeps the step. setupViews adds the hidden
 * bottom panel and applies the background colour, text padding, button title and back-button
 * visibility. initStepLayout hands each body this layout as its bottom controller and gives it a
 * change listener. Each change report runs refreshNextButton, which enables Next from the
 * reporting bodies' answers alone, while showBottomQuestionBody and hideBottomQuestionBody swap
 * the single body held in the panel.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.ui.step.layout.FormStepLayout;
import org.researchstack.backbone.utils.ResUtils;
import org.callatra.research.bp.toolbar.BpTaskBehindToolbarManipulator;

/**
 * The screen of a BpFormStep. It applies the step's display options (background colour, text
 * padding, next-button title, hidden back button), re-checks Next whenever a body reports a changed
 * answer, and shows a single body, such as a picker, in a panel at the bottom of the form.
 */
public class BpFormStepLayout extends FormStepLayout implements BpFormStepLayoutBottomController,
        BpTaskBehindToolbarManipulator {

    /** Told by a bottom-panel body that its answer changed. */
    public interface BpBottomControllerOnResultChangedNotifyListener {
        void onResultChanged();
    }

    /** A body that reports changes to its answer. */
    public interface BpFormResultChangedListener {
        /**
         * The layout passes a listener that ignores the value it receives and simply rechecks
         * Next; bodies given it are counted by refreshNextButton.
         */
        void setBpFormResultChangedListener(BpQuestionBodyResultChangedListener listener);
    }

    /** A body that shows part of itself in the form's bottom panel. */
    public interface BpFormStepBottomStepBody {
        /**
         * Called from initStepLayout with this layout, so the body can call showBottomQuestionBody
         * and hideBottomQuestionBody later.
         */
        void onBpFormStepAvailable(BpFormStepLayoutBottomController controller);
    }

    /**
     * The same object as the step passed to initialize, kept with its BpFormStep type; null until
     * then.
     */
    protected BpFormStep bpFormStep;
    /**
     * Panel for the bottom body; setupViews creates it once, and it is null before that.
     */
    protected LinearLayout bottomBodyContainer;

    public BpFormStepLayout(Context context) {
        super(context);
    }

    public BpFormStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpFormStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpFormStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // The step is checked and kept before the inherited initialisation, because setupViews
        // reads bpFormStep without a null check; any other step type fails here with
        // IllegalStateException.
        validateAndSetBpFormStep(step);
        super.initialize(step, result);
    }

    protected void validateAndSetBpFormStep(Step step) {
        if (!(step instanceof BpFormStep)) {
            throw new IllegalStateException("BpFormStepLayout only works with a BpFormStep");
        }
        bpFormStep = (BpFormStep) step;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // The guard keeps a repeated setupViews from adding a second panel. Added after the views
        // already in container, the panel sits at the bottom and stays hidden until a body is
        // shown.
        if (bottomBodyContainer == null) {
            bottomBodyContainer = new LinearLayout(getContext());
            bottomBodyContainer.setOrientation(LinearLayout.VERTICAL);
            bottomBodyContainer.setVisibility(GONE);
            container.addView(bottomBodyContainer, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (bpFormStep.backgroundColorRes != null) {
            findViewById(getBackgroundContainerRes()).setBackgroundResource(
                    ResUtils.getColorResourceId(getContext(), bpFormStep.backgroundColorRes));
        }
        if (bpFormStep.textContainerBottomPaddingRes != null) {
            // The option is a dimen resource name, looked up in the app's own package; only the
            // bottom padding is replaced, and the other three sides keep their values.
            int padding = getResources().getDimensionPixelSize(getResources().getIdentifier(
                    bpFormStep.textContainerBottomPaddingRes, "dimen", getContext().getPackageName()));
            textContainer.setPadding(textContainer.getPaddingLeft(), textContainer.getPaddingTop(),
                    textContainer.getPaddingRight(), padding);
        }
        if (bpFormStep.buttonTitle != null) {
            nextButton.setText(bpFormStep.buttonTitle);
        }
        backButton.setVisibility(bpFormStep.hideBackButton ? GONE : VISIBLE);
    }

    /** The view whose background the step's background colour paints. */
    protected int getBackgroundContainerRes() {
        return getContentContainerLayoutId();
    }

    @Override
    protected void initStepLayout(FormStep step) {
        super.initStepLayout(step);
        // Set when any body reports changes, so Next is checked once right away; with no such
        // body, Next stays as the inherited layout left it.
        boolean reportsChanges = false;
        for (FormStepData data : subQuestionStepData) {
            StepBody body = data.getStepBody();
            if (body instanceof BpFormStepBottomStepBody) {
                ((BpFormStepBottomStepBody) body).onBpFormStepAvailable(this);
            }
            // A body may implement several of these interfaces, and each match is handled; both
            // kinds of change report lead to refreshNextButton.
            if (body instanceof BpFormResultChangedListener) {
                ((BpFormResultChangedListener) body).setBpFormResultChangedListener(
                        changed -> refreshNextButton());
                reportsChanges = true;
            }
            if (body instanceof BpFormStepLayoutResultChangedController) {
                ((BpFormStepLayoutResultChangedController) body).setResultChangedListener(
                        this::refreshNextButton);
                reportsChanges = true;
            }
        }
        if (reportsChanges) {
            refreshNextButton();
        }
    }

    /**
     * Next is enabled while every body that reports its changes accepts its answer. The other
     * bodies are checked when Next is pressed.
     */
    protected void refreshNextButton() {
        // Example: with two reporting bodies, one valid and one invalid, valid ends false and Next
        // is disabled. A body whose answer state is null counts as valid.
        boolean valid = true;
        for (FormStepData data : subQuestionStepData) {
            StepBody body = data.getStepBody();
            if (body instanceof BpFormResultChangedListener || body instanceof BpFormStepLayoutResultChangedController) {
                BodyAnswer answer = body.getBodyAnswerState();
                valid &= answer == null || answer.isValid();
            }
        }
        setNextButtonEnabled(valid);
    }

    @Override
    public void showBottomQuestionBody(StepBody stepBody) {
        // The keyboard is hidden and the panel cleared first, so only one body is shown at a time.
        hideKeyboard();
        bottomBodyContainer.removeAllViews();
        View shadow = new View(getContext());
        shadow.setBackgroundColor(0x33000000);
        // The strip above the body is densityDpi / 80 pixels high, using integer division: 2 px at
        // 160 dpi, 6 px at 480 dpi.
        bottomBodyContainer.addView(shadow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().densityDpi / 80));
        bottomBodyContainer.addView(stepBody.getBodyView(StepBody.VIEW_TYPE_DEFAULT, layoutInflater,
                bottomBodyContainer));
        bottomBodyContainer.setVisibility(VISIBLE);
    }

    @Override
    public void hideBottomQuestionBody() {
        bottomBodyContainer.removeAllViews();
        bottomBodyContainer.setVisibility(GONE);
    }

    @Override
    public boolean isShowingBottomQuestionBody() {
        // Returns false before setupViews has created the panel.
        return bottomBodyContainer != null && bottomBodyContainer.getVisibility() == VISIBLE;
    }

    @Override
    public boolean bpToolbarStepLayoutBehind() {
        // A form is never laid out behind the toolbar, unlike instruction screens whose step sets
        // behindToolbar.
        return false;
    }
}
