// Replaces ResearchStack's SurveyFactory (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model.survey.factory;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.answerformat.BooleanAnswerFormat;
import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.answerformat.EmailAnswerFormat;
import org.researchstack.backbone.answerformat.IntegerAnswerFormat;
import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.model.survey.BooleanQuestionSurveyItem;
import org.researchstack.backbone.model.survey.ChoiceQuestionSurveyItem;
import org.researchstack.backbone.model.survey.IntegerRangeSurveyItem;
import org.researchstack.backbone.model.survey.SurveyItem;
import org.researchstack.backbone.model.survey.SurveyItemAdapter;
import org.researchstack.backbone.model.survey.TextfieldSurveyItem;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.step.InstructionStep;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.step.SubtaskStep;
import org.researchstack.backbone.task.NavigableOrderedTask;

/**
 * Turns survey items into steps. It builds instruction, question, form and sub-task steps itself
 * and hands every other type to its {@link CustomStepCreator}.
 */
public class SurveyFactory {

    /** Builds the steps of the survey item types the factory does not know. */
    public interface CustomStepCreator {
        Step createCustomStep(Context context, SurveyItem item, boolean isSubtaskStep, SurveyFactory factory);
    }

    private CustomStepCreator customStepCreator;

    public SurveyFactory() {
    }

    public SurveyFactory(CustomStepCreator customStepCreator) {
        this.customStepCreator = customStepCreator;
    }

    public CustomStepCreator getCustomStepCreator() {
        return customStepCreator;
    }

    public void setCustomStepCreator(CustomStepCreator customStepCreator) {
        this.customStepCreator = customStepCreator;
    }

    public List<Step> createSurveySteps(Context context, List<SurveyItem> items) {
        List<Step> steps = new ArrayList<>();
        if (items != null) {
            for (SurveyItem item : items) {
                Step step = createSurveyStep(context, item, false);
                if (step != null) {
                    steps.add(step);
                }
            }
        }
        return steps;
    }

    /** The step for one item; null when no one can build it. */
    public Step createSurveyStep(Context context, SurveyItem item, boolean isSubtaskStep) {
        String type = item.type == null ? "" : item.type;
        switch (type) {
            case SurveyItemAdapter.INSTRUCTION:
                return new InstructionStep(item.identifier, item.title, item.text);
            case SurveyItemAdapter.FORM: {
                List<QuestionStep> questions = new ArrayList<>();
                for (Step step : createSubSteps(context, item)) {
                    if (step instanceof QuestionStep) {
                        questions.add((QuestionStep) step);
                    }
                }
                FormStep form = new FormStep(item.identifier, item.title, item.text, questions);
                form.setOptional(item.optional);
                return form;
            }
            case SurveyItemAdapter.SUBTASK:
                return new SubtaskStep(item.identifier, new NavigableOrderedTask(item.identifier, createSubSteps(context, item)));
            default:
                // In this stub only boolean, single or multiple choice, integer, text and email
                // items become questions. ResearchStack's own factory builds steps for many more
                // item types. Here those types go to the custom step creator, or give null when
                // there is none.
                AnswerFormat format = createAnswerFormat(type, item);
                if (format != null) {
                    QuestionStep question = new QuestionStep(item.identifier, item.title, format);
                    question.setText(item.text);
                    question.setOptional(item.optional);
                    return question;
                }
                return customStepCreator == null ? null
                        : customStepCreator.createCustomStep(context, item, isSubtaskStep, this);
        }
    }

    private List<Step> createSubSteps(Context context, SurveyItem item) {
        List<Step> steps = new ArrayList<>();
        if (item.items != null) {
            for (Object child : item.items) {
                if (child instanceof SurveyItem) {
                    Step step = createSurveyStep(context, (SurveyItem) child, true);
                    if (step != null) {
                        steps.add(step);
                    }
                }
            }
        }
        return steps;
    }

    private static AnswerFormat createAnswerFormat(String type, SurveyItem item) {
        if (item instanceof BooleanQuestionSurveyItem && SurveyItemAdapter.BOOLEAN.equals(type)) {
            BooleanQuestionSurveyItem bool = (BooleanQuestionSurveyItem) item;
            return bool.yesText == null ? new BooleanAnswerFormat() : new BooleanAnswerFormat(bool.yesText, bool.noText);
        } else if (item instanceof ChoiceQuestionSurveyItem && (SurveyItemAdapter.SINGLE_CHOICE.equals(type)
                || SurveyItemAdapter.MULTIPLE_CHOICE.equals(type))) {
            List<Choice> choices = ((ChoiceQuestionSurveyItem) item).items;
            return new ChoiceAnswerFormat(SurveyItemAdapter.SINGLE_CHOICE.equals(type)
                    ? AnswerFormat.ChoiceAnswerStyle.SingleChoice : AnswerFormat.ChoiceAnswerStyle.MultipleChoice,
                    choices == null ? new Choice[0] : choices.toArray(new Choice[0]));
        } else if (item instanceof IntegerRangeSurveyItem && SurveyItemAdapter.INTEGER.equals(type)) {
            IntegerRangeSurveyItem range = (IntegerRangeSurveyItem) item;
            return new IntegerAnswerFormat(range.min, range.max);
        } else if (item instanceof TextfieldSurveyItem && SurveyItemAdapter.TEXT.equals(type)) {
            return new TextAnswerFormat(((TextfieldSurveyItem) item).maxLength);
        } else if (item instanceof TextfieldSurveyItem && SurveyItemAdapter.EMAIL.equals(type)) {
            return new EmailAnswerFormat();
        }
        return null;
    }
}
