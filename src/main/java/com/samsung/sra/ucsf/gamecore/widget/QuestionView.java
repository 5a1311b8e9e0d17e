/*
 * Shows one survey question with a rating seek bar whose positions map to a string array of
 * answers; the first and last answers label the two ends. set loads the question and its answers
 * and must be called before the bar reports a position, since the callbacks index into the answers
 * array. Moving the bar shows the matching answer in a label above it and reports the position,
 * with the question, to the OnAnswerChangeListener.
 */
package com.samsung.sra.ucsf.gamecore.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.SurveyQuestion;
import com.samsung.sra.ucsf.gamecore.widget.seekbar.SeekBar;
import com.samsung.sra.ucsf.gamecore.widget.seekbar.SeekBarLabel;

public class QuestionView extends LinearLayout implements SeekBar.ChangeListener {

    private TextView questionText;
    private TextView startText;
    private TextView endText;
    private SeekBarLabel labelView;
    private SeekBar rateBar;
    private OnAnswerChangeListener answerChangeListener;

    private SurveyQuestion question;
    /**
     * Answer texts indexed by bar position; null until set is called.
     */
    private String[] answers;

    public QuestionView(Context context) {
        super(context);
        initView(context);
    }

    public QuestionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public QuestionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setOnAnswerChangeListener(OnAnswerChangeListener listener) {
        this.answerChangeListener = listener;
    }

    public void set(SurveyQuestion q) {
        this.question = q;

        questionText.setText(this.question.question);

        // question.answers is a string-array resource id; the array must not be empty, since its
        // first and last entries are read.
        answers = getResources().getStringArray(this.question.answers);

        // The bar maximum is the number of answers, for example 5 for five answers.
        rateBar.setMax(answers.length);
        startText.setText(answers[0]);
        endText.setText(answers[answers.length - 1]);
    }

    public void set(SurveyQuestion q, boolean showQuestion) {
        this.question = q;

        if (showQuestion) {
            questionText.setText(this.question.question);
        } else {
            // When hidden, the question text is not set.
            questionText.setVisibility(View.GONE);
        }

        answers = getResources().getStringArray(this.question.answers);

        rateBar.setMax(answers.length);
        startText.setText(answers[0]);
        endText.setText(answers[answers.length - 1]);
    }

    @Override
    public void onPositionChanged(SeekBar seekBar, float val, int position) {
        // The label becomes visible on the first position change if it is invisible, so nothing
        // shows above the bar until the position first changes.
        if (labelView.getVisibility() == INVISIBLE) {
            labelView.setVisibility(VISIBLE);
        }
        // position is used directly as an index into answers, so it must stay below
        // answers.length.
        String answer = answers[position];
        labelView.setLabelAt(answer, val);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int position) {
        if (answerChangeListener != null) {
            // Reports the raw bar position as the answer value.
            answerChangeListener.onAnswerChanged(question, position);
        }
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_question_dhl, this);
        setOrientation(VERTICAL);
        labelView = view.findViewById(R.id.seek_bar_label);
        rateBar = view.findViewById(R.id.rate_bar_question);
        rateBar.setOnSeekBarChangeListener(this);
        questionText = view.findViewById(R.id.text_question);
        startText = view.findViewById(R.id.text_answer_start);
        endText = view.findViewById(R.id.text_answer_end);
    }

    public interface OnAnswerChangeListener {
        void onAnswerChanged(SurveyQuestion q, int value);
    }
}
