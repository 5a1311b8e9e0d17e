/*
 * Single-choice follow-up question that produces a SurveyQuestionResult for the host. The
 * follow-up arrives as a Parcelable argument read in onCreate. onCreateView lists its options and
 * replays any option already marked checked, so that result and the next button reflect a preset
 * answer; each later check replaces result with a new one. Next hands the current result to the
 * host through onQuestionAnswered and back calls onComplete; the host must implement
 * IntroTimeCallback.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.adapter.InterventionOptionAdapter;
import com.samsung.sra.ucsf.gamecore.divider.HorizontalDividerDecoration;
import com.samsung.sra.ucsf.gamecore.callback.IntroTimeCallback;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUp;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUpOption;
import com.samsung.sra.ucsf.gamecore.data.result.SurveyQuestionResult;

public class InterventionFollowUpFragment3 extends Fragment
        implements InterventionOptionAdapter.Listener {

    public static final String TAG = "l";

    /**
     * Assigned in onCreateView. onCheckedChanged enables it, so it must exist before any check
     * event, including the replay at the end of onCreateView.
     */
    private Button nextButton;
    private InterventionFollowUp followUp;
    /**
     * Holds only the latest checked answer and stays null until some option is checked.
     */
    private SurveyQuestionResult result;
    private IntroTimeCallback callback;

    public static InterventionFollowUpFragment3 newInstance(InterventionFollowUp followUp) {
        InterventionFollowUpFragment3 fragment = new InterventionFollowUpFragment3();

        Bundle args = new Bundle();
        args.putParcelable("ARG_INTERVENTION_FOLLOW_UP", followUp);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof IntroTimeCallback)) {
            throw new RuntimeException(context.toString()
                    + " must implement IInterventionSleepIntroCallback");
        }
        callback = (IntroTimeCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            throw new IllegalArgumentException("null arguments");
        }
        followUp = getArguments().getParcelable("ARG_INTERVENTION_FOLLOW_UP");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sleep_intervention_intro_follow_up, container, false);
        TextView title = view.findViewById(R.id.text_follow_up_title);
        title.setText(followUp.title);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_follow_up);

        // Single selection with null as the first listener argument. This fragment receives change
        // events through the second argument.
        recyclerView.setAdapter(new InterventionOptionAdapter(followUp.options, false, null, this));
        recyclerView.addItemDecoration(new HorizontalDividerDecoration(view.getContext()));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        view.findViewById(R.id.button_follow_up_back).setOnClickListener(this::onBackClicked);
        nextButton = view.findViewById(R.id.button_follow_up_next);
        nextButton.setOnClickListener(this::onNextClicked);

        // Runs after nextButton is assigned, because onCheckedChanged enables it. If several
        // options are preset, each one replaces result and the last in list order wins.
        for (InterventionFollowUpOption option : followUp.options) {
            if (option.isChecked)
                onCheckedChanged(option, true);
        }

        return view;
    }

    private void onBackClicked(View view) {
        callback.onComplete();
    }

    private void onNextClicked(View view) {
        callback.onQuestionAnswered(result);
    }


    @Override
    public void onDescriptionChanged(InterventionFollowUpOption option, String descriptionDetails) {
    }

    /**
     * Unchecking is ignored, so result and the enabled button keep the last checked answer.
     */
    @Override
    public void onCheckedChanged(InterventionFollowUpOption option, boolean isChecked) {
        if (isChecked) {
            result = new SurveyQuestionResult();
            result.setAnswer(option.description);
            result.setAnswerTimestamp(System.currentTimeMillis());
            // followUp.title is a string resource id. getString needs the fragment attached, which
            // holds both during the replay in onCreateView and during taps.
            result.setQuestion(getString(followUp.title));
            nextButton.setEnabled(true);
        }
    }
}
