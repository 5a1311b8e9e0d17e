/*
 * Multi-select form of the follow-up option list, using the non-editable layout. Each checked
 * option becomes an InterventionFollowUpOptionResult in the inherited selectedOptions collection.
 * The inherited next button is enabled only while at least one option is selected.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.adapter.InterventionOptionAdapter;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUp;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUpOption;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpOptionResult;

public class InterventionFollowUpFragment2 extends InterventionFollowUpListFragment {

    public static final String TAG = "i";

    public static InterventionFollowUpFragment2 newInstance(InterventionFollowUp followUp) {
        InterventionFollowUpFragment2 fragment = new InterventionFollowUpFragment2();

        Bundle args = new Bundle();
        args.putParcelable("ARG_INTERVENTION_FOLLOW_UP", followUp);
        fragment.setArguments(args);

        return fragment;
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
    @LayoutRes
    int layoutResId() {
        return R.layout.fragment_intervention_follow_up_list;
    }

    @Override
    InterventionOptionAdapter createAdapter() {
        boolean allowMultiSelection = true;
        return new InterventionOptionAdapter(followUp.options, allowMultiSelection, this, this);
    }

    @Override
    public void onCheckedChanged(InterventionFollowUpOption option, boolean isChecked) {

        // A new result is built on every change, even when unchecking. Removal therefore finds the
        // earlier entry only if equals treats two results built from the same description as
        // equal.
        InterventionFollowUpOptionResult result = new InterventionFollowUpOptionResult(option.description);
        if (isChecked) {
            // The hint answer and timestamp are recorded only when an option is checked, so the
            // timestamp is the moment of the latest tick.
            result.setHintAnswer(option.userDescription);
            result.setAnswerTimestamp(System.currentTimeMillis());
            selectedOptions.add(result);
        } else {
            selectedOptions.remove(result);
        }

        // Example: tick A, tick B, then untick A leaves one entry and next stays enabled. Untick B
        // as well and the collection is empty, so next is disabled.
        nextButton.setEnabled(!selectedOptions.isEmpty());
    }
}
