/*
 * Shows a single-choice question as a vertical stack of rows, each with two overlapping circles.
 * The choice's text is read as a percentage that shrinks the circles' container width. Clicking a
 * row stores that choice's value in the inherited currentSelected field, then uses weak references
 * to restyle every row as unselected and highlights the clicked row. The enclosing form learns of
 * each pick through the listener set by setBpFormResultChangedListener. Step result and answer
 * state come from SingleChoiceQuestionBody unchanged.
 */
package org.callatra.research.bp.step.body;

import android.content.res.Resources;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.SingleChoiceQuestionBody;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpQuestionBodyResultChangedListener;

public class BpVennDiagramQuestionBody<T> extends SingleChoiceQuestionBody implements
        BpFormStepLayout.BpFormResultChangedListener {

    protected BpQuestionBodyResultChangedListener resultChangedListener;

    /**
     * Holds weak references to every row that getBodyView inflates, so resetViewSelection can
     * restyle them. Each call to getBodyView appends more entries.
     */
    protected List<WeakReference<View>> bodyViewList = new ArrayList<>();

    public BpVennDiagramQuestionBody(Step step, StepResult result) {
        super(step, result);
    }

    protected void notifyResultChangedListeners() {
        if (resultChangedListener != null) {
            resultChangedListener.onResultChanged(this);
        }
    }

    @Override
    public void setBpFormResultChangedListener(
            BpQuestionBodyResultChangedListener listener) {
        this.resultChangedListener = listener;
    }

    @Override public View getBodyView(int stepViewType, LayoutInflater inflater, ViewGroup parent) {
        Resources res = parent.getResources();
        LinearLayout bodyView = new LinearLayout(parent.getContext());
        bodyView.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < choices.length; i++) {
            Choice choice = choices[i];

            View answerView = inflater.inflate(R.layout.bp_step_body_venn_diagram, bodyView, false);

            ViewGroup circleContainer = (ViewGroup) answerView.findViewById(R.id.venn_circle_container);
            ImageView self = (ImageView) answerView.findViewById(R.id.venn_circle_self);
            ImageView other = (ImageView) answerView.findViewById(R.id.venn_circle_other);
            self.setAlpha(0.75f);
            other.setAlpha(0.75f);

            // A row's view id is its index in choices, and the click handler uses it to find the
            // chosen choice.
            answerView.setId(i);

            // The choice text must parse as a float, or this throws NumberFormatException. The
            // width is base × (2 − text/100): with a 100 px base, "25" gives 175 px, "0" gives 200
            // px and "100" gives 100 px.
            float percent = Float.parseFloat(choice.getText()) / 100f;
            ViewGroup.LayoutParams layoutParams = circleContainer.getLayoutParams();
            float baseCircleWidth = answerView.getResources().getDimension(R.dimen.bp_venn_diagram_circle_size);
            layoutParams.width = Math.round(baseCircleWidth * 2 - baseCircleWidth * percent);

            // Rows for an already selected value start with the selected background and circle
            // tint.
            boolean isSelected = isValueSelected(choice.getValue());
            answerView.setBackgroundResource(isSelected ?
                    selectedBackground() : unselectedBackground());

            if (isSelected) {
                // For venn diagram selected color pattern is different
                self.setColorFilter(ContextCompat.getColor(answerView.getContext(), R.color.vennCircleSelected));
                other.setColorFilter(ContextCompat.getColor(answerView.getContext(), R.color.vennCircleSelected));
            }

            // self and other are the circles of this row, captured when the row was built.
            answerView.setOnClickListener(view -> {
                Choice choice1 = choices[view.getId()];
                Object previouslySelected = choice1.getValue();
                boolean previousSelected = isValueSelected(choice1.getValue());

                // Change dem values
                currentSelected = previouslySelected;

                // Every tracked row is first set back to unselected colors, so only the clicked
                // row ends up highlighted.
                resetViewSelection();

                view.setBackgroundResource(selectedBackground());

                // For venn diagram selected color pattern is different
                self.setColorFilter(ContextCompat.getColor(answerView.getContext(), R.color.vennCircleSelected));
                other.setColorFilter(ContextCompat.getColor(answerView.getContext(), R.color.vennCircleSelected));

                notifyResultChangedListeners();
            });

            // Add a padding view between choice views so there is margin between them
            if (i != 0) {
                View v = new View(parent.getContext());
                LinearLayout.LayoutParams layoutParamsTmp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        res.getDimensionPixelSize(R.dimen.bp_single_choice_question_margin));
                v.setLayoutParams(layoutParamsTmp);
                bodyView.addView(v);
            }

            bodyViewList.add(new WeakReference(answerView));

            bodyView.addView(answerView);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Add padding to top and bottom but not left and right
        bodyView.setPadding(0,
                res.getDimensionPixelSize(R.dimen.bp_single_choice_question_margin),
                0,
                res.getDimensionPixelSize(R.dimen.bp_single_choice_question_margin));
        bodyView.setLayoutParams(layoutParams);

        // The whole stack gets viewBackground, which shows behind the rows and in the top and
        // bottom padding.
        bodyView.setBackgroundColor(res.getColor(viewBackground()));

        return bodyView;
    }

    /**
     * Null-safe equality with currentSelected; it is false for every value until something is
     * chosen.
     */
    protected boolean isValueSelected(Object value) {
        return currentSelected != null && currentSelected.equals(value);
    }

    protected void resetViewSelection() {
        for (WeakReference<View> viewWeakReference : bodyViewList) {
            // Rows that have been garbage-collected are skipped.
            if (viewWeakReference != null && viewWeakReference.get() != null) {
                View view = viewWeakReference.get();

                view.setBackgroundResource(unselectedBackground());

                // For venn diagram selected color pattern is different
                ImageView self = (ImageView) view.findViewById(R.id.venn_circle_self);
                // Unselected rows get different tints for the two circles, while a selected row
                // gets vennCircleSelected on both.
                self.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.vennSelf));
                ImageView other = (ImageView) view.findViewById(R.id.venn_circle_other);
                other.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.vennOther));
            }
        }
    }

    @Override public StepResult getStepResult(boolean skipped) {
        return super.getStepResult(skipped);
    }

    @Override public BodyAnswer getBodyAnswerState() {
        return super.getBodyAnswerState();
    }

    /**
     * Subclasses can override these color hooks to change the row and container colors.
     */
    @ColorRes protected int selectedBackground() {
        return R.color.vennSelected;
    }

    @ColorRes protected int unselectedBackground() {
        return R.color.whiteThree;
    }

    @ColorRes protected int viewBackground() {
        return R.color.whiteTwo;
    }
}
