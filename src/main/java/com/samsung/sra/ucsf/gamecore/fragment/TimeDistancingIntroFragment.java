/*
 * Shows a static introduction screen whose Next button asks the host to start the task. The host
 * must implement InterventionFollowUpCallback; the callback is held from onAttach until onDetach,
 * and attaching to any other context throws.
 */
package com.samsung.sra.ucsf.gamecore.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.InterventionFollowUpCallback;

public class TimeDistancingIntroFragment extends Fragment {
    public static final String TAG = "r";

    private InterventionFollowUpCallback callback;

    /**
     * Takes no arguments, so nothing needs restoring when the fragment is recreated.
     */
    public static TimeDistancingIntroFragment newInstance() {
        return new TimeDistancingIntroFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof InterventionFollowUpCallback) {
            callback = (InterventionFollowUpCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IInterventionCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intervention_time_distancing_intro, container, false);
        view.findViewById(R.id.button_intervention_next).setOnClickListener(this::onNextClicked);
        return view;
    }

    private void onNextClicked(View v) {
        // Valid only while attached, because onDetach clears the callback.
        callback.onStartTask();
    }
}
