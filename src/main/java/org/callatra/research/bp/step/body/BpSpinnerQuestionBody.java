/*
 * Shows a single-choice question as a dropdown spinner and keeps the chosen choice's value in the
 * inherited currentSelected field. The spinner lists the choices in array order, so a spinner
 * position is also an index into choices. Selection flows both ways: a stored result's value picks
 * the starting position when the view is built, and each spinner selection writes back into
 * currentSelected. The nested AnswerFormat is what makes a question use this body.
 */
package org.callatra.research.bp.step.body;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.SingleChoiceQuestionBody;
import org.callatra.research.bp.R;

public class BpSpinnerQuestionBody<T> extends SingleChoiceQuestionBody {

    public BpSpinnerQuestionBody(Step step, StepResult result) {
        super(step, result);

        // Restores an earlier answer so that getBodyView can preselect the matching spinner row.
        if (result != null) {
            this.currentSelected = result.getResult();
        }
    }

    @Override
    public View getBodyView(int stepViewType, LayoutInflater inflater, ViewGroup parent) {
        Resources res = parent.getResources();

        LinearLayout bodyView = (LinearLayout) inflater.inflate(
                R.layout.bp_step_body_spinner, parent, false);

        Spinner spinner = (Spinner) bodyView.findViewById(R.id.spinner);
        List<String> spinnerArray =  new ArrayList<>();

        // The adapter's rows follow the order of choices, which the listener below depends on when
        // it indexes choices by position.
        for(Choice choice : choices) {
            spinnerArray.add(choice.getText());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent.getContext(),
                R.layout.bp_step_body_item_spinner, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Android also calls this for the spinner's initial selection, not only when the user
        // picks a row.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Choice choiceSelected = choices[position];
                currentSelected = choiceSelected.getValue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Uses a linear search for the first choice whose value equals the stored one; if none
        // matches, the spinner stays on its default row.
        if (currentSelected != null) {
            for (int i = 0; i < choices.length; i++) {
                if (currentSelected.equals(choices[i].getValue())) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        // Disable padding
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Removes the layout's padding and makes the body fill the parent's width.
        bodyView.setPadding(0, 0, 0, 0);
        bodyView.setLayoutParams(layoutParams);

        return bodyView;
    }

    /**
     * Null-safe equality test: with nothing selected yet it returns false for every value.
     */
    protected boolean isValueSelected(Object value) {
        return currentSelected != null && currentSelected.equals(value);
    }

    /**
     * A single choice that routes the question to this body.
     */
    public static class AnswerFormat extends ChoiceAnswerFormat {
        /**
         * Always uses the SingleChoice style, because this body keeps only one value.
         */
        public AnswerFormat(Choice... choices) {
            super(ChoiceAnswerStyle.SingleChoice, choices);
        }

        @Override
        public QuestionType getQuestionType() {
            // The question type resolves to this body class, so a step with this format is drawn
            // as a spinner.
            return () -> BpSpinnerQuestionBody.class;
        }
    }
}
