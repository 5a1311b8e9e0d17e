/*
 * Shows a fixed group of toggleable option views from the layout; each click flips one option,
 * updates the shared selection set and enables next only while something is selected. Next sends
 * the built result for a fixed question string, and skip sends null.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpOptionResult;
import com.samsung.sra.ucsf.gamecore.widget.InterventionItemGridView;

public class InterventionFollowUpGridFragment extends InterventionFollowUpFragment implements View.OnClickListener {
    public static final String TAG = "f";

    private Button nextButton;

    public static InterventionFollowUpGridFragment newInstance() {
        return new InterventionFollowUpGridFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_intervention_follow_up_grid, container, false);
        nextButton = view.findViewById(R.id.button_follow_up_next);
        final ViewGroup group = view.findViewById(R.id.group_follow_up_options);
        // Every direct child of the options group gets this fragment as its click listener;
        // onClick ignores children that are not option grid views.
        for (int i = 0; i < group.getChildCount(); ++i) {
            final View child = group.getChildAt(i);
            child.setOnClickListener(this);
        }
        nextButton.setOnClickListener(this::onNextClicked);
        final View skipButton = view.findViewById(R.id.button_follow_up_skip);
        skipButton.setOnClickListener(this::onSkipClicked);
        return view;
    }

    private void onNextClicked(View view) {
        // An empty selection would pass null here, just as skip does.
        callback.onResult(buildResult(R.string.emotion_labeling_follow_up_2_title_exp));
    }

    private void onSkipClicked(View view) {
        callback.onResult(null);
    }

    @Override
    public void onClick(View view) {
        if (view instanceof InterventionItemGridView) {
            final InterventionItemGridView gridView = (InterventionItemGridView) view;
            // Toggled first so that isChecked below reports the new state.
            gridView.toggle();

            // The answer text is the option view's toString; unchecking finds the earlier entry
            // only when a result built from the same text is equal to it, whatever its timestamp.
            final InterventionFollowUpOptionResult result = new InterventionFollowUpOptionResult(gridView.toString());
            if (gridView.isChecked()) {
                result.setAnswerTimestamp(System.currentTimeMillis());
                selectedOptions.add(result);
            } else {
                selectedOptions.remove(result);
            }
            nextButton.setEnabled(!selectedOptions.isEmpty());
        }
    }

}
