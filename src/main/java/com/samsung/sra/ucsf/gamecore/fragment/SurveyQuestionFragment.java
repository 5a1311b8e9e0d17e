/*
 * Asks one SurveyQuestion through a QuestionView and returns the answer to the host as an
 * InterventionFollowUpResult. It builds on InterventionFollowUpFragment, which supplies callback,
 * selectedOptions and the base buildResult. This class turns the chosen answer index into its text
 * and adds it to selectedOptions before the base class assembles the result. Skip sends null
 * instead of a result.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.SurveyQuestion;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpOptionResult;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpResult;
import com.samsung.sra.ucsf.gamecore.widget.QuestionView;

public class SurveyQuestionFragment extends InterventionFollowUpFragment implements QuestionView.OnAnswerChangeListener {
    public static final String TAG = "j";
    private SurveyQuestion question;
    private Button nextButton;


    public static SurveyQuestionFragment newInstance(SurveyQuestion question) {
        SurveyQuestionFragment fragment = new SurveyQuestionFragment();

        Bundle args = new Bundle();
        // Stored under the follow-up key even though the value is a SurveyQuestion. onCreate reads
        // the same key.
        args.putParcelable("ARG_INTERVENTION_FOLLOW_UP", question);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            throw new IllegalArgumentException("null arguments");
        }
        question = getArguments().getParcelable("ARG_INTERVENTION_FOLLOW_UP");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intervention_follow_up_survey, container, false);
        nextButton = view.findViewById(R.id.button_follow_up_next);
        TextView title = view.findViewById(R.id.text_follow_up_title);
        title.setText(question.question);
        QuestionView questionView = view.findViewById(R.id.question_view_follow_up);
        questionView.set(question, false);
        questionView.setOnAnswerChangeListener(this);
        nextButton.setOnClickListener(this::onNextClicked);
        view.findViewById(R.id.button_follow_up_skip).setOnClickListener(this::onSkipClicked);
        return view;
    }

    private void onNextClicked(View view) {
        // question.question is a string resource id, used both for the title and as the question
        // of the result.
        callback.onResult(buildResult(question.question));
    }

    private void onSkipClicked(View view) {
        callback.onResult(null);
    }

    /**
     * Records the answer index and time on the question object passed in. Next is then enabled
     * only once this fragment's own question reports a valid answer. An invalid answer returns
     * early and does not disable a button that is already enabled.
     */
    @Override
    public void onAnswerChanged(SurveyQuestion question, int answer) {
        question.answerIndex = answer;
        question.answerTimestamp = System.currentTimeMillis();
        if (!this.question.isAnswerValid())
            return;

        nextButton.setEnabled(true);
    }

    @Override
    InterventionFollowUpResult buildResult(@StringRes int questionId) {
        InterventionFollowUpOptionResult result = new InterventionFollowUpOptionResult(
                getResources().getStringArray(question.answers)[question.answerIndex]);
        result.setAnswerTimestamp(question.answerTimestamp);
        selectedOptions.add(result);
        return super.buildResult(questionId);
    }
}
